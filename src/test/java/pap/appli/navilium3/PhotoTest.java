/*
 * Exercises the photo page: the data it shows, likes and stories, deleting a photo, sharing it,
 * moving to neighbouring photos and the links to the fullscreen view, the author and a new
 * message. openPort creates two accounts and two photos owned by the first, logs in as the given
 * user and opens home's first photo, which is the later upload "Le port". openTheFirst waits only
 * for the page's data, so tests that need the bitmap wait for it separately. The fields ana, bob
 * and port are set by openPort or the test itself and used by later posts.
 */
package pap.appli.navilium3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.view.View;
import android.widget.ImageButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PhotoTest extends AppTest {

    String ana, bob;
    JSONObject port;

    /** Opens home's first photo and waits for its data. */
    FragmentPhoto openTheFirst() {
        // Index 0 is the newest photo, as the neighbour test below shows.
        open(current(FragmentHome.class).gallery, 0);
        FragmentPhoto photo = current(FragmentPhoto.class);
        // grp_loading_hidden becomes visible once the photo's data has arrived; the image may
        // still be loading.
        Host.idleUntil(() -> photo.grp_loading_hidden.getVisibility() == View.VISIBLE);
        return photo;
    }

    /** Ana's photo "Le port" (and an older one), opened from home by Bob or Ana. */
    FragmentPhoto openPort(String as) throws Exception {
        ana = signUp("Ana", "Dupont", "ana@example.org", "secret1").getString("MSID");
        bob = signUp("Bob", "Martin", "bob@example.org", "secret1").getString("MSID");
        // Uploaded first, so "Le port" ends up first on home and "La gare" is its next neighbour.
        upload(ana, "La gare", "1960", GalleryTest.GRENOBLE);
        port = upload(ana, "Le port", "1950", GalleryTest.GRENOBLE);
        launch();
        logIn(as, "secret1");
        return openTheFirst();
    }

    @Test
    public void showsThePhotoAndItsData() throws Exception {
        ana = signUp("Ana", "Dupont", "ana@example.org", "secret1").getString("MSID");
        JSONObject img = upload(ana, "Le port", "1950", GalleryTest.GRENOBLE);
        post("tag/add", "MSID", ana, "image_id", img.getInt("id"), "name", "quai");
        post("tag/add", "MSID", ana, "image_id", img.getInt("id"), "name", "bateau");
        post("session/postComment", "MSID", ana, "imgId", img.getInt("id"), "text", "Mon grand-père y pêchait");
        post("session/changeCredits", "MSID", ana, "imgId", img.getInt("id"), "credits", "Archives");
        launch();
        // Counted before the page opens, to compare after it closes.
        int watching = GlobalEvents.PHOTO_MODIFIED.countObservers();
        FragmentPhoto photo = openTheFirst();

        assertEquals("Le port", photo.lbl_title.getText().toString());
        assertEquals("juin 1950 · paysage", photo.lbl_dateCat.getText().toString());
        // Opening the page counts the single view.
        assertEquals("1 vues", photo.lbl_views.getText().toString());
        assertEquals("Crédits : Archives", photo.lbl_credits.getText().toString());
        // The uploader is credited with both the date and the place.
        assertEquals("Datée par Ana Dupont", photo.lbl_datedBy.getText().toString());
        assertEquals("Localisée par Ana Dupont", photo.lbl_locatedBy.getText().toString());
        assertEquals("#quai, #bateau", photo.lbl_tags.getText().toString());
        assertEquals("1 histoire", photo.lbl_comments.getText().toString());
        assertEquals(1, photo.cont_comments.getChildCount());
        assertEquals(View.GONE, photo.grp_identifyDate.getVisibility());
        // No logIn follows launch here, and the edit button stays hidden.
        assertEquals(View.GONE, photo.btn_edit.getVisibility());
        Host.idleUntil(() -> GalleryTest.loaded(photo.img_photo));
        assertEquals(400, ((android.graphics.drawable.BitmapDrawable) photo.img_photo.getDrawable()).getBitmap().getWidth());

        // the toolbar's up arrow goes back to the gallery, which gets the drawer icon again
        assertFalse(main.toolbar.getNavigationIcon() instanceof DrawerArrowDrawable);
        // The only ImageButton in the toolbar is its navigation button, the up arrow.
        click(find(main.toolbar, ImageButton.class));
        assertTrue(current(MainFragmentBase.class) instanceof FragmentHome);
        assertTrue(main.toolbar.getNavigationIcon() instanceof DrawerArrowDrawable);
        assertEquals(watching, GlobalEvents.PHOTO_MODIFIED.countObservers()); // the closed page no longer listens
    }

    @Test
    public void likesThenStoriesArePostedAndDeleted() throws Exception {
        FragmentPhoto photo = openPort("bob@example.org");
        assertEquals("0", photo.btn_like.getText().toString());
        click(photo.btn_like);
        // The count changes only once the server has answered.
        Host.idleUntil(() -> photo.liked);
        assertEquals("1", photo.btn_like.getText().toString());
        click(photo.btn_like);
        Host.idleUntil(() -> !photo.liked);
        assertEquals("0", photo.btn_like.getText().toString());

        click(photo.btn_sendComment);
        assertEquals("Votre histoire est vide…!", toast());
        photo.tv_newComment.setText("J'y étais");
        assertEquals("Histoire publiée !", toastAfter(photo.btn_sendComment::performClick));
        assertEquals(1, photo.cont_comments.getChildCount());
        View comment = photo.cont_comments.getChildAt(0);
        // Bob is reading his own story, so it offers no message button.
        assertEquals(View.GONE, comment.findViewById(R.id.btn_message).getVisibility());
        click(comment.findViewById(R.id.btn_delete));
        assertEquals("Histoire supprimée !", toastAfter(AppTest::confirm));
        assertEquals("Aucune histoire", photo.lbl_comments.getText().toString());

        // a deletion answered after the page was left shows nothing
        photo.tv_newComment.setText("J'y suis revenu");
        // toastAfter is used only to wait until the story is posted.
        toastAfter(photo.btn_sendComment::performClick);
        click(photo.cont_comments.getChildAt(0).findViewById(R.id.btn_delete));
        // confirmOnly confirms without answering the request; the page is then left, and
        // allAnswered delivers the deletion's reply to a closed page, which must show no toast.
        confirmOnly();
        main.popFragment();
        int toasts = ShadowToast.shownToastCount();
        allAnswered();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void deletingItsOwnPhotoDropsItFromTheGalleries() throws Exception {
        FragmentPhoto photo = openPort("ana@example.org");
        FragmentHome home = (FragmentHome) photo.parent;
        // Both of Ana's photos are on home before deleting.
        assertEquals(2, home.gallery.images.size());
        assertEquals(View.VISIBLE, photo.btn_delete.getVisibility());
        delete(photo);
        assertEquals(1, home.gallery.images.size());
        // The server no longer knows the photo.
        assertEquals("not_found", post("session/mobile_imageData", "imgId", port.getInt("id")).optString("err"));
    }

    /** Deletes the photo shown, which goes back to home. */
    void delete(FragmentPhoto photo) {
        // Confirming inside toastAfter catches the toast; the page then closes back to home.
        click(photo.btn_delete);
        assertEquals("Image supprimée!", toastAfter(AppTest::confirm));
        assertTrue(current(MainFragmentBase.class) instanceof FragmentHome);
    }

    @Test
    public void deletingTheTopPhotosOfAFewPhotoHomeEmptiesIt() throws Exception {
        ana = signUp("Ana", "Dupont", "ana@example.org", "secret1").getString("MSID");
        // An undated, unlocated photo is still listed on home.
        upload(ana, "Inconnue", "", "");
        upload(ana, "Le port", "1950", GalleryTest.GRENOBLE);
        launch();
        logIn("ana@example.org", "secret1");
        FragmentHome home = current(FragmentHome.class);
        assertEquals(2, home.gallery.images.size());
        // The first delete removes "Le port", leaving "Inconnue".
        delete(openTheFirst());
        assertEquals(1, home.gallery.images.size());
        assertEquals("Inconnue", home.gallery.images.get(0).optString("caption"));
        // an injected photo leaves home with the refresh that follows the page's return
        delete(openTheFirst());
        Host.idleUntil(() -> home.gallery.images.isEmpty());
        // Emptying home must not close the activity.
        assertFalse(main.isFinishing());
    }

    @Test
    public void sharesTheTextAndTheJpeg() throws Exception {
        FragmentPhoto photo = openPort("bob@example.org");
        // The share is made only once the image has loaded.
        Host.idleUntil(() -> GalleryTest.loaded(photo.img_photo));
        click(photo.btn_share);
        // The share goes through a chooser, which wraps the ACTION_SEND intent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        // Subject is "Navilium - caption - year".
        assertEquals("Navilium - Le port - 1950", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Text is the location label, a newline, then a link built from the server URL, the
        // owner's id and the photo's id.
        assertEquals(photo.lbl_loc.getText() + "\n" + server.url() + "/photo/" + port.getInt("refUser") + "/" + port.getInt("id"),
                share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The JPEG is served through the app's own content provider; reading one byte shows the
        // stream opens.
        assertEquals("pap.appli.navilium3.provider", stream.getAuthority());
        assertTrue(main.getContentResolver().openInputStream(stream).read() >= 0);
    }

    @Test
    public void movesWithinTheGalleryAndOpensFullscreenTheAuthorAndAMessage() throws Exception {
        FragmentPhoto photo = openPort("bob@example.org");
        // Posted after the page opened, so only a page loaded later shows it.
        post("session/postComment", "MSID", ana, "imgId", port.getInt("id"), "text", "Ma photo");
        // The first photo of home has no previous one.
        assertEquals(View.GONE, photo.btn_prevPhoto.getVisibility());
        click(photo.btn_nextPhoto);
        FragmentPhoto next = current(FragmentPhoto.class);
        Host.idleUntil(() -> next.lbl_title.getText().toString().equals("La gare"));
        // The second and last photo has no next one.
        assertEquals(View.GONE, next.btn_nextPhoto.getVisibility());
        // Neighbour pages keep home as their parent.
        assertTrue(next.parent instanceof FragmentHome);
        click(next.btn_prevPhoto);
        FragmentPhoto back = current(FragmentPhoto.class);
        Host.idleUntil(() -> back.cont_comments.getChildCount() == 1 && GalleryTest.loaded(back.img_photo));

        click(back.img_photo);
        // The fullscreen activity gets the bitmap through a static field rather than the intent.
        assertEquals(ActivityPhotoFullscreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(ActivityPhotoFullscreen.passedBitmap);

        // A story by another user offers a message button addressed to its author.
        click(back.cont_comments.getChildAt(0).findViewById(R.id.btn_message));
        FragmentNewMessage message = current(FragmentNewMessage.class);
        assertEquals("À : Ana Dupont", message.lbl_to.getText().toString());
        // Back to the photo page before the author link is tried.
        main.popFragment();
        click(back.img_authorPic);
        FragmentUserGallery user = current(FragmentUserGallery.class);
        assertEquals(port.getInt("refUser"), user.passedUserId);
        assertFalse(user.gallery == null);
    }
}
