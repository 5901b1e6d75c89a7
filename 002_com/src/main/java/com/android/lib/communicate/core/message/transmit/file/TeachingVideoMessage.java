/*
 * File-transfer message for a teaching video, built on FileMessage; the file path and length go to
 * the superclass. fileName is separate from filePath and is set only through setFileName, so it
 * stays null until that is called.
 */
package com.android.lib.communicate.core.message.transmit.file;

import com.android.lib.communicate.core.message.FileMessage;

/**
 * 1. 传送教学视频的消息 <br>
 * <p>
 * 2.
 **/
public class TeachingVideoMessage extends FileMessage{

    private String fileName;

    public TeachingVideoMessage(String filePath, long fileLength) {
        super(filePath, fileLength);
    }

    /**
     * 1. bussinessJson <br>
     * <p>
     * 2.
     *
     * @return*/
    @Override
    public String businessJson() {
        // Public here, wider than the protected access the common messages use; the message itself
        // is passed to toJson.
        return toJson(TeachingVideoMessage.this);
    }


    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String toString() {
        // fileType, filePath and fileLength are inherited from FileMessage.
        return "TeachingVideoMessage{" +
                "fileName='" + fileName + '\'' +
                ", fileType=" + fileType +
                ", filePath='" + filePath + '\'' +
                ", fileLength=" + fileLength +
                '}';
    }
}
