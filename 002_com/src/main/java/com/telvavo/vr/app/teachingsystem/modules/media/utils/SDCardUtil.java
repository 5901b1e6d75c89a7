package com.telvavo.vr.app.teachingsystem.modules.media.utils;

import android.content.Context;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SDCardUtil {

    /**
     * The path of a mounted storage volume that is removable (or not), null when there is none.
     */
    public static String getStoragePath(Context context, boolean removable) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : sm.getStorageVolumes()) {
            if (volume.isRemovable() == removable && volume.getDirectory() != null) {
                return volume.getDirectory().getPath();
            }
        }
        return null;
    }

    /**
     * The files under folder and its subfolders, by name; withDirs lists the folders too.
     * Empty for an absent folder.
     */
    public static List<File> getAllFile(String folder, boolean withDirs) {
        List<File> files = new ArrayList<>();
        File[] children = new File(folder).listFiles();
        if (children == null) {
            return files;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                if (withDirs) {
                    files.add(child);
                }
                files.addAll(getAllFile(child.getPath(), withDirs));
            } else {
                files.add(child);
            }
        }
        return files;
    }
}
