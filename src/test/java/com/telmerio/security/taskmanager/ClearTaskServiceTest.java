/*
 * Exercises ClearTaskService under Robolectric, both through start intents and through its
 * ISecurityInterface binder. setUp resets the static context held by ClearTaskServiceUtils and
 * installs two packages with fixed uids. The binder tests then set the calling uid to one of
 * those, or to a uid with no package, and expect the call to run or to be refused. Results are
 * read back from the shadow ActivityManager, the application's broadcast and started-service
 * lists, and log lines under ClearTaskServiceUtils.TAG.
 */
package com.telmerio.security.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.security.callbackfunction.ISecurityInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClearTaskServiceTest {
    /**
     * Uid given to the first package installed in setUp; bind() passes it as the calling uid for
     * the allowed-caller cases.
     */
    private static final int SECURITY_UID = 10100;
    /**
     * Uid of the second installed package, used for the split clear and for master clear, so both
     * installed callers are shown to pass.
     */
    private static final int INSTRUCTIONS_UID = 10101;

    private Application app;
    private ActivityManager activityManager;

    @Before
    public void setUp() throws Exception {
        // ClearTaskServiceUtils keeps its first context in a static field: each test gets its own.
        Field context = ClearTaskServiceUtils.class.getDeclaredField("mContext");
        context.setAccessible(true);
        // The field is static, so the target object is null, and null is the value written.
        context.set(null, null);
        app = RuntimeEnvironment.getApplication();
        activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Registering both packages gives SECURITY_UID and INSTRUCTIONS_UID an owning package in
        // the shadow package manager; the refused-caller test uses a uid that has none.
        install("com.obtezo.security.lite", SECURITY_UID);
        install("com.tallalix.freemelite", INSTRUCTIONS_UID);
    }

    /**
     * Builds only the fields the shadow package manager needs: a package name plus an
     * ApplicationInfo that carries the uid.
     */
    private void install(String packageName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The service as a remote caller sees it: a binder that is not the local one, so the Proxy parcels each call. */
    private ISecurityInterface bind(int callingUid) {
        // A fresh service is created on every call, so no service state carries from one bind() to
        // the next.
        final IBinder local = Robolectric.buildService(ClearTaskService.class).create().get().onBind(new Intent());
        // Wrapping the local binder means queryLocalInterface finds no Stub here, so asInterface
        // returns a Proxy; every call is then marshalled into a Parcel and unmarshalled by the
        // Stub's onTransact.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
        // Binder.getCallingUid inside the service reads this value; it stays in force until
        // changed, as the test at 148 does mid-test.
        ShadowBinder.setCallingUid(callingUid);
        ISecurityInterface service = ISecurityInterface.Stub.asInterface(remote);
        // Guards the premise of bind(): if a Stub came back, calls would skip parcelling.
        assertFalse(service instanceof ISecurityInterface.Stub);
        return service;
    }

    private List<Intent> broadcasts() {
        // Intents are listed in send order, so the indices used in the binder test follow the
        // order of the calls.
        return shadowOf(app).getBroadcastIntents();
    }

    /**
     * True if any line under the tag starts with the clear-cache error prefix; tests assert false
     * to show the cache path ran without that error.
     */
    private boolean cacheErrorLogged() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ClearTaskServiceUtils.TAG)) {
            if (item.msg.startsWith("clearCacheFolder()-> err")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startWithClearMemoryForceStopsEachPackageAndBroadcastsMemory() throws Exception {
        // The manifest must declare the service exported, or remote callers could not bind it at
        // all.
        assertTrue(app.getPackageManager().getServiceInfo(new ComponentName(app, ClearTaskService.class), 0).exported);
        ServiceController<ClearTaskService> controller = Robolectric.buildService(ClearTaskService.class,
                new Intent().putExtra("clearMemory", "com.example.one,,com.example.two").putExtra("needShowToast", true));
        ClearTaskService service = controller.create().startCommand(0, 1).get();

        assertTrue(shadowOf(activityManager).isPackageForceStopped("com.example.one"));
        assertTrue(shadowOf(activityManager).isPackageForceStopped("com.example.two"));
        Intent broadcast = broadcasts().get(0);
        assertEquals("com.sc.cleantask.CLEARMEMORY_ACTION", broadcast.getAction());
        // The default of -1 makes a missing extra fail; the amounts depend on the environment, so
        // only non-negative values are checked.
        assertTrue(broadcast.getLongExtra("startmemory", -1) >= 0);
        assertTrue(broadcast.getLongExtra("endmemory", -1) >= 0);
        // The service is expected to call stopSelf once the work is done.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void cameraIsRestartedInsteadOfForceStopped() {
        // The camera package goes through killBackgroundProcesses, which the shadow records as the
        // background package, instead of a force stop.
        Robolectric.buildService(ClearTaskService.class, new Intent().putExtra("clearMemory", "com.mediatek.camera"))
                .create().startCommand(0, 1);

        assertFalse(shadowOf(activityManager).isPackageForceStopped("com.mediatek.camera"));
        assertEquals("com.mediatek.camera", shadowOf(activityManager).getBackgroundPackage());
        // Without needShowToast, no memory broadcast is expected; this matches the binder call
        // with false at 135.
        assertTrue(broadcasts().isEmpty());
    }

    @Test
    public void startWithClearCacheClearsItAndBroadcasts() {
        Robolectric.buildService(ClearTaskService.class, new Intent().putExtra("clearCache", "com.example.one"))
                .create().startCommand(0, 1);

        // Clearing cache alone must never force-stop the package it clears.
        assertFalse(cacheErrorLogged());
        assertFalse(shadowOf(activityManager).isPackageForceStopped("com.example.one"));
        assertEquals("com.sc.cleantask.CLEARCACHE_ACTION", broadcasts().get(0).getAction());
    }

    @Test
    public void allowedAppsClearThroughTheBinder() throws RemoteException {
        ISecurityInterface service = bind(SECURITY_UID);

        // With false, the package is stopped but no broadcast is sent.
        service.clearMemory("com.example.one", false);
        assertTrue(shadowOf(activityManager).isPackageForceStopped("com.example.one"));
        assertTrue(broadcasts().isEmpty());

        // The cache call accepts a comma-separated list in one string.
        service.clearCache("com.example.two,com.example.three");
        assertEquals("com.sc.cleantask.CLEARCACHE_ACTION", broadcasts().get(0).getAction());

        service.clearMemoryAndCache("com.example.four", true);
        // Index 1, because the clearCache broadcast above is at index 0.
        Intent both = broadcasts().get(1);
        assertEquals("com.sc.cleantask.CLEARMEMORYANDCACHE_ACTION", both.getAction());
        assertTrue(both.hasExtra("startmemory") && both.hasExtra("endmemory"));
        assertTrue(shadowOf(activityManager).isPackageForceStopped("com.example.four"));

        // The same Proxy is reused; the next transaction picks up the new uid.
        ShadowBinder.setCallingUid(INSTRUCTIONS_UID);
        // The first list gets the memory clear and the second only the cache clear, giving two
        // broadcasts: memory, then cache.
        service.clearMemoryAndCacheSplit("com.example.five", "com.example.six", true);
        assertTrue(shadowOf(activityManager).isPackageForceStopped("com.example.five"));
        assertFalse(shadowOf(activityManager).isPackageForceStopped("com.example.six"));
        assertEquals("com.sc.cleantask.CLEARMEMORY_ACTION", broadcasts().get(2).getAction());
        assertEquals("com.sc.cleantask.CLEARCACHE_ACTION", broadcasts().get(3).getAction());
        assertFalse(cacheErrorLogged());
    }

    @Test
    public void allowedAppStartsMasterClear() throws RemoteException {
        bind(INSTRUCTIONS_UID).securityCenterDoMasterClear();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.android.internal.os.storage.FORMAT_AND_FACTORY_RESET", started.getAction());
        assertEquals("com.android.internal.os.storage.ExternalStorageFormatter", started.getComponent().getClassName());
        assertEquals("MasterClearConfirm", started.getStringExtra(Intent.EXTRA_REASON));
    }

    @Test
    public void otherCallersAreRefused() throws RemoteException {
        // No package was installed under 10200, so this caller is unknown.
        ISecurityInterface service = bind(10200);

        service.clearMemory("com.example.one", true);
        service.clearCache("com.example.one");
        service.clearMemoryAndCache("com.example.one", true);
        service.clearMemoryAndCacheSplit("com.example.one", "com.example.one", true);
        // Refused calls return normally without throwing; only their missing side effects are
        // checked below.
        service.securityCenterDoMasterClear();

        assertFalse(shadowOf(activityManager).isPackageForceStopped("com.example.one"));
        assertTrue(broadcasts().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void debugPropertyTurnsLoggingOn() {
        // Set before create, since the property is read while the service is created.
        ShadowSystemProperties.override("persist.tyd_permission_log", "1");
        Robolectric.buildService(ClearTaskService.class).create();

        assertTrue(ClearTaskService.DEBUG);
        // Index 0: the DEBUG line must be the first thing logged under the tag.
        assertEquals("DEBUG = true", ShadowLog.getLogsForTag(ClearTaskServiceUtils.TAG).get(0).msg);
    }
}
