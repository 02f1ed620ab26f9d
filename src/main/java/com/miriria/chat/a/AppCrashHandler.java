package com.miriria.chat.a;

import android.content.Context;

import com.miriria.chat.common.LogHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 未捕获异常处理：把异常及其堆栈写入日志文件夹，再交给原来的处理器。
 */
public class AppCrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CRASH";

    private static final AppCrashHandler instance = new AppCrashHandler();

    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    private AppCrashHandler() {
    }

    public static AppCrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogHelper.e(TAG, "uncaughtException in " + thread.getName(), ex);
        File file = new File(LogHelper.getLogDir(context),
                "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".log");
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            writer.println(thread.getName());
            ex.printStackTrace(writer);
        } catch (IOException e) {
            LogHelper.e(TAG, "write crash log failed", e);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
