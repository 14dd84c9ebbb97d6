/*
 * Tests two paths into the static settings: reading an automation config file from the app's files
 * folder, and applying an init reply that names no REST host. setUp stores the Robolectric
 * application in DYEngine.sContext before each test.
 */
package com.weldevex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.android.volley.NetworkResponse;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.msgs.DYInitEventMsg;
import com.weldevex.http.DYHttpResponse;

import java.io.File;
import java.io.FileWriter;
import java.lang.ref.WeakReference;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DYSettingsHandlerTest {
    Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        DYEngine.sContext = new WeakReference<>(mApp);
    }

    @Test
    public void automationConfigIsReadFromTheAppsOwnFiles() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File config = new File(mApp.getFilesDir(), "DYAutomation/automationConfig.txt");
        // A fresh app files folder has no DYAutomation subfolder, so it is created before the file
        // is written.
        config.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(config)) {
            w.write("{\"scriptsURL\":{\"staticURL\":\"s\",\"mobileScriptURL\":\"m\",\"dynamicURL\":\"d\"}}");
        }
        DYSettingsHandler.automationConfig();
        assertTrue(DYSettingsHandler.useAutomationUrls());
        // The config's staticURL is expected under the key static.bin.
        assertEquals("s", DYSettingsHandler.getAutomationUrls().get("static.bin"));
    }

    @Test
    public void initReplyWithoutRestHostKeepsTheChosenOne() {
        DYSettingsHandler handler = new DYSettingsHandler();
        // The EU host is set first so the test can see whether the reply overwrites it.
        handler.updateRestHost(DYSettingsDefaults.RESTHOST_EU);
        // The reply has settings and entryPoints but no restHost key, and the test expects the EU
        // host to survive.
        byte[] body = "{\"settings\":{\"logLevel\":\"2\"},\"entryPoints\":{}}".getBytes();
        handler.handleServerResponse(new DYHttpResponse(new NetworkResponse(200, body, Collections.emptyMap(), false),
                new DYInitEventMsg(null), 0));
        assertEquals("2", DYSettingsHandler.getSettings().getLogLevel());
        assertEquals(DYSettingsDefaults.RESTHOST_EU, DYSettingsHandler.getSettings().getRestHost());
    }
}
