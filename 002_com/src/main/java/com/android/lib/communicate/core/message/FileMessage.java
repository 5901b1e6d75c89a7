/*
 * Carries a file's type, path and length as a ByteMessage whose JSON is produced by toJson from
 * the object itself.
 */
package com.android.lib.communicate.core.message;

/**
 * 1. 文件消息：文件类型、路径与长度 <br>
 **/
public class FileMessage extends ByteMessage {
    protected int fileType;
    protected String filePath;
    protected long fileLength;

    public FileMessage(String filePath, long fileLength) {
        this.filePath = filePath;
        this.fileLength = fileLength;
    }

    @Override
    protected String businessJson() {
        return toJson(FileMessage.this);
    }

    public String getFilePath() {
        return filePath;
    }
}
