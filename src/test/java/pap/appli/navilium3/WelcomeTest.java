/*
 * Robolectric tests of the welcome pages and the launcher entries. The first test checks that the
 * welcome activity opens on the first launch, not on the second, and again from the help menu
 * item. It then steps through its five pages with the previous and next buttons until the last
 * page's close button finishes it. The second test finds the launcher entry that is not
 * ActivityMain, runs it, and checks that it opens its address in a Custom Tab and finishes.
 */
package pap.appli.navilium3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

public class WelcomeTest extends AppTest {

    /**
     * Only the fragments the manager holds at the time are searched. A page that has not been
     * created yet fails with an AssertionError.
     */
    static View page(ActivityWelcome welcome, int index) {
        for (Fragment f : welcome.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentWelcome && ((FragmentWelcome) f).pageIndex == index) return f.getView();
        throw new AssertionError("no page " + index);
    }

    void next(ActivityWelcome welcome) {
        // The next button is clicked on the page the pager currently shows.
        click(page(welcome, welcome.pager.getCurrentItem()).findViewById(R.id.btn_nextPage));
    }

    @Test
    public void firstLaunchAndTheHelpItemOpenTheFivePages() {
        launch();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityWelcome.class.getName(), started.getComponent().getClassName());
        // The second launch starts no activity, so the welcome pages are shown only once.
        launch(); // not on the second launch
        assertNull(shadowOf(main).getNextStartedActivity());
        current(FragmentHome.class);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        assertEquals(ActivityWelcome.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The welcome activity is built from the same intent the first launch started.
        ActivityWelcome welcome = Robolectric.buildActivity(ActivityWelcome.class, started).setup().get();
        assertEquals(5, welcome.pager.getAdapter().getCount());
        View first = page(welcome, 0);
        assertEquals(View.INVISIBLE, first.findViewById(R.id.btn_prevPage).getVisibility());
        assertTrue(((TextView) first.findViewById(R.id.lbl_text)).getText().toString().startsWith("Voici comment faire"));
        next(welcome);
        assertEquals(1, welcome.pager.getCurrentItem());
        click(page(welcome, 1).findViewById(R.id.btn_prevPage));
        assertEquals(0, welcome.pager.getCurrentItem());
        // Four clicks on next from page 0 reach page 4, the last of the five.
        for (int i = 0; i < 4; i++) next(welcome);
        assertEquals(4, welcome.pager.getCurrentItem());
        Button close = page(welcome, 4).findViewById(R.id.btn_nextPage);
        // On the last page the next button reads "X" and closes the activity.
        assertEquals("X", close.getText().toString());
        assertFalse(welcome.isFinishing());
        click(close);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void theArLauncherIsTheSecondLauncherEntryAndOpensItsAddress() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("pap.appli.navilium3");
        List<ResolveInfo> entries = pm.queryIntentActivities(launcher, 0);
        assertEquals(2, entries.size());
        assertEquals(ActivityMain.class.getName(), pm.getLaunchIntentForPackage("pap.appli.navilium3").getComponent().getClassName());
        // The launch intent resolves to ActivityMain, so the other of the two entries is the
        // augmented reality one.
        ResolveInfo ar = entries.get(0).activityInfo.name.equals(ActivityMain.class.getName()) ? entries.get(1) : entries.get(0);
        assertEquals("Réalité augmentée", ar.loadLabel(pm).toString());

        Intent start = new Intent(launcher).setClassName(ar.activityInfo.packageName, ar.activityInfo.name);
        // The activity class is loaded by the name found in the manifest entry and then run.
        Activity opened = Robolectric.buildActivity(Class.forName(ar.activityInfo.name).asSubclass(Activity.class), start).setup().get();
        Intent tab = shadowOf(opened).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        assertEquals(opened.getString(R.string.ar_start_url), tab.getData().toString());
        // After starting the tab with ar_start_url, the activity finishes itself.
        assertTrue(opened.isFinishing());
    }
}
