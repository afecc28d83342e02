/*
 * Lists the built-in app kinds, each with a fixed app id and, except SMS, a package name, and
 * turns raw notification text into an AppMessage tagged with its registered MessageType. When
 * nothing is saved, MessageTypeRegistry.init seeds its store by calling createMessageType on every
 * entry. createAppMessage later looks that type back up through findMessageType. Some entries
 * rewrite the title or unread count before the shared builder runs.
 */
package com.calrovia.android.ble.core.ancs.app;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.ancs.util.ContactUtils;
import com.calrovia.android.ble.core.ancs.util.WechatUtils;
import com.calrovia.android.ble.core.ancs.model.AppMessage;
import com.calrovia.android.ble.core.ancs.model.MessageType;
import com.calrovia.android.ble.core.ancs.provider.MessageTypeRegistry;

public enum AppType {

    SMS(0){
        @Override
        public MessageType findMessageType() {
            // Looked up by app id because SMS keeps the empty default package name, which the
            // registry's name lookup rejects with null.
            return MessageTypeRegistry.queryMessageType(appId);
        }

        @Override
        public AppMessage createAppMessage(String title, String content, int unreadCount) {

            // The incoming title is the sender's number, and it is swapped for a contact name
            // before the message is built.
            title = ContactUtils.getContactNameByNumber(title);
            return super.createAppMessage(title, content, unreadCount);
        }

        @Override
        public MessageType createMessageType() {
            MessageType type = super.createMessageType();
            type.setEnable(true);
            return type;
        }
    },
    WECHAT(1){
        @Override
        public String getPackName() {
            return "com.tencent.mm";
        }

        @Override
        public AppMessage createAppMessage(String title, String content, int unreadCount) {
            // Title and unread count are both recomputed from the content, so the unreadCount
            // passed in is ignored.
            title = WechatUtils.getWechatContentTitle(title, content);
            unreadCount = WechatUtils.getNewWechatCount(content);
            return super.createAppMessage(title, content, unreadCount);
        }

        @Override
        public MessageType createMessageType() {
            MessageType type = super.createMessageType();
            type.setEnable(true);
            return type;
        }
    },
    QQ(2) {
        @Override
        public String getPackName() {
            return "com.tencent.mobileqq";
        }

        @Override
        public MessageType createMessageType() {
            MessageType type = super.createMessageType();
            type.setEnable(true);
            return type;
        }

    },
    FACEBOOK(7){
        @Override
        public String getPackName() {
            return "com.facebook.katana";
        }
    },
    TWITTER(8){
        @Override
        public String getPackName() {
            return "com.twitter.android";
        }
    },
    LINE(9) {
        @Override
        public String getPackName() {
            return "jp.naver.line.android";
        }
    },
    GMAIL(10) {
        @Override
        public String getPackName() {
            return "com.google.android.gm";
        }
    },
    WHATSAPP(11) {
        @Override
        public String getPackName() {
            return "com.whatsapp";
        }
    },

    SE_WELLNESS(65533){
        @Override
        public String getPackName() {
            return "com.sewellness.android";
        }
    },
    KAKAO(65534){
        @Override
        public String getPackName() {
            return "com.kakao.talk";
        }
    },
    CALROVIA_APP(65535) {
        @Override
        public String getPackName() {
            return "gz.calrovia.weidong";
        }
    };

    /**
     * Built-in ids are 0 to 11 and 65533 to 65535, while the registry assigns ids to other
     * packages from 12 upward and below 65532.
     */
    int appId;

    AppType(int id) {
        appId = id;
    }

    public int getAppId() {
        return appId;
    }

    /**
     * SMS relies on this empty default, which is why it overrides findMessageType to search by id.
     */
    public String getPackName(){
        return "";
    }

    /**
     * Entries that don't override this leave the enable flag at MessageType's starting value,
     * while SMS and two other entries set it to true.
     */
    public MessageType createMessageType(){
        MessageType type = new MessageType();
        type.setAppId(appId);
        type.setPackageName(getPackName());
        return type;
    }

    public MessageType findMessageType(){
        return MessageTypeRegistry.queryMessageType(getPackName());
    }

    public AppMessage createAppMessage(String title, String content, int unreadCount){

        AppMessage appMessage = new AppMessage();
        // The type is null when the registry is not initialized or holds no entry for this
        // package.
        appMessage.setMessageType(findMessageType());
        appMessage.setTitle(title);
        appMessage.setContent(content);
        appMessage.setUnreadCount(unreadCount);

        return appMessage;

    }

    /**
     * Returns the entry whose id matches, or null for ids that belong to no built-in entry, so 12
     * gives null and 9 gives an entry.
     */
    public static AppType isDefaultMessageType(int appId){
        AppType type = Stream.of(AppType.values())
                .filter(t -> appId == t.appId)
                .findFirst()
                .orElse(null);

        return type;
    }

}
