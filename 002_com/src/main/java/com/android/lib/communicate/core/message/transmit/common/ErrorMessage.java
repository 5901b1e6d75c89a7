/*
 * Error message whose business content is a nested JsonData holding one error string, which
 * defaults to "sending error...". The whole message object, including mJsonData, is handed to the
 * inherited toJson to build the JSON body.
 */
package com.android.lib.communicate.core.message.transmit.common;

import com.android.lib.communicate.core.message.ByteMessage;

/**
 * 1. 通信错误信息 <br>
 * <p>
 * 2.
 **/
public class ErrorMessage extends ByteMessage {
    private JsonData mJsonData;
    /**
     * Public short code 2; OKMessage uses 1 and HeartbeatMessage 3, so each of these three classes
     * has a distinct value.
     */
    public final static short TYPE = 2;

    /**
     * Leaves mJsonData null until setJsonData is called.
     */
    public ErrorMessage() {
    }

    public ErrorMessage(JsonData jsonData) {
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
        // Passes the outer message rather than mJsonData, so whatever toJson emits is built from
        // the message object.
        return toJson(ErrorMessage.this);
    }

    static public class JsonData extends BusinessJson {

        /**
         * This default applies whenever a JsonData is built without a call to setError.
         */
        private String error = "sending error...";

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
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
            // Returns the runtime class, so a subclass of JsonData reports itself rather than
            // JsonData.
            return this.getClass();
        }

        @Override
        public String toString() {
            return "JsonData{" +
                    "error='" + error + '\'' +
                    '}';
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


    @Override
    public String toString() {
        return "ErrorMessage{" +
                "mJsonData=" + mJsonData +
                '}';
    }
}
