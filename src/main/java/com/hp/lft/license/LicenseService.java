/*
 * Answers license requests arriving over the standard-stream channel by delegating to the license
 * manager and token checker singletons from SingletonContainer. main parses the product feature id
 * and constructs the service. The constructor checks the license once, then blocks inside
 * StdChannelWrapper.startListen until standard input ends. Each request reaches onMessage with its
 * type string and payload, and the returned map becomes the response data. onClose releases the
 * license when the channel shuts down.
 */
package com.hp.lft.license;

import com.hpe.licensej.common.Logger;
import com.hpe.licensemanager.ILicenseManager;
import com.hpe.licensemanager.factory.SingletonContainer;
import com.hpe.licensemanager.models.LicenseFeature;
import com.hpe.licensemanager.models.LicenseInfo;
import com.hpe.licensemanager.rules.LicenseTokenChecker;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseService implements ChannelEventsListener{
    private static Logger logger = Logger.getLogger(LicenseService.class.getName());

    /**
     * Obtained once in the constructor and then used by every pool thread that reaches onMessage.
     */
    private ILicenseManager licenseManager;

    private StdChannelWrapper stdChannelWrapper;
    private int productFeatureId;

    public static final long SECOND_IN_MILLIS = 1000L;
    public static final long MINUTE_IN_MILLIS = 60000L;
    public static final long HOUR_IN_MILLIS = 3600000L;
    public static final long DAY_IN_MILLIS = 86400000L;
    

    /**
     * A failed initial check is only logged, so the service still starts listening and clients can
     * retry with a CheckLicense request. The constructor does not return until the input channel
     * closes, because startListen runs the read loop on this thread.
     */
    private LicenseService(int productFeatureId) throws Exception {
        this.productFeatureId = productFeatureId;
        logger.info("LicenseService()", "starting");

        licenseManager = (ILicenseManager)SingletonContainer.INST.getSingleton(ILicenseManager.class);

        try {
            checkLicense();
        } catch (LicenseServiceException ex){
            logger.error("LicenseService()", "check license failed, error: ", ex);
        }

        stdChannelWrapper = new StdChannelWrapper(this);
        stdChannelWrapper.startListen();
    }

    /**
     * Any failure from the license manager, whatever its cause, is logged and replaced by
     * NO_VALID_LICENSE, so callers see only that code.
     */
    private void checkLicense() throws LicenseServiceException{
        try {
            logger.info("checkLicense()", "starting");
            licenseManager.checkProductLicense(productFeatureId);

        } catch (Exception ex){
            logger.error("checkLicense()", "error: ", ex);
            throw new LicenseServiceException(ErrorCodes.NO_VALID_LICENSE, "no valid license");
        }
    }

    private void releaseLicense(){
        licenseManager.exit();
    }

    /**
     * Looks up the token checker on every call and returns its verdict for one feature name.
     */
    private boolean verifyFeature(String featuresName) throws LicenseServiceException {
        logger.debug("verifyFeature()", "start verifyFeature: " + featuresName);
        LicenseTokenChecker licenseTokenChecker = (LicenseTokenChecker)SingletonContainer.INST.getSingleton(LicenseTokenChecker.class);

        boolean result = licenseTokenChecker.checkLicense(featuresName);

        logger.debug("verifyFeature()", "verifyFeature: " + featuresName + "result: " + result);
        return result;
    }

    /**
     * Returns the checker's map of feature name to licensed flag; onMessage wraps it read-only
     * before replying.
     */
    private Map<String, Boolean> getAllFeatures() throws LicenseServiceException {
        LicenseTokenChecker licenseTokenChecker = (LicenseTokenChecker)SingletonContainer.INST.getSingleton(LicenseTokenChecker.class);
        Map<String, Boolean> retFeatures = licenseTokenChecker.getTokensLicenseStatus();
        return  retFeatures;
    }

    private String getLicenseMode(){
        String mode = licenseManager.getLicenseMode().name();

        // Evaluation is reported to clients as Demo; every other mode name passes through
        // unchanged.
        if (mode.equals("Evaluation")){
            return "Demo";
        }

        return mode;
    }

    /**
     * Only the first consumed license names the type, and an empty list yields No License.
     */
    private String getLicenseType(){
        List<LicenseFeature> licenses = licenseManager.getConsumedLicenses();
        if(licenses.size() == 0){
            return "No License";
        }
        else{
            return licenses.get(0).getName();
        }
    }

    /**
     * Holds the smallest remaining-days figure across consumed licenses: Float.MAX_VALUE means
     * never expires, 0 means expired, and 0.5 means less than a day left.
     */
    private class LicenseExpiryInfo {
        private float numberOfDaysLeft;

        public boolean isLicenseNeverExpires(){
            return numberOfDaysLeft == Float.MAX_VALUE;
        }

        public boolean isLicenseExpired(){
            return numberOfDaysLeft == 0;
        }

        public float getNumberOfDaysLeft(){
            return numberOfDaysLeft;
        }
        public void setNumberOfDaysLeft(float numberOfDaysLeft){
            this.numberOfDaysLeft = numberOfDaysLeft;
        }

        /**
         * Keeps the lower value, so starting from Float.MAX_VALUE each later license can only
         * shorten the result.
         */
        public void setNumberOfDaysLeftIfLessThanCurrent(float newNumberOfDaysLeft){
            numberOfDaysLeft = Math.min(numberOfDaysLeft, newNumberOfDaysLeft);
        }
    }

    /**
     * Licenses whose extended expiry is Long.MAX_VALUE are skipped, so an empty list or only
     * non-expiring licenses leaves Float.MAX_VALUE and reports never.
     */
    private LicenseExpiryInfo getLicenseExpiryInfo() {
        LicenseExpiryInfo info = new LicenseExpiryInfo();
        info.setNumberOfDaysLeft(Float.MAX_VALUE);

        List<LicenseFeature> licenses = licenseManager.getConsumedLicenses();
        long expiryTimeInMilli;

        for (LicenseFeature license : licenses) {

            // Each consumed entry is cast to LicenseInfo for its extended expiry; a
            // ClassCastException here surfaces from onMessage as GENERAL_ERROR.
            expiryTimeInMilli = ((LicenseInfo) (Object) license).getExtExpiryDate();
            if(expiryTimeInMilli == Long.MAX_VALUE){
                continue;
            }

            long timeLeftInMilli = expiryTimeInMilli - Calendar.getInstance().getTimeInMillis();
            // Integer division truncates: an expiry 3.7 days away gives 3, while one 6 hours away
            // gives 0 and falls to the half-day branch.
            int daysLeft = (int) (timeLeftInMilli / DAY_IN_MILLIS);

            if (daysLeft >= 1) {
                info.setNumberOfDaysLeftIfLessThanCurrent(daysLeft);
            } else if (timeLeftInMilli <= 0) {
                info.setNumberOfDaysLeft(0);
                break;
            } else {
                // Mark that there is less than a day to the expiry of some licenses
                info.setNumberOfDaysLeftIfLessThanCurrent(0.5F);
            }
        }

        return info;
    }

    /**
     * Dispatches on the request type. CheckLicense and RELEASE_LICENSE reply with an empty map,
     * and any failure leaves as a LicenseServiceException whose code becomes the response status.
     */
    public Map<String, Object> onMessage(Map<String, Object> messageData, String type) throws LicenseServiceException {
        logger.debug("onMessage()", "onMessage called with type: " + type);
        Map<String, Object> responseData = new HashMap<String, Object>();

        try {
            switch (type) {
                case "CheckLicense": {
                    checkLicense();
                    break;
                }

                case "RELEASE_LICENSE": {
                    releaseLicense();
                    break;
                }

                case "VERIFY_FEATURE": {
                    // A missing FeatureName or a null payload throws NullPointerException, which
                    // the catch below turns into GENERAL_ERROR.
                    String featuresName = messageData.get("FeatureName").toString();
                    boolean verifyFeatureResult = verifyFeature(featuresName);
                    // The reply is keyed by the feature name itself, for example {X: true} for
                    // feature X.
                    responseData.put(featuresName, verifyFeatureResult);
                    break;
                }

                case "GET_ALL_SUPPORTED_FEATURES": {
                    responseData = Collections.unmodifiableMap(getAllFeatures());
                    break;
                }

                case "GET_LICENSE_INFO": {
                    responseData.put("mode", getLicenseMode());
                    responseData.put("type", getLicenseType());
                    LicenseExpiryInfo info = getLicenseExpiryInfo();

                    if (info.isLicenseExpired()) {
                        responseData.put("expiry", "expired");
                    } else if (info.isLicenseNeverExpires()) {
                        responseData.put("expiry", "never");
                    } else {
                        // The float prints with a fractional part: 3 days gives "3.0" and less
                        // than a day gives "0.5".
                        responseData.put("expiry", String.valueOf(info.getNumberOfDaysLeft()));
                    }

                    break;
                }

                default:
                    throw new LicenseServiceException(ErrorCodes.MESSAGE_TYPE_NOT_SUPPORTED, "message type is not supported");
            }

            return responseData;
        }  catch (Exception e){
            if (e instanceof LicenseServiceException){
                throw e;
            }
            throw new LicenseServiceException(ErrorCodes.GENERAL_ERROR, e.getMessage());
        }
    }

    /**
     * Called by the channel wrapper when input ends, before its thread pool is shut down.
     */
    public void onClose(){
        logger.info("onClose()", "closed releasing license");
        releaseLicense();
    }

    /**
     * A missing or non-numeric first argument fails here, before any license work starts.
     */
    public static void main(String[] args) throws Exception {
        // First argument is the product feature id
        int productFeatureId = Integer.parseInt(args[0]);
        logger.info("main()", "starting");

        new LicenseService(productFeatureId);
    }
}
