package com.miriria.chat.a;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

import java.util.Stack;

/**
 * 管理打开的Activity堆栈，用于退出应用。
 */
public class AppManager {

    private static AppManager instance;

    private final Stack<Activity> activityStack = new Stack<Activity>();

    private AppManager() {
    }

    public static synchronized AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    //结束并移除指定的Activity
    public void finishActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    //结束所有Activity，并结束应用的进程
    public void AppExit(Context context) {
        while (!activityStack.isEmpty()) {
            finishActivity(activityStack.peek());
        }
        Process.killProcess(Process.myPid());
    }
}
