// Stand-in for HPE's licence manager, which is not served. It always refuses: no licence is ever granted or consumed.
package com.hpe.licensemanager;

import com.hpe.licensemanager.models.LicenseFeature;
import com.hpe.licensemanager.models.LicenseMode;

import java.util.Collections;
import java.util.List;

public class LicenseManager implements ILicenseManager {
    public void checkProductLicense(int productFeatureId) throws Exception {
        throw new Exception("no license for product feature " + productFeatureId);
    }

    public void exit(){
        // nothing was consumed, so nothing is released
    }

    public LicenseMode getLicenseMode(){
        return LicenseMode.None;
    }

    public List<LicenseFeature> getConsumedLicenses(){
        return Collections.emptyList();
    }
}
