/*
 * Robolectric builds and starts MainActivity, then the test checks that the activity has an action
 * bar and that stringFromJNI returns the expected greeting, so the native library has to load
 * under the test runner.
 */
package com.example.zhongjihao.mp3codecandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensWithItsActionBarAndTheNativeLibrary() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(activity.getSupportActionBar());
        assertEquals("Hello from teap", activity.stringFromJNI());
    }
}
