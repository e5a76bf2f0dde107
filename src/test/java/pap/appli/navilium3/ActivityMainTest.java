/*
 * Launches ActivityMain with no server set up and checks its starting state: the home fragment,
 * the "Accueil" title, and which drawer items are checked or visible. It also checks that links
 * whose path segments are not numbers fall back to home, both at launch and when they arrive
 * through onNewIntent on a running activity.
 */
package pap.appli.navilium3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    @Test
    public void startsOnHomeWithTheDrawer() {
        ActivityMain main = Host.launch(null).get();
        assertTrue(main.currentFragment instanceof FragmentHome);
        assertEquals("Accueil", main.getSupportActionBar().getTitle().toString());
        Menu menu = main.navigation.getMenu();
        assertTrue(menu.findItem(R.id.nav_home).isChecked());
        assertTrue(menu.findItem(R.id.nav_search).isVisible());
        // With no one logged in, the account item stays hidden.
        assertFalse(menu.findItem(R.id.nav_account).isVisible());
        // the up item on a top-level screen pops nothing
        assertFalse(main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(main.currentFragment instanceof FragmentHome);
    }

    @Test
    public void aLinkWhoseSegmentsAreNotNumbersOpensHome() {
        // Neither "ana" nor "port" is a number, so no photo screen opens and home stays current.
        ActivityMain main = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("navilium://photo/ana/port"))).get();
        assertTrue(main.currentFragment instanceof FragmentHome);
        // The same fallback applies to a link delivered to the already running activity, here with
        // three non-numeric segments.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("navilium://loc/north/east/far")));
        assertTrue(main.currentFragment instanceof FragmentHome);
    }
}
