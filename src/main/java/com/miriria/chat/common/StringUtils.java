package com.miriria.chat.common;

public class StringUtils {

    //转换为长整数，不是数字时返回0
    public static long toLong(String str) {
        try {
            return Long.parseLong(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
