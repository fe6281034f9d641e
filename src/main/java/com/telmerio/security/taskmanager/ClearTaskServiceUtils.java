/*
 * Singleton helper that stops packages and deletes their cache files, using hidden ActivityManager
 * and PackageManager methods found by reflection; it reads system properties the same way. The
 * holder class creates the instance lazily, while the context and the debug flag are stored
 * statically on the first getInstance call. Methods that use the context assume getInstance has
 * already run. Info and debug messages depend on the debug flag, while errors are always logged.
 */
package com.telmerio.security.taskmanager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Method;

public class ClearTaskServiceUtils {
    public static final String TAG = "ClearTaskService";
    private static Context mContext;
    private static boolean DEBUG = false;

    public static ClearTaskServiceUtils getInstance(Context context) {
        if (mContext == null) {
            mContext = context;
            // This is evaluated only on the first call, so a later property change has no effect
            // until the statics are reinitialised in a new process.
            DEBUG = "1".equals(ClearTaskServiceUtilsHolder.instance.getReflectSystemPropertyValue("persist.tyd_permission_log"));
            ClearTaskServiceUtilsHolder.instance.logI("DEBUG = " + DEBUG);
        }
        return ClearTaskServiceUtilsHolder.instance;
    }

    /**
     * The method is cached after the first successful lookup. If the lookup fails, it stays null
     * and is retried on every call, and no package is stopped.
     */
    private Method killMethod;

    public void killPackage2(String pkgName) {
        if (killMethod == null) {
            killMethod = getKillPackageMethod();
        }
        if (killMethod != null) {
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            // The camera package is restarted with restartPackage instead of the reflected method,
            // and killBackgroundProcesses is not called for it.
            if (pkgName.equals(CAMERA_PACKAGE)) {
                activityManager.restartPackage(pkgName);
            } else {
                try {
                    activityManager.killBackgroundProcesses(pkgName);
                    // Background processes are killed first, then the reflected method stops the
                    // package. An exception from either is logged and this name is skipped.
                    killMethod.invoke(activityManager, pkgName);
                } catch (Exception e) {
                    logE("killPackage2() err: " + e.toString());
                }
            }
        }
        // This logs only when both the service flag and this class's flag are true, since logI
        // also checks DEBUG.
        if (ClearTaskService.DEBUG) logI("killPackage2() pkgName = " + pkgName);
    }

    public void clearCacheFolder(String pkgName) {
        PackageManager pm = mContext.getPackageManager();
        try {
            Method method = pm.getClass().getMethod("deleteApplicationCacheFiles", String.class, IPackageDataObserver.class);
            // The observer's callback is empty, so the outcome of the deletion is never checked or
            // reported.
            method.invoke(pm, pkgName, new IPackageDataObserver.Stub() {
                @Override
                public void onRemoveCompleted(
                        final String packageName, final boolean succeeded) throws RemoteException {
                }
            });
        } catch (Exception e) {
            logE("clearCacheFolder()-> err : " + e.toString());
        }
        if (ClearTaskService.DEBUG) logI("clearCacheFolder() pkgName = " + pkgName);
    }

    private final String CAMERA_PACKAGE = "com.mediatek.camera";

    private Method getKillPackageMethod() {
        Method method = null;
        // API levels below 8 look up restartPackage and later ones look up forceStopPackage; if
        // either lookup fails, null is returned.
        if (Build.VERSION.SDK_INT < 8) {
            try {
                method = ActivityManager.class.getMethod(
                        "restartPackage", String.class);
            } catch (SecurityException se) {
                logE("getKillPackageMethod-NoSuchMethodException : " + se.toString());
                se.printStackTrace();
                method = null;
            } catch (NoSuchMethodException ex) {
                logE("getKillPackageMethod-NoSuchMethodException : " + ex.toString());
            }
        } else {
            try {
                method = ActivityManager.class.getMethod(
                        "forceStopPackage", String.class);
            } catch (SecurityException se) {
                logE("getKillPackageMethod->err:" + se.toString());
            } catch (NoSuchMethodException ex) {
                logE("getKillPackageMethod-err:" + ex.toString());
            }
        }
        return method;
    }

    public String getReflectSystemPropertyValue(String key) {//反射方式获取系统属性值
        String result = "";
        try {
            Class<?> classType = Class.forName("android.os.SystemProperties");
            Method getMethod = classType.getMethod("get", String.class);
            // get is static, so invoke takes a null receiver. On any failure the initial result is
            // returned unchanged.
            result = String.valueOf(getMethod.invoke(null, key));
        } catch (Exception e) {
            logE("getReflectSystemPropertyValue() err : " + e.toString());
        }
        return result;
    }

    public void logI(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    public void logE(String msg) {
        // Errors are logged regardless of DEBUG.
        Log.e(TAG, msg);
    }

    public void logD(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    static class ClearTaskServiceUtilsHolder {
        /**
         * The JVM initialises this holder class once, on first use and thread-safely, so exactly
         * one instance exists.
         */
        public static ClearTaskServiceUtils instance = new ClearTaskServiceUtils();
    }

}
