/*
 * Checks three SDK rules against the stub server: opting out silences reporting until opt in, a
 * failed init is sent again, and a 304 reply keeps the cached scripts. Each test drives the shared
 * sApi and then reads what sServer recorded, waiting with await because the SDK reports in the
 * background. The consent test's order matters: it opts out, tries to report, opts in, reports
 * again, and only then compares the server's bodies.
 */
package com.weldevex.dyapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldevex.dyutils.file.DYFilePaths;
import com.weldevex.state.DYOptConsent;
import com.weldevex.state.DYStateHandler;
import com.weldevex.stubserver.DYStubServer.DYStubRequest;
import com.weldevex.userdata.external.DYUserData;

import java.io.File;
import java.util.List;

import org.junit.Test;

/** The rules the jobs rest on: opt-out gating, the init retry, the 304 path keeping the scripts. */
public class DYApiRulesTest extends DYServerTestBase {

    @Test
    public void optOutStopsReportsUntilOptIn() throws Exception {
        // A true return means the call was accepted, not that it was applied, so the next step
        // waits for both the new state and the consent body with "given" set to "0".
        assertTrue(sApi.consentOptOut());
        assertTrue(await(() -> DYStateHandler.getState().getOptConsent() == DYOptConsent.OPT_OUT
                && bodies("/services/customer/consent").toString().contains("\"given\":\"0\"")));
        // While opted out, each reporting call returns false: the event and page view here, and
        // identifyUser below.
        assertFalse(sApi.trackEvent("While opted out", null));
        assertFalse(sApi.trackPageView("OptedOutScreen", null));
        DYUserData user = new DYUserData();
        user.setEmail("quiet@example.com");
        assertFalse(sApi.identifyUser(user));

        assertTrue(sApi.consentOptIn());
        assertTrue(await(() -> DYStateHandler.getState().getOptConsent() == DYOptConsent.OPT_IN));
        assertTrue(sApi.trackEvent("After opt in", null));
        // The event sent after opt in must arrive; the next line checks that the refused one was
        // not held back and sent later.
        assertTrue(await(() -> events().toString().contains("After opt in")));
        assertFalse(events().toString().contains("While opted out"));
        assertTrue(bodies("/services/customer/consent").toString().contains("\"given\":\"1\""));
    }

    @Test
    public void failedInitIsSentAgain() throws Exception {
        // The server's replies are listed in the order they arrived, so the first init is the
        // failed 503 and the second is the retry.
        List<DYStubRequest> inits = sServer.received("/services/customer/init");
        assertEquals(503, inits.get(0).mStatus);
        assertEquals(200, inits.get(1).mStatus);
        // The retry must carry the same secret as the failed request.
        assertEquals(inits.get(0).json().getString("secret"), inits.get(1).json().getString("secret"));
    }

    @Test
    public void notModifiedScriptsStayCached() throws Exception {
        // the stand-in's init reply asks for a refresh every 2 s; the refresh sends If-Modified-Since
        assertTrue(await(() -> sServer.received(null).stream().anyMatch(r -> r.mPath.endsWith("/static.bin")
                && r.mStatus == 304 && r.mHeaders.containsKey("if-modified-since"))));
        // After the empty 304 reply the cached script file must still have content.
        File cached = new File(DYFilePaths.getScriptsFolder(), "static.bin");
        assertTrue(cached.length() > 0);
        Object v = sApi.getSmartVariable("promo_banner_text", "none");
        // The value is the assertion message so a failure shows it; either of two banner texts is
        // accepted.
        assertTrue(String.valueOf(v), v.toString().contains("Free shipping") || v.toString().contains("Sneaker week"));
    }
}
