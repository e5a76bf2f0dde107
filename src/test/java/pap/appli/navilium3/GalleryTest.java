/*
 * Robolectric tests of the app's photo galleries: each test seeds the fake server through the
 * AppTest helpers (sign-ups, uploads, likes), launches ActivityMain and drives the screens.
 * Host.idleUntil advances the main looper until a gallery's images list or a view reaches the
 * expected state, so the assertions run only after the asynchronous loads answer. Twenty-one
 * uploads cover paging, where the second page is fetched through overscrollingBottom. The tests
 * also check the login redirects, the quit dialog, the drawer cover and that closed pages stop
 * observing GlobalEvents.PHOTO_DELETED.
 */
package pap.appli.navilium3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

public class GalleryTest extends AppTest {

    /**
     * Grenoble's latitude and longitude, joined in the string form that upload takes for a photo's
     * location.
     */
    static final String GRENOBLE = "45.188500,5.724500;";

    /**
     * MSID session ids of the two seeded accounts; twoUsers fills them before any upload needs
     * them.
     */
    String ana, bob;

    void twoUsers() throws Exception {
        ana = signUp("Ana", "Dupont", "ana@example.org", "secret1").getString("MSID");
        bob = signUp("Bob", "Martin", "bob@example.org", "secret1").getString("MSID");
    }

    /**
     * True only once the view holds a BitmapDrawable whose bitmap exists and is more than 100 px
     * wide, so a drawable without a bitmap or a narrow one does not count as loaded.
     */
    static boolean loaded(ImageView v) {
        return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() > 100;
    }

    @Test
    public void homeKeepsTheSplashUntilPhotosArriveAndPagesOnOverscroll() throws Exception {
        twoUsers();
        for (int i = 0; i < 21; i++) upload(ana, "Photo " + i, "1950", GRENOBLE);
        JSONObject unid = upload(bob, "Inconnue", "", "");
        launch();
        // The splash is still up right after launch, before any image has arrived; a later wait
        // expects it to be gone.
        assertEquals(View.VISIBLE, main.splashView.getVisibility());
        FragmentHome home = current(FragmentHome.class);
        Host.idleUntil(() -> home.gallery.images.size() > 0);
        // 21 = 20 of Ana's photos plus Bob's undated one, which the next checks find in the list
        // but not at position 0; Ana's last photo comes with the next page, giving 22.
        assertEquals(21, home.gallery.images.size());
        assertFalse(home.gallery.images.get(0).optInt("id") == unid.getInt("id"));
        boolean injected = false;
        for (JSONObject img : home.gallery.images) injected |= img.optInt("id") == unid.getInt("id");
        assertTrue(injected);
        Host.idleUntil(() -> main.splashView.getVisibility() == View.GONE);

        GalleryViewHolder first = (GalleryViewHolder) home.gallery.grid.findViewHolderForAdapterPosition(0);
        Host.idleUntil(() -> loaded(first.img_thumb));
        // The tile label shows the photo's year, not its caption.
        assertEquals("1950", first.lbl_title.getText().toString());

        home.gallery.overscrollingBottom();
        Host.idleUntil(() -> home.gallery.images.size() == 22);
        // isLoading is back to false once the second page has been appended.
        assertFalse(home.gallery.isLoading);
    }

    @Test
    public void myGalleryAsksForALoginTwiceThenOffersToQuitThenPages() throws Exception {
        twoUsers();
        for (int i = 0; i < 21; i++) upload(ana, "Photo " + i, "", "");
        launch();
        // While logged out, the gallery entry shows FragmentLogin, with the requested
        // FragmentMyGallery as its parent.
        select(R.id.nav_gallery);
        FragmentLogin login = current(FragmentLogin.class);
        assertTrue(login.parent instanceof FragmentMyGallery);

        // Going back from that login still leaves a FragmentLogin and raises the quit question.
        main.popFragment();
        login = current(FragmentLogin.class);
        assertEquals("Voulez-vous quitter l'application?", shadowMessage());
        dialog().dismiss();

        login.tv_login.setText("ana@example.org");
        login.tv_pass.setText("secret1");
        click(login.btn_login);
        Host.idleUntil(() -> main.currentFragment instanceof FragmentMyGallery);
        FragmentMyGallery gallery = current(FragmentMyGallery.class);
        // After the login, Ana's gallery shows 20 of her photos, and the overscroll fetches the
        // 21st.
        Host.idleUntil(() -> gallery.gallery.images.size() == 20);
        gallery.gallery.overscrollingBottom();
        Host.idleUntil(() -> gallery.gallery.images.size() == 21);
        // With all 21 photos loaded, tryLoadMore returns false.
        assertFalse(gallery.tryLoadMore(() -> null));
    }

    @Test
    public void userGalleryShowsTheAuthorAndLetsAnotherUserWriteToHim() throws Exception {
        twoUsers();
        upload(ana, "Le port", "1950", GRENOBLE);
        launch();
        logIn("bob@example.org", "secret1");
        // Baseline taken before the photo and the author's page are opened; the count must be the
        // same once both are popped.
        int watching = GlobalEvents.PHOTO_DELETED.countObservers();
        open(current(FragmentHome.class).gallery, 0);
        FragmentPhoto photo = current(FragmentPhoto.class);
        // The author name is filled asynchronously, so the click waits until it has text.
        Host.idleUntil(() -> photo.lbl_authorName.getText().length() > 0);
        click(photo.lbl_authorName);

        FragmentUserGallery user = current(FragmentUserGallery.class);
        // Bob, viewing Ana's page, sees the message action; the own-gallery test below expects it
        // hidden.
        Host.idleUntil(() -> user.gallery.images.size() == 1 && user.action_message != null && user.action_message.isVisible());
        assertEquals("Ana Dupont", user.lbl_userName.getText().toString());
        main.onOptionsItemSelected(user.action_message);
        FragmentNewMessage message = current(FragmentNewMessage.class);
        assertEquals("À : Ana Dupont", message.lbl_to.getText().toString());

        // back home, the closed page's gallery no longer listens
        while (main.popFragment()) idle();
        assertEquals(watching, GlobalEvents.PHOTO_DELETED.countObservers());
    }

    @Test
    @Config(qualifiers = "w200dp")
    public void aNarrowScreenStillShowsOneColumn() throws Exception {
        twoUsers();
        upload(ana, "Le port", "1950", GRENOBLE);
        launch();
        FragmentHome home = current(FragmentHome.class);
        open(home.gallery, 0);
        assertTrue(current(MainFragmentBase.class) instanceof FragmentPhoto);
        // On a 200dp-wide screen the grid keeps a span count of 1, and a tile still opens
        // FragmentPhoto.
        assertEquals(1, ((GridLayoutManager) home.gallery.grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void ownGalleryPageHasNoMessageActionAndTheDrawerShowsTheCover() throws Exception {
        twoUsers();
        JSONObject img = upload(ana, "Le port", "1950", GRENOBLE);
        launch();
        logIn("ana@example.org", "secret1");
        CustomNetworkImageView cover = main.navigation.getHeaderView(0).findViewById(R.id.img_cover);
        // Ana's only uploaded photo becomes her cover, so its id matches the upload's.
        assertEquals(img.getInt("id"), SessionManager.instance.getUserCoverImageId());
        Host.idleUntil(() -> loaded(cover));

        // The page is pushed directly with the logged-in user's own id; the message action then
        // exists but stays hidden.
        FragmentUserGallery user = new FragmentUserGallery();
        user.passedUserId = SessionManager.instance.getUserId();
        main.pushFragment(user);
        Host.idleUntil(() -> user.gallery.images.size() == 1 && user.action_message != null);
        assertFalse(user.action_message.isVisible());
    }

    @Test
    public void identifyListsUndatedPhotosOrSaysThereIsNone() throws Exception {
        twoUsers();
        launch();
        select(R.id.nav_identify);
        FragmentIdentify identify = current(FragmentIdentify.class);
        // With no undated photo, the load ends with an empty list, so the wait is on isLoading
        // rather than on images.
        Host.idleUntil(() -> !identify.gallery.isLoading);
        assertEquals("Aucune photo à identifier", identify.lbl_headline.getText().toString());

        upload(bob, "Inconnue", "", GRENOBLE);
        // The test keeps its earlier reference, so re-selecting the entry is expected to reload
        // that same FragmentIdentify, which now finds Bob's undated photo.
        select(R.id.nav_home);
        select(R.id.nav_identify);
        Host.idleUntil(() -> identify.gallery.images.size() == 1);
        assertEquals("Aidez-nous à dater et localiser ces photos", identify.lbl_headline.getText().toString());
    }

    @Test
    public void favoritesListTheLikedPhotos() throws Exception {
        twoUsers();
        JSONObject img = upload(ana, "Le port", "1950", GRENOBLE);
        upload(ana, "La gare", "1960", GRENOBLE);
        // Bob likes only the first of Ana's two photos, straight through the server, so favorites
        // must list exactly that one.
        post("session/likePhoto", "MSID", bob, "imgId", img.getInt("id"), "like", true);
        launch();
        select(R.id.nav_favorites);
        // Favorites need a login, so selecting them while logged out shows FragmentLogin.
        assertTrue(current(MainFragmentBase.class) instanceof FragmentLogin);
        logIn("bob@example.org", "secret1");
        // After the login, one pop leaves FragmentFavorites on top.
        main.popFragment();
        FragmentFavorites favorites = current(FragmentFavorites.class);
        Host.idleUntil(() -> favorites.gallery.images.size() == 1);
        assertEquals(img.getInt("id"), favorites.gallery.images.get(0).optInt("id"));
        // The favorite entry is expected to carry a likedAt value.
        assertNotNull(favorites.gallery.images.get(0).optString("likedAt", null));
    }

    /**
     * Reads the text of the current dialog's standard message view, which holds the quit question.
     */
    static String shadowMessage() {
        return ((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }
}
