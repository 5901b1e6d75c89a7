/*
 * Success acknowledgement whose JsonData holds a single boolean that starts true and can be
 * changed with setOK. As in the other common messages, businessJson passes the whole message to
 * the inherited toJson. TYPE gives this class the short code 1.
 */
package com.android.lib.communicate.core.message.transmit.common;

import com.android.lib.communicate.core.message.ByteMessage;

/**
 * 1. 通信正确<br>
 * <p>
 * 2.
 **/
public class OKMessage extends ByteMessage {
    private JsonData mJsonData;
    public final static short TYPE = 1;

    /**
     * Leaves mJsonData null, so a caller must set it before relying on getJsonData.
     */
    public OKMessage() {
    }

    public OKMessage(JsonData jsonData) {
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

        // Serializes the outer message object, not mJsonData on its own.
        return toJson(OKMessage.this);
    }

    static public class JsonData extends BusinessJson {

        /**
         * Starts true, so a JsonData created without a call to setOK reports success; only
         * setOK(false) marks failure.
         */
        private boolean isOK = true;

        public boolean isOK() {
            return isOK;
        }

        public void setOK(boolean OK) {
            isOK = OK;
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
            // Returns the runtime class, so a subclass reports its own type.
            return this.getClass();
        }

        @Override
        public String toString() {
            return "JsonData{" +
                    "isOK=" + isOK +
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
        return "OKMessage{" +
                "mJsonData=" + mJsonData +
                '}';
    }
}
