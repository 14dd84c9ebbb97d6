/*
 * Round-trips a JSON string through DYFileWriter.serializeToFile and
 * DYFileReader.deserializeObjectFromFile in a temporary folder, and checks that reading a file
 * that does not exist gives null instead of throwing.
 */
package com.weldevex.dyutils.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DYFileReaderTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void readsBackWhatSerializeToFileWrote() throws Exception {
        // As DYStatisticsMgr backs up its statistics: a JSON string, written then read back.
        File backup = new File(mFolder.getRoot(), "DYStatistics.bak");
        String statistics = "{\"pageViews\":3}";
        // serializeToFile reports success as a boolean, which must be true before reading back.
        assertTrue(DYFileWriter.serializeToFile(statistics, backup));

        assertEquals(statistics, DYFileReader.deserializeObjectFromFile(backup));
    }

    @Test
    public void missingFileGivesNull() throws Exception {
        // Nothing ever creates this file in the fresh temporary folder.
        assertNull(DYFileReader.deserializeObjectFromFile(new File(mFolder.getRoot(), "none.bak")));
    }
}
