/*
 * Callback pair for a connection becoming active and for it dropping.
 */
package com.android.lib.communicate.core.listener;

public interface ConnectionStateListener {

  void onConnected();

  void onDisconnected();
}
