// Stand-in for HPE's licence details, which are not served; the stand-in licence manager consumes none.
package com.hpe.licensemanager.models;

public interface LicenseInfo {
    long getExtExpiryDate();
}
