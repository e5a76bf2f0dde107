/*
 * An empty activity that inherits all its behaviour from the trusted LauncherActivity.
 */
package pap.appli.navilium3;

import android.support.customtabs.trusted.LauncherActivity;

public class ActivityARProto extends LauncherActivity
{
}
