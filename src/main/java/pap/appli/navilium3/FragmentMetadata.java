/*
 * Lets the user keep or drop a passed date and location, each shown as a pre-checked checkbox
 * added to cont_scroll. The caller sets passedDate and passedLoc before the views are built.
 * Validate hands the checked values to the parent FragmentUpload and goes back.
 */
package pap.appli.navilium3;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.LatLng;

public class FragmentMetadata extends PushedFragment {
	
	CheckBox opt_date;
	CheckBox opt_location;
	
	Button btn_cancel;
	Button btn_validate;
	
	LinearLayout cont_scroll;
	
	
	// options to display
	DateTime passedDate;
	/**
	 * Either may be null; then no checkbox is created and validate reports null for that option.
	 */
	LatLng passedLoc;
	
	
	@Override
	protected int getLayout() {
		return R.layout.fragment_metadata;
	}
	
	@Override
	public int getTitle() {
		return R.string.title_metadata;
	}
	
	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
		
		cont_scroll = layout.findViewById(R.id.cont_scroll);
		
		btn_cancel = layout.findViewById(R.id.btn_cancel);
		btn_validate = layout.findViewById(R.id.btn_validate);
		
		if (passedDate != null) {
			opt_date = createOption("Date: le " + passedDate.day + ' ' + CONST.MONTHS[passedDate.month] + ' ' + passedDate.year);
		}
		
		if (passedLoc != null) {
			opt_location = createOption("Lieu: [...]");
			// The location label starts as a placeholder and is replaced when reverse geocoding
			// calls back, if the fragment is still attached.
			Utils.reverseGeocode(getActivity(), null, passedLoc.latitude, passedLoc.longitude, "", new GeocoderCallback() {
				@Override
				public void run() {
					if (!isAdded() || isDetached()) return;
					
					if (result.isEmpty()) {
						// Without a place name, the first four characters of each coordinate are
						// shown, so 48.8566 becomes "48.8".
						String coord = "Coordonnées: " + String.valueOf(passedLoc.latitude).substring(0, 4) + ", " + String.valueOf(passedLoc.longitude).substring(0, 4);
						opt_location.setText(coord);
					}
					else {
						opt_location.setText(result);
					}
				}
			});
		}
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		btn_validate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// return the chosen metadata
				((FragmentUpload) parent).acceptMetadata((opt_date != null && opt_date.isChecked() ? passedDate : null), (opt_location != null && opt_location.isChecked() ? passedLoc : null));
				
				goBack();
			}
		});
	}
	
	CheckBox createOption(String txt) {
		CheckBox opt = new CheckBox(getContext());
		Utils.applyTextAppearance(opt, R.style.lbl_med);
		opt.setTypeface(Utils.getFontNavilium(getContext()));
		opt.setText(txt);
		opt.setChecked(true);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// A 4 dp bottom margin is converted to pixels, for example 8 px at density 2.0.
		lp.setMargins(0, 0, 0, (int)(4 * getResources().getDisplayMetrics().density));
		
		cont_scroll.addView(opt, lp);
		
		return opt;
	}
}
