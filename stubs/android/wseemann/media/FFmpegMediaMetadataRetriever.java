/*
 * Stand-in for FFmpegMediaMetadataRetriever (its native code cannot run on a JVM): frames are
 * decoded by jcodec, which reads MP4/H.264. Metadata tags are not read: extractMetadata gives null.
 */
package wseemann.media;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.scale.AWTUtil;

public class FFmpegMediaMetadataRetriever {
    public static final String METADATA_KEY_ALBUM = "album";
    public static final String METADATA_KEY_ARTIST = "artist";
    public static final int OPTION_CLOSEST = 3;

    private File file;

    /**
     * Like the library, refuses a file that cannot be opened as a video.
     */
    public void setDataSource(String path) {
        file = new File(path.startsWith("file://") ? path.substring("file://".length()) : path);
        try (SeekableByteChannel in = NIOUtils.readableChannel(file)) {
            FrameGrab.createFrameGrab(in);
        } catch (Exception e) {
            throw new IllegalArgumentException("setDataSource failed: " + path, e);
        }
    }

    public String extractMetadata(String key) {
        return null;
    }

    /**
     * The frame at timeUs microseconds, scaled to width x height; null when it cannot be read.
     */
    public Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height) {
        try {
            BufferedImage image = AWTUtil.toBufferedImage(
                    FrameGrab.getFrameAtSec(file, timeUs / 1000000.0));
            int w = image.getWidth(), h = image.getHeight();
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
            Bitmap frame = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
            return Bitmap.createScaledBitmap(frame, width, height, true);
        } catch (Exception e) {
            return null;
        }
    }

    public void release() {
        file = null;
    }
}
