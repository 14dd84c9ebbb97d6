package com.weldevex.stubserver;

/*
 * Stand-in for the vendor's servers (REST, recommendation and implementation-helper hosts): one
 * JDK HttpServer on 127.0.0.1 at an ephemeral port, started in-process by the example and the
 * tests. It serves the three scripts from stubserver/ on the class path and computes its answers
 * from stubserver/section.json, stubserver/catalog.json and from what it has received.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYStubServer {

    /** The known secret of section.json's section. */
    public static final String SECRET = "3f9c2a71-demo-shop-secret";
    public static final String SETTINGS_SCHEME = "http://";

    /** One request as received, with the status it was answered with. */
    public static class DYStubRequest {
        public final String mMethod, mPath, mQuery, mBody;
        public final Map<String, String> mHeaders = new HashMap<>();
        public int mStatus;
        /** The JSON answered (null for scripts and images). */
        public String mResponse;

        DYStubRequest(HttpExchange ex, String body) {
            mMethod = ex.getRequestMethod();
            mPath = ex.getRequestURI().getPath();
            mQuery = ex.getRequestURI().getRawQuery();
            mBody = body;
            for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
                mHeaders.put(e.getKey().toLowerCase(), e.getValue().get(0));
            }
        }

        public JSONObject json() {
            try {
                return new JSONObject(mBody);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return mMethod + " " + mPath + (mQuery != null ? "?" + mQuery : "") + " -> " + mStatus + " " + mBody;
        }
    }

    public HttpServer mServer;
    public JSONObject mSection;
    public JSONArray mCatalog;
    /** Sent as "settings" in each init reply: the SDK rebuilds its settings from it. */
    public final JSONObject mSettings = new JSONObject();
    public final List<DYStubRequest> mReceived = Collections.synchronizedList(new ArrayList<DYStubRequest>());
    public final Map<String, String> mUserByDevice = new HashMap<>();
    public final Map<String, String[]> mSessions = new HashMap<>();
    public final Map<String, String> mConsent = Collections.synchronizedMap(new HashMap<String, String>());
    public final long mScriptsModified = System.currentTimeMillis() / 1000 * 1000;
    public volatile String mImplHelperSessionValue;
    /** While above 0, each init is answered 503 (and counted down): the SDK has to retry it. */
    public volatile int mFailInits;
    public final Random mRandom = new Random();

    public static DYStubServer start() throws IOException {
        DYStubServer s = new DYStubServer();
        s.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "DYStubServer");
            t.setDaemon(true);
            return t;
        }));
        s.mServer.createContext("/", s::handle);
        s.mServer.start();
        try {
            s.mSection = new JSONObject(s.resource("section.json").replace("{{base}}", s.getBaseUrl()));
            s.mCatalog = new JSONObject(s.resource("catalog.json")).getJSONArray("products");
            s.mSettings.put("restHost", s.getHost()).put("rcomHost", s.getHost())
                    .put("backendScheme", SETTINGS_SCHEME).put("validationHost", "127.0.0.1")
                    .put("validationPort", s.getPort()).put("sendMsgsIntervalSec", "120")
                    .put("refreshSettingsIntervalInSeconds", "120").put("maxQueueSize", "3")
                    .put("maxMsgToFlush", "10").put("logLevel", "3");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return s;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The host with its port, as the SDK's settings hold it. */
    public String getHost() {
        return "127.0.0.1:" + getPort();
    }

    public String getBaseUrl() {
        return SETTINGS_SCHEME + getHost();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Requests received on a path (all when null), in order. */
    public List<DYStubRequest> received(String path) {
        List<DYStubRequest> res = new ArrayList<>();
        synchronized (mReceived) {
            for (DYStubRequest r : mReceived) {
                if (path == null || r.mPath.equals(path)) {
                    res.add(r);
                }
            }
        }
        return res;
    }

    public String resource(String name) throws IOException {
        try (InputStream in = DYStubServer.class.getClassLoader().getResourceAsStream("stubserver/" + name)) {
            if (in == null) {
                throw new IOException("missing resource stubserver/" + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        DYStubRequest req = new DYStubRequest(ex, body);
        int status = 200;
        byte[] out;
        String type = "application/json";
        try {
            String p = req.mPath;
            Object res;
            if (p.startsWith("/scripts/")) {
                type = "application/javascript";
                res = script(ex, p.substring(p.lastIndexOf('/') + 1));
                status = res == null ? 304 : 200;
            } else if (p.startsWith("/img/")) {
                type = "image/png";
                res = png(p.substring(5));
            } else if (p.equals("/services/customer/init") && mFailInits > 0) {
                mFailInits--;
                res = new JSONObject().put("error", "Service unavailable");
                status = 503;
            } else {
                res = answer(p, req);
                status = res == null ? 404 : 200;
            }
            out = res instanceof byte[] ? (byte[]) res : res == null ? new byte[0]
                    : res.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        req.mStatus = status;
        req.mResponse = type.equals("application/json") ? new String(out, StandardCharsets.UTF_8) : null;
        mReceived.add(req);
        ex.getResponseHeaders().set("Content-Type", type);
        if (status == 304) {
            ex.sendResponseHeaders(304, -1);
        } else {
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    private Object answer(String path, DYStubRequest req) throws JSONException {
        JSONObject b = req.json();
        String uid = b != null ? b.optString("userID", b.optString("uid")) : "";
        switch (path) {
            case "/services/customer/init":
                return init(b);
            case "/services/customer/event":
                return new JSONObject().put("status", "ok").put("received", b.optJSONArray("events").length());
            case "/services/customer/consent":
                mConsent.put(uid, b.optString("given"));
                return new JSONObject().put("status", "ok").put("given", b.optString("given"));
            case "/services/customer/enrichUserData":
            case "/services/customer/logVar":
            case "/services/customer/dynVar":
            case "/services/customer/rcomEvent":
            case "/services/customer/logError":
                return new JSONObject().put("status", "ok");
            case "/services/customer/productActivity":
                return DYStubRecommender.productActivity(this, b);
            case "/v2/recommend":
                return DYStubRecommender.recommend(this, b);
            case "/userAffinities":
                Map<String, String> q = query(req.mQuery);
                return DYStubRecommender.affinities(this, q.get("uid"), "true".equals(q.get("normalized_scores")));
            case "/implementationHelper/validate_events":
                return DYStubImplHelper.validate(this, b);
            case "/implementationHelper/audience_names":
                return DYStubImplHelper.audienceNames(this, b);
            case "/implementationHelper/is_authorized":
                return new JSONObject().put("authorized", mImplHelperSessionValue != null
                        && mImplHelperSessionValue.equals(b.optString("sessionValue")));
            default:
                return null;
        }
    }

    private static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        if (q != null) {
            for (String kv : q.split("&")) {
                String[] p = kv.split("=", 2);
                m.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
        }
        return m;
    }

    // ------------------------------------------------------------------ init

    private synchronized JSONObject init(JSONObject b) throws JSONException {
        JSONObject section = mSection.getJSONObject("sections").optJSONObject(b.optString("secret"));
        if (section == null) {
            return new JSONObject().put("error", "Unknown secret");
        }
        String device = b.optString("deviceIdentifier");
        String uid = b.optString("userID");
        if (uid.isEmpty()) {
            uid = mUserByDevice.get(device);
        }
        if (uid == null) {
            uid = String.valueOf(1000000000L + (mRandom.nextLong() & 0x7fffffffL));
        }
        mUserByDevice.put(device, uid);
        // a session lasts while the user comes back within 30 minutes
        long now = System.currentTimeMillis();
        String[] session = mSessions.get(uid);
        if (session == null || now - Long.parseLong(session[1]) > 30 * 60 * 1000L) {
            session = new String[] {String.valueOf(now % 100000000L), null};
        }
        session[1] = String.valueOf(now);
        mSessions.put(uid, session);

        String base = getBaseUrl() + "/scripts/" + section.getString("sectionID") + "/";
        return new JSONObject()
                .put("userID", uid)
                .put("sessionID", session[0])
                .put("sectionID", section.getString("sectionID"))
                .put("settings", new JSONObject(mSettings.toString()))
                .put("entryPoints", new JSONObject().put("restHost", getHost()).put("rcomHost", getHost()))
                .put("scriptsURL", new JSONObject().put("staticURL", base + "static.bin")
                        .put("mobileScriptURL", base + "mobileScript.bin").put("dynamicURL", base + "dynamic.bin"))
                .put("isBlacklisted", "0".equals(mConsent.get(uid)))
                .put("geoData", mSection.getJSONObject("geoData"))
                .put("weatherData", mSection.getJSONObject("weatherData"));
    }

    // ------------------------------------------------------------------ scripts

    /** The script's bytes, or null for a 304 when it has not changed since If-Modified-Since. */
    private byte[] script(HttpExchange ex, String name) throws IOException, JSONException {
        DateTimeFormatter fmt = DateTimeFormatter.RFC_1123_DATE_TIME;
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null && ZonedDateTime.parse(since, fmt).toInstant().toEpochMilli() >= mScriptsModified) {
            return null;
        }
        String text = resource(name);
        if (name.equals("dynamic.bin")) {
            JSONObject data = new JSONObject()
                    .put("sectionID", mSection.getJSONObject("sections").getJSONObject(SECRET).getString("sectionID"))
                    .put("audiences", mSection.get("audiences"))
                    .put("experiments", mSection.get("experiments"))
                    .put("widgets", mSection.get("widgets"));
            text = text.replace("/*SECTION*/", data.toString());
        }
        ex.getResponseHeaders().set("Last-Modified",
                fmt.format(ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(mScriptsModified), ZoneOffset.UTC)));
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** A small banner image whose colour comes from its name. */
    private static byte[] png(String name) throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(name.hashCode() & 0xffffff));
        g.fillRect(0, 0, 64, 32);
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(8, 12, 48, 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ what users did

    /** The page views and custom events a user sent, oldest first (all users when uid is null). */
    public List<JSONObject> userEvents(String uid) {
        List<JSONObject> res = new ArrayList<>();
        for (DYStubRequest r : received("/services/customer/event")) {
            JSONObject b = r.json();
            if (b != null && (uid == null || uid.equals(b.optString("userID")))) {
                JSONArray ev = b.optJSONArray("events");
                for (int i = 0; ev != null && i < ev.length(); i++) {
                    res.add(ev.optJSONObject(i));
                }
            }
        }
        return res;
    }

    public JSONObject product(String sku) {
        for (int i = 0; i < mCatalog.length(); i++) {
            if (mCatalog.optJSONObject(i).optString("sku").equals(sku)) {
                return mCatalog.optJSONObject(i);
            }
        }
        return null;
    }
}
