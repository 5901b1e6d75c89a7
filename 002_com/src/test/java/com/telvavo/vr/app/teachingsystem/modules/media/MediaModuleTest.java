/*
 * Drives LaunchActivity's media refresh against videos written under SuborVRVideo in external
 * storage, and reads what reaches Unity through the UnityMessages rule. Videos are encoded with
 * jcodec at one frame per second. The activity is launched with storage permission granted and a
 * subject broadcast, and refreshMedia0 must post a newline-separated list of thumbnail paths as a
 * Connect.Messge message. The tests cover thumbnail contents, a refresh while another batch runs,
 * an empty subject and a newly mounted card.
 */
package com.telvavo.vr.app.teachingsystem.modules.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import com.telvavo.vr.app.teachingsystem.UnityMessages;
import com.telvavo.vr.app.teachingsystem.ui.LaunchActivity;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class MediaModuleTest {
    @Rule
    public UnityMessages unity = new UnityMessages();

    /** A 22-second 64x48 video at one frame a second. */
    private static void video(File file, Color color) throws Exception {
        file.getParentFile().mkdirs();
        AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(file, 1);
        for (int i = 0; i < 22; i++) {
            BufferedImage frame = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D g = frame.createGraphics();
            g.setColor(color);
            g.fillRect(0, 0, 64, 48);
            encoder.encodeImage(frame);
        }
        encoder.finish();
    }

    private LaunchActivity launch(String subject) {
        // The permission is granted before setup, so the activity's permission request finds it
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        activity.sendBroadcast(new Intent("com.telvavo.vr.launcher.LaunchActivity.subject.action").putExtra("current_subject", subject));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The thumbnail path lists sent to Unity so far, one a message. */
    private List<String> media() {
        // Idles the main looper first, so paths posted to the main thread are printed before
        // parsing; each body is taken between the prefix and the final ')'.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> lists = new ArrayList<>();
        for (String message : unity.sent()) {
            if (message.startsWith("Connect.Messge(")) {
                lists.add(message.substring("Connect.Messge(".length(), message.length() - 1));
            }
        }
        return lists;
    }

    private List<String> awaitMedia(int messages) throws Exception {
        // Up to 3000 polls at 10 ms, about 30 seconds, until at least the given number of lists
        // has been sent.
        for (int i = 0; i < 3000 && media().size() < messages; i++) {
            Thread.sleep(10);
        }
        return media();
    }

    /** The file names of a path list, sorted. */
    private static String names(String paths) {
        String[] names = paths.split("\n");
        for (int i = 0; i < names.length; i++) {
            names[i] = new File(names[i]).getName();
        }
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    @Test
    public void videosOfTheSubjectGiveThumbnailsToUnity() throws Exception {
        File videos = new File(Environment.getExternalStorageDirectory(), "SuborVRVideo");
        video(new File(videos, "2D/biology/cells.mp4"), Color.RED);
        video(new File(videos, "3D/biology/heart.mp4"), Color.BLUE);
        // Three bytes that are not a video; the list must still hold a thumbnail for this file.
        Files.write(new File(videos, "2D/biology/broken.mp4").toPath(), new byte[]{1, 2, 3});
        launch("biology").refreshMedia0();
        // Both the 2D and the 3D video of the subject are listed, each thumbnail named after its
        // video with .jpg in one Thumbnails folder.
        String[] paths = awaitMedia(1).get(0).split("\n");
        Arrays.sort(paths);
        assertEquals(3, paths.length);
        assertTrue(paths[0].endsWith("/SuborVRVideo/Thumbnails/broken.jpg"));
        assertTrue(paths[1].endsWith("/SuborVRVideo/Thumbnails/cells.jpg"));
        assertTrue(paths[2].endsWith("/SuborVRVideo/Thumbnails/heart.jpg"));
        // The unreadable file's thumbnail is 48 pixels wide; the readable video gives a
        // 320-pixel-wide frame whose point at 160,120 is strongly red, the colour it was encoded
        // with.
        assertEquals(48, ImageIO.read(new File(paths[0])).getWidth());
        BufferedImage frame = ImageIO.read(new File(paths[1]));
        assertEquals(320, frame.getWidth());
        assertTrue(new Color(frame.getRGB(160, 120)).getRed() > 200);
    }

    @Test
    public void aRefreshWhileABatchRunsIsDroppedAndALaterOneAnswered() throws Exception {
        File videos = new File(Environment.getExternalStorageDirectory(), "SuborVRVideo");
        for (int i = 0; i < 6; i++) {
            video(new File(videos, "2D/physics/p" + i + ".mp4"), Color.GREEN);
        }
        video(new File(videos, "3D/chemistry/c0.mp4"), Color.YELLOW);
        LaunchActivity activity = launch("physics");
        // The first refresh starts a physics batch, and the subject switches to chemistry before a
        // second refresh; depending on timing, exactly one list of six physics or one chemistry
        // thumbnail is expected.
        activity.refreshMedia0();
        activity.sendBroadcast(new Intent("com.telvavo.vr.launcher.LaunchActivity.subject.action").putExtra("current_subject", "chemistry"));
        shadowOf(Looper.getMainLooper()).idle();
        activity.refreshMedia0();
        String first = names(awaitMedia(1).get(0));
        assertTrue(first, first.equals("[p0.jpg, p1.jpg, p2.jpg, p3.jpg, p4.jpg, p5.jpg]") || first.equals("[c0.jpg]"));
        // After half a second there is still one list, so the overlapping refresh was dropped
        // rather than queued, and a refresh made after that is answered with chemistry.
        Thread.sleep(500);
        assertEquals(1, media().size());
        activity.refreshMedia0();
        assertEquals("[c0.jpg]", names(awaitMedia(2).get(1)));
    }

    @Test
    public void anEmptySubjectSendsNothingAndAMountedCardAsksForARefresh() throws Exception {
        LaunchActivity activity = launch("history");
        // history has no videos, so after 300 ms nothing has been sent.
        activity.refreshMedia0();
        Thread.sleep(300);
        assertTrue(media().isEmpty());
        // Adds a removable mounted volume at sdcard1 and broadcasts ACTION_MEDIA_MOUNTED for it;
        // the activity must ask Unity to refresh and create SuborVRVideo/3D on the card.
        File card = ShadowEnvironment.addExternalDir("sdcard1");
        shadowOf((StorageManager) activity.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(new StorageVolumeBuilder(
                "sd", card, "SD card", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unity.sent().contains("ScrollRect.OnClickRefrenshBtn()"));
        assertTrue(new File(card, "SuborVRVideo/3D").isDirectory());
    }
}
