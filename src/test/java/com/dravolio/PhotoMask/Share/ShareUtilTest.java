/*
 * Checks ShareUtil's list of apps that take image shares: its order, which apps it skips, and how
 * it sizes the UI for a display. shareTarget registers a fake share app with the host's package
 * manager, and the detail-screen tests reuse it. names() reads the resulting list back as label
 * and package pairs.
 */
package com.dravolio.PhotoMask.Share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilTest {

    /** Makes the host's package manager offer an app that receives image/* shares. */
    public static void shareTarget(String label, String packageName, boolean system) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.activityInfo.applicationInfo.nonLocalizedLabel = label;
        info.activityInfo.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), info);
    }

    private static List<String> names() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> names = new ArrayList<String>();
        for (AppList app : ShareUtil.queryIntentActivities(context))
            names.add(app.getAppName() + " " + app.intent.getPackage());
        return names;
    }

    @Test
    public void socialProvidersComeFirstInTheirRankThenTheRest() {
        // Registered as Mail, Twitter, Notes, Facebook; the social two move ahead in their own
        // rank (Facebook before Twitter), and the rest keep registration order, so the system app
        // Mail still follows them.
        shareTarget("Mail", "com.example.mail", true);
        shareTarget("Twitter", "com.twitter.android", false);
        shareTarget("Notes", "com.example.notes", false);
        shareTarget("Facebook", "com.facebook.katana", false);

        assertEquals(List.of("Facebook com.facebook.katana", "Twitter com.twitter.android",
                "Mail com.example.mail", "Notes com.example.notes"), names());
    }

    @Test
    public void anAppNamedInAListedAppsPackageIsSkippedUnlessItIsASystemApp() {
        // Gallery Pro is dropped, since it is not a system app and its package holds "gallery";
        // Gallery Lite's package holds it too, but as a system app it stays.
        shareTarget("Gallery", "com.android.gallery3d", true);
        // Package names holding "gallery", the label of the app listed first.
        shareTarget("Gallery Pro", "com.example.gallerypro", false);
        shareTarget("Gallery Lite", "com.android.gallerylite", true);
        shareTarget("Mail", "com.example.mail", false);

        assertEquals(List.of("Gallery com.android.gallery3d", "Gallery Lite com.android.gallerylite",
                "Mail com.example.mail"), names());
    }

    @Test
    public void anExtraHighDensityPhoneAfterATabletIsSizedAsAPhone() {
        // UI_SIZE is static, so the phone's call must overwrite the tablet's 10 with 4 rather than
        // keep it.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-xhdpi");
        ShareUtil.getDisplayDpi(RuntimeEnvironment.getApplication());
        assertEquals(10, ShareUtil.UI_SIZE);
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
        ShareUtil.getDisplayDpi(RuntimeEnvironment.getApplication());
        assertEquals(4, ShareUtil.UI_SIZE);
    }
}
