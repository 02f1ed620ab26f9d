package com.miriria.chat.common;

import java.util.regex.Pattern;

/**
 * 去掉文本中的HTML标签。
 */
public class HtmlRegexpUtils {

    private static final Pattern TAG_PATTERN = Pattern.compile("<[^>]*>");

    public String replaceTag(String input) {
        return TAG_PATTERN.matcher(input).replaceAll("");
    }
}
