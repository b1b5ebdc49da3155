/*
 * Runs the SDK against a local HTTP server and checks each posted batch as JSON. The server adds
 * every request body to posts before answering with the status in answer, so the tests see failed
 * posts too. nextPost waits for the next body, and tracked checks that a newly tracked event heads
 * its batch. The server and configuration are built only while config is null, so later tests
 * reuse them, and the factory hands every test the same SDK.
 */
package com.calrivik.log;

import static org.junit.Assert.*;

import android.content.Context;

import com.calrivik.log.adapter.DbAdapter;
import com.calrivik.log.builder.GAConfiguration;
import com.calrivik.log.builder.ParamsBuilder;
import com.calrivik.log.ebarton.EventType;
import com.calrivik.log.ebarton.ProfileType;
import com.sun.net.httpserver.HttpServer;
import com.tuyoo.component.device.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The SDK as an app starts it, posting to a collector that answers {@link #answer}. */
@RunWith(RobolectricTestRunner.class)
public class GASDKTest {
    private static final long MB = 1024 * 1024;
    private static final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    /**
     * Volatile because the server's handler thread reads what the test thread writes.
     */
    private static volatile int answer;
    private static GAConfiguration config;
    private Context context;
    private GASDKAPI sdk;

    @Before
    public void start() throws Exception {
        if (config == null) {
            // Port 0 lets the system pick a free port, which is read back into the configuration's
            // URL below.
            HttpServer collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            collector.createContext("/", exchange -> {
                // Read before the body is recorded, because a test that sees a post may change
                // answer at once, as failedPostKeepsEventsForALaterPost does; reading it later
                // could send 200 to a post meant to fail.
                int status = answer;
                posts.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            });
            collector.start();
            config = new GAConfiguration("7", "p1", "c1", "http://127.0.0.1:" + collector.getAddress().getPort());
            // The tests expect region as proj_region in track events and as region in profile
            // events.
            config.setPropertiesJson(new JSONObject().put("region", "eu"));
        }
        // Reset each time because the failure tests set 500.
        answer = 200;
        context = RuntimeEnvironment.getApplication();
        sdk = GASDKFactory.getInstance(context, config);
    }

    private static JSONArray nextPost() throws Exception {
        String body = posts.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing posted", body);
        return new JSONArray(body);
    }

    private static JSONObject tracked(GASDKAPI sdk, String event) throws Exception {
        sdk.track(event, new ParamsBuilder());
        // Assumes no older rows are still stored; otherwise the first element would be one of
        // those.
        JSONObject sent = nextPost().getJSONObject(0);
        assertEquals(event, sent.getString("event"));
        return sent;
    }

    @Test
    public void trackInBothForms() throws Exception {
        // Expects the app key level renamed proj_level, sdk_x kept as is, the configuration's
        // region as proj_region, and a new 32-character lowercase hex uuid in each track event.
        sdk.track("login", new ParamsBuilder().append("level", 5).append("sdk_x", "y"));
        JSONObject login = nextPost().getJSONObject(0);
        assertEquals("login track p1 c1 JAVA 2.4.22_0115-RELEASE", String.join(" ", login.getString("event"),
                login.getString("type"), login.getString("project_id"), login.getString("client_id"),
                login.getJSONObject("lib").getString("lib_type"), login.getJSONObject("lib").getString("lib_version")));
        assertFalse(login.getString("device_id").isEmpty());
        JSONObject properties = login.getJSONObject("properties");
        assertEquals("5 y eu", properties.get("proj_level") + " " + properties.get("sdk_x") + " " + properties.get("proj_region"));
        assertTrue(properties.getString("uuid").matches("[0-9a-f]{32}"));

        sdk.track(EventType.TRACK, "buy", new ParamsBuilder());
        JSONObject buy = nextPost().getJSONObject(0);
        assertEquals("buy track", buy.getString("event") + " " + buy.getString("type"));
        assertNotEquals(properties.get("uuid"), buy.getJSONObject("properties").get("uuid"));
    }

    @Test
    public void profileTrackIsNamedByItsType() throws Exception {
        // Expects the ProfileType's text as the event name, type profile, unprefixed keys,
        // ga_ppt_url set to the configured address, and no uuid.
        sdk.profileTrack(ProfileType.PROFILE_SET_ONCE, new ParamsBuilder().append("nick", "Ann"));
        JSONObject profile = nextPost().getJSONObject(0);
        assertEquals("profile_set_once profile", profile.getString("event") + " " + profile.getString("type"));
        JSONObject properties = profile.getJSONObject("properties");
        assertEquals(config.getBaseUrl().getBaseUrl(), properties.get("ga_ppt_url"));
        assertEquals("Ann eu", properties.get("nick") + " " + properties.get("region"));
        assertFalse(properties.has("uuid"));
    }

    @Test
    public void setUserIdShowsInLaterEvents() throws Exception {
        assertEquals("0", tracked(sdk, "anonymous").getString("user_id"));
        sdk.setUserId("u9");
        assertEquals("u9", tracked(sdk, "known").getString("user_id"));
    }

    @Test
    public void commonParameterShowsInLaterEvents() throws Exception {
        // The common parameter is expected unprefixed in the next event's properties.
        sdk.addCommonParameter("vip", "gold");
        assertEquals("gold", tracked(sdk, "shop").getJSONObject("properties").get("vip"));
    }

    @Test
    public void privacyConsentSwitchesIdsAndIsRestoredOnNextStart() throws Exception {
        // Builds its own instances rather than using the factory's, so it can watch one start
        // before consent and another start after it.
        GASDKAPI first = new GASDKAPI(context, config);
        JSONObject before = tracked(first, "before");
        JSONObject properties = before.getJSONObject("properties");
        // Before consent, the device id is expected to be DeviceInfo's local UUID, with fixed oaid
        // and google_id texts and sdk_accept_privacy as the text false.
        assertEquals(DeviceInfo.getInstance().getLocalUUID(), before.getString("device_id"));
        assertEquals("default_oaid default_gaid false", properties.get("oaid") + " "
                + properties.get("google_id") + " " + properties.get("sdk_accept_privacy"));

        first.userAgreePrivacy();
        JSONObject after = tracked(first, "after");
        // After consent, the id is expected to be 32 hex characters, the form
        // DeviceInfo.getDeviceId passes to its listener, along with the empty OAID it reports.
        assertTrue(after.getString("device_id").matches("[0-9a-f]{32}"));
        assertEquals("", after.getJSONObject("properties").get("oaid"));
        assertEquals("true", after.getJSONObject("properties").get("sdk_accept_privacy"));

        GASDKAPI second = new GASDKAPI(context, config);
        // The new instance is expected to send the same consented id without calling
        // userAgreePrivacy.
        assertEquals(after.getString("device_id"), tracked(second, "restored").getString("device_id"));
        // Per TrackTaskManagerThread, a stopped worker still waiting in take exits with the next
        // task and puts it back at the head of the shared queue.
        first.stopTrackTaskThread();
        second.stopTrackTaskThread();
    }

    @Test
    public void isSDKChoosesTheConfigOfTheIds() throws Exception {
        GASDKFactory.config = new GAConfiguration("7", "p-app", "c-app", "");
        sdk.isSDK(true);
        assertEquals("p1", tracked(sdk, "own").getString("project_id"));
        sdk.isSDK(false);
        JSONObject sent = tracked(sdk, "app");
        // Restored before the asserts, so a failing assert does not leave the app configuration in
        // place for later tests.
        GASDKFactory.config = config;
        assertEquals("p-app c-app", sent.getString("project_id") + " " + sent.getString("client_id"));
    }

    @Test
    public void isMainProcessComparesWithTheRunningProcess() {
        // Robolectric's default process name is expected to match the application info's;
        // setProcessName then gives a secondary name.
        assertTrue(sdk.isMainProcess());
        ShadowApplication.setProcessName(context.getPackageName() + ":remote");
        assertFalse(sdk.isMainProcess());
    }

    @Test
    public void stoppedThreadRunsNoTaskUntilResumed() throws Exception {
        // A worker waiting in take gets the paused task, sees the stop flag, puts the task back
        // and exits, so nothing is posted within the second; the test expects resuming to post it.
        sdk.stopTrackTaskThread();
        sdk.track("paused", new ParamsBuilder());
        assertNull(posts.poll(1, TimeUnit.SECONDS));
        sdk.resumeTrackTaskThread();
        assertEquals("paused", nextPost().getJSONObject(0).getString("event"));
    }

    @Test
    public void cacheCapOnlyGrowsAndStoreDropsOldestAtCap() throws Exception {
        // Expects 16 MB, 0 and -1 to leave the cap at 32 MB, so only larger values change it, as
        // 64 MB does below.
        sdk.setMaxCacheLogItems(16 * MB);
        sdk.setMaxCacheLogItems(0);
        sdk.setMaxCacheLogItems(-1);
        assertEquals(32 * MB, sdk.getMaxCacheSize());
        DbAdapter store = DbAdapter.getInstance(context, context.getPackageName());
        // Calls the store directly, so nothing is posted; forty rows of over 1 MB each push the
        // file past 32 MB and make addJSON drop the oldest half at least once.
        for (int i = 0; i < 40; i++) {
            store.addJSON(new JSONObject().put("n", i).put("pad", "x".repeat((int) MB)));
        }
        JSONArray kept = new JSONArray(store.generateDataString(100)[1]);
        // Cleared before the asserts so the large rows never reach a later test's post.
        store.deleteAll();
        // Row 0 being gone shows that a trim happened, and the newest row, 39, stays because each
        // insert follows its trim.
        assertTrue(kept.getJSONObject(0).getInt("n") > 0);
        assertEquals(39, kept.getJSONObject(kept.length() - 1).getInt("n"));
        sdk.setMaxCacheLogItems(64 * MB);
        assertEquals(64 * MB, sdk.getMaxCacheSize());
    }

    @Test
    public void failedPostKeepsEventsForALaterPost() throws Exception {
        // The 500 answer keeps the kept event stored, so the next event's post carries both, with
        // kept first by id.
        answer = 500;
        tracked(sdk, "kept");
        answer = 200;
        sdk.track("later", new ParamsBuilder());
        JSONArray retried = nextPost();
        assertEquals(2, retried.length());
        assertEquals("kept", retried.getJSONObject(0).getString("event"));
    }

    @Test
    public void deleteAllDropsUnsentEvents() throws Exception {
        answer = 500;
        // The dropped event stays after the 500; deleteAll must remove it, or tracked would find
        // it ahead of fresh in the next batch.
        tracked(sdk, "dropped");
        sdk.deleteAll();
        answer = 200;
        tracked(sdk, "fresh");
    }
}
