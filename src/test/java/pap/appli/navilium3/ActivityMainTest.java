package pap.appli.navilium3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertFalse(menu.findItem(R.id.nav_account).isVisible());
    }
}
