/*
 * Carries a numeric error code alongside the message. The code stays GENERAL_ERROR unless the
 * code-taking constructor is used, and StdChannelWrapper sends it as the response status.
 */
package com.hp.lft.license;

class LicenseServiceException extends Exception {
    private static final long serialVersionUID = -8946369764083103810L;
    private int errorCode = ErrorCodes.GENERAL_ERROR;

    public int getErrorCode(){
        return errorCode;
    }

    public LicenseServiceException(String message){
        super(message);
    }

    public LicenseServiceException(int errorCode, String message){
        super(message);
        this.errorCode = errorCode;
    }

    public LicenseServiceException(String message, Throwable cause){
        super(message, cause);
    }
}
