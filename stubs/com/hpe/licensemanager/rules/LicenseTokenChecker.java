// Stand-in for HPE's licence token checker, which is not served: it licenses no token.
package com.hpe.licensemanager.rules;

import java.util.Collections;
import java.util.Map;

public class LicenseTokenChecker {
    public boolean checkLicense(String token){
        return false;
    }

    public Map<String, Boolean> getTokensLicenseStatus(){
        return Collections.emptyMap();
    }
}
