/*
 * Checks that AppInfoHelper stores and reads back the app key, last app key and channel. It reads
 * the id from shared preferences, takes the version from package info, and reads key and channel
 * from manifest meta-data in Robolectric's application.
 */
package com.umeng.a.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInfoHelperTest {
    @Test
    public void storesAndReadsTheAppInfo() {
        Application app = RuntimeEnvironment.getApplication();
        // Nothing is stored yet, so the key reads null.
        assertNull(AppInfoHelper.getAppKey(app));
        AppInfoHelper.setAppKey(app, "key1");
        AppInfoHelper.setLastAppKey(app, "key0");
        AppInfoHelper.setChannel(app, "market");
        // Written straight into the preferences file and key that getUmid reads.
        app.getSharedPreferences("umeng_common_config", Context.MODE_PRIVATE).edit().putString("umid", "u-42").commit();
        assertEquals("key1 key0 market u-42", AppInfoHelper.getAppKey(app) + " " + AppInfoHelper.getLastAppKey(app)
                + " " + AppInfoHelper.getChannel(app) + " " + AppInfoHelper.getUmid(app));
        // The version code and name come from the application's package info.
        assertEquals("1 1.0", AppInfoHelper.getAppVersionCode(app) + " " + AppInfoHelper.getAppVersionName(app));
        assertNull(AppInfoHelper.getDeviceToken(app));

        assertNull(AppInfoHelper.getAppKeyFromManifest(app));
        Bundle metaData = new Bundle();
        metaData.putString("UMENG_APPKEY", " abc ");
        metaData.putInt("UMENG_CHANNEL", 360);
        // After this, the key comes back trimmed (" abc " gives "abc"), and the integer channel
        // 360 reads back as "360".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        assertEquals("abc 360", AppInfoHelper.getAppKeyFromManifest(app) + " " + AppInfoHelper.getChannelFromManifest(app));
    }
}
