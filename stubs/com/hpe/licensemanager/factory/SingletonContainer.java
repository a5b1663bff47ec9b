// Stand-in for HPE's singleton factory, which is not served: hands out one instance per asked type, across threads.
package com.hpe.licensemanager.factory;

import com.hpe.licensemanager.ILicenseManager;
import com.hpe.licensemanager.LicenseManager;
import com.hpe.licensemanager.rules.LicenseTokenChecker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum SingletonContainer {
    INST;

    private Map<Class<?>, Object> singletons = new ConcurrentHashMap<Class<?>, Object>();

    public Object getSingleton(Class<?> type){
        return singletons.computeIfAbsent(type, t -> {
            if (t == ILicenseManager.class){
                return new LicenseManager();
            }
            if (t == LicenseTokenChecker.class){
                return new LicenseTokenChecker();
            }
            throw new IllegalArgumentException("no singleton of " + t.getName());
        });
    }
}
