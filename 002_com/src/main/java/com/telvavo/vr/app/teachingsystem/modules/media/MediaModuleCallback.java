/*
 * Receives a finished MediaModule batch: the saved thumbnail paths, one per line.
 */
package com.telvavo.vr.app.teachingsystem.modules.media;

public interface MediaModuleCallback {
    void onLoadedMedia(String thumbnailPaths);
}
