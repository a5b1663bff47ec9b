// Stand-in for HPE's licence modes, which are not served: with no licence, there is no mode.
package com.hpe.licensemanager.models;

public enum LicenseMode {
    None
}
