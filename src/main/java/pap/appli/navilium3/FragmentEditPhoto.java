/*
 * Edits one photo's metadata: rotation, year and month, caption, category, location and credits.
 * The form is pre-filled from passedImageData and passedPhoto, which must be set before initViews
 * runs. Each editable value keeps an old copy taken at load time. On save, only fields that differ
 * produce a request, and the requests go out one after another, each sent from the previous
 * response. The error count picks the toast; unless every request failed, the parent FragmentPhoto
 * is flagged and the screen closes. Location edits go through ActivityMapLocator, come back in
 * onActivityResult, and setLocation reverse-geocodes them into the button label.
 */
package pap.appli.navilium3;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/*
Layout: fragment_edit_photo.xml

Input:
- passedPhoto: bitmap
- passedImageData: JSONObject
*/

public class FragmentEditPhoto extends PushedFragment {

    Bitmap passedPhoto;
    JSONObject passedImageData;
    /**
     * Server id of the image, sent with every change request.
     */
    int imgId;

    /**
     * Accumulated rotation in degrees, always one of 0, 90, 180 or 270.
     */
    int rotation = 0;
    int year;
    int month;
    int category;

    ImageView img_photo;
    ImageButton btn_rotate;
    Button btn_month;
    Button btn_year;
    EditText tv_title;
    Button btn_category;
    View grp_location;
    Button btn_localization;
    EditText tv_credits;
    Button btn_save;

    /**
     * Snapshot taken at load, compared on save to decide which change requests to send.
     */
    int oldYear;
    int oldMonth;
    String oldTitle;
    int oldCategory;
    String oldCredits;
    double oldLat;
    double oldLng;
    /**
     * Current coordinates. With no location both these and oldLat/oldLng stay 0, so no location
     * request is built.
     */
    double lat;
    double lng;

    @Override
    protected void initViews(Bundle savedInstanceState)
    {
        super.initViews(savedInstanceState);
        Utils.applyFontToAll(layout, Utils.getFontNavilium(getContext()));
        img_photo = layout.findViewById(R.id.img_photo);
        btn_rotate = layout.findViewById(R.id.btn_rotate);
        btn_month = layout.findViewById(R.id.btn_month);
        btn_year = layout.findViewById(R.id.btn_year);
        tv_title = layout.findViewById(R.id.tv_title);
        btn_category = layout.findViewById(R.id.btn_category);
        grp_location = layout.findViewById(R.id.grp_location);
        btn_localization = layout.findViewById(R.id.btn_localization);
        tv_credits = layout.findViewById(R.id.tv_credits);
        btn_save = layout.findViewById(R.id.btn_save);

        imgId = passedImageData.optInt("id");
        img_photo.setImageBitmap(passedPhoto);

        btn_rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Four clicks go 90, 180, 270, then back to 0, and at 0 no rotate request is sent.
                rotation = (rotation + 90) % 360;
                img_photo.setRotation(rotation);
            }
        });

        // date
        if (passedImageData.optInt("datedBy", 0) <= 0) {
            // date not set
            btn_year.setText(R.string.btn_year_unset);
            btn_year.setEnabled(false);
            btn_year.setAlpha(0.35f);
            btn_month.setVisibility(View.INVISIBLE);
        }
        else {
            String date = Utils.getImageDate(passedImageData, true);
            int ind = date.indexOf(' ');
            // With a space, the text before it is looked up in CONST.MONTHS_REDUCED for the month
            // index and the text after it is parsed as the year. Without a space the whole text is
            // the year and month becomes 12, so CONST.MONTHS needs an entry at index 12. parseInt
            // throws on a non-numeric year.
            if (ind != -1) { month = Arrays.asList(CONST.MONTHS_REDUCED).indexOf(date.substring(0, ind)); year = Integer.parseInt(date.substring(ind + 1)); }
            else          { month = 12; year = Integer.parseInt(date); }
            oldMonth = month;
            oldYear = year;
            btn_month.setText(CONST.MONTHS[month]);
            btn_year.setText(String.valueOf(year));
            btn_month.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setupDateDialog();
                }
            });
            btn_year.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setupDateDialog();
                }
            });
        }

        // name
        oldTitle = passedImageData.optString("caption");
        tv_title.setText(oldTitle);

        // category
        category = Arrays.asList(CONST.CATEGORIES).indexOf(passedImageData.optString("category"));
        oldCategory = category;
        btn_category.setText(passedImageData.optString("category"));
        btn_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) return;
                View dialog = View.inflate(getActivity(), R.layout.dialog_picker_category, null);
                final NumberPicker pick_category = dialog.findViewById(R.id.pick_category);
                Utils.setupPicker_category(pick_category, category);
                new AlertDialog.Builder(getActivity())
                    .setTitle("Catégorie de la photo")
                    .setView(dialog)
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The picker value is used directly as an index into CONST.CATEGORIES.
                            category = pick_category.getValue();
                            btn_category.setText(CONST.CATEGORIES[category]);
                        }
                    })
                    .show();
            }
        });

        // location
        if (passedImageData.optInt("locatedBy", 0) > 0) {
            oldLat = passedImageData.optDouble("latitude");
            oldLng = passedImageData.optDouble("longitude");
            setLocation(new LatLng(oldLat, oldLng));
            grp_location.setVisibility(View.VISIBLE);
            btn_localization.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), ActivityMapLocator.class);
                    // The current, possibly already edited, coordinates are passed to the locator
                    // along with EXTRA_REQ set to true.
                    intent.putExtra(ActivityMapLocator.EXTRA_LAT, lat).putExtra(ActivityMapLocator.EXTRA_LNG, lng).putExtra(ActivityMapLocator.EXTRA_REQ, true);
                    startActivityForResult(intent, CONST.REQUEST_CODE_MAP_LOCATOR);
                }
            });
        } else {
            grp_location.setVisibility(View.GONE);
        }

        // credits
        oldCredits = passedImageData.optString("credits");
        // A JSON null arrives as the text "null". Mapping it to empty keeps it off the field and
        // lets an untouched field equal oldCredits.
        if (oldCredits.equals("null")) oldCredits = "";
        tv_credits.setText(oldCredits);

        // save button
        btn_save.setOnClickListener(new View.OnClickListener() {
            // These live on the listener object and persist across clicks; the list is cleared and
            // rebuilt on each save.
            ArrayList<Pair<String, JSONObject>> requests = new ArrayList<>();
            int numErr;

            @Override
            public void onClick(View v) {
                String name = tv_title.getText().toString();
                // A title under 3 characters blocks saving before any request is built.
                if (name.length() < 3) {
                    Toast.makeText(getContext(), "Titre trop court!", Toast.LENGTH_SHORT).show();
                    return;
                }

                requests.clear();

                if (rotation > 0)
                    requests.add(new Pair<>("session/rotateImage", js.make("imgId", imgId, "rotation", rotation)));
                if (year != oldYear || month != oldMonth)
                    requests.add(new Pair<>("session/changeDate", js.make("imgId", imgId, "date", String.format("%s %s", year, month))));
                if (!tv_title.getText().toString().equals(oldTitle))
                    requests.add(new Pair<>("session/changeCaption", js.make("imgId", imgId, "caption", tv_title.getText().toString())));
                if (category != oldCategory)
                    requests.add(new Pair<>("session/changeCategory", js.make("imgId", imgId, "category", CONST.CATEGORIES[category])));
                if (lat != oldLat || lng != oldLng)
                    requests.add(new Pair<>("session/changeLocation", js.make("imgId", imgId, "lat", lat, "lng", lng)));
                if (!tv_credits.getText().toString().equals(oldCredits))
                    requests.add(new Pair<>("session/changeCredits", js.make("imgId", imgId, "credits", tv_credits.getText().toString())));

                // With nothing changed the screen closes without any request.
                if (requests.size() == 0) { // no change
                    goBack();
                    return;
                }

                Utils.startLoading(getContext());
                // Disabling the button keeps a second click from starting another chain over the
                // same list while one runs.
                btn_save.setEnabled(false);
                numErr = 0;

                sendReq(0);
            }

            void sendReq(final int index) {
                // Each call sends request `index`, and its response triggers the next call. With
                // three requests the calls are 0, 1, 2, and index 3 reaches done exactly once.
                if (index >= requests.size()) { done(); return; }
                String url = requests.get(index).first;
                JSONObject data = requests.get(index).second;
                requestServer(url, data, new RequestManager.RequestCallback() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Any response containing "err" counts as a failure, and the chain
                        // continues either way.
                        if (response.has("err")) numErr++;
                        sendReq(index+1);
                    }
                });
            }

            void done() {
                Utils.stopLoading();
                btn_save.setEnabled(true);
                if (!isAdded()) return;
                if (numErr > 0) {
                    // When every request failed, the screen stays open and the parent is not
                    // flagged.
                    if (numErr == requests.size()) {
                        Toast.makeText(getContext(), "Impossible de modifier les informations", Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(getContext(), "Certaines modifications n'ont pas pu être modifiées", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), "Modifications appliquées avec succès!", Toast.LENGTH_LONG).show();
                }
                // After partial or full success, the parent FragmentPhoto is flagged through
                // bDirty and bTriggerModified before going back.
                if (parent instanceof FragmentPhoto) {
                    ((FragmentPhoto)parent).bDirty = true;
                    ((FragmentPhoto)parent).bTriggerModified = true;
                }
                goBack();
            }
        });

    }

    /**
     * Shared by the month and year buttons. Both pickers start at the current values, and only OK
     * applies them.
     */
    void setupDateDialog() {
        if (getActivity() == null) return;
        View dialog = View.inflate(getActivity(), R.layout.dialog_picker_year_month, null);
        final NumberPicker pick_month = dialog.findViewById(R.id.pick_month);
        Utils.setupPicker_month(pick_month, month);
        final NumberPicker pick_year = dialog.findViewById(R.id.pick_year);
        Utils.setupPicker_year(pick_year, year, false);
        new AlertDialog.Builder(getActivity())
            .setTitle("Date de la photo")
            .setView(dialog)
            .setCancelable(true)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    month = pick_month.getValue();
                    btn_month.setText(CONST.MONTHS[month]);
                    year = pick_year.getValue();
                    btn_year.setText(String.valueOf(year));
                }
            })
            .show();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == CONST.REQUEST_CODE_MAP_LOCATOR) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // -1001 lies outside any valid coordinate, so a value at or below -1000 is
                    // treated as missing.
                    double lat = data.getDoubleExtra(ActivityMapLocator.EXTRA_LAT, -1001);
                    double lng = data.getDoubleExtra(ActivityMapLocator.EXTRA_LNG, -1001);
                    if (lat > -1000 && lng > -1000) {
                        setLocation(new LatLng(lat, lng));
                        return;
                    }
                }
                // setLocation returns at once on null, so a result without valid coordinates
                // leaves the location unchanged.
                setLocation(null);
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    void setLocation(LatLng loc) {
        if (loc == null) return;
        lat = loc.latitude;
        lng = loc.longitude;
        // The placeholder shows until the geocoder callback replaces it.
        btn_localization.setText("[...]");

        Utils.reverseGeocode(getActivity(), null, loc.latitude, loc.longitude, getString(R.string.btn_loc_unknown), new GeocoderCallback() {
            @Override
            public void run() {
                // The geocoder answers asynchronously and may arrive after the fragment has left
                // the screen.
                if (!isAdded() || isDetached()) return;
                btn_localization.setText(result);
            }
        });

    }

    @Override
    protected int getLayout() { return R.layout.fragment_edit_photo; }

    @Override
    public int getTitle() { return R.string.title_edit_photo; }

}
