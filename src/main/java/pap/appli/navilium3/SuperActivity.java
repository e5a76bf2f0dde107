package pap.appli.navilium3;

import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Base of the app's activities: the layout's toolbar is the action bar, with the up arrow, and a
 * press on its title calls onToolbarTitleClicked.
 */
public abstract class SuperActivity extends AppCompatActivity {

    Toolbar toolbar;

    /**
     * Call after setContentView: the layout must hold a Toolbar with id toolbar.
     */
    protected void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Set before ActivityMain makes its drawer toggle, which keeps the toolbar's icon as the
        // up arrow of pushed fragments.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setOnClickListener(v -> onToolbarTitleClicked());
    }

    protected void onToolbarTitleClicked() {
    }

    /**
     * Location-permission results go to the GPSManager that asked, which waits for them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CONST.REQUEST_CODE_LOCATION_PERMISSION)
            GPSManager.instance.requestPermissionsResult(permissions, grantResults);
    }
}
