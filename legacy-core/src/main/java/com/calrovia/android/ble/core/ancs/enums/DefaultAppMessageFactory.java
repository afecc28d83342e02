/*
 * Lists the built-in notification sources, each with a numeric app id and, in most cases, a
 * package name. It builds the MessageType records and AppMessage objects for those sources.
 * createMessageType fills in the app id and package name; SMS, WECHAT and QQ additionally enable
 * the type by default. createAppMessage attaches the MessageType found in MessageTypeRegistry,
 * looked up by package name, except for SMS, which has no package name and is looked up by app id.
 * isDefaultMessageType tells whether an app id belongs to one of these constants.
 */
package com.calrovia.android.ble.core.ancs.enums;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.ancs.model.AppMessage;
import com.calrovia.android.ble.core.ancs.model.MessageType;
import com.calrovia.android.ble.core.ancs.provider.MessageTypeRegistry;
import com.calrovia.android.ble.core.ancs.utils.ContactUtil;
import com.calrovia.android.ble.core.ancs.utils.WechatUtil;

public enum  DefaultAppMessageFactory {

    SMS(0) {
        @Override
        public MessageType findMessageType() {
           // SMS keeps the empty default package name, so a lookup by package would not find it;
           // the numeric app id is used instead.
           return MessageTypeRegistry.queryMessageType(appId);
        }

        @Override
        public AppMessage createAppMessage(String title, String content, int count) {
            // The incoming title is treated as a phone number and replaced with the matching
            // contact name from ContactUtil.
            return super.createAppMessage(ContactUtil.getContactNameByNumber(title), content, count);
        }

        @Override
        public MessageType createMessageType() {
            MessageType messageType = super.createMessageType();
            messageType.setEnable(true);
            return messageType;
        }
    },
    WECHAT(1) {
        public String getPackName() {
            return "com.tencent.mm";
        }

        @Override
        public AppMessage createAppMessage(String title, String content, int count) {
            // The title and unread count are both derived from the content text, so the count
            // argument is ignored here.
            return super.createAppMessage(WechatUtil.getWechatContentTitle(title, content), content, WechatUtil.getNewWechatCount(content));
        }

        @Override
        public MessageType createMessageType() {
            MessageType messageType = super.createMessageType();
            messageType.setEnable(true);
            return messageType;
        }
    },
    QQ(2) {
        public String getPackName() {
            return "com.tencent.mobileqq";
        }

        @Override
        public MessageType createMessageType() {
            MessageType messageType = super.createMessageType();
            messageType.setEnable(true);
            return messageType;
        }
    },
    FACEBOOK(7) {
        public String getPackName() {
            return "com.facebook.katana";
        }
    },
    TWITTER(8) {
        public String getPackName() {
            return "com.twitter.android";
        }
    },
    LINE(9) {
        public String getPackName() {
            return "jp.naver.line.android";
        }
    },

    GMAIL(10) {
        public String getPackName() {
            return "com.google.android.gm";
        }
    },
    WHATSAPP(11) {
        public String getPackName() {
            return "com.whatsapp";
        }
    },
    SE_WELLNESS(0xFFFD) {
        public String getPackName() {
            return "com.sewellness.android";
        }
    },
    KAKAO(0xFFFE) {
        public String getPackName() {
            return "com.kakao.talk";
        }
    },
    CALROVIA_APP(0xFFFF) {
        public String getPackName() {
            return "gz.calrovia.weidong";
        }
    };

    /**
     * The app id is written as a 16-bit value in the AppMessage summary packet. The values
     * 0xFFFD..0xFFFF sit at the top of that range.
     */
    int appId;

    DefaultAppMessageFactory(final int appId) {
        this.appId = appId;
    }

    public int getAppId() {
        return appId;
    }

    /**
     * The empty string is the default for constants that do not override it, which at present is
     * SMS.
     */
    public String getPackName() {
        return "";
    }

    /**
     * Subclasses call this and then adjust the result. The app id and package name set here are
     * the keys that the registry lookups use.
     */
    public MessageType createMessageType() {
        MessageType messageType = new MessageType();
        messageType.setAppId(appId);
        messageType.setPackageName(getPackName());
        return messageType;
    }

    public MessageType findMessageType() {
        return MessageTypeRegistry.queryMessageType(getPackName());
    }

    public AppMessage createAppMessage(String title, String content, int count) {
        AppMessage appMessage = new AppMessage();
        // The MessageType comes from a registry lookup, not from createMessageType, so it reflects
        // whatever type was stored there.
        appMessage.setMessageType(findMessageType());
        appMessage.setTitle(title);
        appMessage.setContent(content);
        appMessage.setUnreadCount(count);
        return appMessage;
    }

    /**
     * Returns true only when some constant has this app id. For example, 7 returns true (FACEBOOK)
     * and 3 returns false.
     */
    public static boolean isDefaultMessageType(int appId) {
        DefaultAppMessageFactory enumValue =  Stream.of(DefaultAppMessageFactory.values()).filter(value -> appId == value.appId).findFirst().orElse(null);
        return  enumValue != null;
    }

}
