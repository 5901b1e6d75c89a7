/*
 * Message that describes a file to be transferred: its name, its length in bytes and a 3D flag,
 * all carried in a nested JsonData. The message itself is handed to the inherited toJson to build
 * its JSON body. Unlike OKMessage, ErrorMessage and HeartbeatMessage, it declares no TYPE constant
 * and no toString.
 */
package com.android.lib.communicate.core.message.transmit.common;

import com.android.lib.communicate.core.message.ByteMessage;

/**
 * 1. 传送文件的信息：文件名、长度、是否3D<br>
 * <p>
 * 2.
 **/
public class FileInfoMessage extends ByteMessage {

    private JsonData mJsonData;

    /**
     * mJsonData stays null until setJsonData is called, so callers of getJsonData must allow for
     * null.
     */
    public FileInfoMessage() {
    }

    public FileInfoMessage(JsonData jsonData) {
        mJsonData = jsonData;
    }

    /**
     * 1. bussinessJson <br>
     * <p>
     * 2.
     *
     * @return
     */
    @Override
    protected String businessJson() {
        // Serializes the outer message object, which holds mJsonData, rather than the JsonData
        // alone.
        return toJson(FileInfoMessage.this);
    }

    /**
     * JsonData has no no-argument constructor, so all three values are supplied together when it
     * is built; the setters can change them later.
     */
    static public class JsonData extends BusinessJson {
        private String fileName;
        /**
         * Stored as a long, so lengths above Integer.MAX_VALUE fit without overflow.
         */
        private long fileLength;
        private boolean is3D;

        public JsonData(String fileName, long fileLength, boolean is3D) {
            this.fileName = fileName;
            this.fileLength = fileLength;
            this.is3D = is3D;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public long getFileLength() {
            return fileLength;
        }

        public void setFileLength(long fileLength) {
            this.fileLength = fileLength;
        }

        public boolean isIs3D() {
            return is3D;
        }

        public void setIs3D(boolean is3D) {
            this.is3D = is3D;
        }

        /**
         * 1. 获取子类的类型 <br>
         * <p>
         * 2.
         *
         * @return 当前类的类型
         */
        @Override
        protected Class<? extends BusinessJson> getClassType() {
            // Reports the runtime class rather than a fixed JsonData.class.
            return this.getClass();
        }
    }


    /**
     * 1. getJsonData <br>
     * <p>
     * 2.
     *
     * @return
     */
    public JsonData getJsonData() {
        return mJsonData;
    }

    /**
     * 1. setJsonData <br>
     * <p>
     * 2.
     *
     * @param jsonData
     */
    public void setJsonData(JsonData jsonData) {
        mJsonData = jsonData;
    }

}
