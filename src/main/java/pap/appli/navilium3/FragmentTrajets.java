/*
 * Lists the user's saved routes in a grid and lets each one be renamed, deleted or opened on the
 * map. Each time the fragment appears, a "user/trajets" request replaces the shared trajets array.
 * The inner adapter reads that array directly for its count and rows, so every change ends with
 * notifyDataSetChanged. Tapping a row opens a dialog whose buttons act on the clicked JSON object:
 * rename and delete go through server requests and then edit that object or the array in place,
 * while the map button copies the route into the global search parameters and switches to the map
 * screen.
 */
package pap.appli.navilium3;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentTrajets extends MainFragmentBase {

	GridView cont_trajets;
	TrajetsAdapter trajetsAdapter;

	/**
	 * Stays null until the first successful load, and the adapter reports zero items in that
	 * state.
	 */
	JSONArray trajets;

	@Override
	protected int getLayout() {
		return R.layout.fragment_trajets;
	}

	@Override
	public int getTitle() {
		return R.string.title_trajets;
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);

		cont_trajets = layout.findViewById(R.id.cont_trajets);
		cont_trajets.setAdapter(trajetsAdapter = new TrajetsAdapter());
		cont_trajets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
				// Clicks only arrive for rows the adapter reported, so trajets is non-null here; a
				// missing object or a detached activity ends the click silently.
				final JSONObject trajet = trajets.optJSONObject(position);
				if (getActivity() == null || trajet == null)
					return;
				final AlertDialog dialog;

				View v = View.inflate(getActivity(), R.layout.dialog_trajet, null);
				final EditText tv_name = v.findViewById(R.id.tv_name);
				ImageButton btn_save = v.findViewById(R.id.btn_save);
				ImageButton btn_delete = v.findViewById(R.id.btn_delete);
				Button btn_gotoMap = v.findViewById(R.id.btn_gotoMap);

				tv_name.setText(trajet.optString("name"));

				dialog = new AlertDialog.Builder(getActivity())
						.setView(v)
						.setNegativeButton(R.string.btn_cancel, null)
						.show();

				btn_save.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A blank name puts the stored name back in the field, and an unchanged
						// name skips the request entirely.
						final String name = tv_name.getText().toString().trim();
						if (name.isEmpty()) {
							tv_name.setText(trajet.optString("name"));
							return;
						}
						if (name.equals(trajet.optString("name")))
							return;
						Utils.startLoading(getContext());
						requestServer("session/renameTrajet", js.make("id", trajet.optInt("id"), "name", name), new RequestManager.RequestCallback() {
							@Override
							public void onResponse(JSONObject jo) {
								// The spinner is stopped before the isAdded check, so it is
								// cleared even when the fragment has already left.
								Utils.stopLoading();
								if (!isAdded())
									return;
								if (showError(jo))
									return;

								dialog.dismiss();

								// The local object is changed only after the server accepted the
								// rename, and the grid is then redrawn from it.
								js.set(trajet, "name", name);

								trajetsAdapter.notifyDataSetChanged();

								Toast.makeText(getContext(), "Trajet renommé !", Toast.LENGTH_LONG).show();
							}
						});
					}
				});
				btn_delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();

						Utils.confirmDialog(getActivity(), "Êtes vous sûr de vouloir supprimer le trajet " + trajet.optString("name") + " ?", new Utils.ConfirmCallback() {
							@Override
							public void onConfirm() {
								Utils.startLoading(getContext());
								requestServer("session/deleteTrajet", js.make("id", trajet.optInt("id")), new RequestManager.RequestCallback() {
									@Override
									public void onResponse(JSONObject jo) {
										Utils.stopLoading();
										if (!isAdded())
											return;
										if (showError(jo))
											return;
										// The array may have been replaced by a reload while the
										// request ran. The entry at this position is removed only
										// if it is still the same object reference; otherwise the
										// list is left as is.
										if (trajets.optJSONObject(position) != trajet)
											return;

										trajets.remove(position);

										trajetsAdapter.notifyDataSetChanged();

										Toast.makeText(getContext(), "Trajet supprimé !", Toast.LENGTH_LONG).show();
									}
								});
							}
						});
					}
				});
				btn_gotoMap.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();

						// Builds search parameters from the route, copies them into the shared
						// global instance and sets bFromSearch before the main activity is asked
						// to show the map.
						final SearchParams sp = SearchParams.makeFromTrajet(trajet);
						SearchParams.global.copyFrom(sp);
						SearchParams.global.routeMode = sp.routeMode;
						SearchParams.bFromSearch = true;
						main.selectItem(R.id.nav_map);
					}
				});
			}
		});
	}

	@Override
	public void onFragmentAppearing() {
		super.onFragmentAppearing();
		requestServer("user/trajets", null, new RequestManager.RequestCallback() {
			@Override
			public void onResponse(JSONObject jo) {
				if (!isAdded())
					return;
				if (showError(jo))
					return;

				// A response without a "trajets" array leaves this null, which the adapter then
				// treats as an empty list.
				trajets = jo.optJSONArray("trajets");
				trajetsAdapter.notifyDataSetChanged();
			}
		});
	}

	class TrajetsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return trajets != null ? trajets.length() : 0;
		}

		@Override
		public Object getItem(int i) {
			return trajets != null ? trajets.optJSONObject(i) : null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View v, ViewGroup viewGroup) {
			// A recycled view is reused when given, and its three labels are overwritten with the
			// name, start and destination of entry i.
			JSONObject trajet = trajets.optJSONObject(i);
			if (trajet == null)
				return null;
			if (v == null)
				v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_trajet, viewGroup, false);

			v.setBackgroundColor(Color.TRANSPARENT);

			((TextView) v.findViewById(R.id.lbl_name)).setText(trajet.optString("name"));
			((TextView) v.findViewById(R.id.lbl_start)).setText(trajet.optString("start"));
			((TextView) v.findViewById(R.id.lbl_dest)).setText(trajet.optString("dest"));

			return v;
		}
	}
}
