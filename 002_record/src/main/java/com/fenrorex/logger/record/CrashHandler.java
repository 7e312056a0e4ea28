package com.fenrorex.logger.record;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Field;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance = new CrashHandler();
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Callback callback;

    private CrashHandler() {}

    public static CrashHandler build() {
        return instance;
    }

    /**
     * Returns the callback's answer, so true means the saved default handler is skipped. With no
     * callback, the exception always goes on to that handler.
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        String deviceInfo = collectDeviceInfo(context);
        Record.exprotExceptionLog(deviceInfo, ex);
        if (callback != null) {
            return callback.onException(ex);
        }
        return false;
    }

    /**
     * Lists the app's version name and code, then every declared field of Build read reflectively
     * as a static value. A field whose read or toString throws is skipped, so one bad field does
     * not lose the rest.
     */
    private String collectDeviceInfo(Context ctx) {
        StringBuffer sb = new StringBuffer();
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                sb.append("version name : " + versionName).append("\n");
                sb.append("version code : " + versionCode).append("\n");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                String name = field.getName();
                String value = field.get(null).toString();
                sb.append(name).append(" : ").append(value).append("\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public void init(Context ctx, Callback cb) {
        this.context = ctx;
        this.callback = cb;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (!handleException(e)) {
            defaultHandler.uncaughtException(t, e);
        }
    }

    public interface Callback {
        public boolean onException(Throwable e);
    }
}
