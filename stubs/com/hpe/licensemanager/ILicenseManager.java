// Stand-in for HPE's licensing library (com.hpe.licensemanager), which is not served: only what LicenseService calls.
package com.hpe.licensemanager;

import com.hpe.licensemanager.models.LicenseFeature;
import com.hpe.licensemanager.models.LicenseMode;

import java.util.List;

public interface ILicenseManager {
    void checkProductLicense(int productFeatureId) throws Exception;
    void exit();
    LicenseMode getLicenseMode();
    List<LicenseFeature> getConsumedLicenses();
}
