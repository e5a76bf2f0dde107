/*
 * Covers the owner's changes to a photo: identifying a missing date or place, placing a tag, and
 * the edit form, each checked against the test server. openOwn creates the only account and photo,
 * logs in and opens the photo from the gallery that lists it, waiting until both its data and
 * image are loaded. locatorAnswers plays the map locator's part by returning a result for the
 * activity the screen started. Setting the date or place replaces the page with a new
 * FragmentPhoto, so those tests wait for main.currentFragment to change before reading the new
 * one.
 */
package pap.appli.navilium3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class PhotoEditTest extends AppTest {

    /**
     * Session id of the one account, set by openOwn.
     */
    String ana;

    /** Ana's photo, opened from the identify gallery (undated or unlocated) or else from hers. */
    FragmentPhoto openOwn(String year, String loc) throws Exception {
        ana = signUp("Ana", "Dupont", "ana@example.org", "secret1").getString("MSID");
        upload(ana, "Inconnue", year, loc);
        launch();
        logIn("ana@example.org", "secret1");
        // A photo with both a year and a location is listed in the user's gallery; one missing
        // either is listed for identification instead.
        boolean valid = !year.isEmpty() && !loc.isEmpty();
        select(valid ? R.id.nav_gallery : R.id.nav_identify);
        open(valid ? current(FragmentMyGallery.class).gallery : current(FragmentIdentify.class).gallery, 0);
        FragmentPhoto photo = current(FragmentPhoto.class);
        // Waits for the data and the bitmap, so tests can read labels and touch the image at once.
        Host.idleUntil(() -> photo.grp_loading_hidden.getVisibility() == View.VISIBLE && GalleryTest.loaded(photo.img_photo));
        return photo;
    }

    /** Answers the ActivityMapLocator the screen started, as its user would. */
    void locatorAnswers(double lat, double lng) {
        // Consumes the next start-for-result, so it must follow the click that opened the locator,
        // once per opening.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityMapLocator.class.getName(), started.intent.getComponent().getClassName());
        // The coordinates go back under the locator's own extra keys with RESULT_OK, as the screen
        // reads them.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(ActivityMapLocator.EXTRA_LAT, lat).putExtra(ActivityMapLocator.EXTRA_LNG, lng));
        idle();
    }

    @Test
    public void identifyingTheDateReplacesThePageAndLeavesTheIdentifyGallery() throws Exception {
        FragmentPhoto photo = openOwn("", GalleryTest.GRENOBLE);
        FragmentIdentify identify = (FragmentIdentify) photo.parent;
        assertEquals(View.VISIBLE, photo.grp_identifyDate.getVisibility());
        click(photo.btn_identifyDate);
        ((NumberPicker) dialog().findViewById(R.id.pick_year)).setValue(1960);
        ((NumberPicker) dialog().findViewById(R.id.pick_month)).setValue(2);
        // The month picker counts from zero: value 2 is shown as "mars" below.
        confirm();
        Host.idleUntil(() -> main.currentFragment != photo);
        FragmentPhoto replaced = current(FragmentPhoto.class);
        Host.idleUntil(() -> replaced.lbl_dateCat.getText().length() > 0);
        assertEquals("mars 1960 · paysage", replaced.lbl_dateCat.getText().toString());
        assertEquals(View.GONE, replaced.grp_identifyDate.getVisibility());
        // The replacement page keeps the identify gallery as its parent, and that gallery drops
        // the now dated photo, leaving it empty.
        assertTrue(replaced.parent == identify);
        assertEquals(0, identify.gallery.images.size());
        assertEquals("Aucune photo à identifier", identify.lbl_headline.getText().toString());
    }

    @Test
    public void identifyingThePlaceUsesTheLocatorsAnswer() throws Exception {
        FragmentPhoto photo = openOwn("1950", "");
        assertEquals(View.VISIBLE, photo.grp_identifyLoc.getVisibility());
        click(photo.btn_identifyLoc);
        locatorAnswers(45.19, 5.72);
        Host.idleUntil(() -> main.currentFragment != photo);
        FragmentPhoto replaced = current(FragmentPhoto.class);
        Host.idleUntil(() -> replaced.grp_location.getVisibility() == View.VISIBLE);
        assertEquals(45.19, replaced.passedImageData.getDouble("latitude"), 1e-9);
        // With a place added the photo has both date and location and counts as valid.
        assertTrue(replaced.passedImageData.getBoolean("valid"));
    }

    /**
     * Down and event time are both now, with no meta keys, as a single finger at (x, y).
     */
    void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void aTagIsPlacedNamedSentAndShownOnThePhotoPage() throws Exception {
        FragmentPhoto photo = openOwn("1950", GalleryTest.GRENOBLE);
        click(photo.btn_addTag);
        FragmentTagger tagger = current(FragmentTagger.class);
        // Waits for layout, so touch coordinates fall on a measured image.
        Host.idleUntil(() -> tagger.img_photo.getMeasuredWidth() > 0);
        // Validating before a point is placed only shows a toast.
        click(tagger.btn_validate);
        assertEquals("Veuillez localiser le tag sur l'image!", toast());
        // A down and an up at the same point make a tap, which places the tag marker.
        touch(tagger.cont_scroll, MotionEvent.ACTION_DOWN, 60, 40);
        touch(tagger.cont_scroll, MotionEvent.ACTION_UP, 60, 40);
        assertEquals(View.VISIBLE, tagger.img_tag.getVisibility());
        click(tagger.btn_validate);
        assertEquals("Veuillez nommer le tag!", toast());
        tagger.tv_tag.setText("quai");
        assertEquals("Tag ajouté!", toastAfter(tagger.btn_validate::performClick));
        assertTrue(current(MainFragmentBase.class) == photo);
        // The page lists the new tag with a '#' prefix.
        Host.idleUntil(() -> photo.lbl_tags.getText().toString().equals("#quai"));
    }

    @Test
    public void editSendsOnlyTheChangedFieldsAndThePageReloads() throws Exception {
        FragmentPhoto photo = openOwn("1950", GalleryTest.GRENOBLE);
        // Kept to check that editing keeps the same photo id.
        int imgId = photo.imgId;
        click(photo.btn_edit);
        FragmentEditPhoto edit = current(FragmentEditPhoto.class);
        // The form starts from the uploaded month, June, as PhotoTest also shows.
        assertEquals("juin", edit.btn_month.getText().toString());
        // Two characters is too short, so save stops with a toast.
        edit.tv_title.setText("ab");
        click(edit.btn_save);
        assertEquals("Titre trop court!", toast());

        edit.tv_title.setText("Le vieux port");
        edit.tv_credits.setText("Archives");
        click(edit.btn_rotate);
        click(edit.btn_year);
        ((NumberPicker) dialog().findViewById(R.id.pick_year)).setValue(1955);
        ((NumberPicker) dialog().findViewById(R.id.pick_month)).setValue(3);
        confirm();
        click(edit.btn_category);
        ((NumberPicker) dialog().findViewById(R.id.pick_category)).setValue(1);
        confirm();
        click(edit.btn_localization);
        locatorAnswers(45.2, 5.7);
        // Cleared so the list below holds only the calls save makes.
        server.calls.clear();
        assertEquals("Modifications appliquées avec succès!", toastAfter(edit.btn_save::performClick));
        // Save sends its calls in this fixed order, not the order the fields were edited: the
        // title and credits were changed before the rotation.
        assertEquals(Arrays.asList("session/rotateImage", "session/changeDate", "session/changeCaption",
                "session/changeCategory", "session/changeLocation", "session/changeCredits"), server.calls.subList(0, 6));

        assertTrue(current(MainFragmentBase.class) == photo);
        Host.idleUntil(() -> photo.lbl_title.getText().toString().equals("Le vieux port"));
        assertEquals("avr. 1955 · monument", photo.lbl_dateCat.getText().toString());
        assertEquals("Crédits : Archives", photo.lbl_credits.getText().toString());
        // Reading the stored file back over its URL checks that the server rotated the image
        // itself, not only the view.
        BufferedImage stored = ImageIO.read(new URL(Utils.getPhotoSRC(photo.imageData)));
        assertEquals(300, stored.getWidth());
        assertEquals(imgId, photo.imageData.getInt("id"));
    }

    @Test
    public void editTellsWhenSomeOrAllChangesFail() throws Exception {
        FragmentPhoto photo = openOwn("1950", GalleryTest.GRENOBLE);
        click(photo.btn_edit);
        FragmentEditPhoto edit = current(FragmentEditPhoto.class);
        // the server trims the caption to "x", too short for it
        edit.tv_title.setText("  x ");
        // With only the caption changed and refused, nothing applies and the form stays open.
        assertEquals("Impossible de modifier les informations", toastAfter(edit.btn_save::performClick));
        assertTrue(main.currentFragment == edit);

        edit.tv_credits.setText("Archives");
        // Now the credits succeed while the caption fails again, so the page returns and reloads
        // with the new credits and the old title.
        assertEquals("Certaines modifications n'ont pas pu être modifiées", toastAfter(edit.btn_save::performClick));
        assertTrue(current(MainFragmentBase.class) == photo);
        Host.idleUntil(() -> photo.lbl_credits.getText().toString().equals("Crédits : Archives"));
        assertEquals("Inconnue", photo.lbl_title.getText().toString());
    }
}
