package com.selnofen.types;

/**
 * SDK的配置信息.
 */
public class SDKConf {
    public String mAppToken;
    public String mUUID;
    // 推送通知的图标, -1: 不显示通知
    public int mPushNotificationIconResourceId = -1;
}
