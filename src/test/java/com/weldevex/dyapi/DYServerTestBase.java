package com.weldevex.dyapi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.dyapi.DYApiResults.DYTrackResult;
import com.weldevex.dyutils.file.DYFilePaths;
import com.weldevex.dyutils.file.DYFileWriter;
import com.weldevex.engine.DYEngine;
import com.weldevex.engine.DYRecommendationListenerItf;
import com.weldevex.settings.DYSettings;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.stubserver.DYStubConnector;
import com.weldevex.stubserver.DYStubServer;
import com.weldevex.stubserver.DYStubServer.DYStubRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in server and its connector once, points the SDK's settings backup at them,
 * and starts the SDK with the stand-in's secret. The stand-in answers the first init with an
 * error, so the SDK has to retry it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DYServerTestBase {
    static DYStubServer sServer;
    static DYStubConnector sConnector;
    static Context sContext;
    static DYApi sApi;
    static final List<DYExperimentsState> sReady = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startSdk() throws Exception {
        if (sServer == null) {
            sServer = DYStubServer.start();
            sConnector = DYStubConnector.start(sServer);
            sServer.mSettings.put("sendMsgsIntervalSec", "1").put("refreshSettingsIntervalInSeconds", "2");
            sServer.mFailInits = 1;
            sContext = RuntimeEnvironment.getApplication();
            DYEngine.sContext = new WeakReference<>(sContext);
            DYSettings settings = stubSettings(sServer, sConnector);
            settings.refreshSettingsIntervalInSeconds = "2";
            DYFileWriter.serializeToFile(settings, DYFilePaths.getBackupSettingsFilePath());
            sApi = DYApi.setContextAndSecret(sContext, DYStubServer.SECRET, new DYSetSecretResult() {
                @Override
                public void onEnd(DYExperimentsState state) {
                    sReady.add(state);
                }
            });
        }
        boolean ready = await(() -> !sReady.isEmpty());
        assertTrue("SDK ready " + sServer.received(null), ready);
    }

    /**
     * The host's part: settings that point the SDK at the stand-in (and its connector, if any),
     * written as its settings backup before DYApi.setContextAndSecret.
     */
    public static DYSettings stubSettings(DYStubServer server, DYStubConnector connector) {
        DYSettings settings = new DYSettings();
        settings.restHost = server.getHost();
        settings.rcomHost = server.getHost();
        settings.backendScheme = DYStubServer.SETTINGS_SCHEME;
        settings.validationHost = "127.0.0.1";
        settings.validationPort = server.getPort();
        settings.mobileConnectorHost = "127.0.0.1";
        if (connector != null) {
            settings.mobileConnectorWebSocketPort = connector.getPort();
        }
        // the message timer is set up from these settings when the SDK starts: a short flush interval
        settings.sendMsgsIntervalSec = "1";
        return settings;
    }

    /** Waits up to 20 s, running the main looper (Volley delivers there), until cond holds. */
    public static boolean await(Callable<Boolean> cond) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) {
                return true;
            }
        }
        return false;
    }

    /** The JSON bodies the stand-in received on a path. */
    static List<JSONObject> bodies(String path) {
        List<JSONObject> res = new ArrayList<>();
        for (DYStubRequest r : sServer.received(path)) {
            res.add(r.json());
        }
        return res;
    }

    /** The events (page views and custom events) the stand-in received, oldest first. */
    static List<JSONObject> events() {
        return sServer.userEvents(null);
    }

    /** Waits for an event with this name (custom) or uniqueID (page) whose JSON holds text. */
    static JSONObject awaitEvent(String name, String text) throws Exception {
        JSONObject[] found = new JSONObject[1];
        await(() -> {
            for (JSONObject e : events()) {
                if (name.equals(e.optString("eventName", e.optString("uniqueID"))) && e.toString().contains(text)) {
                    found[0] = e;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    public static <T> T value(AtomicReference<T> ref) throws Exception {
        await(() -> ref.get() != null);
        return ref.get();
    }

    public static JSONArray arr(Object... values) {
        JSONArray a = new JSONArray();
        for (Object v : values) {
            a.put(v);
        }
        return a;
    }

    public static DYTrackResult track(AtomicReference<String> done) {
        return new DYTrackResult() {
            @Override
            public void onEnd(String name) {
                done.set(name);
            }
        };
    }

    public static DYRecommendationListenerItf recs(AtomicReference<JSONArray> slots) {
        return (s, widgetId) -> slots.set(s != null ? s : new JSONArray());
    }
}
