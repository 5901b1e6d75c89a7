/*
 * Finds video files in a set of 2D and 3D folders on internal and external storage, makes a
 * thumbnail image for each, and reports the saved thumbnail paths to a MediaModuleCallback as one
 * newline-separated string. refreshMedia asks for the storage permission and, once it is granted,
 * runs load on an io thread; load gathers the files and hands them to generateThumbnails. A
 * four-thread pool runs one ThumbnailRunnable per file, and the task that finishes last posts the
 * result through the Handler made in the constructor. The folder paths are static and are rebuilt
 * by a receiver whenever storage is mounted.
 */
package com.telvavo.vr.app.teachingsystem.modules.media;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.android.lib.communicate.aidl.SystemPermissionWizard;
import com.telvavo.vr.app.teachingsystem.App;
import com.telvavo.vr.app.teachingsystem.R;
import com.telvavo.vr.app.teachingsystem.modules.media.utils.SDCardUtil;
import com.telvavo.vr.app.teachingsystem.ui.UnityInterface;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class MediaModule {
    private static final String TAG = "MediaModule";
    /**
     * Relative to a storage root; each is joined to the internal root and to the external root
     * below.
     */
    private static final String SUBOR2D_BASE_PATH = "/SuborVRVideo/2D";
    private static final String SUBOR3D_BASE_PATH = "/SuborVRVideo/3D";
    private static String SUBOR_2D_DIR;
    private static String SUBOR_3D_DIR;

    /**
     * Set from SDCardUtil.getStoragePath with true; when it is null, both external directories are
     * null as well.
     */
    private static String EXTERNAL_PATH;
    private static String SUBOR_EXTERNAL_2D_DIR;
    private static String SUBOR_EXTERNAL_3D_DIR;

    static {
        SUBOR_2D_DIR = Environment.getExternalStorageDirectory().getPath() + SUBOR2D_BASE_PATH; //2d目录
        SUBOR_3D_DIR = Environment.getExternalStorageDirectory().getPath() + SUBOR3D_BASE_PATH;
        // Runs when the class is first used, so App.onCreate must already have stored the app
        // context.
        EXTERNAL_PATH = SDCardUtil.getStoragePath(App.getAppContext(), true);
        SUBOR_EXTERNAL_2D_DIR = EXTERNAL_PATH != null ? EXTERNAL_PATH + SUBOR2D_BASE_PATH : null;
        SUBOR_EXTERNAL_3D_DIR = EXTERNAL_PATH != null ? EXTERNAL_PATH + SUBOR3D_BASE_PATH : null;
    }

    /**
     * Bound to the Looper of the thread that calls the constructor; the callback runs on that
     * thread.
     */
    private Handler mHandler;
    private MediaModuleCallback mCallback;
    private Context mContext;
    private RxPermissions mRxPermissions;
    /**
     * Size of the running batch; the task whose finished count reaches this value delivers the
     * result.
     */
    private int thumbnailNum;
    private ExecutorService thumbnailService;

    /**
     * Registers sdcardReceiver on the given Activity, so every instance needs a matching onDestroy
     * call.
     */
    public MediaModule(Activity context, MediaModuleCallback callback) {
        mHandler = new Handler();
        this.mContext = context;
        this.mCallback = callback;
        mRxPermissions = new RxPermissions(context);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Mount broadcasts carry a file URI, and a filter without this scheme would not match
        // them.
        intentFilter.addDataScheme("file");
        mContext.registerReceiver(sdcardReceiver, intentFilter);
    }

    /**
     * Each call asks RxPermissions again, and load runs only when permission is granted, on an io
     * scheduler thread. A denial does nothing, and the callback is never called.
     */
    public void refreshMedia(final String subject) {
        mRxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(new DisposableObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean granted) {
                        Log.d(TAG, "onNext: permission status " + granted);
                        if (granted) {
                            load(subject);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        dispose();
                    }

                    @Override
                    public void onComplete() {
                        dispose();
                    }
                });
    }

    /**
     * Starts a fixed activity in another package by explicit component, with only the file name of
     * thumbnailsPath as video_name plus the subject. For example, .../Thumbnails/cells.jpg gives
     * video_name cells.jpg. startActivity throws if that activity is not installed.
     */
    public void play(String thumbnailsPath, String subject) {
        if (TextUtils.isEmpty(thumbnailsPath)) {
            Log.d(TAG, "play: thumbnailsPath is empty");
            return;
        }

        File file = new File(thumbnailsPath);
        String thumbnailsName = file.getName();
        if (TextUtils.isEmpty(thumbnailsName)) {
            Log.d(TAG, "play: file not found");
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName cn = new ComponentName("com.telvavo.vr.player", "com.telvavo.vr.player.ui.MainActivity");
            intent.setComponent(cn);
            intent.putExtra("video_name", thumbnailsName);
            intent.putExtra("subject", subject);
            mContext.startActivity(intent);
        }

    }

    /**
     * Call once per constructed instance, because unregistering a receiver that is not registered
     * throws.
     */
    public void onDestroy() {
        mContext.unregisterReceiver(sdcardReceiver);
    }

    /**
     * An empty subject scans the whole SuborVRVideo root. Otherwise the four 2D/3D folders for
     * that subject are merged.
     */
    private void load(String subject) {
        // Creates the internal 2D and 3D folders and passes the external ones to the permission
        // service before any scan.
        checkDirs();
        if (TextUtils.isEmpty(subject)) {
            String workPath = Environment.getExternalStorageDirectory().getPath() + "/SuborVRVideo";
            List<File> subjectFiles = SDCardUtil.getAllFile(workPath, false);
            generateThumbnails(subjectFiles);
        } else {
            List<File> subjectFiles = SDCardUtil.getAllFile(SUBOR_2D_DIR + "/" + subject, false);
            List<File> items = new ArrayList<>(subjectFiles);
            subjectFiles = SDCardUtil.getAllFile(SUBOR_3D_DIR + "/" + subject, false);
            items.addAll(subjectFiles);

            // When no external path is known, string concatenation turns these paths into "null/"
            // plus the subject, and they are still passed to getAllFile.
            subjectFiles = SDCardUtil.getAllFile(SUBOR_EXTERNAL_2D_DIR + "/" + subject, false);
            items.addAll(subjectFiles);
            subjectFiles = SDCardUtil.getAllFile(SUBOR_EXTERNAL_3D_DIR + "/" + subject, false);
            items.addAll(subjectFiles);
            Log.i(TAG, "load: videos = " + items.size());
            generateThumbnails(items);
        }
    }

    /**
     * Guards the single running batch: generateThumbnails sets it, and the task that completes the
     * batch clears it.
     */
    private AtomicBoolean isThumbnailServiceRunning = new AtomicBoolean(false);
    /**
     * Counts the finished tasks of the current batch and is reset to 0 when the result is
     * delivered.
     */
    private AtomicInteger mFinishedThumbnails = new AtomicInteger();
    /**
     * Copy-on-write, so pool threads can add paths while the finishing task iterates over the
     * list.
     */
    private List<String> thumbnailPaths = new CopyOnWriteArrayList<>();

    /**
     * A new batch is ignored while the previous one is still running. An empty list clears the
     * flag straight away, and no callback is made for it. The pool is recreated if it has been
     * shut down. thumbnailNum is set only when a batch starts, before any task, because the tasks
     * compare their count against it.
     */
    private void generateThumbnails(List<File> subjectFiles) {
        // compareAndSet checks and claims the flag in one atomic step, so two concurrent loads
        // cannot both start a batch.
        if (isThumbnailServiceRunning.compareAndSet(false, true)) {
            thumbnailNum = subjectFiles.size();
            // Nothing in this class shuts the pool down, so in practice it is created on the first
            // batch and then reused.
            if (thumbnailService == null || thumbnailService.isTerminated() || thumbnailService.isShutdown()) {
                thumbnailService = Executors.newFixedThreadPool(4);
            }
            if (subjectFiles.isEmpty()) {
                isThumbnailServiceRunning.set(false);
            }
            for (File subjectFile : subjectFiles) {
                ThumbnailRunnable runnable = new ThumbnailRunnable(subjectFile);
                thumbnailService.execute(runnable);
            }
        }
    }

    /**
     * One task per video: it tries the MediaStore thumbnail first, then an ffmpeg frame, then the
     * launcher icon, saves the image to the cache and counts itself toward the batch total.
     */
    private class ThumbnailRunnable implements Runnable {
        private File videoFile;
        private FFmpegMediaMetadataRetriever mmr;

        ThumbnailRunnable(File videoFile) {
            this.videoFile = videoFile;
        }

        @Override
        public void run() {
            Bitmap bitmap = null;

            // Looks up the MediaStore row by exact path; a file the media scanner has not indexed
            // gives null and goes straight to ffmpeg.
            Long dbId = getDbId(videoFile.getPath(), true);
            if (dbId != null) {
                bitmap = getVideoThumbnail(dbId);
            }

            if (bitmap != null) {
                Log.d(TAG, "run: load thumbnail by system DB");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 50, baos);
            } else {
                Log.d(TAG, "run: load thumbnail by ffmpeg");
                mmr = new FFmpegMediaMetadataRetriever();
                // a video that cannot be read gets the icon below, so the batch still completes
                try {
                    mmr.setDataSource("file://" + videoFile.getPath());
                    //得到了一些列转码信息，比如公司名和版权等，目前暂时不需要
                    String album = mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_ALBUM);
                    // The frame time is in microseconds, so 20 * 1000000 = 20,000,000 is 20 s.
                    // OPTION_CLOSEST asks for the frame nearest that time rather than the nearest
                    // key frame, scaled to 320 by 240.
                    String artist = mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_ARTIST);
                    //取视频在20秒位置的帧
                    bitmap = mmr.getScaledFrameAtTime(
                            20 * 1000000,
                            FFmpegMediaMetadataRetriever.OPTION_CLOSEST, 320, 240);
                } catch (Exception e) {
                    Log.e(TAG, "run: no frame from " + videoFile, e);
                } finally {
                    // Runs whether or not a frame was read, and frees the retriever's native
                    // resources.
                    mmr.release();
                }
            }

            if (bitmap != null) {
                String thumbnailsFilePath = saveThumbnailsFile(bitmap, videoFile.getPath());
                thumbnailPaths.add(thumbnailsFilePath);
            } else {
                // Falls back to the app's launcher icon, so every video still adds exactly one
                // path.
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);
                String thumbnailsFilePath = saveThumbnailsFile(bitmap, videoFile.getPath());
                thumbnailPaths.add(thumbnailsFilePath);
            }

            // incrementAndGet gives each task its own count; only the task that reaches
            // thumbnailNum (for example, the 5th of 5) builds and delivers the result.
            int i = mFinishedThumbnails.incrementAndGet();
            Log.i(TAG, "run: mFinishedThumbnails = " + mFinishedThumbnails);
            if (i >= thumbnailNum) {
                // Paths appear in order of completion, not file order, each followed by a newline,
                // e.g. "a.jpg\nb.jpg\n".
                final StringBuilder sb = new StringBuilder();
                for (String thumbnailPath : thumbnailPaths) {
                    sb.append(thumbnailPath).append("\n");
                }
                // Posted so onLoadedMedia runs on the Handler's thread; sb is complete before the
                // post, so the clear below does not change it.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onLoadedMedia(sb.toString());
                    }
                });
                // The counter is reset before the flag is released, so a new batch starts counting
                // from zero.
                mFinishedThumbnails.set(0);
                isThumbnailServiceRunning.set(false);
                thumbnailPaths.clear();
            }


        }
    }


    /**
     * MICRO_KIND thumbnail for a MediaStore image id.
     */
    private Bitmap getImageThumbnail(long id) {
        return MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
    }

    /**
     * MINI_KIND is the larger of the two MediaStore thumbnail sizes; getThumbnail can return null,
     * which sends run to the ffmpeg path.
     */
    private Bitmap getVideoThumbnail(long id) {
        return MediaStore.Video.Thumbnails.getThumbnail(mContext.getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, null);
    }

    /**
     * Returns the _ID of the first row whose DATA column equals path, or null if the query returns
     * no cursor or matches nothing. The cursor is closed on both paths that open a row check.
     * isVideo chooses the video table or the image table.
     */
    private Long getDbId(String path, boolean isVideo) {
        String volumeName = "external";
        Uri uri =  isVideo? MediaStore.Video.Media.getContentUri(volumeName) : MediaStore.Images.Media.getContentUri(volumeName);

        String selection = MediaStore.Video.Media.DATA + "=?";
        String[] selectionArgs = { path };
        String[] columns = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };

        Cursor c = mContext.getContentResolver().query(uri, columns, selection, selectionArgs, null);
        if (c == null) {
            return null;
        } else if (c.moveToNext()) {
            long id = c.getLong(0);
            c.close();
            return id;
        } else {
            c.close();
            return null;
        }
    }

    /**
     * Writes the bitmap as a quality-100 JPEG named after the video's base name into a Thumbnails
     * folder in the app cache, and returns its path; /x/2D/math/cells.mp4 becomes cells.jpg. An
     * existing file is kept and its path returned, so videos with the same base name in different
     * folders share one image. The path is returned even when writing fails.
     */
    private String saveThumbnailsFile(Bitmap bitmap, String path) {
        File cacheDir = new File(mContext.getCacheDir(), "/SuborVRVideo/Thumbnails/");
        if (!cacheDir.exists()) {
            boolean mkdirs = cacheDir.mkdirs();
            Log.d(TAG, "saveThumbnailsFile: cache mkdirs" + mkdirs);
        }

        // lastIndexOf gives -1 when there is no slash, so the +1 keeps the whole string.
        String videoName = path.substring(path.lastIndexOf("/")+1);
        int dotIndex = videoName.lastIndexOf(".");
        // A name without a dot keeps its full name: "clip" becomes "clip.jpg".
        String imgName = (dotIndex >= 0 ? videoName.substring(0, dotIndex) : videoName) + ".jpg";

        File bitmapFile = new File(cacheDir, imgName);

        Log.d(TAG, "saveThumbnailsFile: " + bitmap);

        if (!bitmapFile.exists()) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(bitmapFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            return bitmapFile.getPath();
        }else {
            return bitmapFile.getPath();
        }
    }


    /**
     * Runs on the main thread for each mount. It recomputes the external folders from the newly
     * mounted storage, checks the folders again, and tells the Unity side to refresh with an empty
     * subject. The fields are static, so every instance sees the new paths.
     */
    private BroadcastReceiver sdcardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                Log.d(TAG, "onReceive: mounted SDCard");
                EXTERNAL_PATH = SDCardUtil.getStoragePath(context, true);

                SUBOR_EXTERNAL_2D_DIR = EXTERNAL_PATH != null ? EXTERNAL_PATH + SUBOR2D_BASE_PATH : null;
                SUBOR_EXTERNAL_3D_DIR = EXTERNAL_PATH != null ? EXTERNAL_PATH + SUBOR3D_BASE_PATH : null;

                // 检测目录是否存在
                checkDirs();


                App.UnitySendMessage(UnityInterface.UNITY_REFRESH, UnityInterface.UNITY_REFRESH_SUBJECT, "");
            }
        }
    };

    /**
     * Holds a video path, the file name taken from it at construction, and a thumbnail path set
     * later; setPath does not update displayName.
     */
    public static class VideoItem {
        private String path; // file path
        private String displayName; // video file name

        private String thumbnailPath; // thumbnail path

        VideoItem(String path) {
            this.path = path;
            displayName = new File(path).getName();
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getThumbnailPath() {
            return thumbnailPath;
        }

        public void setThumbnailPath(String thumbnailPath) {
            this.thumbnailPath = thumbnailPath;
        }
    }

    /**
     * Creates the internal folders when they are missing. The external folders go to the
     * permission service, and only when all three external values are non-null.
     */
    private void checkDirs() {
        // create dir
        File file = new File(SUBOR_2D_DIR);
        if (!file.exists()) {
            boolean mkdirs = file.mkdirs();
            Log.v(TAG, "checkDir: 2d file dir " + mkdirs);
        }
        file = new File(SUBOR_3D_DIR);
        if (!file.exists()) {
            boolean mkdirs = file.mkdirs();
            Log.v(TAG, "checkDir: 3d file dir " + mkdirs);
        }

        if (EXTERNAL_PATH != null && SUBOR_EXTERNAL_2D_DIR != null && SUBOR_EXTERNAL_3D_DIR != null){
            SystemPermissionWizard.getCommunicateWizard(mContext).checkSDCardDir(SUBOR_EXTERNAL_2D_DIR);
            SystemPermissionWizard.getCommunicateWizard(mContext).checkSDCardDir(SUBOR_EXTERNAL_3D_DIR);
        }
    }


}
