/*
 * Launches XActivity with username and userpass extras and a set ANDROID_ID and checks what it
 * reads from them. It also checks that strToMenu turns a constant-style name into a menu label and
 * that alert shows a toast. The second test covers how the display's shape and rotation choose the
 * requested orientation.
 */
package com.android.lib.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class XActivityTest {

    private XActivity start() {
        // getImei is expected to return this same id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev-42");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), XActivity.class)
                .putExtra("username", "ana").putExtra("userpass", "secret");
        return Robolectric.buildActivity(XActivity.class, intent).setup().get();
    }

    @Test
    public void readsTheLaunchAndDeviceAndNamesMenus() {
        XActivity activity = start();
        assertEquals("ana", activity.getUsername());
        assertEquals("secret", activity.getUserpass());
        assertEquals("dev-42", activity.getImei());
        // The default display gives portrait at launch.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Each underscore-separated word is capitalised and preceded by a space, so "MAIN_menu"
        // becomes " Main Menu"; null gives an empty string.
        assertEquals(" Main Menu", activity.strToMenu("MAIN_menu"));
        assertEquals("", activity.strToMenu(null));
        activity.alert("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theScreenShapeAndRotationChooseTheOrientation() {
        // An 800x480 display, wider than tall, gives landscape at launch. After calling
        // setOrientation again with null, a 720x1280 display gives portrait at rotation 180 and
        // landscape at rotation 90.
        Shadows.shadowOf(ShadowDisplay.getDefaultDisplay()).setWidth(800);
        Shadows.shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(480);
        XActivity activity = start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        Shadows.shadowOf(ShadowDisplay.getDefaultDisplay()).setWidth(720);
        Shadows.shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(1280);
        Shadows.shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        XActivity.setOrientation(activity, null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        Shadows.shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        XActivity.setOrientation(activity, null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }
}
