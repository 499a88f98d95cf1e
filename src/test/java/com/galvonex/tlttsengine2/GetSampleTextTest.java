/*
 * Checks that GetSampleText finishes as soon as it is created and returns its welcome sentence in
 * the "sampleText" extra.
 */
package com.galvonex.tlttsengine2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetSampleTextTest {

    @Test
    public void returnsSampleTextAndFinishes() {
        GetSampleText activity = Robolectric.buildActivity(GetSampleText.class).setup().get();
        assertTrue(activity.isFinishing());
        // The trailing space is part of the expected text.
        assertEquals("歡迎使用範例實驗室語音合成器版本4.0！ ",
                shadowOf(activity).getResultIntent().getStringExtra("sampleText"));
    }
}
