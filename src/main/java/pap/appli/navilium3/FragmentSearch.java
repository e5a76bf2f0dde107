/*
 * Builds a search form from a start address, up to three waypoint rows, a destination, interest
 * text, one category and a year range, then sends the result to the map screen. Each time the
 * fragment appears, onFragmentAppearing copies the shared SearchParams.global into localParams and
 * fills the fields from it. The category dialog and the search button edit only localParams.
 * Pressing search rebuilds localParams from the fields and copies it back into SearchParams.global
 * only when an address or interest text is present; it then sets SearchParams.bFromSearch and
 * selects the map item. initViews binds the views that onFragmentAppearing later fills.
 */
package pap.appli.navilium3;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class FragmentSearch extends MainFragmentBase {
	// same but with "all categories" entry too
	static String[] CATEGORIES_ALL = new String[CONST.CATEGORIES.length+1];
	static {
		CATEGORIES_ALL[0] = "toutes";
		System.arraycopy(CONST.CATEGORIES, 0, CATEGORIES_ALL, 1, CONST.CATEGORIES.length);
	}
	
	GoogleAutocompleteTextView gtv_start, gtv_destination;
	List<GoogleAutocompleteTextView> gtv_waypoints = new ArrayList<>();
	ImageButton btn_addwp;
	TextView tv_interests;
	Button btn_category;
	NumberPicker pick_year1, pick_year2;
	Button btn_search;
	
	/**
	 * Working copy edited by the form; it reaches SearchParams.global only when a search passes
	 * the check at the end of the search click.
	 */
	SearchParams localParams = new SearchParams();
	
	@Override
	public int getTitle() { return R.string.title_search; }
	@Override
	protected int getLayout() { return R.layout.fragment_search; }
	
	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
		
		// apply navilium font
		Utils.applyFontToAll(layout, Utils.getFontNavilium(getContext()));
		
		gtv_start = layout.findViewById(R.id.gtv_start);
		gtv_destination = layout.findViewById(R.id.gtv_destination);
		btn_addwp = layout.findViewById(R.id.btn_addwp);
		tv_interests = layout.findViewById(R.id.tv_interests);
		btn_category = layout.findViewById(R.id.btn_category);
		pick_year1 = layout.findViewById(R.id.pick_year1);
		pick_year2 = layout.findViewById(R.id.pick_year2);
		btn_search = layout.findViewById(R.id.btn_search);
		
		gtv_waypoints.add(layout.findViewById(R.id.gtv_wp1));
		gtv_waypoints.add(layout.findViewById(R.id.gtv_wp2));
		gtv_waypoints.add(layout.findViewById(R.id.gtv_wp3));
		
		btn_addwp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Counts visible waypoint rows up to the first hidden one, shows that row, and
				// hides the button once all rows are shown. Example: row 1 visible, rows 2 and 3
				// gone gives i=1, so row 2 is shown and i becomes 2, which is under 3, so the
				// button stays. The next click shows row 3 and hides the button. Rows are taken to
				// be revealed in order.
				int i = 0;
				for (GoogleAutocompleteTextView gtv : gtv_waypoints) {
					if (((View) gtv.getParent()).getVisibility() == View.GONE) break;
					i++;
				}
				if (i < gtv_waypoints.size()) {
					((View) gtv_waypoints.get(i).getParent()).setVisibility(View.VISIBLE);
					i++;
				}
				if (i >= gtv_waypoints.size())
					btn_addwp.setVisibility(View.INVISIBLE);
			}
		});
		
		btn_category.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (getActivity() == null) return;
				View view = View.inflate(getActivity(), R.layout.dialog_picker_category, null);
				final NumberPicker pick_category = view.findViewById(R.id.pick_category);
				Utils.setupPicker_labels(pick_category, CATEGORIES_ALL, 0);
				
				new AlertDialog.Builder(getActivity())
					.setTitle("Catégorie de la photo")
					.setView(view)
					.setCancelable(true)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// A value of 0 selects every category; any other value keeps only
							// index sel-1. For example, sel=3 leaves only categories[2] true.
							int sel = pick_category.getValue();
							for (int i=0;i<localParams.categories.length;++i)
								localParams.categories[i] = (sel == 0) || (i == sel-1);
							btn_category.setText(CATEGORIES_ALL[sel]);
						}
					}).show();
			}
		});
		
		Utils.setupPicker_year(pick_year1, CONST.YEAR_START, false);
		Utils.setupPicker_year(pick_year2, CONST.CURRENT_DATE.year, false);
		
		btn_search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Collects addresses in the order start, waypoints, destination and skips blank
				// fields. The first becomes addr1, the last becomes addr2 and any in between
				// become waypoints. Example: a blank start, waypoint "A" and destination "B" give
				// addr1 "A", addr2 "B" and no waypoints. A single address sets only addr1.
				List<String> addresses = new ArrayList<>();
				if (gtv_start.getText().toString().trim().length() > 0)
					addresses.add(gtv_start.getText().toString().trim());
				for (GoogleAutocompleteTextView gtv : gtv_waypoints)
					if (gtv.getText().toString().trim().length() > 0)
						addresses.add(gtv.getText().toString().trim());
				if (gtv_destination.getText().toString().trim().length() > 0)
					addresses.add(gtv_destination.getText().toString().trim());
				
				localParams.addr1 = (addresses.size() > 0) ? addresses.get(0) : null;
				localParams.addr2 = null;
				localParams.waypoints.clear();
				if (addresses.size() >= 2) {
					localParams.addr2 = addresses.get(addresses.size()-1);
					for (int i=1;i<addresses.size()-1;++i)
						localParams.waypoints.add(addresses.get(i));
				}
				// Resetting coords stops any coordinate copied in from the global params from
				// carrying into this search.
				localParams.coords = null;
				localParams.interests = tv_interests.getText().toString();
				Utils.hideKeyboard(tv_interests);
				
				// Taking the min and max keeps year1 <= year2 even when the pickers are reversed;
				// for example, 2010 and 1990 give 1990 to 2010.
				localParams.year1 = Math.min(pick_year1.getValue(), pick_year2.getValue());
				localParams.year2 = Math.max(pick_year1.getValue(), pick_year2.getValue());
				
				// addr1 is null only when every address field was blank. A category or year range
				// alone is not enough to search.
				if (Utils.stringNullOrEmpty(localParams.addr1) && Utils.stringNullOrEmpty(localParams.interests)) {
					Toast.makeText(getActivity(), "Remplir au moins un champ de recherche !", Toast.LENGTH_LONG).show();
					return;
				}
				
				SearchParams.global.copyFrom(localParams);
				SearchParams.bFromSearch = true;
				main.selectItem(R.id.nav_map); // show the map with the new search values
			}
		});
	}
	
	@Override
	public void onFragmentAppearing() {
		super.onFragmentAppearing();
		
		localParams.copyFrom(SearchParams.global);
		
		// put values in fields
		gtv_start.setText(localParams.addr1);
		gtv_destination.setText(localParams.addr2);
		// A row holding a stored waypoint is filled and shown; any other row is emptied and
		// hidden. btn_addwp is set on every pass, so the last row decides: the button ends hidden
		// only when all three rows hold waypoints.
		for (int i=0;i<gtv_waypoints.size();++i) {
			if (i < localParams.waypoints.size()) {
				gtv_waypoints.get(i).setText(localParams.waypoints.get(i));
				((View) gtv_waypoints.get(i).getParent()).setVisibility(View.VISIBLE);
				btn_addwp.setVisibility(View.INVISIBLE);
			} else {
				gtv_waypoints.get(i).setText("");
				((View) gtv_waypoints.get(i).getParent()).setVisibility(View.GONE);
				btn_addwp.setVisibility(View.VISIBLE);
			}
		}
		
		tv_interests.setText(localParams.interests);
		
		// find what category text to show
		int countCats = 0;
		int lastCat = -1;
		for (int i=0;i<localParams.categories.length;++i) {
			if (localParams.categories[i]) {
				++countCats;
				lastCat = i;
			}
		}
		if (countCats == 1)
			btn_category.setText(CATEGORIES_ALL[lastCat+1]);
		else if (countCats == CONST.CATEGORIES.length || countCats == 0)
			btn_category.setText(CATEGORIES_ALL[0]);
		else
			btn_category.setText(R.string.btn_cat_multiple);
		
		// The pickers were set up in initViews, and this sets them to the stored years.
		pick_year1.setValue(localParams.year1);
		pick_year2.setValue(localParams.year2);
	}
}
