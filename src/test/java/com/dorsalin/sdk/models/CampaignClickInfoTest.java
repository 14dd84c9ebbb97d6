/*
 * Checks that CampaignClickInfo, built from a parsed Uri, copies the utm_source, utm_campaign and
 * utm_medium parameters and the xnpe_cmp payload into its getters and keeps the full URL. It is
 * valid when the xnpe_cmp payload is present, and not when the URL carries only utm_source.
 */
package com.dorsalin.sdk.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignClickInfoTest {

    @Test
    public void campaignUriFillsTheFieldsAndOnlyAPayloadMakesItValid() {
        String url = "https://shop.example/p?utm_source=news&utm_campaign=sale%2010&utm_medium=mail&xnpe_cmp=P1&x=1";
        CampaignClickInfo click = new CampaignClickInfo(Uri.parse(url));
        CampaignClickInfo noPayload = new CampaignClickInfo(Uri.parse("https://shop.example/p?utm_source=news"));

        assertEquals("news", click.getSource());
        // The campaign parameter is sale%2010, and %20 decodes to a space, so getCampaign gives
        // "sale 10".
        assertEquals("sale 10", click.getCampaign());
        assertEquals("mail", click.getMedium());
        // The URL has no utm_term parameter, so getTerm yields null.
        assertNull(click.getTerm());
        assertEquals("P1", click.getPayload());
        assertEquals(url, click.getCompleteUrl());
        assertTrue(click.isValid());
        assertFalse(noPayload.isValid());
    }
}
