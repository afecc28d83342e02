package com.calrovia.android.ble.device.band.ancs.model;

import com.calrovia.android.ble.device.band.ancs.provider.MessageRegistry;

public interface MessageType {

    /**
     * 获取 app Id
     *
     * @return app Id
     */
    int getAppId();

    /**
     * 获取 app 包名
     *
     * @return app 包名
     */
    String getPackageName();

    /**
     * 创建 App Message
     *
     * @param title       消息标题
     * @param content     消息内容
     * @param unreadCount 未读数
     * @return AppMessage
     */
    default AppMessage createAppMessage(String title, String content, int unreadCount) {
        // The new message takes its id from the AppMessage constructor; this type and the given
        // title, content and unread count are set as passed.
        AppMessage appMessage = new AppMessage();
        appMessage.setMessageType(this);
        appMessage.setTitle(title);
        appMessage.setContent(content);
        appMessage.setUnreadCount(unreadCount);

        return appMessage;
    }

    /**
     * 是否启用
     *
     * @return true 启用
     */
    default boolean isEnable() {
        // The enabled flag is looked up by app id, so types with the same id share one setting.
        return MessageRegistry.isEnable(getAppId());
    }

}
