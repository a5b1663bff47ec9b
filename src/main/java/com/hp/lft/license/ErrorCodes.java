/*
 * Numeric error codes returned as response status values.
 */
package com.hp.lft.license;

class ErrorCodes {
    static final int MESSAGE_TYPE_NOT_SUPPORTED = -102;
    static final int GENERAL_ERROR = -110;
    static final int NO_VALID_LICENSE = -122;
}
