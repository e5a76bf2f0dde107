/*
 * Swipeable help pages: a ViewPager whose adapter builds a fresh FragmentWelcome for each
 * position, passing the position as its ARG_INDEX argument, for FragmentWelcome.NUM_PAGES pages.
 */
package pap.appli.navilium3;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

/**
 * Help pages shown at the very first launch and from the home screen's help item.
 */
public class ActivityWelcome extends AppCompatActivity {

    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        pager = findViewById(R.id.pager);
        // FragmentStatePagerAdapter keeps only nearby pages alive and saves the state of the
        // others, so getItem can be called again for a position already shown; each call must
        // return a new fragment.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                FragmentWelcome page = new FragmentWelcome();
                Bundle args = new Bundle();
                args.putInt(FragmentWelcome.ARG_INDEX, position);
                page.setArguments(args);
                return page;
            }

            @Override
            public int getCount() {
                return FragmentWelcome.NUM_PAGES;
            }
        });
    }
}
