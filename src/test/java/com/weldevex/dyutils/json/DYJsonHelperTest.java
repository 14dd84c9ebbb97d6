/*
 * Checks DYJsonHelper's parsing, which yields null for a JSON array or for non-JSON text and the
 * parsed object otherwise, and mergeJsonObjects, whose result holds the keys of both arguments
 * with the second argument's value on a clash.
 */
package com.weldevex.dyutils.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DYJsonHelperTest {

    @Test
    public void validJsonObjectRejectsTextThatIsNotAnObject() throws Exception {
        // Valid JSON that is not an object is rejected like text that is not JSON at all.
        assertNull(DYJsonHelper.validJsonObject("[1,2]"));
        assertNull(DYJsonHelper.validJsonObject("<html>error</html>"));
        assertEquals(1, DYJsonHelper.validJsonObject("{\"a\":1}").getInt("a"));
    }

    @Test
    public void mergeKeepsBothAndTheSecondWinsOnSharedKeys() throws Exception {
        JSONObject event = new JSONObject("{\"name\":\"event\",\"ts\":1}");
        JSONObject params = new JSONObject("{\"name\":\"custom\",\"value\":\"v\"}");

        JSONObject merged = DYJsonHelper.mergeJsonObjects(event, params);

        // Two keys in each object with "name" shared count once, so the merge holds name, ts and
        // value.
        assertEquals(3, merged.length());
        // The second argument's "custom" replaces "event".
        assertEquals("custom", merged.getString("name"));
        assertEquals(1, merged.getInt("ts"));
        assertEquals("v", merged.getString("value"));
    }
}
