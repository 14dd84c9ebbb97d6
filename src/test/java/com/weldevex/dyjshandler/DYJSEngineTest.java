/*
 * Loads three scripts into a fresh DYJSEngine and checks two behaviours of its Rhino scope: timers
 * that scripts set and clear, and overlay params passed through a script function. load writes
 * each script to a temporary file, maps its file name to the path, resets the scope and then loads
 * the map. Its assertion on mReady makes each test fail at once if loading does not finish. The
 * static script defines a DYO object with the members these tests reach, including an
 * overideOverlayParams function that sets the title size to 20.
 */
package com.weldevex.dyjshandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DYJSEngineTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private DYJSEngine load(String staticJs, String dynamicJs) throws Exception {
        HashMap<String, String> files = new HashMap<>();
        // Only the first and last scripts vary per test; the middle one just defines an empty
        // DYMobile.
        String[][] scripts = {{"static.bin", staticJs}, {"mobileScript.bin", "DYMobile = {};"}, {"dynamic.bin", dynamicJs}};
        for (String[] script : scripts) {
            File file = mFolder.newFile(script[0]);
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(script[1]);
            }
            files.put(script[0], file.getPath());
        }
        DYJSEngine engine = new DYJSEngine();
        engine.resetJsScope();
        engine.load(files, "8765309");
        assertTrue(engine.mReady);
        return engine;
    }

    /**
     * overideOverlayParams changes the params it is given and returns them; the sanitize test
     * expects exactly that one change.
     */
    private static final String DYO = "DYO = {StorageUtils: {}, Seqs: {loadSequences: function() {}},"
            + " overideOverlayParams: function(p) { p.title.size = 20; return p; }};";

    @Test
    public void scriptsSetTimeoutCallbackRuns() throws Exception {
        // The first callback is cleared before its 30 ms delay ends, and the second has no delay,
        // so a final value of "yes" also shows the cleared one never ran.
        DYJSEngine engine = load(DYO, "var fired = 'no'; var dropped = setTimeout(function() { fired = 'cleared'; }, 30);"
                + " clearTimeout(dropped); setTimeout(function() { fired = 'yes'; });");

        // Polls every 20 ms, up to 100 times (about two seconds), until fired leaves "no".
        for (int i = 0; i < 100 && "no".equals(ScriptableObject.getProperty(engine.mJsScope, "fired")); i++) {
            Thread.sleep(20);
        }
        // A further 100 ms gives the cleared 30 ms callback time to overwrite the value if it had
        // fired.
        Thread.sleep(100);
        assertEquals("yes", ScriptableObject.getProperty(engine.mJsScope, "fired"));
    }

    @Test
    public void sanitizeOverlayParamsReturnsWhatTheScriptReturns() throws Exception {
        DYJSEngine engine = load(DYO, "");
        JSONObject params = new JSONObject("{\"title\":{\"content\":\"Sale\",\"size\":14,\"hidden\":false},"
                + "\"button1\":{\"content\":\"Shop\",\"link\":\"app://shop\"}}");

        JSONObject result = engine.sanitizeOverlayParams(params);

        // Every value parsed through NullCallable survives; only what the script changed differs.
        params.getJSONObject("title").put("size", 20);
        assertEquals(params.toString(), result.toString());
    }
}
