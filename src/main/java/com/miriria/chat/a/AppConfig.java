package com.miriria.chat.a;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用配置：键值对保存在应用私有的SharedPreferences中，重启后仍然有效。
 * 每个应用只有一份SharedPreferences，所有AppConfig对象读写的都是它。
 */
public class AppConfig {

    private final SharedPreferences preferences;

    private AppConfig(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    public static AppConfig getAppConfig(Context context) {
        return new AppConfig(context);
    }

    //没有该键时返回空字符串
    public String get(String key) {
        return preferences.getString(key, "");
    }

    public void set(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
