/*
 * Tests the license service as a separate Java process driven over standard input and output. One
 * process is started for the whole class; each request is one JSON line tagged with an increasing
 * uid, and a daemon thread reads reply lines and completes the future stored under that uid in a
 * shared map. Requests wrap a typed message in two nested "data" levels; send unwraps both and
 * checks the middle level's format field. The assert helpers then compare the status and the
 * innermost data. One test starts its own process to check that it shuts down when its input ends.
 */
package com.hp.lft.license;

import com.google.gson.Gson;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Talks to the service as the LeanFT runtime does: a child process fed JSON lines, replies matched by uid.
class LicenseServiceTest {
    private static final Gson gson = new Gson();
    /**
     * Both sender and reader fetch futures through computeIfAbsent, so whichever side comes first
     * creates the future and a reply that arrives before the sender waits is still kept.
     */
    private static final Map<Integer, CompletableFuture<Map<String, Object>>> replies = new ConcurrentHashMap<>();
    private static Process service;
    private static Writer requests;
    /**
     * Starts at 0 and is only incremented inside synchronized send, so the first uid is 1 and uids
     * never repeat within a run.
     */
    private static int lastUid;

    @BeforeAll
    static void startService() throws Exception {
        service = start();
        requests = new OutputStreamWriter(service.getOutputStream(), "UTF-8");
        Thread replyReader = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(service.getInputStream(), "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    // Gson parses numbers in a raw map as Double, so a uid of 3 arrives as 3.0 and
                    // is cast back to int.
                    Map<String, Object> reply = gson.fromJson(line, HashMap.class);
                    reply(((Double) reply.get("uid")).intValue()).complete(reply);
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread does not keep the test JVM alive after the tests finish.
        replyReader.setDaemon(true);
        replyReader.start();
    }

    @AfterAll
    static void stopService() {
        service.destroy();
    }

    private static Process start() throws Exception {
        // Uses the running JVM and the test classpath so the child resolves the same classes;
        // standard error goes to a log file, keeping standard output for replies only.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), LicenseService.class.getName(), "7")
                .redirectError(ProcessBuilder.Redirect.appendTo(new File("target/license-service.log")))
                .start();
    }

    private static CompletableFuture<Map<String, Object>> reply(int uid) {
        return replies.computeIfAbsent(uid, k -> new CompletableFuture<>());
    }

    // Sends one request line with the given "data" JSON (none if null), and returns the reply's innermost level.
    private static synchronized Map<String, Object> send(String data) throws Exception {
        // Synchronization keeps each uid increment and its line write together, so two requests
        // cannot interleave.
        int uid = ++lastUid;
        requests.write("{\"uid\":" + uid + (data == null ? "" : ",\"data\":" + data) + "}\n");
        requests.flush();
        // Waits at most 10 seconds; a timeout throws and fails the test.
        Map<String, Object> midLevelData = (Map<String, Object>) reply(uid).get(10, TimeUnit.SECONDS).get("data");
        assertEquals("LeanFT", midLevelData.get("format"));
        return (Map<String, Object>) midLevelData.get("data");
    }

    private static Map<String, Object> request(String type, String data) throws Exception {
        // For example, type VERIFY_FEATURE with {"FeatureName":"Web"} sends
        // {"data":{"type":"VERIFY_FEATURE","data":{"FeatureName":"Web"}}}.
        return send("{\"data\":{\"type\":\"" + type + "\"" + (data == null ? "" : ",\"data\":" + data) + "}}");
    }

    private static void assertReply(double status, Map<String, Object> data, Map<String, Object> reply) {
        // The status is boxed to Double, matching the Double that Gson parses, so int literals
        // passed as status still compare equal.
        assertEquals(status, reply.get("status"));
        assertEquals(data, reply.get("data"));
    }

    private static void assertError(double status, String message, Map<String, Object> reply) {
        assertReply(status, Collections.singletonMap("ErrorMessage", message), reply);
    }

    @Test
    void checkLicenseIsRefused() throws Exception {
        assertError(-122, "no valid license", request("CheckLicense", null));
    }

    @Test
    void verifyFeatureIsNotLicensedAndNeedsData() throws Exception {
        assertReply(0, Collections.singletonMap("Web", false), request("VERIFY_FEATURE", "{\"FeatureName\":\"Web\"}"));
        assertEquals(-110.0, request("VERIFY_FEATURE", null).get("status"));
    }

    @Test
    void getAllSupportedFeaturesIsEmpty() throws Exception {
        assertReply(0, Collections.emptyMap(), request("GET_ALL_SUPPORTED_FEATURES", null));
    }

    @Test
    void getLicenseInfoTellsNoLicense() throws Exception {
        Map<String, Object> info = new HashMap<>();
        info.put("mode", "None");
        info.put("type", "No License");
        info.put("expiry", "never");
        assertReply(0, info, request("GET_LICENSE_INFO", null));
    }

    @Test
    void releaseLicense() throws Exception {
        assertReply(0, Collections.emptyMap(), request("RELEASE_LICENSE", null));
    }

    @Test
    void unknownTypeIsNotSupported() throws Exception {
        assertError(-102, "message type is not supported", request("UNKNOWN", null));
    }

    @Test
    void incompleteEnvelopeIsAGeneralError() throws Exception {
        // Each envelope omits one more inner level: no data at all, empty header data, and
        // mid-level data without a type.
        assertError(-110, "Missing mid level data field in the message", send(null));
        assertError(-110, "Missing header data field in the message", send("{}"));
        assertError(-110, "Missing type field in the message", send("{\"data\":{}}"));
    }

    @Test
    void closingStandardInputEndsTheService() throws Exception {
        Process process = start();
        // Closing standard input gives the service end of input; it must then exit with code 0
        // within 10 seconds.
        process.getOutputStream().close();
        assertTrue(process.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }
}
