/*
 * Clears memory and cache for named packages, and can request a factory reset. Requests arrive
 * either as a start intent carrying package names or as calls on a bound ISecurityInterface
 * binder. Each path splits a comma-separated package list and hands each name to
 * ClearTaskServiceUtils, which stops the package and deletes its cache files. Binder calls run
 * only when the calling UID matches one of two fixed packages. Memory clears can broadcast the
 * available memory in MB before and after, so a receiver can show the amount freed. The utils
 * singleton is fetched in onCreate, so that must run before any clearing.
 */
package com.telmerio.security.taskmanager;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.security.callbackfunction.ISecurityInterface;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class ClearTaskService extends Service {
    /**
     * Static so ClearTaskServiceUtils can read it; onCreate sets it from a system property, and it
     * is true only when that property is exactly "1".
     */
    public static boolean DEBUG = false;
    private final String SECURITY_PACKAGE = "com.obtezo.security.lite";
    private final String INSTRUCTIONS_PACKAGE = "com.tallalix.freemelite";
    private Context mContext;
    private ClearTaskServiceUtils cleanTaskUtils;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // getInstance keeps the first context it receives, so this service becomes the context
        // used for every later utils call.
        cleanTaskUtils = ClearTaskServiceUtils.getInstance(mContext);
        DEBUG = "1".equals(cleanTaskUtils.getReflectSystemPropertyValue("persist.tyd_permission_log"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The two extras are independent: either, both or neither may be present, and each
            // nonempty one triggers its own clear.
            String proPkgName = intent.getStringExtra(KEY_CLEAR_MEMORY);
            String cachePkgName = intent.getStringExtra(KEY_CLEAR_CACHE);
            boolean needShowToast = intent.getBooleanExtra(KEY_NEED_SHOW_TOAST, false);
            cleanTaskUtils.logE("onStartCommand proPkgName = " + proPkgName + ",cachePkgName = " + cachePkgName + ",DEBUG = " + DEBUG);
            if (!TextUtils.isEmpty(proPkgName)) {
                EX_clearMemory(proPkgName, needShowToast);
            }
            if (!TextUtils.isEmpty(cachePkgName)) {
                EX_clearCache(cachePkgName);
            }
            // The service stops after a single request; a null intent skips both the work and the
            // stop.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This returns the same singleton that onCreate already fetched, because getInstance
        // ignores the context once one is stored.
        cleanTaskUtils = ClearTaskServiceUtils.getInstance(mContext);
        return mBinder;
    }

    /**
     * Each method reads Binder.getCallingUid at call time, so the check applies to the remote
     * caller and not to this process.
     */
    private ISecurityInterface.Stub mBinder = new ISecurityInterface.Stub() {
        @Override
        public void clearMemoryAndCache(String pkgnames, boolean needShowToast) throws RemoteException {
            cleanTaskUtils.logD("clearMemoryAndCache " + Binder.getCallingUid() + "," + pkgnames);
            if (isAllowDoClear(Binder.getCallingUid())) {
                EX_clearMemoryAndCache(pkgnames, needShowToast);
            }
        }

        @Override
        public void clearMemory(String pkgnames, boolean needShowToast) throws RemoteException {
            cleanTaskUtils.logD("clearMemory " + Binder.getCallingUid() + "," + pkgnames);
            if (isAllowDoClear(Binder.getCallingUid())) {
                EX_clearMemory(pkgnames, needShowToast);
            }
        }

        @Override
        public void clearCache(String pkgnames) throws RemoteException {
            cleanTaskUtils.logD("clearCache " + Binder.getCallingUid() + "," + pkgnames);
            if (isAllowDoClear(Binder.getCallingUid())) {
                EX_clearCache(pkgnames);
            }
        }

        @Override
        public void clearMemoryAndCacheSplit(String proPkgNmes, String cachePkgNames, boolean needShowToast) throws RemoteException {
            cleanTaskUtils.logD("clearMemoryAndCacheSplit " + Binder.getCallingUid() + ",proPkgNmes = " + proPkgNmes + ",cachePkgNames = " + cachePkgNames);
            if (isAllowDoClear(Binder.getCallingUid())) {
                // Memory is cleared before cache. Only the memory step broadcasts conditionally;
                // the cache step always sends its own broadcast.
                EX_clearMemory(proPkgNmes, needShowToast);
                EX_clearCache(cachePkgNames);
            }
        }

        @Override
        public void securityCenterDoMasterClear() throws RemoteException {
            cleanTaskUtils.logD("securityCenterDoMasterClear()");
            if (isAllowDoClear(Binder.getCallingUid())) {
                EX_DoMasterClear();
            }
        }

        private boolean isAllowDoClear(int uid) {
            // Both UIDs are looked up again on every call rather than cached.
            boolean result = (uid == getPackageUid(SECURITY_PACKAGE) || (uid == getPackageUid(INSTRUCTIONS_PACKAGE)));
            cleanTaskUtils.logD("isAllowDoClear(" + uid + ") result = " + result);
            return result;
        }
    };

    public int getPackageUid(String pkgname) {
        PackageManager packageManager = getPackageManager();
        // The UID stays 0 when the package is missing or the lookup throws, because the exception
        // is swallowed.
        int uid = 0;
        try {
            ApplicationInfo appinfo = packageManager.getApplicationInfo(pkgname, PackageManager.GET_ACTIVITIES);
            cleanTaskUtils.logE("ClearTaskService getPackageUid = " + appinfo.uid);
            uid = appinfo.uid;
        } catch (Exception e) {
        }
        return uid;
    }

    private void EX_DoMasterClear() {
        String FORMAT_AND_FACTORY_RESET = "com.android.internal.os.storage.FORMAT_AND_FACTORY_RESET";
        String EXTRA_REASON = "android.intent.extra.REASON";
        // The explicit component in the "android" package makes the intent target that one
        // formatter service rather than any handler of the action.
        ComponentName COMPONENT_NAME = new ComponentName("android", "com.android.internal.os.storage.ExternalStorageFormatter");

        Intent intent = new Intent(FORMAT_AND_FACTORY_RESET);
        intent.putExtra(EXTRA_REASON, "MasterClearConfirm");
        intent.setComponent(COMPONENT_NAME);

        cleanTaskUtils.logI("EX_DoMasterClear() startService FORMAT_AND_FACTORY_RESET");

        startService(intent);
    }

    /*通过读取/proc/meminfo获取，单位MB*/
    public long getTotalMemory() {
        String meminfoPath = "/proc/meminfo";
        long initial_memory = 0;
        try {
            FileReader localFileReader = new FileReader(meminfoPath);
            BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192);
            // The first line of /proc/meminfo is MemTotal in kB, and splitting on whitespace puts
            // the number at index 1. For example, "MemTotal: 2048000 kB" gives 2048000, which
            // becomes 2000 MB below.
            initial_memory = Integer.parseInt(localBufferedReader.readLine().split("\\s+")[1]);
            localBufferedReader.close();
        } catch (IOException e) {
            cleanTaskUtils.logE("getTotalMemory() err: " + e.toString());
        }
        // If the read fails, the value is still 0 here, so 0 is returned.
        initial_memory = initial_memory / 1024;
        cleanTaskUtils.logI("getTotalMemory() initial_memory = " + initial_memory);
        return initial_memory;
    }

    public long getAvailMemory() {
        long initial_memory;
        // Devices with under 1024 MB total use ActivityManager's figure instead of parsing the
        // file, so this path reads /proc/meminfo twice.
        if (getTotalMemory() < 1024) {
            initial_memory = getAvailMemory2();
        } else {
            String meminfoPath = "/proc/meminfo";
            long initial_memory1 = 0;
            try {
                FileReader localFileReader = new FileReader(meminfoPath);
                BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192);
                // The MemTotal line is skipped so the value on the second line is read; that kB
                // figure is divided to MB below.
                localBufferedReader.readLine();
                initial_memory1 = Integer.parseInt(localBufferedReader.readLine().split("\\s+")[1]);
                localBufferedReader.close();
            } catch (IOException e) {
                cleanTaskUtils.logE("getAvailMemory() err:" + e.toString());
            }
            initial_memory = initial_memory1 / 1024;
            cleanTaskUtils.logD("getAvailMemory() initial_memory = " + initial_memory);
        }
        return initial_memory;
    }

    public long getAvailMemory2() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // availMem is in bytes, so two divisions by 1024 give MB; for example, 1073741824 becomes
        // 1024.
        long result = mi.availMem / 1024 / 1024;
        cleanTaskUtils.logD("getAvailMemory2() result = " + result);
        return result;
    }

    private void EX_clearMemoryAndCache(String pkgnames, boolean needShowToast) {
        Intent intent = new Intent(CLEAR_MEMORYCACHE_ACTION);
        // This is measured before any package is stopped, so endmemory minus startmemory shows
        // what the clear freed.
        long startmemory = getAvailMemory();
        intent.putExtra("startmemory", startmemory);
        // pkgnames must be non-null. A list with commas is split, and empty pieces such as those
        // in ",a,,b" are skipped; without a comma the whole string is one package name.
        if (pkgnames.contains(",")) {
            String[] temp = pkgnames.split(",");
            for (int i = 0; i < temp.length; i++) {
                String pkgName = temp[i];
                if (!TextUtils.isEmpty(pkgName)) {
                    cleanTaskUtils.killPackage2(pkgName);
                    cleanTaskUtils.clearCacheFolder(pkgName);
                }
            }
        } else {
            if (!TextUtils.isEmpty(pkgnames)) {
                cleanTaskUtils.killPackage2(pkgnames);
                cleanTaskUtils.clearCacheFolder(pkgnames);
            }
        }
        // When needShowToast is false, no broadcast is sent and endmemory is never measured.
        if (needShowToast) {
            long endmemory = getAvailMemory();
            intent.putExtra("endmemory", endmemory);
            sendBroadcast(intent);
            cleanTaskUtils.logD("EX_clearMemoryAndCache sendBroadcast" + startmemory + "," + endmemory);
        }
    }

    /**
     * This uses the same splitting as EX_clearMemoryAndCache but only stops packages and leaves
     * their caches alone.
     */
    private void EX_clearMemory(String pkgnames, boolean needShowToast) {
        cleanTaskUtils.logD("EX_clearMemory(" + pkgnames + ",needShowToast = " + needShowToast + ")");
        Intent intent = new Intent(CLEAR_MEMORY_ACTION);
        long startmemory = getAvailMemory();
        intent.putExtra("startmemory", startmemory);
        if (pkgnames.contains(",")) {
            String[] temp = pkgnames.split(",");
            for (int i = 0; i < temp.length; i++) {
                String pkgName = temp[i];
                if (!TextUtils.isEmpty(pkgName)) {
                    cleanTaskUtils.killPackage2(pkgName);
                }
            }
        } else {
            if (!TextUtils.isEmpty(pkgnames)) {
                cleanTaskUtils.killPackage2(pkgnames);
            }
        }
        if (needShowToast) {
            long endmemory = getAvailMemory();
            intent.putExtra("endmemory", endmemory);
            sendBroadcast(intent);
            cleanTaskUtils.logD("EX_clearMemory sendBroadcast");
        }
    }

    private void EX_clearCache(String pkgnames) {
        cleanTaskUtils.logD("EX_clearCache(" + pkgnames + ")");
        if (pkgnames.contains(",")) {
            String[] temp = pkgnames.split(",");
            for (int i = 0; i < temp.length; i++) {
                String pkgName = temp[i];
                if (!TextUtils.isEmpty(pkgName)) {
                    cleanTaskUtils.clearCacheFolder(pkgName);
                }
            }
        } else {
            if (!TextUtils.isEmpty(pkgnames)) {
                cleanTaskUtils.clearCacheFolder(pkgnames);
            }
        }
        // Unlike the memory paths, this broadcast is always sent and carries no memory figures.
        Intent intent = new Intent(CLEAR_CACHE_ACTION);
        this.sendBroadcast(intent);
        cleanTaskUtils.logI("EX_clearCache sendBroadcast");
    }

    /**
     * These are the action strings broadcast after clears; the keys below name the start-intent
     * extras read in onStartCommand.
     */
    private final String CLEAR_MEMORY_ACTION = "com.sc.cleantask.CLEARMEMORY_ACTION";
    private final String CLEAR_CACHE_ACTION = "com.sc.cleantask.CLEARCACHE_ACTION";
    private final String CLEAR_MEMORYCACHE_ACTION = "com.sc.cleantask.CLEARMEMORYANDCACHE_ACTION";
    private final String KEY_CLEAR_MEMORY = "clearMemory";
    private final String KEY_CLEAR_CACHE = "clearCache";
    private final String KEY_NEED_SHOW_TOAST = "needShowToast";
}
