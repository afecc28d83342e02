/*
 * Lists the notification sources known to the band, each with a numeric app id and, for all but
 * SMS, an Android package name. Two constants also reshape the title and count before passing them
 * to the inherited createAppMessage. Constants that override nothing fall back to the enum's
 * defaults of id 0 and null package.
 */
package com.calrovia.android.ble.device.band.ancs.enums;

import com.calrovia.android.ble.device.band.ancs.model.AppMessage;
import com.calrovia.android.ble.device.band.ancs.model.MessageType;
import com.calrovia.android.ble.device.band.ancs.utils.ContactUtil;
import com.calrovia.android.ble.device.band.ancs.utils.WechatUtil;

public enum DefaultMessageType implements MessageType {

    /**
     * SMS has no package-name override, so getPackageName returns null for it. Its id of 0 repeats
     * the enum default.
     */
    SMS() {
        @Override
        public int getAppId() {
            return 0;
        }

        @Override
        public AppMessage createAppMessage(String title, String content, int count) {
            // The incoming title is treated as a phone number and replaced by the result of the
            // contact-name lookup. Content and count pass through unchanged.
            return super.createAppMessage(ContactUtil.getContactNameByNumber(title), content, count);
        }
    },
    WECHAT() {
        @Override
        public int getAppId() {
            return 1;
        }

        @Override
        public String getPackageName() {
            return "com.tencent.mm";
        }

        // The caller's count is ignored here. Both the new title and the count are derived from
        // the message content, and the title also uses the original title.
        @Override
        public AppMessage createAppMessage(String title, String content, int count) {
            return super.createAppMessage(
                    WechatUtil.getWechatContentTitle(title, content),
                    content,
                    WechatUtil.getNewWechatCount(content));
        }
    },
    QQ() {
        @Override
        public int getAppId() {
            return 2;
        }

        @Override
        public String getPackageName() {
            return "com.tencent.mobileqq";
        }
    },
    FACEBOOK() {
        @Override
        public int getAppId() {
            return 7;
        }

        @Override
        public String getPackageName() {
            return "com.facebook.katana";
        }
    },
    TWITTER() {
        @Override
        public int getAppId() {
            return 8;
        }

        @Override
        public String getPackageName() {
            return "com.twitter.android";
        }
    },
    LINE() {
        @Override
        public int getAppId() {
            return 9;
        }

        @Override
        public String getPackageName() {
            return "jp.naver.line.android";
        }
    },
    GMAIL() {
        @Override
        public int getAppId() {
            return 10;
        }

        @Override
        public String getPackageName() {
            return "com.google.android.gm";
        }
    },
    WHATSAPP() {
        @Override
        public int getAppId() {
            return 11;
        }

        @Override
        public String getPackageName() {
            return "com.whatsapp";
        }
    },
    /**
     * The last three ids, 65533 to 65535, are the top of the unsigned 16-bit range, well apart
     * from the small ids 0 to 11 above. All eleven ids are distinct.
     */
    SE_WELLNESS() {
        @Override
        public int getAppId() {
            return 65533;
        }

        @Override
        public String getPackageName() {
            return "com.sewellness.android";
        }
    },
    KAKAO() {
        @Override
        public int getAppId() {
            return 65534;
        }

        @Override
        public String getPackageName() {
            return "com.kakao.talk";
        }
    },
    CALROVIA_APP() {
        @Override
        public int getAppId() {
            return 65535;
        }

        @Override
        public String getPackageName() {
            return "gz.calrovia.weidong";
        }
    };

    /**
     * Default id for constants that don't override it. Every listed constant overrides it.
     */
    @Override
    public int getAppId() {
        return 0;
    }

    /**
     * Null default, which SMS is the only constant to inherit. Callers that match by package name
     * must allow for null.
     */
    @Override
    public String getPackageName() {
        return null;
    }
}
