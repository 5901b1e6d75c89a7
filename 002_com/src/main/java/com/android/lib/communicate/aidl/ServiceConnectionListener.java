/*
 * Callbacks for the moment a service binding comes up or goes down.
 */
package com.android.lib.communicate.aidl;

public interface ServiceConnectionListener {
    void onServiceConnected();
    void onServiceDisconnected();
}
