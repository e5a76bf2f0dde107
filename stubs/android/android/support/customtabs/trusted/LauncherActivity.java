/*
 * Stand-in for android.support.customtabs.trusted.LauncherActivity, which no served package holds:
 * it opens the address given by the manifest meta-data android.support.customtabs.trusted.DEFAULT_URL
 * in a Custom Tab (the served customtabs library) and finishes.
 */
package android.support.customtabs.trusted;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;

public class LauncherActivity extends Activity {
    public static final String METADATA_DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = null;
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) url = info.metaData.getString(METADATA_DEFAULT_URL);
        } catch (PackageManager.NameNotFoundException ignored) { }
        if (url != null)
            new CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url));
        finish();
    }
}
