package com.calrovia.android.ble.device.band.ancs.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WechatUtil {

    /**
     * @description: 获取微信标题
     */
    public static String getWechatContentTitle(String wechatContent, String wechatTitle) {
        // wechatContent must not be null. For example, "[3条]Sender: hi" trims to "Sender: hi" and
        // gives "Sender". Without a colon the given title is kept.
        String tmpContent = trimWechat(wechatContent);
        String title = wechatTitle;
        int index = tmpContent.indexOf(":");
        if (index != -1) {
            title = tmpContent.substring(0, index);
        }
        return title;
    }

    /**
     * @description: 去除内容中的[n条]
     */
    private static String trimWechat(String content) {
        String tmpContent = content;
        // The pattern is anchored, so only a counter at the very start is removed.
        String regex = "^\\[\\d+条\\]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(tmpContent);
        boolean found = matcher.find();
        if (found) {
            String tmp = matcher.group();
            tmpContent = tmpContent.substring(tmp.length());
        }
        return tmpContent;
    }

    /**
     * @description: 计算new message count
     */
    public static int getNewWechatCount(String body) {
        int count = 1;
        Pattern pattern = Pattern.compile("\\[\\d+条\\]");
        Matcher matcher = pattern.matcher(body);
        // This pattern is not anchored. A counter anywhere but the start leaves count at 1:
        // "[5条]x" gives 5, while "x[5条]" gives 1.
        if (matcher.find()) {
            String msg = matcher.group();
            // 如果匹配到开头就用count，否则为1
            if (body.indexOf(msg) == 0) {
                // A digit run beyond int range throws NumberFormatException.
                count = Integer.parseInt(msg.substring(msg.indexOf("[") + 1, msg.indexOf("条]")));
            }
        }
        return count;
    }
}
