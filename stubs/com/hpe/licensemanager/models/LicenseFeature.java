// Stand-in for HPE's consumed licence feature, which is not served; the stand-in licence manager consumes none.
package com.hpe.licensemanager.models;

public interface LicenseFeature {
    String getName();
}
