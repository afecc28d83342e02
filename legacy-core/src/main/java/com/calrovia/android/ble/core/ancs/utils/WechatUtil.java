/*
 * Parses WeChat notification text shaped as an optional leading "[N条]" unread-count prefix
 * followed by "sender: message". The title helper strips the prefix before splitting at the first
 * colon. The count helper reads N from the prefix and defaults to 1.
 */
package com.calrovia.android.ble.core.ancs.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WechatUtil {

    /**
     * 获取微信消息标题
     */
    public static String getWechatContentTitle(String wechatContent, String weChat) {
        wechatContent = trimWechat(wechatContent);
        String title = wechatContent;
        // Example: "[3条]Team: hi" trims to "Team: hi" and yields "Team". Text with no colon
        // returns the weChat argument instead.
        int pos = wechatContent.indexOf(":");
        if (pos != -1) {
            title = wechatContent.substring(0, pos);
        } else {
            title = weChat;
        }
        return title;
    }

    /**
     * 去掉微信新消息个数提示
     * format：[xxx条]
     */
    private static String trimWechat(String content) {
        String tmpConten = content;
        // The ^ anchor means only a prefix at the very start is removed; a "[N条]" later in the
        // text is kept.
        String command = "^\\[\\d+条\\]";
        Pattern pattern = Pattern.compile(command);
        Matcher matcher = pattern.matcher(tmpConten);
        boolean find = matcher.find();
        if (find) {
            String tmp = matcher.group();
            tmpConten = tmpConten.substring(tmp.length());
        }
        return tmpConten;
    }

    /**
     * 获取微信新消息个数
     * format：[xxx条]
     */
    public static int getNewWechatCount(String content) {
        // The pattern is unanchored, so find may match anywhere. The indexOf check below accepts
        // the match only when it sits at position 0; otherwise the count stays 1.
        int count = 1;

        String replace = "";
        Pattern pattern = Pattern.compile("\\[\\d+条\\]");
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            replace = matcher.group();
            if (content.indexOf(replace) == 0) {
                String substring = replace.substring(replace.indexOf("[") + 1, replace.indexOf("条]"));
                // Example: "[12条]..." gives the substring "12" and a count of 12. A number too
                // large for int makes parseInt throw.
                count = Integer.parseInt(substring);
            }
        }
        return count;
    }

}
