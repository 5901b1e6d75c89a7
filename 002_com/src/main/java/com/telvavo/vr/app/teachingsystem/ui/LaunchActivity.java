/*
 * Unity activity that owns three modules and links them with Unity in both directions. onCreate
 * builds the modules before reading the launch intent, because that intent writes into the system
 * module, and later intents take the same path. onResume re-pushes the cover and schedules a
 * subject refresh, and onDestroy releases each module's receiver. Methods called from Unity pass
 * the subject held by SubjectModule to the media module, whose loaded thumbnails come back through
 * onLoadedMedia.
 */
package com.telvavo.vr.app.teachingsystem.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.lib.communicate.aidl.SystemPermissionWizard;
import com.telvavo.vr.app.teachingsystem.App;
import com.telvavo.vr.app.teachingsystem.modules.media.MediaModule;
import com.telvavo.vr.app.teachingsystem.modules.media.MediaModuleCallback;
import com.telvavo.vr.app.teachingsystem.modules.subject.SubjectModule;
import com.telvavo.vr.app.teachingsystem.modules.system.SystemModule;
import com.unity3d.player.UnityPlayerNativeActivityPico;

public class LaunchActivity extends UnityPlayerNativeActivityPico implements MediaModuleCallback {
    private static final String TAG = "SuborLauncher";

    private MediaModule mMediaModule;
    private SystemModule mSystemModule;
    private SubjectModule mSubjectModule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");

        // This activity is the callback, so media results arrive in onLoadedMedia.
        mMediaModule = new MediaModule(this, this);
        mSystemModule = new SystemModule(this);
        mSubjectModule = new SubjectModule(this);

        // Must follow module creation, since controlMessage uses mSystemModule.
        controlMessage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        controlMessage(intent);
    }

    private void controlMessage(Intent intent) {
        String isCover = intent.getStringExtra("is_cover");
        // A missing or empty is_cover leaves the earlier cover value unchanged.
        if (TextUtils.isEmpty(isCover)) {
            Log.d(TAG, "controlMessage: isCover is null");
            return;
        }

        Log.d(TAG, "controlMessage: isCover " + isCover);
        // Only stored here; Unity sees it on the next onResume, which normally follows a new
        // intent as well.
        mSystemModule.setLaunchCover(isCover);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");

        mSystemModule.onResume();
        // Debounced, so this and a subject broadcast just before resume lead to one Unity refresh.
        mSubjectModule.sendSubjectMessage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mMediaModule.onDestroy();
        mSystemModule.onDestroy();
        mSubjectModule.onDestroy();
    }

    @Override
    public void onLoadedMedia(String thumbnailsPath) {
        Log.d(TAG, "onLoadedMedia: " + thumbnailsPath);

        App.UnitySendMessage(
                UnityInterface.UNITY_CONNECT,
                UnityInterface.UNITY_IMAGE_MESSAGE,
                thumbnailsPath
        );
    }

    /*************************** Unity 调用 ***************************/
    public void refreshMedia0() {
        Log.d(TAG, "refreshMedia0: unity " + mSubjectModule.getCurrentSubject());
        // The subject is empty until the first subject broadcast arrives.
        mMediaModule.refreshMedia(mSubjectModule.getCurrentSubject());
    }

    public void playVideoByThumbnailsPath0(String thumbnailsPath) {
        Log.d(TAG, "playVideoByThumbnailsPath0: " + thumbnailsPath);
        mMediaModule.play(thumbnailsPath, mSubjectModule.getCurrentSubject());
    }

    public void setScreenLight0(int value) {
        Log.d(TAG, "setScreenLight0: " + value);

        // The value is passed on unchanged, with no range check here.
        SystemPermissionWizard.getCommunicateWizard(this).setSystemBrightness(value);
    }

}
