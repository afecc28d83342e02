/*
 * Lists the built-in message types. Each constant fixes an app id, and every constant except SMS
 * also fixes a package name. SMS and WECHAT override createAppMessage to rewrite the title before
 * calling the inherited version: SMS turns a phone number into a contact name, and WECHAT derives
 * both title and count from the description. MessageRegistry adds every constant to its set at
 * startup. It assigns new ids only outside the ones used here.
 */
package com.calrovia.android.ble.device.band.ancs.type;

import com.calrovia.android.ble.device.band.ancs.telephony.ContactNameLookup;
import com.calrovia.android.ble.device.band.ancs.utils.WechatUtil;
import com.calrovia.android.ble.device.band.ancs.model.AppMessage;
import com.calrovia.android.ble.device.band.ancs.model.MessageType;

/**
 * app消息的基本类型
 */
public enum AppType implements MessageType{

    //短信
    SMS {
        @Override
        public int getAppId() {
            // SMS keeps the enum's default null package name, so MessageRegistry's package lookup
            // never matches it.
            return 0;
        }

        @Override
        public AppMessage createAppMessage(String title, String description, int count) {
            // The title here is a phone number, replaced by the name ContactNameLookup finds; the
            // description and count pass through unchanged.
            String contact = ContactNameLookup.getContactNameByNumber(title);
            return super.createAppMessage(contact, description, count);
        }
    },
    //微信
    WECHAT {
        @Override
        public int getAppId() {
            return 1;
        }

        @Override
        public String getPackageName() {
            return "com.tencent.mm";
        }

        @Override
        public AppMessage createAppMessage(String title, String description, int count) {
            // Both the title and the count come from the description text; the count argument is
            // ignored.
            String contact = WechatUtil.getWechatContentTitle(description, title);
            return super.createAppMessage(contact, description, WechatUtil.getNewWechatCount(description));
        }
    },
    //QQ
    QQ {
        @Override
        public int getAppId() {
            return 2;
        }
        @Override
        public String getPackageName() {
            return "com.tencent.mobileqq";
        }
    },
    FACEBOOK {
        @Override
        public int getAppId() {
            // Ids 3 to 6 belong to no constant, and since they are below 12 MessageRegistry never
            // assigns them either.
            return 7;
        }
        @Override
        public String getPackageName() {
            return "com.facebook.katana";
        }
    },
    TWITTER {
        @Override
        public int getAppId() {
            return 8;
        }
        @Override
        public String getPackageName() {
            return "com.twitter.android";
        }
    },
    LINE {
        @Override
        public int getAppId() {
            return 9;
        }
        @Override
        public String getPackageName() {
            return "jp.naver.line.android";
        }
    },
    GMAIL {
        @Override
        public int getAppId() {
            return 10;
        }
        @Override
        public String getPackageName() {
            return "com.google.android.gm";
        }
    },
    WHATSAPP {
        @Override
        public int getAppId() {
            return 11;
        }
        @Override
        public String getPackageName() {
            return "com.whatsapp";
        }
    },
    SE_WELLNESS {
        @Override
        public int getAppId() {
            // This and the two ids after it lie above the range nextFreeAppId scans, so a
            // registered type never takes them.
            return 0xFFFD;
        }
        @Override
        public String getPackageName() {
            return "com.sewellness.android";
        }
    },
    KAKAO {
        @Override
        public int getAppId() {
            return 0xFFFE;
        }
        @Override
        public String getPackageName() {
            return "com.kakao.talk";
        }
    },
    CALROVIA_APP{
        @Override
        public int getAppId() {
            return 0xFFFF;
        }
        @Override
        public String getPackageName() {
            return "gz.calrovia.weidong";
        }
    };

    @Override
    public int getAppId() {
        // Every constant overrides getAppId, so none of them returns this default. The null from
        // getPackageName below is kept only by SMS.
        return 0;
    }
    @Override
    public String getPackageName() {
        return null;
    }

}
