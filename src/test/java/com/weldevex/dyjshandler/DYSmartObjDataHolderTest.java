/*
 * Checks that setView on a DYSmartObjDataHolder replaces the held view with another ImageView that
 * carries the same id, so getView then returns the new instance.
 */
package com.weldevex.dyjshandler;

import static org.junit.Assert.assertSame;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DYSmartObjDataHolderTest {

    @Test
    public void aRecreatedViewWithTheSameIdTakesTheOldOnesPlace() {
        ImageView shown = new ImageView(RuntimeEnvironment.getApplication());
        shown.setId(7);
        DYSmartObjDataHolder holder = new DYSmartObjDataHolder(shown);
        ImageView recreated = new ImageView(RuntimeEnvironment.getApplication());
        recreated.setId(7);

        holder.setView(recreated);

        assertSame(recreated, holder.getView());
    }
}
