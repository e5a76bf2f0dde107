/*
 * Shows one user's name, profile picture and paged image gallery, all loaded from "user/<id>" each
 * time the fragment appears; tryLoadMore then asks for the following pages one at a time. A
 * message action, hidden when the menu is built, is shown once the data arrives, and only to a
 * logged-in viewer looking at another user; it opens FragmentNewMessage with the loaded name.
 * passedUserId must be set before the fragment appears, and page and numPages decide whether more
 * pages may be requested.
 */
package pap.appli.navilium3;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class FragmentUserGallery extends PushedFragment implements GalleryInterface {

    /**
     * Used in every request path and as the recipient for messaging, so it must be set before the
     * fragment is shown.
     */
    int passedUserId;

    TextView lbl_userName;
    CustomNetworkImageView img_userProfilePic;
    ImagesGallery gallery;

    public int getTitle() {
        return R.string.title_user_gallery;
    }

    /**
     * Stays null until the menu is inflated, which is why the response handler checks it before
     * showing the action.
     */
    MenuItem action_message;

    @Override
    public void inflateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.user_gallery, menu);

        // Button for messaging the user, hidden until the user data is loaded
        action_message = menu.findItem( R.id.action_message );
        action_message.setVisible(false);

        super.inflateOptionsMenu( menu, inflater );
    }

    // Navigate to the messaging interface
    @Override
    protected boolean menuItemSelected(MenuItem item) {
        if( item.getItemId() == R.id.action_message ) {
            FragmentNewMessage fragment = new FragmentNewMessage();
            fragment.passedUserId = passedUserId;
            fragment.passedUserName = userName;
            main.pushFragment( fragment );
            return true;
        }

        return super.menuItemSelected( item );
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_user_gallery;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        lbl_userName = layout.findViewById(R.id.lbl_userName);
        img_userProfilePic = layout.findViewById(R.id.img_userProfilePic);
        Utils.applyFontToAll(lbl_userName, Utils.getFontNavilium(getContext()));

        gallery = new ImagesGallery(this.main, layout.findViewById(R.id.cont_gallery), this);
    }

    // Query the data on appearing
    String userName;
    @Override
    public void onFragmentAppearing() {
        super.onFragmentAppearing();
        requestServer("user/" + passedUserId, new JSONObject(), new RequestManager.RequestCallback() {
            public void onResponse(JSONObject json) {
                gallery.hideLoader();
                // The loader is hidden before the checks, so it also disappears on an error or
                // when the fragment has already left.
                if( !isAdded() || showError( json ) )
                    return;

                // Logged in and viewing another user? Show the send-messages button
                if( action_message != null && SessionManager.instance.isLoggedIn() && SessionManager.instance.getUserId() != passedUserId )
                    action_message.setVisible(true);

                // Show some user's data
                userName = String.format(getString(R.string.user_full_name), json.optString("firstName"), json.optString("lastName"));
                lbl_userName.setText(userName);
                Utils.loadProfilePicInto(img_userProfilePic, passedUserId, json.optInt("profilePicId", 0));

                // Display the first page, prepending images newer than the first one shown
                gallery.prependImages( json.optJSONArray("images"), new PrependCondition() {
                    public boolean call(JSONObject image) {
                        // True only for images whose "date" string sorts after the date of the
                        // first image already shown, and false for every image while the gallery
                        // is empty.
                        return gallery.images.size() > 0 && image.optString("date").compareTo( gallery.images.get(0).optString("date") ) > 0;
                    }
                } );
                // A missing "numPages" gives 0, which makes tryLoadMore refuse every further page
                // because page 1 is already at or above it.
                numPages = json.optInt("numPages", 0);
            }
        });
    }

    // Request more results
    private int page = 1;
    private int numPages = 1;

    /**
     * Returns false, requesting nothing, while a load is running or once the last page is reached;
     * otherwise it asks for page + 1 and returns true.
     */
    public boolean tryLoadMore(final Callable<Void> loaded) {
        if( gallery.isLoading || page >= numPages )
            return false;

        requestServer("user/" + passedUserId, js.make("page", page + 1), new RequestManager.RequestCallback() {
            public void onResponse(JSONObject json) {
                // The caller's callback runs before the error check so it is released even when
                // the request fails or the fragment is gone; page grows only on success, so a
                // failed page is asked for again next time.
                try { loaded.call(); }
                catch( Exception e ) { e.printStackTrace(); }
                if( !isAdded() || showError( json ) )
                    return;
                gallery.appendImages( json.optJSONArray("images") );
                page++;
            }
        });
        return true;
    }

    // A gallery element has been removed
    public void imageWasRemoved(int imageId) {

    }
}
