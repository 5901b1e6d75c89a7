/*
 * String constants shared with Unity: names of target objects and methods for
 * App.UnitySendMessage, plus flag values such as the cover state.
 */
package com.telvavo.vr.app.teachingsystem.ui;

public interface UnityInterface {
    String OPEN = "0";
    String CLOSE = "1";

    String COVER = "0";
    String NO_COVER = "1";

    String UNITY_CONNECT = "Connect";
    String UNITY_IMAGE_MESSAGE = "Messge";
    String UNITY_COVER_MESSAGE = "IsCover";
    String UNITY_HOMEPAGEPANEL = "HomePagePanel";

    String BT_STATUS = "lanyaOpen";
    String BATTERY_STATUS = "EnergyShow";
    String WIFI_STATUS = "wifiOpen";

    //首页基本信息状态请求
    String UNITY_REFRESH = "ScrollRect";
    //主页刷新按钮界面点击时情况
    String UNITY_REFRESH_SUBJECT = "OnClickRefrenshBtn";
}
