/*
 * Text field that asks the Google Places autocomplete web service for suggestions as the user
 * types, then resolves a chosen suggestion to coordinates through the Places details service. Each
 * text change made while the field is focused and silentChanges is false starts an
 * AutoCompleteTask on a background thread, and its onPostExecute replaces the adapter's list on
 * the UI thread. Picking a row hands that prediction map to the address listeners. A caller then
 * passes the map to resolvePlace, whose ResolvePlaceTask gives place listeners a LatLng or null. A
 * clear icon on the right edge empties the field and notifies clear listeners.
 */
package pap.appli.navilium3;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Un autocompleteTextView qui communique directement avec l'API de Google pour proposer des
 * suggestions.
 * Appeler resolvePlace(HashMap<String, String>) lorsqu'une adresse est sélectionnée pour obtenir ses coordonnées.
 */
public class GoogleAutocompleteTextView extends AppCompatAutoCompleteTextView {
    Context context;
    /**
     * Alias of this, used inside the listeners and the anonymous TextWatcher below, where this
     * would mean the watcher.
     */
    GoogleAutocompleteTextView textView;

    GACAdapter adapter;
    /**
     * Only the most recently started task is kept; each request builds a new task because an
     * AsyncTask instance can execute only once.
     */
    AutoCompleteTask autoCompleteTask;
    ResolvePlaceTask resolvePlaceTask;

    /**
     * Listeners are called in the order they were added, always from the UI thread (click handler
     * or onPostExecute).
     */
    ArrayList<OnAddressSelectedListener> onAddressSelectedListeners = new ArrayList<>();
    ArrayList<OnPlaceResolvedListener> onPlaceResolvedListeners = new ArrayList<>();
    ArrayList<OnClearListener> onClearListeners = new ArrayList<>();

    // si true, les changements de texte ne déclenchent pas l'autocomplétion
    boolean silentChanges = false;

    /**
     * Sent as the sessiontoken parameter with both the autocomplete and the details requests, so
     * the requests made between two focus gains share one token.
     */
    String sessionToken;
    /**
     * Right-hand clear icon; if the resource yields null, no touch handler is installed and the
     * icon never shows.
     */
    Drawable img_clear;


    public GoogleAutocompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        textView = this;
        // Set here as well, so requests made before any focus change still carry a token.
        sessionToken = UUID.randomUUID().toString();

        adapter = new GACAdapter();
        setAdapter(adapter);

        // Each focus gain starts a new session with a fresh random UUID.
        setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                sessionToken = UUID.randomUUID().toString();
        });

        // With a threshold of 1, the dropdown may open after a single typed character.
        setThreshold(1);

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is refreshed on every change, including changes made by code or
                // while silent.
                updateClearButton();
                // Changes made by code while unfocused, or with silentChanges set, do not query
                // the service.
                if (textView.hasFocus() && !GoogleAutocompleteTextView.this.silentChanges) {
                    autoCompleteTask = new AutoCompleteTask();
                    autoCompleteTask.execute(s.toString());
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        setOnItemClickListener((parent, view, position, id) -> {
            Utils.hideKeyboard(textView);
            // The item is the HashMap that parseGooglePlaces built and the adapter returns from
            // getItem.
            HashMap<String, String> address = (HashMap<String, String>)parent.getItemAtPosition(position);

            for (OnAddressSelectedListener l : onAddressSelectedListeners) {
                l.onAddressSelected(address);
            }
        });

        // Bounds must be set by hand because setCompoundDrawables, unlike its WithIntrinsicBounds
        // variant, draws a drawable at its own bounds.
        img_clear = ActivityCompat.getDrawable(context, R.drawable.clear_text);
        if (img_clear != null) {
            img_clear.setBounds(0, 0, img_clear.getIntrinsicWidth(), img_clear.getIntrinsicHeight());
            updateClearButton();
            setOnTouchListener((v, event) -> {
                // Index 2 is the right drawable, which is non-null only while updateClearButton
                // shows the icon.
                if (textView.getCompoundDrawables()[2] != null)
                {
                    // Hit test on the icon's horizontal band. Example: width 600, right padding 20
                    // and icon width 48 accept x strictly between 532 and 580.
                    if(event.getX() > textView.getWidth() -
                            textView.getPaddingRight() - img_clear.getIntrinsicWidth() && event.getX() < textView.getWidth() -
                            textView.getPaddingRight())
                    {
                        // The field is cleared only on finger lift. Down and move events inside
                        // the band are still consumed, so the text field itself never reacts to
                        // touches on the icon.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Reports the click so accessibility services see the touch as a
                            // click.
                            v.performClick();
                            textView.setText("");
                            textView.setSelection(0,0);
                            updateClearButton();

                            for (OnClearListener l : onClearListeners) {
                                l.onCleared();
                            }
                        }
                        return true;
                    }
                    else
                        return false;
                }
                else
                    return false;
            });
        }

    }

    /**
     * Shows the icon only when there is text, and keeps the left, top and bottom drawables
     * unchanged.
     */
    private void updateClearButton() {
        if (getText().length() > 0) {
            setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], img_clear, getCompoundDrawables()[3]);
        } else {
            setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], null, getCompoundDrawables()[3]);
        }
    }

    /**
     * Listener utilisé pour repérer lorsque l'utilisateur choisit une adresse
     */
    public interface OnAddressSelectedListener {
        void onAddressSelected(HashMap<String, String> address);
    }

    /**
     * Ajoute un listener pour réceptionner le choix d'une adresse
     */
    public void addOnAddressSelectedListener(OnAddressSelectedListener listener) {
        onAddressSelectedListeners.add(listener);
    }

    /**
     * Résolution des coordonnées de l'adresse.
     * Les listeners reçoivent les coordonnées, ou null si la résolution a échoué.
     * @param address Une adresse de la liste passée à OnAddressSelectedListener.onAddressSelected
     */
    public void resolvePlace(HashMap<String, String> address) {
        // Uses the "reference" value that parseGooglePlaces stores in each prediction map.
        resolvePlaceTask = new ResolvePlaceTask();
        resolvePlaceTask.execute(address.get("reference"));
    }

    /**
     * Callback appelé lorsque un rendu de position prend fin
     */
    public interface OnPlaceResolvedListener {
        void onPlaceResolved(LatLng latLng);
    }

    /**
     * Ajoute un listener pour l'évènement de résolution d'adresse
     */
    public void addOnPlaceResolvedListener(OnPlaceResolvedListener listener) {
        onPlaceResolvedListeners.add(listener);
    }

    public interface OnClearListener {
        void onCleared();
    }

    public void addOnClearListener(OnClearListener listener) {
        onClearListeners.add(listener);
    }

    @Override
    protected CharSequence convertSelectionToString(Object object) {
        // The description of the chosen prediction becomes the field's text after a selection.
        return ((HashMap<String, String>)object).get("description");
    }

    /**
     * Its Filter returns null and publishes nothing, so the view's own filtering never changes the
     * list. Rows come only from AutoCompleteTask writing places and calling notifyDataSetChanged.
     */
    private class GACAdapter extends BaseAdapter implements Filterable {
        /**
         * Null before the first result, and also when a task returns null; getCount then reports 0
         * rows.
         */
        List<HashMap<String, String>> places = null;
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                return null;
            }
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            }
        };

        @Override
        public int getCount() {
            return (places != null) ? places.size() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.autocomplete_google, parent, false);
            }

            TextView lbl_text = convertView.findViewById(R.id.lbl_text);
            lbl_text.setTypeface(Utils.getFontNavilium(context));
            // places is non-null here, since rows are requested only for positions below getCount,
            // which is 0 while places is null.
            lbl_text.setText(places.get(position).get("description"));

            return convertView;
        }

        @Override
        public Object getItem(int position) {
            return (places != null) ? places.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0; items are told apart by position only.
            return 0;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }
    }

    private class AutoCompleteTask extends AsyncTask<String, Void, List<HashMap<String, String>>> {
        @Override
        protected List<HashMap<String, String>> doInBackground(String... args) {
            try {
                // The typed text is URL-encoded as UTF-8 so spaces and accents survive in the
                // query string.
                String s = "https://maps.googleapis.com/maps/api/place/autocomplete/json?input=" + URLEncoder.encode(args[0], "utf-8");
                s += "&key="+context.getString(R.string.GOOGLE_HTTP_KEY);
                // A null download result is passed on, and parseGooglePlaces turns it into an
                // empty list.
                JSONObject result = Utils.downloadJSON(s+"&sessiontoken="+sessionToken);
                return parseGooglePlaces(result);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * A prediction lacking description, id or reference is skipped on its own by the inner
         * catch. A missing predictions array, or any other error, gives an empty list through the
         * outer catch. Example: five predictions with the third lacking "reference" yields four
         * entries.
         */
        private List<HashMap<String, String>> parseGooglePlaces(JSONObject result) {
            if (result != null) {
                try {
                    JSONArray jsonPlaceList = result.getJSONArray("predictions");
                    int len = jsonPlaceList.length();
                    List<HashMap<String, String>> placesList = new ArrayList<>(len);

                    for (int i = 0; i < len; i++) {
                        try {
                            HashMap<String, String> place;
                            JSONObject googlePlace = (JSONObject) jsonPlaceList.get(i);
                            place = new HashMap<>();
                            place.put("description", googlePlace.getString("description"));
                            place.put("_id", googlePlace.getString("id"));
                            place.put("reference", googlePlace.getString("reference"));

                            placesList.add(place);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return placesList;
                } catch (Exception e) {
                    Log.e("Navilium", "JSON Parse error", e);
                }
            }
            return new ArrayList<>(0);
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> list) {
            // Replaces the whole list with this task's result and redraws the dropdown.
            adapter.places = list;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads result.geometry.location from the details response. A null response or any missing
     * level gives null, and listeners still receive that null.
     */
    private class ResolvePlaceTask extends AsyncTask<String, Void, LatLng> {
        @Override
        protected LatLng doInBackground(String... args) {
            String url = "https://maps.googleapis.com/maps/api/place/details/json?reference=" + args[0];
            url += "&key="+context.getString(R.string.GOOGLE_HTTP_KEY);
            JSONObject result = Utils.downloadJSON(url+"&sessiontoken="+sessionToken);
            if (result != null) {
                try {
                    JSONObject location = result.getJSONObject("result").getJSONObject("geometry").getJSONObject("location");
                    return new LatLng( location.getDouble("lat"), location.getDouble("lng") );
                } catch (Exception e) {
                    Log.e("Navilium", "Resolve Place Task", e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(LatLng latLng) {
            // Every registered listener is called, including when resolution failed and latLng is
            // null.
            for (OnPlaceResolvedListener l : onPlaceResolvedListeners) {
                l.onPlaceResolved(latLng);
            }
        }
    }
}
