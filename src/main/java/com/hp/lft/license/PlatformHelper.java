/*
 * Resolves a machine-wide program-data directory for the current operating system. The static
 * initializer picks a Windows or Mac helper once, at class load, from the os.name prefix. Any
 * other system leaves the helper null, and getProgramDataPath then throws
 * UnsupportedOperationException.
 */
package com.hp.lft.license;

class PlatformHelper{
    private static String osName = System.getProperty("os.name");
    private static ConcretePlatformHelper platformHelper;

    static {
        if (isWindows()){
            platformHelper = new WindowsHelper();
        }
        else if (isMac()){
            platformHelper = new MacHelper();
        }
    }

    static String getOSName(){
        return osName;
    }
    static boolean isWindows(){
        return getOSName().startsWith("Windows");
    }
    static boolean isMac(){
        return getOSName().startsWith("Mac");
    }

    static String getProgramDataPath(){
        if (platformHelper == null){
            throw new UnsupportedOperationException("OS: " + osName + " is currently not supported");
        }
        return platformHelper.getProgramDataPath();
    }

    private static interface ConcretePlatformHelper{
        String getProgramDataPath();
    }

    private static class WindowsHelper implements ConcretePlatformHelper{
        public String getProgramDataPath(){
            // Returns the ProgramData environment variable, or null when it is not set.
            return System.getenv().get("ProgramData");
        }
    }

    private static class MacHelper implements ConcretePlatformHelper{
        public String getProgramDataPath(){
            return "/Library/Application Support/";
        }
    }
}
