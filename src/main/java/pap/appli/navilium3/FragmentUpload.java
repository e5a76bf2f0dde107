/*
 * Collects a photo with its date, title, category, location, credits and rotation in a form, then
 * sends it to the server in two steps: a JSON validation request to "map/validate_uploadImage",
 * and, only if that passes, a multipart upload of the image file. The photo is always read from
 * the file returned by Utils.getCameraTmpFile: gallery picks are copied into it, and camera
 * captures are written to the Uri from Utils.getCameraTmpUri. Choosing a photo first goes through
 * a storage-permission check, whose continuation waits in permissionsCallback until
 * requestPermissionsResult runs it. EXIF date and GPS values found in a new photo are offered
 * through FragmentMetadata and applied by acceptMetadata.
 */
package pap.appli.navilium3;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import net.gotev.uploadservice.MultipartUploadRequest;

import org.json.JSONObject;

// Fragment for uploading photos
public class FragmentUpload extends MainFragmentBase {

    /**
     * View references bound in initViews; the methods below use them without null checks, so none
     * of them may run before initViews.
     */
    ImageButton btn_photo;
    ImageButton btn_rotate;
    Button btn_year;
    Button btn_month;
    EditText tv_title;
    Button btn_category;
    Button btn_localization;
    EditText tv_credits;
    Button btn_copyright;
    Button btn_upload;

    /**
     * Index into CONST.MONTHS; 12 is the value every reset falls back to, both when the year is
     * cleared and when the month would lie in the future.
     */
    int month = 12;
    /**
     * 0 means no year; setUploadYear stores 0 for any value outside
     * CONST.YEAR_START..CONST.CURRENT_DATE.year, and the upload then sends an empty "year".
     */
    int year = 0;
    /**
     * Index into CONST.CATEGORIES, starting at its last entry; the upload sends the entry's text,
     * not the index.
     */
    int category = CONST.CATEGORIES.length - 1;

    /**
     * null means no location; the upload, the map locator launch and setLocation all branch on it.
     */
    LatLng location = null;
    /**
     * Degrees, stepped 0, 90, 180, 270; it rotates only the preview button and is sent as "angle",
     * and setUploadPhoto puts it back to 0 for every new photo.
     */
    int rotation = 0;

    public int getTitle() {
        return R.string.title_upload;
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_upload;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        Utils.applyFontToAll(layout, Utils.getFontNavilium(getContext()));

        btn_photo = layout.findViewById(R.id.btn_photo);
        btn_rotate = layout.findViewById(R.id.btn_rotate);
        btn_year = layout.findViewById(R.id.btn_year);
        btn_month = layout.findViewById(R.id.btn_month);
        tv_title = layout.findViewById(R.id.tv_title);
        btn_category = layout.findViewById(R.id.btn_category);
        btn_localization = layout.findViewById(R.id.btn_localization);
        tv_credits = layout.findViewById(R.id.tv_credits);
        btn_copyright = layout.findViewById(R.id.btn_copyright);
        btn_upload = layout.findViewById(R.id.btn_upload);

        // Listen to all buttons
        btn_photo.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                if( getActivity() == null )
                    return;


                // Show the options (Camera vs Gallery)
                String[] itemNames = new String[] { "Prendre une photo", "Galerie" };
                // Item order matters: the dialog passes the clicked position, and position 0
                // starts the camera while any other position opens the gallery.
                Integer[] itemIcons = new Integer[] { android.R.drawable.ic_menu_camera, android.R.drawable.ic_menu_gallery };

                ListAdapter adapter = new ArrayAdapterWithIcon(FragmentUpload.this.getActivity(), itemNames, itemIcons);

                AlertDialog.Builder builder = new AlertDialog.Builder(FragmentUpload.this.getActivity());
                builder.setTitle("Envoyer une image").setAdapter(adapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        // The chosen action is stored rather than run at once so that
                        // requestPermissionsResult can resume it if the system has to ask the
                        // user; it clears itself first so a later permission result cannot run it
                        // a second time.
                        permissionsCallback = new PermissionsGrantedCallback() {

                            public void onPermissionsGranted() {
                                permissionsCallback = null;

                                if( which == 0 )
                                    launchCamera();
                                else
                                    openGallery();
                            }
                        };

                        // Check if the permissions has been granted..
                        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                            permissionsCallback.onPermissionsGranted();
                        else {
                            // Ask for permission
                            ActivityCompat.requestPermissions(FragmentUpload.this.getActivity(),
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    CONST.REQUEST_CODE_FILE_PERMISSION);

                            // And wait for result in requestPermissionsResult()
                        }
                    }
                }).show();
            }
        });
        // Each click adds 90 modulo 360, so 270 wraps to 0; with no photo the rotation is forced
        // back to 0 instead.
        btn_rotate.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                // Rotate only if there is an image
                if( photo != null )
                    rotation = (rotation + 90) % 360;
                else
                    rotation = 0;
                // Only the button view turns; the image file is untouched, and the server receives
                // the angle with the upload.
                btn_photo.setRotation( rotation );
            }
        });

        // Starts with no year, month 12 and the month button hidden; it must come after the
        // findViewById calls because it writes to btn_year and btn_month.
        setUploadYear( 0 );
        btn_month.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                setupDateDialog();
            }
        });
        // The year and month buttons open the same dialog, which edits both values together.
        btn_year.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                setupDateDialog();
            }
        });

        // Set the initial category
        btn_category.setText( CONST.CATEGORIES[category] );
        btn_category.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                if( getActivity() == null )
                    return;
                // The picker opens on the current category; OK stores the picked value as the new
                // index, and cancelling leaves the category as it was.
                View dialog = View.inflate(getActivity(), R.layout.dialog_picker_category, null);
                final NumberPicker pick_category = dialog.findViewById(R.id.pick_category);
                Utils.setupPicker_category(pick_category, category);
                new AlertDialog.Builder( getActivity() )
                    .setTitle("Catégorie de la photo")
                    .setView(dialog)
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            category = pick_category.getValue();
                            btn_category.setText( CONST.CATEGORIES[category] );
                        }
                    })
                    .show();
            }
        });
        // The map screen gets the current coordinates, and EXTRA_REQ false, only when a location
        // is already set; its answer comes back in onActivityResult under
        // REQUEST_CODE_MAP_LOCATOR.
        btn_localization.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), ActivityMapLocator.class);
                if( location != null ) {
                    intent.putExtra(ActivityMapLocator.EXTRA_LAT, location.latitude);
                    intent.putExtra(ActivityMapLocator.EXTRA_LNG, location.longitude);
                    intent.putExtra(ActivityMapLocator.EXTRA_REQ, false);
                }
                startActivityForResult(intent, CONST.REQUEST_CODE_MAP_LOCATOR);
            }
        });
        btn_copyright.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                if( getActivity() == null )
                    return;
                Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.dialog_copyright);
                dialog.setCancelable(true);
                dialog.show();
            }
        });
        btn_upload.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                // The photo is checked first, then the title must have at least 3 characters; each
                // failure shows a toast and sends nothing.
                if( photo == null )
                    Toast.makeText(getContext(), "Veuillez choisir une photo", Toast.LENGTH_LONG).show();
                else if( tv_title.getText().toString().length() < 3 )
                    Toast.makeText(getContext(), "Veuillez spécifier un titre plus long", Toast.LENGTH_LONG).show();
                else {
                    // The same map is sent as the JSON body of the validation request and as the
                    // multipart fields of the upload, so both requests carry identical values.
                    final HashMap<String,String> params = new HashMap<>();

                    // Upload parameters
                    params.put("loc", (location != null ? Utils.latLngToHttpParam(location): ""));
                    params.put("year", (year > 0 ? String.valueOf(year) : ""));
                    params.put("month", String.valueOf(month));
                    params.put("caption", tv_title.getText().toString());
                    params.put("category", CONST.CATEGORIES[category]);
                    params.put("angle", String.valueOf(rotation));
                    params.put("filename", "image.jpg");
                    params.put("credits", tv_credits.getText().toString());

                    // Request uploading this file
                    RequestManager.RequestCallback tryUpload = new RequestManager.RequestCallback() {
                        @Override
                        public void onResponse(JSONObject json) {

                            // Validation ok? Upload the file
                            if (!showError(json)) {
                                try {
                                    MultipartUploadRequest request = FragmentUpload.this.createUploadRequest("map/uploadImage_mobile");


                                    for (String paramName : params.keySet())
                                        request.addParameter(paramName, params.get(paramName));

                                    // The photo goes in the "userImage" field, and the upload
                                    // library deletes the file once the upload succeeds, so the
                                    // same photo cannot be sent twice without being picked again.
                                    request.addFileToUpload( photo.getAbsolutePath(), "userImage" )
                                    .setAutoDeleteFilesAfterSuccessfulUpload(true);

                                    // startUpload returns an id, and UploadReceiver keys both the
                                    // progress dialog and the callback by that id.
                                    String uploadId = request.startUpload();
                                    UploadReceiver.createProgressDialog(FragmentUpload.this.getActivity(), uploadId);
                                    UploadReceiver.setCallback(uploadId,  new UploadReceiver.UploadCallback() {
                                        public void onSuccess(final JSONObject passedImageData, @Nullable UploadProgressDialog dialog) {
                                            // Upload completed: reset the form and show the details screen
                                            if( passedImageData != null && !passedImageData.has("err") ) {
                                                setUploadPhoto(null);
                                                setUploadYear(0);
                                                tv_title.setText("");
                                                setLocation(null);
                                                tv_credits.setText("");

                                                // The returned image data opens its details screen
                                                // on top of this form.
                                                FragmentPhoto fragment = new FragmentPhoto();
                                                fragment.passedImageData = passedImageData;
                                                main.pushFragment(fragment);
                                            }
                                        }

                                        public void onError(Exception exc, @Nullable UploadProgressDialog dialog) {
                                        }

                                        public void onCancel(@Nullable UploadProgressDialog dialog) {}
                                    });

                                } catch (FileNotFoundException e) {
                                    // Reached when the photo file can no longer be found, for
                                    // example after a successful upload deleted it, so the user is
                                    // asked to pick it again.
                                    Toast.makeText(FragmentUpload.this.getContext(), "Erreur - Le fichier image a été perdu - Veuillez resélectionner la photo", Toast.LENGTH_LONG).show();
                                } catch (MalformedURLException exc) {
                                    Log.e("Navilium", "Upload URL error", exc);
                                    Toast.makeText(FragmentUpload.this.getContext(), "Une erreur est survenue", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    };

                    // Without location or year, ask for confirmation first
                    if( location != null && year > 0 )
                        requestServer("map/validate_uploadImage", new JSONObject( params ), tryUpload );
                    else if( getActivity() != null ) {
                        // Without a location or a year, dialog_identify asks for confirmation:
                        // confirming runs the same validation-then-upload chain, and cancelling
                        // just closes the dialog. With no activity attached, nothing is sent.
                        final Dialog dialog = new Dialog(getActivity());
                        dialog.setContentView(R.layout.dialog_identify);
                        dialog.setCancelable(true);

                        dialog.findViewById(R.id.btn_confirm).setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                requestServer("map/validate_uploadImage", new JSONObject( params ), tryUpload );
                            }
                        });
                        dialog.findViewById(R.id.btn_cancel).setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                }
            }
        });
    }

    /**
     * Opens one dialog holding month and year pickers, both prefilled from the current fields;
     * nothing changes unless OK is pressed.
     */
    void setupDateDialog() {
        if( getActivity() == null )
            return;

        View dialog = View.inflate(getActivity(), R.layout.dialog_picker_year_month, null);
        final NumberPicker pick_month = dialog.findViewById(R.id.pick_month);
        Utils.setupPicker_month(pick_month, month);
        final NumberPicker pick_year = dialog.findViewById(R.id.pick_year);
        Utils.setupPicker_year(pick_year, year, true);

        new AlertDialog.Builder( getActivity() )
                .setTitle("Date de la photo")
                .setView(dialog)
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The month is set before the year so that setUploadYear has the last
                        // word. Example: with CURRENT_DATE at year Y and month 3, choosing Y and
                        // month 7 stores 7, then setUploadYear(Y) sees 7 > 3 and resets the month
                        // to 12.
                        setUploadMonth( pick_month.getValue() );
                        setUploadYear( pick_year.getValue() );
                    }
                })
                .show();
    }
    /**
     * Valid years are CONST.YEAR_START through CONST.CURRENT_DATE.year inclusive. Any other value
     * clears the year, sets the month to 12 and hides the month button, since a month without a
     * year is never offered.
     */
    void setUploadYear(int new_year) {
        // Set year and month (also handle month min and max values)
        if( new_year < CONST.YEAR_START || new_year > CONST.CURRENT_DATE.year ) {
            year = 0;
            btn_year.setText(R.string.btn_year_unset);

            setUploadMonth(12);
            btn_month.setVisibility(View.INVISIBLE);
        } else {
            year = new_year;
            btn_year.setText( String.valueOf( new_year ) );

            btn_month.setVisibility(View.VISIBLE);
            // A month later than today's month is only impossible in the current year, so it is
            // reset to 12 only then.
            if( new_year >= CONST.CURRENT_DATE.year && month > CONST.CURRENT_DATE.month )
                setUploadMonth(12);
        }
    }
    /**
     * No range check is made; the value indexes CONST.MONTHS directly, so callers must pass an
     * index that exists there.
     */
    void setUploadMonth(int new_month) {
        month = new_month;
        btn_month.setText( CONST.MONTHS[month] );
    }

    @Override
    public void requestPermissionsResult(String[] permissions, int[] grantResults) {
        // Both permissions must be granted within this one result. Names and results are matched
        // pair by pair at the same index, and if either permission is missing or denied,
        // permissionsCallback stays set but is not run.
        super.requestPermissionsResult( permissions, grantResults );

        // Check if both permissions have been granted
        boolean read = false;
        boolean write = false;
        for( int k = 0 ; k < permissions.length ; k++ ) {
            if( permissions[k].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[k] == PackageManager.PERMISSION_GRANTED )
                read = true;
            else if( permissions[k].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[k] == PackageManager.PERMISSION_GRANTED )
                write = true;
        }
        //Handle permission with the callback
        if( read && write && permissionsCallback != null )
            permissionsCallback.onPermissionsGranted();
    }

    // Callback for handling the requested permissions
    PermissionsGrantedCallback permissionsCallback;

    public void launchCamera() {

        // Get the temporary Uri the camera writes the image into
        Uri uri;
        // If no temporary Uri can be obtained, the error is printed and the camera is not started,
        // with no message to the user.
        try { uri = Utils.getCameraTmpUri(getContext()); }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Request a photo
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the full image to the temporary Uri, so
        // onActivityResult ignores the returned intent and reads the temporary file.
        intent.putExtra( MediaStore.EXTRA_OUTPUT, uri );
        intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(intent,  CONST.REQUEST_CODE_CAPTURE_PHOTO);
    }
    public void openGallery() {

        // Request a photo
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, CONST.REQUEST_CODE_PICK_PHOTO);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are routed by request code, and codes not handled here go to the superclass; a
        // result other than RESULT_OK leaves the form unchanged.
        if( requestCode == CONST.REQUEST_CODE_CAPTURE_PHOTO ) {
            if( resultCode == Activity.RESULT_OK )
                showSelectedPhoto();
        }
        else if( requestCode == CONST.REQUEST_CODE_PICK_PHOTO ) {
            if( resultCode == Activity.RESULT_OK ) {

                // Copy gallery image to camera tmp file
                if( data == null || data.getData() == null ) {
                    Log.i("Navilium", "Error - onActivityResult(Gallery): no data");
                    return;
                }
                try {
                    // The picked content is copied into the temporary file so that gallery and
                    // camera photos then follow the same path; any failure during the copy is
                    // logged and showSelectedPhoto is skipped.
                    InputStream inputStream = getApplicationContext().getContentResolver().openInputStream(data.getData());
                    File tmpFile = Utils.getCameraTmpFile(getContext(), true);
                    Utils.copyInputStreamToFile(inputStream, tmpFile);
                    showSelectedPhoto();

                } catch(Exception e) {
                    Log.e("Navilium", "Error - onActivityResult(Gallery)", e);
                }
            }
        } else if( requestCode == CONST.REQUEST_CODE_MAP_LOCATOR ) {
            if( resultCode == Activity.RESULT_OK ) {
                if (data != null) {
                    // -1001 is the default for a missing extra. Real latitudes and longitudes are
                    // never below -180, so a coordinate passes only if both extras were present.
                    double lat = data.getDoubleExtra(ActivityMapLocator.EXTRA_LAT, -1001);
                    double lng = data.getDoubleExtra(ActivityMapLocator.EXTRA_LNG, -1001);
                    if (lat > -1000 && lng > -1000) {
                        setLocation(new LatLng(lat, lng));
                        return;
                    }
                }

                // No valid location returned: set the location to none
                setLocation( null );
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    // Set the photo, then request the metadata
    private void showSelectedPhoto() {
        // setUploadPhoto sets photo to null if the file does not exist, and an exception does the
        // same here; either way the metadata step is skipped.
        try { setUploadPhoto( Utils.getCameraTmpFile(getContext(), false) ); }
        catch( Exception e ) {
            e.printStackTrace();
            photo = null;
        }
        if( photo == null )
            return;

        ExifInterface exif;
        // An unreadable EXIF block just ends here; the photo stays selected, only without
        // suggestions.
        try { exif = new ExifInterface( photo.getAbsolutePath() ); }
        catch( IOException e ) { return; }

        // Parse the data
        String exifDateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
        DateTime dateTime = null;
        if( exifDateTime != null ) {
            try {
                // This is the EXIF DateTime layout, for example "2015:07:14 09:30:00"; Locale.US
                // keeps the parse independent of the device locale, and a value that fails to
                // parse leaves dateTime null.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                dateTime = DateTime.fromDate( sdf.parse(exifDateTime) );
            } catch (ParseException e) { }
        }

        LatLng coord = null;
        ExifCoordinatesParser parser = new ExifCoordinatesParser( exif );
        // Coordinates are used only when the parser reports them valid, so a photo without GPS
        // tags gives no location suggestion.
        if( parser.isValid() )
            coord = new LatLng( parser.getLatitude(), parser.getLongitude() );

        // Let the user accept the found metadata
        if(dateTime != null || coord != null ) {
            FragmentMetadata fragment = new FragmentMetadata();
            fragment.passedDate = dateTime;
            fragment.passedLoc = coord;
            main.pushFragment(fragment);
        }
    }

    // Set the photo, and does nothing else
    File photo;
    /**
     * Only a file that exists is accepted, and it is decoded into the button as a full bitmap;
     * null or a missing file restores the placeholder and hides the rotate button. Rotation is
     * reset in both branches because a new image starts unrotated.
     */
    public void setUploadPhoto(File new_photo) {
        if( new_photo != null && new_photo.exists() ) {
            photo = new_photo;
            btn_photo.setImageBitmap( BitmapFactory.decodeFile( photo.getAbsolutePath() ) );
            btn_rotate.setVisibility(View.VISIBLE);
        } else {
            photo = null;
            btn_photo.setImageResource(R.drawable.add_photo_new);
            btn_rotate.setVisibility(View.GONE);
        }
        rotation = 0;
        btn_photo.setRotation( rotation );
    }
    /**
     * Null parts are ignored. The month is set before the year, as in the date dialog, so an
     * out-of-range year still clears the year and resets the month to 12.
     */
    public void acceptMetadata(DateTime date, LatLng coord) {
        if( date != null ) {
            setUploadMonth( date.month );
            setUploadYear( date.year );
        }
        if( coord != null )
            setLocation( coord );
    }
    /**
     * The button shows "[...]" while the place name is looked up;
     * getString(R.string.btn_loc_unknown) is handed to Utils.reverseGeocode together with the
     * coordinates.
     */
    void setLocation(LatLng new_location) {
        location = new_location;
        if( location != null ) {
            btn_localization.setText("[...]");
            Utils.reverseGeocode(getActivity(), null, new_location.latitude, new_location.longitude, getString(R.string.btn_loc_unknown), new GeocoderCallback() {
                public void run() {
                    // The lookup answers later, possibly after the fragment has left the screen,
                    // so the button is written only while the fragment is still added and not
                    // detached.
                    if(FragmentUpload.this.isAdded() && !FragmentUpload.this.isDetached())
                        btn_localization.setText(result);
                }
            });
        } else
            btn_localization.setText(R.string.btn_loc_none);
    }
}
