package com.miriria.chat.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 日志：输出到android.util.Log，打开dumpToFile后同时追加到应用私有目录下log文件夹中的文件。
 */
public class LogHelper {

    private static File logDir;
    private static boolean dumpToFile = false;

    public static File getLogDir(Context context) {
        File dir = new File(context.getFilesDir(), "log");
        dir.mkdirs();
        return dir;
    }

    public static void setDumpToFile(Context context, boolean dump) {
        logDir = getLogDir(context);
        dumpToFile = dump;
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        dump("I", tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        dump("D", tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        dump("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        dump("E", tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        dump("E", tag, msg + "\n" + Log.getStackTraceString(tr));
    }

    private static synchronized void dump(String level, String tag, String msg) {
        if (!dumpToFile || logDir == null) return;
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(logDir, "app.log"), true))) {
            writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())
                    + " " + level + "/" + tag + ": " + msg);
        } catch (IOException e) {
            Log.w("LOG", "dump failed: " + e);
        }
    }

    //把日志文件夹压缩为一个zip文件，失败时返回的文件不存在
    public static synchronized File compressLogFile() {
        if (logDir == null) return new File("");
        File zip = new File(logDir.getParentFile(), "log.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            File[] files = logDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    out.putNextEntry(new ZipEntry(file.getName()));
                    try (InputStream in = new FileInputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = in.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
                    }
                    out.closeEntry();
                }
            }
        } catch (IOException e) {
            Log.w("LOG", "compress failed: " + e);
            zip.delete();
        }
        return zip;
    }
}
