/*
 * The start: runs the app in its host, Robolectric, doing Android's and Unity's part and no more.
 *   mvn -q -pl 002_com test -Dtest=HeadsetStart -Dvideos=FOLDER -Dsubject=SUBJECT [-Dis_cover=0]
 * The videos of FOLDER go where the device keeps them (SuborVRVideo/2D/SUBJECT), LaunchActivity
 * starts with the is_cover extra, the subject is broadcast as the server app does, and
 * refreshMedia0 is called as Unity calls it. Unity's stand-in prints every message it is sent.
 */
package com.telvavo.vr.app.teachingsystem;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.telvavo.vr.app.teachingsystem.ui.LaunchActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeadsetStart {

    @Test
    public void start() throws Exception {
        String subject = System.getProperty("subject", "");
        File[] videos = new File(System.getProperty("videos", ".")).listFiles(File::isFile);
        File deviceFolder = new File(Environment.getExternalStorageDirectory(), "SuborVRVideo/2D/" + subject);
        deviceFolder.mkdirs();
        for (File video : videos) {
            Files.copy(video.toPath(), new File(deviceFolder, video.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent launch = new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class)
                .putExtra("is_cover", System.getProperty("is_cover", "0"));
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.telvavo.vr.launcher.LaunchActivity.subject.action").putExtra("current_subject", subject));
        idle(1500);
        activity.refreshMedia0();

        // the thumbnails are written, then their paths posted to the main thread for Unity
        File thumbnails = new File(activity.getCacheDir(), "SuborVRVideo/Thumbnails");
        for (int i = 0; i < 600 && (thumbnails.list() == null || thumbnails.list().length < videos.length); i++) {
            idle(100);
        }
        idle(1500);
    }

    /** Runs the main thread's due work while time passes, on its clock and for real. */
    private static void idle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
