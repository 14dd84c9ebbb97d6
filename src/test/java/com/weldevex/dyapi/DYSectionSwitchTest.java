package com.weldevex.dyapi;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A second secret switches sections: the cache is cleared, the hosts stay, init goes out again. */
public class DYSectionSwitchTest extends DYServerTestBase {

    @Test
    public void anUnknownSecretIsSentToTheSameServerAndRefused() throws Exception {
        DYApi.setContextAndSecret(sContext, "no-such-secret");
        assertTrue(await(() -> sServer.received("/services/customer/init").stream().anyMatch(r ->
                r.json().optString("secret").equals("no-such-secret") && String.valueOf(r.mResponse).contains("Unknown secret"))));
    }
}
