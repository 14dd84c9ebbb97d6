/*
 * Runs a Rhino JavaScript runtime that hosts scripts loaded from files and exposes their functions
 * to Java callers. resetJsScope builds a fresh top-level scope with window, console and document
 * stubs. load then defines the DY object, evaluates three script files, wires Java bridges and
 * storage helpers into DYO, and sets mReady once setup succeeds. Every public call after that
 * enters a Rhino context on the calling thread and looks up a function on DY, DYO or DYMobile. It
 * runs that function through executeFunction, converts the result to a Java or org.json value, and
 * exits the context in a finally block. Errors are logged and become null, empty or fallback
 * results.
 */
package com.weldevex.dyjshandler;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.str.DYStrUtils;
import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import com.weldevex.state.DYExperimentsState;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DYJSEngine {
    /**
     * Names of the top-level JavaScript objects that the public calls look functions up on.
     */
    public static final String DY = "DY";
    public static final String DYMOBILE = "DYMobile";
    public static final String DYO = "DYO";
    /**
     * Names of JS functions called by name; lookup is by exact property name, so these values must
     * match the script spelling as it stands.
     */
    public static final String GET_DYNAMIC_VARIABLE_VALUE =
        "getDynamicVariableValue";
    public static final String OVERRIDE_OVERLAY_PARAMS = "overideOverlayParams";
    public static final String PAGE_LOAD = "pageLoad";
    public static final String SEQS = "Seqs";
    public static final String SET_VARIATION = "setVariation";
    /**
     * Set only at the end of a successful load, and cleared by resetJsScope and deleteScope;
     * isReady reports it.
     */
    public boolean mReady;
    /**
     * Top-level scope shared by every call. It is created by resetJsScope and dropped by
     * deleteScope, so it is null before the first reset.
     */
    public Scriptable mJsScope;

    public DYJSEngine() {
        mReady = false;
    }

    /**
     * Runs once after the files load: when the experiments state is still DY_NOT_READY, it calls
     * DYO.Seqs.loadSequences with -1. A missing DYO or Seqs object makes the cast throw, which
     * load catches, leaving mReady false.
     */
    private void callSetupFunctions(final Context cx) {
        final Scriptable dyoJsObj =
            (Scriptable) ScriptableObject.getProperty(mJsScope, DYO);
        final Scriptable seqsJsObj = (Scriptable) ScriptableObject
                                                     .getProperty(dyoJsObj, SEQS);

        final DYExperimentsState expState =
            DYJSHandler.getInstance().getExpState();
        if (expState == DYExperimentsState.DY_NOT_READY) {
            executeFunction(
                "loadSequences",
                new Object[] { -1 }, cx, seqsJsObj);
        }
    }

    /**
     * Pairs with Context.enter in openJsContext; every public method calls it in finally so the
     * thread's context is released even after an error.
     */
    private void closeJsContext() {
        Context.exit();
    }

    /**
     * Installs JS wrappers on the dyoName.StorageUtils object that forward to the static Java
     * methods of DYJSStorageUtils. That object must already exist, so this runs only after
     * static.bin and mobileScript.bin are loaded.
     */
    private void compileStorageUtils(final Context cx, final String dyoName) {
        cx.evaluateString(mJsScope,
                          dyoName +
                          ".StorageUtils.get = function(name,storage,options) {\n" +
                          "return com.weldevex.dyjshandler.DYJSStorageUtils.get(name,storage,options);\n" +
                          "};",
                          "", 1, null);

        cx.evaluateString(mJsScope,
                          dyoName +
                          ".StorageUtils.set = function(name,value,storage,options) {\n" +
                          "com.weldevex.dyjshandler.DYJSStorageUtils.set(name,value,storage,options);\n" +
                          "};",
                          "", 1, null);

        // Assigning set again replaces the four-argument wrapper above, so JS calls to set reach
        // the three-argument Java overload, which passes null options.
        cx.evaluateString(mJsScope,
                          dyoName +
                          ".StorageUtils.set = function(name,value,storage) {\n" +
                          "com.weldevex.dyjshandler.DYJSStorageUtils.set(name,value,storage);\n" +
                          "};",
                          "", 1, null);

        cx.evaluateString(mJsScope,
                          dyoName +
                          ".StorageUtils.remove = function(name,storage,options) {\n" +
                          "com.weldevex.dyjshandler.DYJSStorageUtils.remove(name,storage,options);\n" +
                          "};",
                          "", 1, null);

        cx.evaluateString(mJsScope,
                          dyoName +
                          ".StorageUtils.forceCookies = function(force) {\n" +
                          "com.weldevex.dyjshandler.DYJSStorageUtils.forceCookies(force);\n" +
                          "};",
                          "", 1, null);

        cx.evaluateString(
            mJsScope,
            dyoName +
            ".StorageUtils.getSecondLevelDomain = function() {\n" +
            "return com.weldevex.dyjshandler.DYJSStorageUtils.getSecondLevelDomain();\n" +
            "};",
            "", 1, null);
    }

    /**
     * Looks up functionName on scope and calls it with scope as this and mJsScope as the lookup
     * scope. The lookup and Function cast sit outside the try, so a missing function throws to the
     * caller. An error thrown by the JS code itself is logged here and yields null.
     */
    private Object executeFunction(final String functionName,
                                   final Object[] params, final Context cx,
                                   final Scriptable scope) {
        Object result = null;
        final Function function =
            (Function) scope.get(functionName, scope);
        try {
            result = function.call(cx, mJsScope, scope, params);
        } catch (final Throwable err) {
            DYLogger.e(
                err,
                DYStrUtils.buildStr("Error executing JS function err=",
                                    err.getMessage()));
        }
        return result;
    }

    /**
     * Walks a dotted path from the top-level scope: "DY.Experiments" reads DY, then its
     * Experiments property, while a single name reads just that property. Null input returns null,
     * and a missing segment makes the Scriptable cast throw.
     */
    private Scriptable getLastNestedFunctionScope(final String obj) {
        Scriptable jsObject = null;
        if (obj == null)
            return null;

        final String[] seqNames = obj.split("\\.");
        if (seqNames.length == 1) {
            jsObject =
                (Scriptable) ScriptableObject.getProperty(mJsScope, seqNames[0]);
        } else {
            jsObject = mJsScope;
            for (final String seqName : seqNames) {
                jsObject =
                    (Scriptable) ScriptableObject.getProperty(jsObject, seqName);
            }
        }
        return jsObject;
    }

    /**
     * Counts threads in RUNNABLE state from a snapshot of all live threads; used only to add
     * context to load error logs.
     */
    private int getNumberOfActiveThreads() {
        int count = 0;
        for (final Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getState() == Thread.State.RUNNABLE)
                count++;
        }
        return count;
    }

    private int getNumberOfThreads() {
        return Thread.getAllStackTraces().keySet().size();
    }

    /**
     * Defines the global DY object before any script file runs. sectionId is inserted unquoted, so
     * it is evaluated as JS; for sectionId 8765 the result is DY = {scsec : 8765 ,...}. DY.API
     * pushes each call's arguments onto DY.API.actions, creating the array on first use.
     */
    private void initDyObject(final Context cx, final String sectionId) {
        final String initStr = String.format(
            Locale.getDefault(),
            "%s = {scsec : %s ,API: function(){(%s.API.actions = %s.API.actions || []).push(arguments)}};",
            DY, sectionId, DY, DY);
        cx.evaluateString(mJsScope, initStr, null, 1, null);
    }

    /**
     * Loads the three files in a fixed order, with bridge and helper setup between
     * mobileScript.bin and dynamic.bin, so dynamic.bin runs with those bridges already in place.
     */
    private boolean loadFiles(final HashMap<String, String> filePaths,
                              final Context cx) {

        boolean success = true;
        // Tracks the step in progress so the error log names the file that failed; the first
        // failure skips all later steps and the method returns false.
        String fileName = "static.bin";
        DYLogger.d("Start loading js files");
        try {
            loadScriptFromFile(filePaths.get("static.bin"),
                               "static.bin", cx);
            fileName = "mobileScript.bin";
            loadScriptFromFile(filePaths.get("mobileScript.bin"),
                               "mobileScript.bin", cx);
            // Runs after the first two files because it assigns properties on DY, DYO and
            // DYO.StorageUtils, which must exist by then.
            setupObjectsAndCompileFunctions(cx);
            fileName = "dynamic.bin";
            loadScriptFromFile(filePaths.get("dynamic.bin"),
                               "dynamic.bin", cx);
        } catch (final Throwable t) {
            success = false;
            // Thread counts are gathered only on failure and added to the error message for
            // diagnosis.
            final int numOfThreads = getNumberOfThreads();
            final int numOfActiveThreads = getNumberOfActiveThreads();

            final String errMsg = new StringBuilder(
                    "Error loading javaScript filename=")
                .append(fileName).append(", err=").append(t.getMessage())
                .append(", threadsNum=").append(numOfThreads)
                .append(", activeThreads=").append(numOfActiveThreads)
                .toString();
            DYLogger.sendErrorLogMsg(t, errMsg);
            DYLogger.e(t, errMsg);
        }
        DYLogger.d(
            "Loading js files done success=", success);
        return success;
    }

    /**
     * Reads the whole file as text, decoded with the platform default charset, appending a newline
     * after each line. It evaluates the text in mJsScope with fileName as the source name for JS
     * error messages. I/O errors propagate to loadFiles, and the stream is closed in finally even
     * when reading fails early.
     */
    private void loadScriptFromFile(final String filePath,
                                    final String fileName, final Context cx)
    throws IOException {
        InputStream is = null;
        DYLogger.d("Loading JS file=", fileName);
        try {

            is = new FileInputStream(filePath);
            final BufferedReader reader =
                new BufferedReader(new InputStreamReader(is));
            final StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }

            reader.close();

            cx.evaluateString(mJsScope, sb.toString(), fileName, 0, null);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (final IOException e) {
                }
            }
        }
    }

    /**
     * Enters a Rhino context for the current thread in interpreted mode (optimization level -1, so
     * no bytecode classes are generated). It turns off primitive wrapping so Java strings and
     * numbers reach JS as JS primitives rather than wrapped Java objects. Each call must be
     * balanced by closeJsContext on the same thread.
     */
    private Context openJsContext() {
        final Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
        return cx;
    }

    // JS string concatenation may come back as a ConsString instead of a String
    private String
    safeStringConversion(final Object possibleConsString) {
        String result = null;
        if (possibleConsString instanceof ConsString) {
            result = Context.toString(possibleConsString);
        } else {
            // Any other value is cast as a String; null passes through as null, and a non-string
            // value makes the cast throw into the caller's catch.
            result = (String) possibleConsString;
        }
        return result;
    }

    private void setupObjectsAndCompileFunctions(final Context cx) {
        // Replaces the document stub from resetJsScope with one holding only location, so the
        // earlier domain field is gone after load.
        cx.evaluateString(mJsScope,
                          "document = { location: '' }", null, 1, null);
        cx.evaluateString(mJsScope, "location = { href: '' }", null, 1,
                          null);
        // window was created by resetJsScope, so that reset must precede load.
        cx.evaluateString(mJsScope, "window.DY = DY", null, 1, null);
        // Gives JS the DYMobileBridge Java class as DYO.MobileBridge.
        cx.evaluateString(mJsScope,
                          DYO +
                          ".MobileBridge = com.weldevex.dyjshandler.DYMobileBridge;",
                          null, 1, null);

        compileStorageUtils(cx, DYO);

        // gateway is put before TIME_OUT_FUNCTIONS is evaluated, so that script can reach the
        // DYJSTimeoutUtils instance bound to this scope.
        ScriptableObject.putProperty(
            mJsScope, "gateway",
            Context.javaToJS(new DYJSTimeoutUtils(mJsScope), mJsScope));
        cx.evaluateString(mJsScope, DYJSConstants.TIME_OUT_FUNCTIONS, null,
                          1, null);
        final Scriptable dyJsObj =
            (Scriptable) ScriptableObject.getProperty(mJsScope, DY);
        // DY.Detectors is replaced by an empty object and DYJSDetectors is registered as a JS
        // class; a registration failure is ignored so loading continues.
        ScriptableObject.putProperty(
            dyJsObj, "Detectors",
            new DYJSEmptyObject());
        try {
            ScriptableObject.defineClass(mJsScope, DYJSDetectors.class);
        } catch (final Throwable e) {
        }
    }

    /**
     * filePaths maps static.bin, mobileScript.bin and dynamic.bin to file paths, and a prior
     * resetJsScope is required. mReady becomes true only when every file loads and the setup
     * functions run. A load failure returns early, and the finally block still exits the context.
     */
    public void load(final HashMap<String, String> filePaths,
                     final String sectionId) {
        try {
            final Context cx = openJsContext();
            initDyObject(cx, sectionId);
            final boolean filesLoaded = loadFiles(filePaths, cx);

            if (!filesLoaded) {
                return;
            }
            callSetupFunctions(cx);
            mReady = true;
        } catch (final Throwable t) {
            final String errMsg = DYStrUtils.buildStr(
                "Error in loading javascript files sectionId=", sectionId);
            DYLogger.sendErrorLogMsg(t, errMsg);
            DYLogger.e(
                t,
                DYStrUtils.buildStr(
                    "Falid to Load jsEngine err=", t.getMessage()));
        }
        finally {
            closeJsContext();
        }
    }

    /**
     * Removes DY, DYO and DYMobile from the scope, ignoring delete errors, then drops the scope;
     * resetJsScope and load must run again before the engine is used.
     */
    public void deleteScope() {
        mReady = false;
        if (mJsScope != null) {
            final String[] deleteObjects = new String[] { DY, DYO, DYMOBILE };
            for (final String obj : deleteObjects) {
                try {
                    mJsScope.delete(obj);
                } catch (final Exception e) {
                }
            }
            mJsScope = null;
        }
    }

    /**
     * Forwards params unchanged to DYMobile.fireEvent; errors are only logged.
     */
    public void fireEvent(final Object[] params) {
        try {
            final Context cx = openJsContext();
            final Scriptable dyMobileJsObj = (Scriptable) ScriptableObject
                                                  .getProperty(mJsScope, DYMOBILE);

            executeFunction("fireEvent", params, cx, dyMobileJsObj);
        } catch (final Throwable err) {
            DYLogger.e(err,
                       DYStrUtils.buildStr("Failed to call ", "fireEvent",
                                           " err=", err.getMessage()));
        }
        finally {
            closeJsContext();
        }
    }

    /**
     * Calls DYMobile.getAudiencesToReport and copies the returned array into a JSONArray. Any
     * failure, including a null result, leaves the array empty rather than returning null.
     */
    public JSONArray getAudiences() {
        final JSONArray res = new JSONArray();
        try {
            final Context cx = openJsContext();
            final Scriptable dyMobileJsObj = (Scriptable) ScriptableObject
                                                  .getProperty(mJsScope, DYMOBILE);
            final NativeArray nativeAudiencesArr =
                (NativeArray) executeFunction(
                    "getAudiencesToReport", new Object[0],
                    cx, dyMobileJsObj);

            final Object[] audiences = nativeAudiencesArr.toArray();
            for (final Object audience : audiences) {
                res.put(audience);
            }
        } catch (final Throwable err) {
            DYLogger.e(err,
                       DYStrUtils.buildStr("Failed to call ", "getAudiences",
                                           " err=", err.getMessage()));
        }
        finally {
            closeJsContext();
        }
        return res;
    }

    /**
     * Returns the raw JS value from DYO.getDynamicVariableValue without conversion, or null on
     * failure.
     */
    public Object getDynamicVariableValue(final Object[] params) {
        Object res = null;
        try {
            final Context cx = openJsContext();
            final Scriptable dyoJsObj = (Scriptable) ScriptableObject
                                            .getProperty(mJsScope, DYO);
            res = executeFunction(
                GET_DYNAMIC_VARIABLE_VALUE, params, cx, dyoJsObj);
        } catch (final Throwable err) {
            DYLogger.e(
                err,
                DYStrUtils.buildStr(
                    "Failed to call getDynamicVariableValue err=",
                    err.getMessage()));
        } finally {
            closeJsContext();
        }
        return res;
    }

    /**
     * Calls DY.Experiments.getExperiments and converts a String or ConsString result to a Java
     * String; null on failure.
     */
    public String getExperiments(final Object[] params) {
        String res = null;
        String jsonString = null;
        try {
            final Context cx = openJsContext();

            final Scriptable experimentsScope =
                getLastNestedFunctionScope("DY.Experiments");

            res = safeStringConversion(executeFunction(
                "getExperiments", params, cx,
                experimentsScope));
        } catch (final Throwable t) {

            DYLogger.e(
                t,
                DYStrUtils.buildStr(
                    "Failed to call getExperiments err=", t.getMessage(),
                    ", jsonString=", jsonString));
        } finally {
            closeJsContext();
        }
        return res;
    }

    /**
     * DYMobile.getProductActivityData is expected to return JSON text, which is parsed into a
     * JSONObject; a non-string result or invalid JSON yields null.
     */
    public JSONObject getProductActivityDataRequest(final Object[] params) {
        JSONObject res;
        try {
            final Context cx = openJsContext();
            final Scriptable dyMobileJsObj =
                (Scriptable) ScriptableObject.getProperty(mJsScope, DYMOBILE);

            res = new JSONObject((String) executeFunction(
                                     "getProductActivityData", params, cx,
                                     dyMobileJsObj));

        } catch (final Throwable err) {
            DYLogger.e(
                err,
                DYStrUtils.buildStr(
                    "Failed to call getProductActivityDataRequest err=",
                    err.getMessage()));
            res = null;
        }
        finally {
            closeJsContext();
        }
        return res;
    }

    /**
     * Reads DYO.version: a string is returned as is, and any other value is treated as a JS number
     * and formatted with Double.toString, so 2.5 becomes "2.5". The context entered here is not
     * used directly but keeps the enter/exit pairing in finally.
     */
    public String getScriptVersion() {
        String res = null;
        try {
            openJsContext();
            final Scriptable dyoJsObj =
                (Scriptable) ScriptableObject.getProperty(mJsScope, DYO);
            final Object obj = dyoJsObj.get("version",
                                            dyoJsObj);
            if (!(obj instanceof String)) {
                final double v = (Double) obj;
                res = Double.toString(v);
            } else {
                res = obj.toString();
            }

            DYLogger.d(DYStrUtils.buildStr("getScriptVersion returnd id=", res));
        } catch (final Throwable err) {
            DYLogger.e(err,
                       DYStrUtils.buildStr("Failed to call getScriptVersion err=",
                                           err.getMessage()));
        } finally {
            closeJsContext();
        }
        return res;
    }

    /**
     * Reads DYO.Seqs.sesLoadSeq as a string, using String.valueOf for non-string values; any
     * failure returns "-1".
     */
    public String getSesLoadSeq() {
        String result = null;
        try {
            openJsContext();
            final Scriptable seqObj =
                getLastNestedFunctionScope("DYO.Seqs");
            final Object obj = seqObj.get("sesLoadSeq",
                                          seqObj);
            if (obj instanceof String) {
                result = (String) obj;
            } else {
                result = String.valueOf(obj);
            }
        } catch (final Throwable t) {
            result = "-1";
            DYLogger.e(
                t,
                DYStrUtils.buildStr("Failed to call ", "smartObject", " err=",
                                    t.getMessage()));
        }
        finally {
            closeJsContext();
        }
        return result;
    }

    /**
     * Calls DYO.smartObject, serialises its result with JSON.stringify, and parses the text into a
     * JSONObject; null on failure.
     */
    public JSONObject getSmartObject(final Object[] params) {
        JSONObject res = null;
        try {
            final Context cx = openJsContext();
            final Scriptable dyoObj =
                (Scriptable) ScriptableObject.getProperty(mJsScope, DYO);
            final Object nativeObject = executeFunction(
                "smartObject", params, cx, dyoObj);
            final Object json = NativeJSON.stringify(cx, mJsScope, nativeObject,
                                null, null);
            res = new JSONObject((String) json);
        } catch (final Throwable err) {
            DYLogger.e(err,
                       DYStrUtils.buildStr("Failed to call ", "smartObject", " err=",
                                           err.getMessage()));
        } finally {
            closeJsContext();
        }
        return res;
    }

    /**
     * Calls DY.DataCollection.spv and returns its result cast to String, or null on failure.
     */
    public String getSpv(final Object[] params) {
        String res = null;
        try {
            final Context cx = openJsContext();
            final Scriptable dataCollectionObj =
                getLastNestedFunctionScope("DY.DataCollection");
            res = (String) executeFunction(
                "spv", params, cx, dataCollectionObj);

        } catch (final Throwable err) {
            DYLogger.e(err,
                       DYStrUtils.buildStr("Failed to call ", "spv", " err=",
                                           err.getMessage()));
        } finally {
            closeJsContext();
        }
        return res;
    }

    public JSONObject getWidgetById(final Object[] params) {
        JSONObject res = null;
        try {
            final Context cx = openJsContext();
            final Scriptable dyMobileJsObj =
                (Scriptable) ScriptableObject.getProperty(mJsScope, DYMOBILE);
            Object result = executeFunction(
                "getWidgetById", params, cx, dyMobileJsObj);

            // A Boolean result from DYMobile.getWidgetById means there is no widget object, so
            // null is returned; any other result is stringified and parsed into a JSONObject.
            if (!(result instanceof Boolean)) {
                final Object json = NativeJSON.stringify(cx, mJsScope, result, null,
                                    null);
                res = new JSONObject((String) json);
            }
        } catch (final Throwable err) {
            DYLogger.e(
                err,
                DYStrUtils.buildStr(
                    "Failed to call getWidgetById err=", err.getMessage()));
        } finally {
            closeJsContext();
        }
        return res;
    }

    public boolean isReady() { return mReady; }

    /**
     * Precondition: params has at least five entries and params[4] holds a Java Object[] of
     * variation ids. That entry is replaced in place with a JS array, so the caller's array is
     * changed. The function's result is stringified and parsed, and failure returns null.
     */
    public JSONObject logVariations(final Object[] params) {
        JSONObject result;
        try {
            final Context cx = openJsContext();

            final Object[] varIds = (Object[]) params[4];

            params[4] = cx.newArray(mJsScope, varIds);

            final Scriptable experimentsScope =
                getLastNestedFunctionScope("DY.Experiments");

            final Object obj =
                executeFunction("logVariations", params, cx,
                                experimentsScope);

            final Object json = NativeJSON.stringify(cx, mJsScope, obj, null,
                                null);
            result = new JSONObject((String) json);

        } catch (final Throwable err) {
            DYLogger.e(err,
                       DYStrUtils.buildStr("Failed to call ", "logVariations",
                                           " err=", err.getMessage()));
            result = null;
        }
        finally {
            closeJsContext();
        }
        return result;
    }

    /**
     * Passes the screen id as one JSON string argument, so "home" becomes {"screenId":"home"}; a
     * null id calls pageLoad with no arguments.
     */
    public void pageLoad(final String screenId) {
        try {
            final Context cx = openJsContext();
            Object[] params = new Object[0];
            if (screenId != null) {
                final String ev = new JSONObject().putOpt("screenId", screenId).toString();
                params = new Object[] { ev };
            }

            final Scriptable dyMobileJsObj = (Scriptable) ScriptableObject
                                                  .getProperty(mJsScope, DYMOBILE);

            executeFunction(PAGE_LOAD, params, cx, dyMobileJsObj);

        } catch (final Throwable err) {
            DYLogger.e(err, DYStrUtils.buildStr("Failed to call ", PAGE_LOAD,
                                                " err=", err.getMessage()));
        }
        finally {
            closeJsContext();
        }
    }

    /**
     * Builds a new standard top-level scope plus the window, console and document stubs the
     * scripts expect; console.log forwards to DYLogger.d with a 'JSLogger: ' prefix. mReady and
     * mJsScope are cleared first, so a failure here leaves the engine unready and returns false.
     */
    public boolean resetJsScope() {
        mReady = false;
        mJsScope = null;

        boolean res = false;
        try {
            final Context cx = openJsContext();
            mJsScope = cx.initStandardObjects();

            cx.evaluateString(mJsScope, "window = {}", null, 1, null);
            cx.evaluateString(
                mJsScope,
                "console = { log : function(msg) {\n" +
                "com.weldevex.dylogger.DYLogger.d('JSLogger: ' + msg);\n" +
                "} }",
                null, 1, null);
            cx.evaluateString(mJsScope, "document = { domain: \"android\"}",
                              null, 1, null);
            res = true;
            DYLogger.d("JS scope was reset");

        } catch (final Throwable t) {
            final String errMsg =
                DYStrUtils.buildStr("Error in resetJsScope");
            DYLogger.sendErrorLogMsg(t, errMsg);
            DYLogger.e(
                t,
                DYStrUtils.buildStr(
                    "Falid to reset sEngine err=", t.getMessage()));
        }
        finally {
            closeJsContext();
        }
        return res;
    }

    /**
     * Round-trips the overlay params through JS: the JSONObject text is parsed into a JS object
     * and passed to DYO.overideOverlayParams. The result is stringified back into a new
     * JSONObject. On any failure the original params object is returned unchanged.
     */
    public JSONObject sanitizeOverlayParams(final JSONObject params) {

        JSONObject newParams = null;
        try {
            final Context cx = openJsContext();

            final Scriptable dyoJsObj = (Scriptable) ScriptableObject
                                                  .getProperty(mJsScope, DYO);

            final Object[] nativeParams = {
                NativeJSON.parse(cx, mJsScope, params.toString(),
                                 new NullCallable())
            };

            final Object jsRes =
                executeFunction(OVERRIDE_OVERLAY_PARAMS, nativeParams, cx,
                                dyoJsObj);

            final Object res = NativeJSON.stringify(cx, mJsScope, jsRes,
                                                    null, null);

            // get the return params and create java object out-of it

            newParams = new JSONObject((String) res);

        } catch (final Throwable err) {
            DYLogger.e(
                err,
                DYStrUtils.buildStr(
                    "Failed to call sanitizeOverlayParams err=", err.getMessage()));
            newParams = params;
        }
        finally {
            closeJsContext();
        }

        return newParams;
    }

    /**
     * Forwards params to DYMobile.setUserConditionsState; errors are only logged.
     */
    public void setUserConditions(final Object[] params) {

        try {
            final Context cx = openJsContext();

            final Scriptable dyMobileJsObj = (Scriptable) ScriptableObject
                                                  .getProperty(mJsScope, DYMOBILE);

            executeFunction(
                "setUserConditionsState", params,
                cx, dyMobileJsObj);
        } catch (final Throwable err) {
            DYLogger.e(err,
                       DYStrUtils.buildStr("Failed to call ", "setUserConditions",
                                           " err=", err.getMessage()));
        }
        finally {
            closeJsContext();
        }
    }

    /**
     * Forwards params to DYMobile.setUserInitData; errors are only logged.
     */
    public void setUserInitData(final Object[] params) {
        try {
            final Context cx = openJsContext();

            final Scriptable dyMobileJsObj = (Scriptable) ScriptableObject
                                                  .getProperty(mJsScope, DYMOBILE);
            executeFunction(
                "setUserInitData", params, cx,
                dyMobileJsObj);
        } catch (final Throwable err) {
            DYLogger.e(
                err,
                DYStrUtils.buildStr(
                    "Failed to call ", "setUserInitData", " err=", err.getMessage()));
        }
        finally {
            closeJsContext();
        }
    }

    /**
     * Calls DYO.setVariation; the debug log runs whenever no exception reaches this method.
     */
    public void setVariation(final Object[] params) {
        try {
            final Context cx = openJsContext();
            final Scriptable dyoJsObj =
                (Scriptable) ScriptableObject.getProperty(mJsScope, DYO);

            executeFunction(SET_VARIATION, params, cx, dyoJsObj);
            DYLogger.d("setVariation called with no errors");
        } catch (final Throwable err) {
            DYLogger.e(err, DYStrUtils.buildStr("Failed to call ",
                                                SET_VARIATION, " err=", err.getMessage()));
        }
        finally {
            closeJsContext();
        }
    }
}
