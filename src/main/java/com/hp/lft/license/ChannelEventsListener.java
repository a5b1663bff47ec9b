/*
 * Callback contract for request messages and channel closure.
 */
package com.hp.lft.license;

import java.util.Map;

interface ChannelEventsListener {
    Map<String, Object> onMessage(Map<String, Object> messageData, String messageType) throws LicenseServiceException;
    void onClose();
}
