/*
 * Checks that the package's launch intent resolves to CleanTaskActivity. It then checks that the
 * set-up activity's ct_s_tv text lists the version name, version code, package name and four
 * permissions, one per line, in that order.
 */
package com.test.cleantask;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.sc.cleantask.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CleanTaskActivityTest {
    @Test
    public void launcherScreenListsVersionPackageAndPermissions() {
        Context context = RuntimeEnvironment.getApplication();
        // Resolved from the launcher activity in the manifest; if there is none, this returns null
        // and the next line throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.sc.cleantask");
        assertEquals(CleanTaskActivity.class.getName(), launch.getComponent().getClassName());

        CleanTaskActivity activity = Robolectric.buildActivity(CleanTaskActivity.class, launch).setup().get();
        String text = ((TextView) activity.findViewById(R.id.ct_s_tv)).getText().toString();

        // An exact match, so the permission order, the trailing newline and any change to the
        // manifest's version or permissions all affect the result.
        assertEquals("versionName:1.0\n"
                + "versionCode:1\n"
                + "packageName:com.sc.cleantask\n"
                + "android.permission.KILL_BACKGROUND_PROCESSES\n"
                + "android.permission.FORCE_STOP_PACKAGES\n"
                + "android.permission.DELETE_CACHE_FILES\n"
                + "android.permission.MASTER_CLEAR\n", text);
    }
}
