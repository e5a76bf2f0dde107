package pap.appli.navilium3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class WelcomeTest extends AppTest {

    static View page(ActivityWelcome welcome, int index) {
        for (Fragment f : welcome.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentWelcome && ((FragmentWelcome) f).pageIndex == index) return f.getView();
        throw new AssertionError("no page " + index);
    }

    void next(ActivityWelcome welcome) {
        click(page(welcome, welcome.pager.getCurrentItem()).findViewById(R.id.btn_nextPage));
    }

    @Test
    public void firstLaunchAndTheHelpItemOpenTheFivePages() {
        launch();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityWelcome.class.getName(), started.getComponent().getClassName());
        launch(); // not on the second launch
        assertNull(shadowOf(main).getNextStartedActivity());
        current(FragmentHome.class);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        assertEquals(ActivityWelcome.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ActivityWelcome welcome = Robolectric.buildActivity(ActivityWelcome.class, started).setup().get();
        assertEquals(5, welcome.pager.getAdapter().getCount());
        View first = page(welcome, 0);
        assertEquals(View.INVISIBLE, first.findViewById(R.id.btn_prevPage).getVisibility());
        assertTrue(((TextView) first.findViewById(R.id.lbl_text)).getText().toString().startsWith("Voici comment faire"));
        next(welcome);
        assertEquals(1, welcome.pager.getCurrentItem());
        click(page(welcome, 1).findViewById(R.id.btn_prevPage));
        assertEquals(0, welcome.pager.getCurrentItem());
        for (int i = 0; i < 4; i++) next(welcome);
        assertEquals(4, welcome.pager.getCurrentItem());
        Button close = page(welcome, 4).findViewById(R.id.btn_nextPage);
        assertEquals("X", close.getText().toString());
        assertFalse(welcome.isFinishing());
        click(close);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void theArLauncherOpensItsAddressAndFinishes() {
        ActivityARProto ar = Robolectric.buildActivity(ActivityARProto.class).setup().get();
        Intent opened = shadowOf(ar).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(ar.getString(R.string.ar_start_url), opened.getData().toString());
        assertTrue(ar.isFinishing());
    }
}
