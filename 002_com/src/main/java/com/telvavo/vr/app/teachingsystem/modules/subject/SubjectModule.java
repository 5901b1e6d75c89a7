/*
 * Keeps the subject most recently received by broadcast and tells Unity to refresh, one second
 * after the last request, on the main thread. Both the receiver and outside callers such as the
 * activity's onResume go through sendSubjectMessage, so several requests close together lead to a
 * single Unity message. The Unity message carries an empty argument, and the subject itself is
 * read back through getCurrentSubject. The receiver is registered in the constructor and must be
 * released with onDestroy on the same Activity.
 */
package com.telvavo.vr.app.teachingsystem.modules.subject;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.telvavo.vr.app.teachingsystem.App;
import com.telvavo.vr.app.teachingsystem.ui.UnityInterface;

public class SubjectModule {
    private static final String TAG = "SubjectModule";
    private Activity mContext;
    /**
     * Starts empty and is replaced by each matching broadcast; if the broadcast lacks the extra it
     * holds null until send() runs and resets it.
     */
    private String currentSubject = "";

    private static final String SUBJECT_ACTION = "com.telvavo.vr.launcher.LaunchActivity.subject.action";

    public SubjectModule(Activity context) {
        mContext = context;
        init();
    }

    private void init() {
        mContext.registerReceiver(subjectReceiver, new IntentFilter(SUBJECT_ACTION));
    }

    private BroadcastReceiver subjectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SUBJECT_ACTION.equals(intent.getAction())) {
                String subject = intent.getStringExtra("current_subject");
                Log.d(TAG, "onReceive: " + subject);
                // Stored before scheduling, so a getCurrentSubject call during the delay already
                // sees the new subject.
                currentSubject = subject;

                sendSubjectMessage();
            }
        }
    };

    private static final int MESSAGE_REFRESH = 100;
    public void sendSubjectMessage() {
        // Dropping any pending refresh first gives a debounce, e.g. calls at 0 ms and 600 ms
        // produce one send at about 1600 ms.
        mHandler.removeMessages(MESSAGE_REFRESH);
        mHandler.sendEmptyMessageDelayed(MESSAGE_REFRESH, 1000);
    }

    private void send() {
        if (currentSubject == null) {
            currentSubject = "";
        }

        Log.d(TAG, "sendSubjectMessage: UNITY_REFRESH, subject " + currentSubject);
        //发送基本信息消息
        App.UnitySendMessage(UnityInterface.UNITY_REFRESH, UnityInterface.UNITY_REFRESH_SUBJECT, "");
    }

    public String getCurrentSubject() {
        return currentSubject;
    }

    public void onDestroy() {
        mContext.unregisterReceiver(subjectReceiver);
    }

    /**
     * Bound to the main looper, so send() runs on the main thread whichever thread called
     * sendSubjectMessage.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MESSAGE_REFRESH) {
                send();
            }
        }
    };
}
