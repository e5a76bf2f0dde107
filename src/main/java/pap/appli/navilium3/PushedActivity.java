package pap.appli.navilium3;

import android.view.MenuItem;

/**
 * An activity opened over another one: the up arrow and the toolbar title close it.
 */
public abstract class PushedActivity extends SuperActivity {

    @Override
    protected void onToolbarTitleClicked() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
