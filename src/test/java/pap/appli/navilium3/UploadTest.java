/*
 * Robolectric tests of the photo upload flows, built on the AppTest helpers and its shared main
 * activity. They pick an image from the gallery or the camera and answer the permission prompt.
 * They then fill the form, run UploadService in place of Android, and check what the server stored
 * and how the screen resets. The helpers must run in the order the app asks: choose opens the
 * picker list, grantAsked answers a pending permission request, answer replies to the activity
 * started for a result, and runUploadService runs the service the upload started. Each helper
 * idles the looper so the app's callbacks have run before the next assertion.
 */
package pap.appli.navilium3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.view.View;
import android.widget.NumberPicker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import net.gotev.uploadservice.UploadService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class UploadTest extends AppTest {

    /**
     * These permissions are granted up front in the camera test, so no prompt appears there and
     * grantAsked is not needed.
     */
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    FragmentUpload openUpload() throws Exception {
        launchAsAna();
        select(R.id.nav_upload);
        return current(FragmentUpload.class);
    }

    /** Picks item i of the camera-or-gallery list the button opens. */
    void choose(View button, int i) {
        click(button);
        // Position and id are both i. In these tests, index 0 leads to the camera
        // (ACTION_IMAGE_CAPTURE) and index 1 to the gallery (ACTION_GET_CONTENT).
        dialog().getListView().performItemClick(null, i, i);
        idle();
    }

    /** Android's permission prompt, answered yes. */
    void grantAsked() {
        // Only the permissions the activity last asked for are granted.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Granting on the shadow only changes the permission state, so the activity is told by
        // calling its callback directly. The results array holds two grants, which fits a request
        // for the two storage permissions.
        main.onRequestPermissionsResult(CONST.REQUEST_CODE_FILE_PERMISSION, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
    }

    /** A gallery image with the EXIF date and GPS place a camera writes. */
    File galleryImage() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        // The colour 0xAA6633 has a red part of 0xAA = 170, which the profile test checks as above
        // 150 on the drawer picture.
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(jpeg(400, 300, 0xAA6633)); }
        ExifInterface exif = new ExifInterface(f.getAbsolutePath());
        // EXIF dates use "yyyy:MM:dd HH:mm:ss". The test expects this date to come back as "le 14
        // juillet 1962", as month "juillet" and year "1962", and on the server as "1962-07".
        exif.setAttribute(ExifInterface.TAG_DATETIME, "1962:07:14 10:30:00");
        exif.setLatLong(45.18, 5.72);
        // The EXIF tags must be written to the file before the picker answers with its Uri,
        // because the app reads them from there.
        exif.saveAttributes();
        return f;
    }

    /** The device answers the activity the screen started for a result. */
    Intent answer(Intent data) {
        // The next activity started for a result receives RESULT_OK with data. Its intent is
        // returned so callers can check what was started and with which extras.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, data);
        idle();
        return started.intent;
    }

    /** Android starts the upload service the request asked for. */
    void runUploadService() {
        Intent start;
        // Started services that have no component or belong to another class are skipped until the
        // UploadService start is found.
        do start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (start.getComponent() == null || !start.getComponent().getClassName().equals(UploadService.class.getName()));
        // Robolectric does not run started services by itself, so the service is built from the
        // captured intent and given one start command (flags 0, startId 1).
        Robolectric.buildService(UploadService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void galleryPhotoWithItsExifDataIsUploadedAndOpened() throws Exception {
        FragmentUpload upload = openUpload();
        click(upload.btn_upload);
        // With no photo chosen yet, the upload is refused with a toast.
        assertEquals("Veuillez choisir une photo", toast());

        choose(upload.btn_photo, 1);
        grantAsked();
        Intent picker = answer(new Intent().setData(Uri.fromFile(galleryImage())));
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The rotate button only appears once an image has been chosen.
        assertEquals(View.VISIBLE, upload.btn_rotate.getVisibility());

        // An image with an EXIF date opens the metadata screen. Validating it returns to the very
        // same upload fragment, hence the identity check.
        FragmentMetadata metadata = current(FragmentMetadata.class);
        assertEquals("Date: le 14 juillet 1962", metadata.opt_date.getText().toString());
        click(metadata.btn_validate);
        assertTrue(current(MainFragmentBase.class) == upload);
        assertEquals("juillet", upload.btn_month.getText().toString());
        assertEquals("1962", upload.btn_year.getText().toString());
        assertEquals(45.18, upload.location.latitude, 1e-4);

        // the place chosen on the map wins over the photo's own
        click(upload.btn_localization);
        Intent locator = answer(new Intent().putExtra(ActivityMapLocator.EXTRA_LAT, 45.19).putExtra(ActivityMapLocator.EXTRA_LNG, 5.73));
        // The locator is started with the photo's latitude 45.18. Its answer of 45.19 is what the
        // server receives later.
        assertEquals(45.18, locator.getDoubleExtra(ActivityMapLocator.EXTRA_LAT, 0), 1e-4);

        upload.tv_title.setText("ab");
        click(upload.btn_upload);
        // A two-character title is rejected.
        assertEquals("Veuillez spécifier un titre plus long", toast());
        upload.tv_title.setText("La cathédrale vue du quai");
        upload.tv_credits.setText("Fonds Hélène");
        click(upload.btn_upload);
        // The upload runs asynchronously, so the test waits for the progress dialog before running
        // the service.
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof UploadProgressDialog);
        runUploadService();
        // On success the app opens FragmentPhoto with the image data returned by the server.
        Host.idleUntil(() -> main.currentFragment instanceof FragmentPhoto);

        JSONObject img = ((FragmentPhoto) main.currentFragment).passedImageData;
        // the server stored the accented texts as typed
        assertEquals("La cathédrale vue du quai", img.getString("caption"));
        assertEquals("1962-07", img.getString("date"));
        assertEquals(45.19, img.getDouble("latitude"), 1e-4);
        assertEquals("Fonds Hélène", img.getString("credits"));
        assertTrue(img.getBoolean("valid"));
        // After a successful upload the form is reset: the title is emptied, rotation is hidden
        // and the year is unknown.
        assertEquals("", upload.tv_title.getText().toString());
        assertEquals(View.GONE, upload.btn_rotate.getVisibility());
        assertEquals("Année inconnue", upload.btn_year.getText().toString());
    }

    @Test
    public void cameraPhotoWithoutPlaceAsksFirstAndItsUploadCanBeCancelled() throws Exception {
        FragmentUpload upload = openUpload();
        // Granting the storage pair beforehand means choosing the camera starts the capture at
        // once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        choose(upload.btn_photo, 0);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes a JPEG to the Uri named in EXTRA_OUTPUT, as a camera app would, so the
        // result carries no data.
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) { out.write(jpeg(300, 200, 0x446688)); }
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        // Unlike the gallery image, this photo has no EXIF date, and the upload screen stays
        // current.
        assertTrue(current(MainFragmentBase.class) == upload);
        click(upload.btn_rotate);
        // A single click on rotate sets the rotation to 90.
        assertEquals(90, upload.rotation);

        // years: "?" means none, and the month goes back to unknown
        assertEquals(View.INVISIBLE, upload.btn_month.getVisibility());
        click(upload.btn_year);
        ((NumberPicker) dialog().findViewById(R.id.pick_year)).setValue(1990);
        ((NumberPicker) dialog().findViewById(R.id.pick_month)).setValue(3);
        confirm();
        // Month values start at 0, so value 3 shows "avril".
        assertEquals("avril", upload.btn_month.getText().toString());
        assertEquals(View.VISIBLE, upload.btn_month.getVisibility());
        click(upload.btn_year);
        ((NumberPicker) dialog().findViewById(R.id.pick_year)).setValue(CONST.YEAR_START - 1);
        confirm();
        assertEquals(0, upload.year);
        assertEquals(12, upload.month);
        assertEquals(View.INVISIBLE, upload.btn_month.getVisibility());

        click(upload.btn_category);
        ((NumberPicker) dialog().findViewById(R.id.pick_category)).setValue(3);
        confirm();
        // Category index 3 reads "transport".
        assertEquals("transport", upload.btn_category.getText().toString());
        click(upload.btn_copyright);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm) == null);
        ShadowDialog.getLatestDialog().dismiss();

        upload.tv_title.setText("Le tram");
        click(upload.btn_upload);
        // Because the photo has no place, the upload first asks for confirmation.
        Dialog ask = ShadowDialog.getLatestDialog();
        click(ask.findViewById(R.id.btn_confirm));
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof UploadProgressDialog);
        UploadProgressDialog progress = (UploadProgressDialog) ShadowDialog.getLatestDialog();
        synchronized (server) { // the server holds the upload's answer while the user cancels
            runUploadService();
            // Running the service and clicking cancel both happen inside the lock, so the cancel
            // precedes any reply.
            progress.getButton(UploadProgressDialog.BUTTON_NEUTRAL).performClick();
        }
        // Once the cancel is handled, the neutral button's text turns to "OK".
        Host.idleUntil(() -> progress.getButton(UploadProgressDialog.BUTTON_NEUTRAL).getText().toString().equals("OK"));
        assertEquals("Envoi annulé", ((android.widget.TextView) progress.findViewById(android.R.id.message)).getText().toString());
        assertTrue(main.currentFragment == upload);
        // A cancelled upload leaves the user on the upload screen with the title kept.
        assertEquals("Le tram", upload.tv_title.getText().toString());
    }

    @Test
    public void profilePictureIsUploadedAndShownInTheDrawer() throws Exception {
        launchAsAna();
        select(R.id.nav_account);
        FragmentAccount account = current(FragmentAccount.class);
        choose(account.btn_changeProfilePic, 1);
        grantAsked();
        answer(new Intent().setData(Uri.fromFile(galleryImage())));
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof UploadProgressDialog);
        runUploadService();
        // The test waits until the session holds a profile picture id above 0, which shows the
        // upload finished.
        Host.idleUntil(() -> SessionManager.instance.getUserProfilePicId() > 0);
        CustomNetworkImageView pic = main.navigation.getHeaderView(0).findViewById(R.id.img_profile);
        Host.idleUntil(() -> {
            // the picked image is brown, the default picture green
            android.graphics.drawable.Drawable d = pic.getDrawable();
            android.graphics.Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
            // Only the centre pixel is tested; a red part above 150 matches the picked image's
            // 170.
            return b != null && Color.red(b.getPixel(b.getWidth() / 2, b.getHeight() / 2)) > 150;
        });
        // Signing in again checks that the server kept the same picture id as the session.
        assertEquals(SessionManager.instance.getUserProfilePicId(),
                post("login/signin", "login", "ana@example.org", "pass", "secret1").getInt("profilePicId"));
    }
}
