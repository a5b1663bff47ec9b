/*
 * Runs a line-based JSON request and response channel over standard input and output. startListen
 * reads one line per request on the calling thread and hands each line to a StdMessageHandler on a
 * 12-thread pool. Requests are therefore processed concurrently, and replies can return out of
 * order, matched by uid. Each handler unwraps a three-level envelope, calls the listener's
 * onMessage, and writes one JSON line per reply. When input ends or a read fails, close notifies
 * the listener, stops the pool and closes both streams.
 */
package com.hp.lft.license;

import com.google.gson.Gson;
import com.hpe.licensej.common.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class StdChannelWrapper{
    private static Logger logger = Logger.getLogger(StdChannelWrapper.class.getName());
    private Gson gson;
    private ChannelEventsListener channelEventsListener;
    /**
     * Shared by all handlers; shutdownNow in close attempts to interrupt any handler still running
     * and drops queued ones.
     */
    ExecutorService executor = Executors.newFixedThreadPool(12);

    BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
    /**
     * A single writer is used by every handler thread, and each response is written and flushed as
     * one line.
     */
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(System.out));

    StdChannelWrapper(ChannelEventsListener channelEventsListener){
        gson = new Gson();

        this.channelEventsListener = channelEventsListener;
    }

    /**
     * Blocks until readLine returns null at end of input or throws; both paths fall through to
     * close.
     */
    void startListen(){
        logger.info("startListen()", "start listen");
        String message;
        do {
            try {
                message = reader.readLine();
                if (message != null) {
                    logger.debug("startListen()", "message received: " + message);
                    executor.execute(new StdMessageHandler(message));

                }
            } catch (Exception ex) {
                logger.error("startListen()", "read stdin failed: " + ex);
                break;
            }
        } while (message != null);

        logger.info("startListen()", "loop ended");
        close();
    }

    /**
     * The listener is told first, so the license is released, and only then is the pool stopped
     * and the streams closed.
     */
    private void close(){
        logger.info("close()", "closing");

        channelEventsListener.onClose();

        executor.shutdownNow();
        try {
            writer.close();
            reader.close();
        } catch (IOException ex){
            logger.error("close()", "failed to close stream: " + ex);
        }


    }

    /**
     * Processes one request line. run fills in type and requestId, and sendResponse reads them
     * later. An error sent before the type is parsed therefore carries a null type, which Gson
     * omits by default.
     */
    class StdMessageHandler implements Runnable {
        private String messageJSON;
        private String type;
        private int requestId;

        StdMessageHandler(String messageJSON){
            this.messageJSON = messageJSON;
        }

        public void run(){
            Map<String, Object> fullMessageMap  = mapFromJson(messageJSON);

            // Without a uid no reply can be matched to the request, so it is dropped with only a
            // log entry.
            if (!fullMessageMap.containsKey("uid")){
                logger.error("run()", "no uid, can't handle!");
                return;
            }

            // Gson reads untyped JSON numbers as Double, so a uid of 7 arrives as 7.0 and becomes
            // 7.
            requestId = ((Double)fullMessageMap.get("uid")).intValue();

            if (!fullMessageMap.containsKey("data")){
                sendErrorResponse(ErrorCodes.GENERAL_ERROR, "Missing mid level data field in the message");
                return;
            }

            // The request envelope is {uid, data: {data: {type, data: payload}}}, and nested JSON
            // objects come back as maps.
            Map<String, Object> midLevelData = (Map<String, Object>)fullMessageMap.get("data");
            if (!midLevelData.containsKey("data")){
                sendErrorResponse(ErrorCodes.GENERAL_ERROR, "Missing header data field in the message");
                return;
            }

            Map<String, Object> messageWithHeaderData = (Map<String, Object>)midLevelData.get("data");
            if (!messageWithHeaderData.containsKey("type")){
                sendErrorResponse(ErrorCodes.GENERAL_ERROR, "Missing type field in the message");
                return;
            }

            type = messageWithHeaderData.get("type").toString();
            logger.debug("onMessage()", "requestId: " + requestId + " type: " + type);

            try {
                // The innermost data may be absent, in which case the listener receives null.
                Map<String, Object> responseData = channelEventsListener.onMessage((Map<String, Object>)messageWithHeaderData.get("data"), type);

                // Status 0 marks success; error replies put the negative error code in this same
                // field.
                sendResponse(responseData, 0);

            } catch (LicenseServiceException ex){
                logger.error("run()", "onMessage failed: " + ex);
                sendErrorResponse(ex.getErrorCode(), ex.getMessage());
            }
        }

        /**
         * Wraps the payload back into the same nesting, adds the fixed format, version and
         * agentType fields, and puts type response and the request's uid at the top.
         */
        void sendResponse(Map<String, Object> messageData, int status){

            Map<String, Object> messageWithHeaderData = new HashMap<String, Object>();
            messageWithHeaderData.put("type", type);
            messageWithHeaderData.put("status", status);
            messageWithHeaderData.put("data", messageData);

            Map<String, Object> midLevelData = new HashMap<String, Object>();
            midLevelData.put("format", "LeanFT");
            midLevelData.put("version", "1");
            midLevelData.put("agentType", "leanFTClient");
            midLevelData.put("data", messageWithHeaderData);
            Map<String, Object> response = new HashMap<String, Object>();
            response.put("type", "response");
            response.put("uid", requestId);
            response.put("data", midLevelData);

            // The trailing newline delimits responses, matching the one-request-per-line input.
            String responseString = gson.toJson(response) + "\n";
            logger.debug("sendResponse()", ": " + responseString);

            try {
                writer.write(responseString);
                writer.flush();
            } catch (IOException ex){
                // Write failures are only logged, so the requester gets no reply.
                logger.error("sendResponse()", "failed to write: " + ex);
            }
        }

        void sendErrorResponse(int errorCode, String errorMessage){
            // ErrorMessage is omitted when the message is null, as for an exception without one,
            // leaving an empty data map.
            Map<String, Object> messageData = new HashMap<String, Object>(1);

            if (errorMessage != null) {
                messageData.put("ErrorMessage", errorMessage);
            }

            sendResponse(messageData, errorCode);
        }

        private Map<String, Object> mapFromJson(String json){
            // A raw HashMap target makes Gson build generic maps, lists, strings, Doubles and
            // booleans.
            return gson.fromJson(json, HashMap.class);
        }
    }
}
