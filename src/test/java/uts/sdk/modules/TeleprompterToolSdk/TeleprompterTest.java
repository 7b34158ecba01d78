/*
 * Drives the teleprompter's JavaScript entry points under Robolectric and judges them only by
 * their effects: overlay views on the shadow window manager, JSON size reports caught by the
 * callback, and activities the application started. Each test sets the overlay permission before
 * starting, because starting depends on it. The @After hook stops the teleprompter so that no
 * overlay carries into the next test.
 */
package uts.sdk.modules.TeleprompterToolSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import testutil.Js;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TeleprompterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records every size report, each a JSON string with the keys w and h.
     */
    private final Js.Utscb size = new Js.Utscb();

    /**
     * The overlays now on screen, as the shadow window manager lists them; empty when none is
     * shown.
     */
    private List<View> windows() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
    }

    private TextView shownText() {
        // Relies on the overlay's layout keeping its text as the second child of the first window.
        return (TextView) ((ViewGroup) windows().get(0)).getChildAt(1);
    }

    @After
    public void stop() {
        IndexKt.stopTeleprompterByJs();
    }

    @Test
    public void showsOneOverlaySizedToTheScreenAndFollowsTheFontSize() {
        ShadowSettings.setCanDrawOverlays(true);
        IndexKt.startTeleprompterByJs(20f, true, size);
        // A second start must add neither a window nor a size report. The home screen checked
        // below comes from the true flag, since a start with only false starts no activity.
        IndexKt.startTeleprompterByJs(20f, false, size);
        Js.run(300);
        assertEquals(1, windows().size());
        assertEquals(1, size.events.size());
        JSONObject wh = JSON.parseObject(size.last());
        assertEquals(app.getResources().getDisplayMetrics().widthPixels - 80, wh.getIntValue("w"));
        // The height is four text lines plus 120 px, so a line height of 30 gives 240.
        assertEquals(shownText().getLineHeight() * 4 + 120, wh.getIntValue("h"));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        float before = shownText().getTextSize();
        // A larger font must grow the text and send a new height, which the window's layout params
        // also take.
        IndexKt.changeTeleproFontByJs(40f);
        assertTrue(shownText().getTextSize() > before);
        JSONObject resized = JSON.parseObject(size.last());
        assertEquals(shownText().getLineHeight() * 4 + 120, resized.getIntValue("h"));
        assertEquals(resized.getIntValue("h"), windows().get(0).getLayoutParams().height);
        assertNotEquals(wh.getIntValue("h"), resized.getIntValue("h"));

        View first = windows().get(0);
        IndexKt.stopTeleprompterByJs();
        assertTrue(windows().isEmpty());
        // Starting again after a stop builds a new overlay view rather than reusing the old one.
        IndexKt.startTeleprompterByJs(20f, false, size);
        assertEquals(1, windows().size());
        assertNotSame(first, windows().get(0));
    }

    @Test
    public void withoutTheOverlayPermissionOpensItsSettingsScreen() {
        ShadowSettings.setCanDrawOverlays(false);
        // Without the permission nothing is shown or reported, and the screen for granting it
        // opens instead.
        IndexKt.startTeleprompterByJs(20f, false, size);
        Js.run(200);
        assertTrue(windows().isEmpty());
        assertTrue(size.events.isEmpty());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void fillTextShowsOnlyTheLastFourLines() {
        ShadowSettings.setCanDrawOverlays(true);
        IndexKt.startTeleprompterByJs(20f, false, size);
        // With six lines only the last four stay; two lines, fewer than four, are shown whole.
        IndexKt.fillTextByJs("one\ntwo\nthree\nfour\nfive\nsix");
        Js.run(200);
        assertEquals("three\nfour\nfive\nsix", shownText().getText().toString());
        IndexKt.fillTextByJs("one\ntwo");
        Js.run(200);
        assertEquals("one\ntwo", shownText().getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
