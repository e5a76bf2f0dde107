/*
 * Runs a live user search. Each edit of the text field is trimmed; when it is longer than one
 * character, the matching users come from an in-memory cache or from the search/autoUsers
 * endpoint. The returned JSON array fills a grid, and tapping a cell opens that user's gallery.
 * The text watcher, the server callback, the adapter and the click listener all share the results
 * field, and each change to it is followed by notifyDataSetChanged.
 */
package pap.appli.navilium3;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentSearchUser extends MainFragmentBase {
	TextView tv_search;
	GridView cont_results;
	
	/**
	 * Keyed by the trimmed query. Entries are only added here, so the cache lasts as long as the
	 * fragment instance.
	 */
	HashMap<String, JSONArray> cache = new HashMap<>();
	JSONArray results;
	ResultsAdapter resultsAdapter;
	
	@Override
	public int getTitle() { return R.string.title_search_user; }
	
	@Override
	protected int getLayout() { return R.layout.fragment_search_user; }
	
	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
		
		tv_search = layout.findViewById(R.id.tv_search);
		cont_results = layout.findViewById(R.id.cont_results);
		
		tv_search.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				final String val = tv_search.getText().toString().trim();
				// Queries of zero or one character, such as "a", clear the grid without sending a
				// request.
				if (val.length() <= 1) {
					results = new JSONArray();
					resultsAdapter.notifyDataSetChanged();
				} else if (cache.containsKey(val)) {
					results = cache.get(val);
					resultsAdapter.notifyDataSetChanged();
				} else {
					// optJSONArray gives null when the reply has no "users" array. That null can
					// be cached and later shown, and getCount then reports zero items.
					requestServer("search/autoUsers", js.make("input", val), new RequestManager.RequestCallback() {
						public void onResponse(JSONObject response) {
							// On error, the current results stay as they are.
							// A reply to a query the field no longer holds is only cached.
							if (!response.has("err")) {
								cache.put(val, response.optJSONArray("users"));
								if (!val.equals(tv_search.getText().toString().trim())) return;
								results = response.optJSONArray("users");
								resultsAdapter.notifyDataSetChanged();
							}
						}
					});
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		resultsAdapter = new ResultsAdapter();
		cont_results.setAdapter(resultsAdapter);
		cont_results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FragmentUserGallery fragment = new FragmentUserGallery();
				// position indexes straight into the current results. optInt gives 0 when the
				// entry has no "id". The id is set before the fragment is pushed.
				fragment.passedUserId = results.optJSONObject(position).optInt("id");
				main.pushFragment(fragment);
			}
		});
	}
	
	/**
	 * Reads the shared results field directly rather than holding its own copy. A null array
	 * counts as zero items.
	 */
	class ResultsAdapter extends BaseAdapter {
		public int getCount() { return results != null ? results.length() : 0; }
		public Object getItem(int pos) { return results != null ? results.optJSONObject(pos) : null; }
		public long getItemId(int pos) { return 0; }
		public View getView(int position, View view, ViewGroup parent) {
			JSONObject userObj = results.optJSONObject(position);
			if (userObj == null) return null;
			
			// Reuses a recycled cell when the grid provides one and inflates a new cell only
			// otherwise.
			if (view == null) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_user, parent, false);
			}
			
			CustomNetworkImageView img = view.findViewById(R.id.img_profile);
			// profilePicId defaults to 0 when the user object lacks it.
			Utils.loadProfilePicInto(img, userObj.optInt("id"), userObj.optInt("profilePicId", 0));
			
			TextView lbl_name = view.findViewById(R.id.lbl_name);
			// The format string receives the first name, then the last name; optString turns a
			// missing name into an empty string.
			lbl_name.setText(String.format(getString(R.string.user_full_name), userObj.optString("firstName"), userObj.optString("lastName")));
			
			return view;
		}
	}
}
