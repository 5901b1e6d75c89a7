/*
 * Checks what LaunchActivity sends to Unity, captured through UnityMessages: the cover flag on
 * resume and on the chat disconnect broadcast, throttled refresh requests on subject changes, the
 * player intent built from a thumbnail path, and screen brightness set from Unity.
 */
package com.telvavo.vr.app.teachingsystem.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.telvavo.vr.app.teachingsystem.UnityMessages;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    private static final String REFRESH = "ScrollRect.OnClickRefrenshBtn()";
    @Rule
    public UnityMessages unity = new UnityMessages();

    /**
     * Idles first so startup work has run; the is_cover extra is added only when given, and setup
     * drives the activity through create, start and resume.
     */
    private ActivityController<LaunchActivity> launch(String isCover) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class);
        if (isCover != null) {
            intent.putExtra("is_cover", isCover);
        }
        return Robolectric.buildActivity(LaunchActivity.class, intent).setup();
    }

    private static void subject(String subject) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.telvavo.vr.launcher.LaunchActivity.subject.action")
                .putExtra("current_subject", subject));
    }

    @Test
    public void coverStateReachesUnityOnResumeAndOnDisconnect() {
        // COVER at launch gives IsCover(0); a new intent with NO_COVER, a new intent with no
        // extra, and the disconnect broadcast each give IsCover(1).
        ActivityController<LaunchActivity> controller = launch(UnityInterface.COVER);
        assertEquals(Collections.singletonList("Connect.IsCover(0)"), unity.sent());
        controller.pause().newIntent(new Intent().putExtra("is_cover", UnityInterface.NO_COVER)).resume();
        controller.pause().newIntent(new Intent()).resume();
        controller.get().sendBroadcast(new Intent("com.telvavo.lib.communicate.client.chat.disconnected"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Connect.IsCover(0)", "Connect.IsCover(1)", "Connect.IsCover(1)", "Connect.IsCover(1)"), unity.sent());
    }

    @Test
    public void subjectChangesAskUnityToRefreshAtMostOnceASecond() {
        // Launch gives one refresh within 1.1 s. math is sent at 0 ms and physics at 500 ms; at
        // 1400 ms there is still no second refresh, and by 1600 ms exactly one more, so both
        // changes lead to one request.
        launch(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(Collections.singletonList(REFRESH), unity.sent());
        subject("math");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        subject("physics");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(1, unity.sent().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList(REFRESH, REFRESH), unity.sent());
    }

    @Test
    public void playStartsThePlayerWithTheVideoAndSubject() {
        LaunchActivity activity = launch(null).get();
        subject("math");
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent must name the player's MainActivity, with the thumbnail's file name
        // as video_name and the broadcast subject.
        activity.playVideoByThumbnailsPath0("/data/cache/SuborVRVideo/Thumbnails/lesson1.jpg");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.telvavo.vr.player.ui.MainActivity", started.getComponent().getClassName());
        assertEquals("lesson1.jpg", started.getStringExtra("video_name"));
        assertEquals("math", started.getStringExtra("subject"));
    }

    @Test
    public void unitySetsTheScreenBrightness() {
        // The value Unity passes is written as the system SCREEN_BRIGHTNESS; -1 is the default
        // read back if nothing was written.
        launch(null).get().setScreenLight0(200);
        assertEquals(200, Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, -1));
    }
}
