/*
 * Keep-alive message whose JsonData carries a fixed text, "keep connection.", which has no setter.
 * The constructor that takes a JsonData also sets the inherited extra bytes to a two-byte payload.
 * The no-argument constructor sets neither, so extra keeps whatever value ByteMessage gives it.
 * The message object itself is passed to toJson for its JSON body.
 */
package com.android.lib.communicate.core.message.transmit.common;

import com.android.lib.communicate.core.message.ByteMessage;

/**
 * 1. 心跳包 <br>
 * <p>
 * 2.
 **/
public class HeartbeatMessage extends ByteMessage {


    /**
     * Short code 3, distinct from 1 in OKMessage and 2 in ErrorMessage.
     */
    public final static short TYPE = 3;

    private JsonData mJsonData;

    /**
     * 4. 构造函数 <br>
     */
    public HeartbeatMessage() {
    }

    public HeartbeatMessage(JsonData jsonData) {
        mJsonData = jsonData;
        // Writes the inherited field directly; no other constructor here sets it.
        super.extra = new byte[]{1, -1};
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
        return toJson(HeartbeatMessage.this);
    }

    static public class JsonData extends BusinessJson {

        private String heartbeat = "keep connection.";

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
                    "heartbeat='" + heartbeat + '\'' +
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
        return "HeartbeatMessage{" +
                "mJsonData=" + mJsonData +
                '}';
    }
}
