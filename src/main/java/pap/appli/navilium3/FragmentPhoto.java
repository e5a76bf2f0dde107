/*
 * Shows the details screen for one photo: the image, its title, date and category, author, likes,
 * tags, location, credits and comments. It also offers actions to delete, share, like, comment,
 * identify the date or place, tag and edit. The creator sets passedImageData, and optionally
 * passedGallery, before the fragment is shown. initViews binds the views and wires the buttons,
 * and when the passed data already carries an extension it shows it at once. Whenever the fragment
 * appears while bDirty is set, reloadPhotoData fetches the full record, which feeds displayData,
 * loadPhoto, updateLikes, reloadTags and reloadComments. A PHOTO_MODIFIED event for this image
 * only marks the screen dirty, and identify actions replace the fragment with a new one built from
 * the server's answer.
 */
package pap.appli.navilium3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as an Observer of GlobalEvents.PHOTO_MODIFIED, so update is called with the
 * modified photo's JSON for any photo, not just this one.
 */
public class FragmentPhoto extends PushedFragment implements Observer
{
	TextView lbl_title, lbl_dateCat;
	CustomNetworkImageView img_authorPic, img_photo;
	TextView lbl_authorName, lbl_datedBy, lbl_locatedBy;
	ImageButton btn_prevPhoto, btn_nextPhoto;
	ImageButton btn_edit, btn_gotoMap, btn_delete, btn_share;

	TextView lbl_loc;
	View grp_location, grp_loading_hidden;

	TextView lbl_tags;
	View grp_tags;
	Button btn_addTag;

	View grp_identifyDate, grp_identifyLoc;
	Button btn_identifyDate, btn_identifyLoc;

	TextView lbl_views;
	Button btn_like;
	TextView lbl_credits;
	TextView lbl_comments;
	EditText tv_newComment;
	Button btn_sendComment;

	LinearLayout cont_comments;

	/**
	 * Must be set before initViews runs, because refUser and imgId are read from it there; missing
	 * keys give 0 through optInt.
	 */
	JSONObject passedImageData;
	/**
	 * Ordered list used only to find the previous and next photo; when it is null both arrows stay
	 * hidden.
	 */
	ArrayList<JSONObject> passedGallery;
	/**
	 * Holds either passedImageData itself, when that has an extension, or the server's answer from
	 * reloadPhotoData; displayData, loadPhoto and the share button all read it.
	 */
	JSONObject imageData; // complete data

	/**
	 * refUser is the photo owner's id, compared with the session user to show owner-only buttons
	 * and sent as userId in requests; imgId identifies the photo in every request.
	 */
	int refUser, imgId;

	/**
	 * Starts true so the first onFragmentAppearing fetches the full record.
	 */
	boolean bDirty = true;
	boolean bTriggerModified = false; // change to true if you want reloadPhotoData to trigger an event

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		super.initViews(savedInstanceState);
		Log.d("Navilium", "[D] initViews");

		Utils.applyFontToAll(layout, Utils.getFontNavilium(getContext()), Arrays.asList(
				R.id.lbl_views, R.id.lbl_loc, R.id.lbl_tags, R.id.lbl_credits,
				R.id.lbl_datedBy, R.id.lbl_locatedBy, R.id.tv_newComment));

		lbl_title = layout.findViewById(R.id.lbl_title);
		lbl_dateCat = layout.findViewById(R.id.lbl_dateCat);
		img_authorPic = layout.findViewById(R.id.img_authorPic);
		lbl_authorName = layout.findViewById(R.id.lbl_authorName);
		btn_edit = layout.findViewById(R.id.btn_edit);
		grp_loading_hidden = layout.findViewById(R.id.grp_loading_hidden);
		lbl_views = layout.findViewById(R.id.lbl_views);
		btn_share = layout.findViewById(R.id.btn_share);
		btn_like = layout.findViewById(R.id.btn_like);
		lbl_credits = layout.findViewById(R.id.lbl_credits);
		lbl_datedBy = layout.findViewById(R.id.lbl_datedBy);
		lbl_locatedBy = layout.findViewById(R.id.lbl_locatedBy);
		img_photo = layout.findViewById(R.id.img_photo);
		btn_prevPhoto = layout.findViewById(R.id.btn_prevPhoto);
		btn_nextPhoto = layout.findViewById(R.id.btn_nextPhoto);
		grp_location = layout.findViewById(R.id.grp_location);
		lbl_loc = layout.findViewById(R.id.lbl_loc);
		btn_gotoMap = layout.findViewById(R.id.btn_gotoMap);
		grp_tags = layout.findViewById(R.id.grp_tags);
		lbl_tags = layout.findViewById(R.id.lbl_tags);
		btn_addTag = layout.findViewById(R.id.btn_addTag);
		btn_delete = layout.findViewById(R.id.btn_delete);
		grp_identifyDate = layout.findViewById(R.id.grp_identifyDate);
		btn_identifyDate = layout.findViewById(R.id.btn_identifyDate);
		grp_identifyLoc = layout.findViewById(R.id.grp_identifyLoc);
		btn_identifyLoc = layout.findViewById(R.id.btn_identifyLoc);
		lbl_comments = layout.findViewById(R.id.lbl_comments);
		tv_newComment = layout.findViewById(R.id.tv_newComment);
		btn_sendComment = layout.findViewById(R.id.btn_sendComment);
		cont_comments = layout.findViewById(R.id.cont_comments);

		// Read before anything else, because the owner check and the gallery search below both
		// depend on these ids.
		refUser = passedImageData.optInt("refUser");
		imgId = passedImageData.optInt("id");

		// Only the owner of the photo keeps the edit and delete buttons.
		if(refUser != SessionManager.instance.getUserId())
		{
			btn_edit.setVisibility(View.GONE);
			btn_delete.setVisibility(View.GONE);
		}

		// Both arrows start hidden and are shown only when the photo is found in the gallery and
		// has a neighbour on that side; for example, with three photos and this one at index 0,
		// only the next arrow appears, leading to index 1.
		btn_prevPhoto.setVisibility(View.GONE);
		btn_nextPhoto.setVisibility(View.GONE);
		if(passedGallery != null)
		{
			for(int i = 0; i < passedGallery.size(); i++)
			{
				if(passedGallery.get(i).optInt("id") == imgId)
				{
					if(i > 0)
					{
						btn_prevPhoto.setVisibility(View.VISIBLE);
						final JSONObject prev = passedGallery.get(i - 1);
						// The new fragment gets the neighbour's summary and the same gallery, so
						// its own arrows are worked out again from its position.
						btn_prevPhoto.setOnClickListener(v -> {
							FragmentPhoto fragment = new FragmentPhoto();
							fragment.passedImageData = prev;
							fragment.passedGallery = passedGallery;
							main.replaceFragment(fragment);
						});
					}
					if(i + 1 < passedGallery.size())
					{
						btn_nextPhoto.setVisibility(View.VISIBLE);
						final JSONObject next = passedGallery.get(i + 1);
						btn_nextPhoto.setOnClickListener(v -> {
							FragmentPhoto fragment = new FragmentPhoto();
							fragment.passedImageData = next;
							fragment.passedGallery = passedGallery;
							main.replaceFragment(fragment);
						});
					}
					// Stops at the first entry with a matching id, so a duplicated id always
					// resolves to its first position.
					break;
				}
			}
		}

		// Summary data with an extension is enough to load the picture and text right away;
		// without it, both wait for the server's answer in reloadPhotoData.
		if(passedImageData.opt("extension") != null)
		{
			this.imageData = this.passedImageData;
			loadPhoto();
			displayData();
		}

		// After confirmation the photo is deleted on the server; on success PHOTO_DELETED is fired
		// with the image id and the screen goes back.
		btn_delete.setOnClickListener(v -> Utils.confirmDialog(getActivity(), "Supprimer cette image?", () -> {
			Utils.startLoading(getContext());
			requestServer("session/deleteImage", js.make("imgId", imgId), json -> {
				Utils.stopLoading();
				// The answer can arrive after the fragment is detached, when its context and views
				// must no longer be used, so the callback returns early in that case or when
				// showError reports a failure.
				if(!isAdded() || showError(json))
					return;

				Toast.makeText(getContext(), "Image supprimée!", Toast.LENGTH_LONG).show();
				Log.d("Navilium", "Firing event PHOTO_DELETED (" + imgId + ")");
				GlobalEvents.PHOTO_DELETED.trigger(imgId);

				goBack();
			});
		}));

		btn_sendComment.setOnClickListener(v -> {
			// Only a zero-length text is refused here; text made only of spaces is still sent.
			if(tv_newComment.getText().length() == 0)
			{
				Toast.makeText(getContext(), "Votre histoire est vide…!", Toast.LENGTH_LONG).show();
				return;
			}
			Utils.hideKeyboard(tv_newComment);
			Utils.startLoading(getContext());
			requestServer("session/postComment",
					js.make("userId", refUser, "imgId", imgId, "text", tv_newComment.getText().toString()), json -> {
						Utils.stopLoading();
						if(!isAdded() || showError(json))
							return;

						Toast.makeText(getContext(), "Histoire publiée !", Toast.LENGTH_LONG).show();
						tv_newComment.setText("");
						// The server answers with the updated comment list in "result", so only
						// the comments are rebuilt instead of the whole record.
						reloadComments(json.optJSONArray("result"));
					});
		});

		// The flag sent is the opposite of the current liked state, read at click time, so each
		// tap toggles; updateLikes then stores the server's own flag, which the next tap starts
		// from.
		btn_like.setOnClickListener(v -> requestServer("session/likePhoto",
				js.make("imgId", imgId, "like", !liked), json -> {
					if(!isAdded() || showError(json))
						return;
					updateLikes(json);
				}));

		btn_share.setOnClickListener(view -> {
			// Sharing needs the loaded data with a non-empty extension; otherwise the tap does
			// nothing.
			if(getActivity() == null || imageData == null || imageData.optString("extension", "").isEmpty())
				return;

			Intent intent = new Intent(Intent.ACTION_SEND);
			String subject = "Navilium - " + imageData.optString("caption");
			// The year is added to the subject only when someone has dated the photo.
			if(imageData.optInt("datedBy") > 0)
				subject += " - " + Utils.getImageYear(imageData);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);

			try
			{
				// The web link is built from the owner id and the image id under the server URL;
				// if building it throws, the text simply lacks the link.
				URL url = new URL(CONST.URL.SERVER + "/photo/" + refUser + "/" + imgId);
				intent.putExtra(Intent.EXTRA_TEXT, url.toString());
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			if(getContext() != null)
			{
				try
				{
					// The bitmap currently displayed is re-encoded as JPEG at quality 85 into one
					// fixed file in the app's files directory, overwritten by each share, and
					// offered through the FileProvider authority with read permission for the
					// receiving app; if any step throws, the intent goes out without the image.
					Bitmap b = ((BitmapDrawable) img_photo.getDrawable()).getBitmap();
					File shareFile = new File(getContext().getFilesDir(), ".sharing.jpg");
					FileOutputStream fos = new FileOutputStream(shareFile);
					b.compress(Bitmap.CompressFormat.JPEG, 85, fos);
					fos.close();

					Uri contentUri = FileProvider.getUriForFile(getContext(), "pap.appli.navilium3.provider", shareFile);
					intent.putExtra(Intent.EXTRA_STREAM, contentUri);
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setType("image/jpeg");
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			// The location goes before the web link put above, which is kept.
			intent.putExtra(Intent.EXTRA_TEXT, lbl_loc.getText() + "\n" + Utils.fallback(intent.getStringExtra(Intent.EXTRA_TEXT), ""));

			startActivity(Intent.createChooser(intent, getString(R.string.lbl_share)));
		});

		// Paired with deleteObserver in onDestroyView, so a view that is built again does not
		// leave a second registration behind.
		GlobalEvents.PHOTO_MODIFIED.addObserver(this);
	}

	@Override
	public void update(Observable o, Object arg)
	{
		// The argument is cast to JSONObject; events for other photos are ignored by comparing
		// ids.
		JSONObject photo = (JSONObject) arg;
		if(photo.optInt("id") != imgId)
			return;

		// Nothing is fetched here; the next onFragmentAppearing sees bDirty and reloads.
		bDirty = true;
		bTriggerModified = false; // don't trigger an event when data is finally loaded: we have just received one
	}

	@Override
	public void onDestroyView()
	{
		// initViews registers again when the views are built anew
		GlobalEvents.PHOTO_MODIFIED.deleteObserver(this);
		super.onDestroyView();
	}

	@Override
	public void onFragmentAppearing()
	{
		super.onFragmentAppearing();
		// The flag is cleared right after the request starts, not when it finishes, so appearing
		// again while it is in flight does not start a second request.
		if(bDirty)
		{
			reloadPhotoData();
			bDirty = false;
		}
	}

	void reloadPhotoData()
	{
		// INVISIBLE keeps the group's space while loading; it becomes visible again only after a
		// successful answer, so after an error it stays hidden.
		grp_loading_hidden.setVisibility(View.INVISIBLE);

		Utils.startLoading(ActivityMain.instance);
		requestServer("session/mobile_imageData",
				js.make("userId", refUser, "imgId", imgId), json -> {
					Utils.stopLoading();
					if(!isAdded() || showError(json))
						return;

					imageData = json;
					// When initViews already loaded the picture from the passed data, the bitmap
					// is not fetched a second time.
					if(passedImageData.opt("extension") == null)
						loadPhoto();
					displayData();

					// A missing profilePicId is passed as 0.
					Utils.loadProfilePicInto(img_authorPic, refUser, json.optInt("profilePicId", 0));
					lbl_authorName.setText(String.format(getString(R.string.user_full_name),
							json.optString("firstName"),
							json.optString("lastName")));
					lbl_authorName.setOnClickListener(v -> {
						FragmentUserGallery f = new FragmentUserGallery();
						f.passedUserId = refUser;
						main.pushFragment(f);
					});
					img_authorPic.setOnClickListener(v -> {
						FragmentUserGallery f = new FragmentUserGallery();
						f.passedUserId = refUser;
						main.pushFragment(f);
					});

					updateLikes(json);
					lbl_datedBy.setText(String.format(getString(R.string.lbl_datedBy),
							json.optString("daterFirstName") + " " + json.optString("daterLastName")));
					// The dater and locater lines are shown only when the matching id is positive;
					// otherwise their names are ignored.
					lbl_datedBy.setVisibility(imageData.optInt("datedBy", 0) > 0 ? View.VISIBLE : View.GONE);
					lbl_locatedBy.setText(String.format(getString(R.string.lbl_locatedBy),
							json.optString("locaterFirstName") + " " + json.optString("locaterLastName")));
					lbl_locatedBy.setVisibility(imageData.optInt("locatedBy", 0) > 0 ? View.VISIBLE : View.GONE);

					reloadTags(json.optJSONArray("interests"));
					reloadComments(json.optJSONArray("comments"));

					if(bTriggerModified)
					{
						Log.d("Navilium", "[D] reloadPhotoData: TRIGGER MODIFIED");
						GlobalEvents.PHOTO_MODIFIED.trigger(json);
						bDirty = false;
					}

					grp_loading_hidden.setVisibility(View.VISIBLE);
				});
	}

	void displayData()
	{
		// A missing "valid" counts as false, which hides the tags, the like button and the add-tag
		// button.
		boolean valid = js.parseBool(imageData, "valid", false);

		grp_tags.setVisibility(valid ? View.VISIBLE : View.GONE);
		btn_like.setVisibility(valid ? View.VISIBLE : View.GONE);
		btn_addTag.setVisibility(valid ? View.VISIBLE : View.GONE);

		lbl_title.setText(imageData.optString("caption"));
		// When the record has no category, the first entry of CONST.CATEGORIES is shown.
		lbl_dateCat.setText(String.format(getString(R.string.date_category),
				Utils.getImageDate(imageData, true),
				imageData.optString("category", CONST.CATEGORIES[0])));

		// Date identification is offered only while nobody has dated the photo.
		if(imageData.optInt("datedBy", 0) > 0)
			grp_identifyDate.setVisibility(View.GONE);
		else
		{
			grp_identifyDate.setVisibility(View.VISIBLE);
			btn_identifyDate.setOnClickListener(v -> {
				if(getActivity() != null)
				{
					View pickers = View.inflate(getActivity(), R.layout.dialog_picker_year_month, null);
					final NumberPicker pickerMonth = pickers.findViewById(R.id.pick_month);
					Utils.setupPicker_month(pickerMonth, 12);
					final NumberPicker pickerYear = pickers.findViewById(R.id.pick_year);
					// The year picker is set up against the current year, and the month picker is
					// configured with 12.
					Utils.setupPicker_year(pickerYear, CONST.CURRENT_DATE.year, false);

					new AlertDialog.Builder(getActivity())
							.setTitle("Identifier la date")
							.setView(pickers)
							.setCancelable(true)
							.setPositiveButton("Valider", (d, w) -> {
								Utils.startLoading(getContext());
								requestServer("session/identify",
										js.make("userId", refUser, "imgId", imgId,
												"year", pickerYear.getValue(),
												"month", pickerMonth.getValue()), json -> {
											// PHOTO_MODIFIED is fired before the isAdded check, so
											// other observers learn of the change even if this
											// fragment is gone; only then is this screen replaced
											// by a fresh one built from the answer.
											Utils.stopLoading();
											if(showError(json))
												return;
											GlobalEvents.PHOTO_MODIFIED.trigger(json);
											if(!isAdded())
												return;

											FragmentPhoto nextFragment = new FragmentPhoto();
											nextFragment.passedImageData = json;
											nextFragment.passedGallery = passedGallery;
											main.replaceFragment(nextFragment);
										});
							}).show();
				}
			});
		}

		// For a located photo the place name comes from reverse geocoding, with btn_loc_unknown
		// passed as the fallback text.
		if(imageData.optInt("locatedBy", 0) > 0)
		{
			grp_identifyLoc.setVisibility(View.GONE);
			grp_location.setVisibility(View.VISIBLE);

			Utils.reverseGeocode(getActivity(), null,
					imageData.optDouble("latitude"), imageData.optDouble("longitude"),
					getString(R.string.btn_loc_unknown), new GeocoderCallback()
					{
						@Override
						public void run()
						{
							// Geocoding finishes later, so the label is written only while the
							// fragment is still attached.
							if(!isAdded() || isDetached())
								return;
							lbl_loc.setText(result);
						}
					});

			btn_gotoMap.setOnClickListener(v -> Utils.confirmDialog(getActivity(),
					"Cette action va retourner sur la carte et effectuer une recherche à l'emplacement de cette photo. Voulez-vous continuer?",
					() -> {
						// A fresh SearchParams holding only the photo's coordinates is copied into
						// the global one, and bFromPhoto is set before switching to the map item,
						// so the map screen finds both already in place.
						SearchParams params = new SearchParams();
						params.coords = new LatLng(imageData.optDouble("latitude"), imageData.optDouble("longitude"));

						SearchParams.global.copyFrom(params);
						SearchParams.bFromPhoto = true;
						main.selectItem(R.id.nav_map);
					}));
		}
		else
		{
			grp_location.setVisibility(View.GONE);
			grp_identifyLoc.setVisibility(View.VISIBLE);

			btn_identifyLoc.setOnClickListener(v -> {
				// Opens the map locator in request mode; the chosen point comes back in
				// onActivityResult under REQUEST_CODE_MAP_LOCATOR.
				Intent i = new Intent(getContext(), ActivityMapLocator.class);
				i.putExtra(ActivityMapLocator.EXTRA_REQ, true);
				startActivityForResult(i, CONST.REQUEST_CODE_MAP_LOCATOR);
			});
		}
		// viewCount is read as a string, defaulting to "0".
		lbl_views.setText(String.format(getString(R.string.lbl_views),
				imageData.optString("viewCount", "0")));

		String credits = imageData.optString("credits");
		if(credits.equals("null")) // a JSON null comes back as the string "null"
			credits = "";
		lbl_credits.setText(String.format(getString(R.string.lbl_credits), credits));
		// The credits line is hidden when the credits are empty or were a JSON null.
		lbl_credits.setVisibility(credits.length() > 0 ? View.VISIBLE : View.GONE);
	}

	void loadPhoto()
	{
		// Uses Volley's ImageLoader, whose listener can be called first with a null bitmap before
		// the download ends, which is why only a non-null bitmap is used.
		ImageLoader loader = RequestManager.getImageLoader(getApplicationContext());
		loader.get(Utils.getPhotoSRC(imageData), new ImageLoader.ImageListener()
		{
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate)
			{
				Bitmap b = response.getBitmap();
				if(isAdded() && b != null)
				{
					// The height keeps the bitmap's aspect ratio at the view's width; for example
					// a 1600x1200 bitmap in an 800-pixel-wide view gets height 1200*800/1600 =
					// 600.
					int width = img_photo.getMeasuredWidth();
					if(width == 0) // width not known yet: resize once the view is laid out
						img_photo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								// Once only: the new params cause another layout pass.
								img_photo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(img_photo.getLayoutParams());
								// Same scaling as below, but with the width measured once layout
								// has finished.
								params.height = b.getHeight() * img_photo.getMeasuredWidth() / b.getWidth();

								img_photo.setLayoutParams(params);
							}
						});
					else
					{
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(img_photo.getLayoutParams());
						params.height = b.getHeight() * width / b.getWidth();

						img_photo.setLayoutParams(params);
					}

					// The tap, tag and edit listeners are set only after a bitmap arrives, since
					// each passes the displayed bitmap on; before that, those taps do nothing.
					img_photo.setLocalImageBitmap(b);
					img_photo.setOnClickListener(v -> {
						// The fullscreen activity receives the bitmap through a static field,
						// which must be set before it starts.
						ActivityPhotoFullscreen.passedBitmap = b;
						startActivity(new Intent(getContext(), ActivityPhotoFullscreen.class));
					});

					btn_addTag.setOnClickListener(v -> {
						FragmentTagger fragment = new FragmentTagger();
						fragment.passedImgId = imgId;
						fragment.passedPhoto = ((BitmapDrawable) img_photo.getDrawable()).getBitmap();
						// Without a bitmap in the view the tagger is not opened.
						if(fragment.passedPhoto == null)
							return;
						main.pushFragment(fragment);
					});

					btn_edit.setOnClickListener(v -> {
						FragmentEditPhoto fragment = new FragmentEditPhoto();
						fragment.passedImageData = imageData;
						fragment.passedPhoto = ((BitmapDrawable) img_photo.getDrawable()).getBitmap();
						if(fragment.passedPhoto == null)
							return;
						main.pushFragment(fragment);
					});
				}
			}

			@Override
			public void onErrorResponse(VolleyError error)
			{
				// Failures are logged, and a toast is shown only while the fragment is still
				// attached.
				Log.e("Navilium", "failed to load photo", error);
				if(isAdded())
					Toast.makeText(getContext(), "Impossible de télécharger l'image !", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Mirrors the last liked state reported by the server; it starts false until the first answer
	 * arrives.
	 */
	boolean liked = false;
	void updateLikes(JSONObject data)
	{
		// The button text is the like count, defaulting to "0", and its background shows the on or
		// off state.
		btn_like.setText(data.optString("numLikes", "0"));
		liked = data.optBoolean("liked");
		if(liked)
			btn_like.setBackgroundResource(R.drawable.btn_like_on);
		else
			btn_like.setBackgroundResource(R.drawable.btn_like_off);
	}

	void reloadTags(JSONArray tags)
	{
		// Tags are joined as "#a, #b" and the trailing ", " is cut off; for example "sea" and
		// "boat" build "#sea, #boat, ", which becomes "#sea, #boat".
		if(tags.length() > 0)
		{
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < tags.length(); i++)
			{
				sb.append('#');
				sb.append(tags.optJSONObject(i).optString("text"));
				sb.append(", ");
			}
			lbl_tags.setText(sb.substring(0, sb.length() - 2));
		}
		else
			lbl_tags.setText(R.string.lbl_tags_none);
	}

	void reloadComments(JSONArray comments)
	{
		// Existing rows are removed first, so each call rebuilds the list instead of appending to
		// it.
		cont_comments.removeAllViews();

		if(comments.length() > 0)
		{
			// One comment gets the singular label; larger counts are formatted into the plural
			// one.
			if(comments.length() == 1)
				lbl_comments.setText(R.string.lbl_comments_one);
			else
				lbl_comments.setText(String.format(getString(R.string.lbl_comments),
						comments.length()));

			comments = Utils.orderByDescDate(comments);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// One params object, with a bottom margin of comments_spacing, is shared by every row.
			params.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.comments_spacing));
			for(int i = 0; i < comments.length(); i++)
			{
				View comment = createComment(comments.optJSONObject(i));
				cont_comments.addView(comment, params);
			}
		}
		else
		{
			lbl_comments.setText(R.string.lbl_comments_none);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == CONST.REQUEST_CODE_MAP_LOCATOR)
		{
			if(resultCode == Activity.RESULT_OK && data != null)
			{
				// -1001 lies outside every real latitude and longitude, so a missing extra can
				// never pass the check below.
				double lat = data.getDoubleExtra(ActivityMapLocator.EXTRA_LAT, -1001.0);
				double lng = data.getDoubleExtra(ActivityMapLocator.EXTRA_LNG, -1001.0);
				if(lat > -1000 && lng > -1000) // missing extras default to -1001
				{
					Utils.startLoading(getContext());
					// Follows the same flow as date identification: fire PHOTO_MODIFIED, then, if
					// still attached, replace this screen with one built from the answer.
					requestServer("session/identify",
							js.make("userId", refUser, "imgId", imgId,
									"loc", Utils.latLngToHttpParam(lat, lng)), json -> {
								Utils.stopLoading();
								if(showError(json))
									return;
								GlobalEvents.PHOTO_MODIFIED.trigger(json);
								if(!isAdded())
									return;

								FragmentPhoto nextFragment = new FragmentPhoto();
								nextFragment.passedImageData = json;
								nextFragment.passedGallery = passedGallery;
								main.replaceFragment(nextFragment);
							});
				}
			}
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds one comment row from its JSON, or returns null for a null entry.
	 */
	View createComment(JSONObject comment)
	{
		if(comment == null)
			return null;
		// This local refUser is the comment's author and shadows the field holding the photo
		// owner.
		final int refUser = comment.optInt("refUser", 0);
		String userName = String.format(getString(R.string.user_full_name),
				comment.optString("firstName"),
				comment.optString("lastName"));

		View item = View.inflate(getActivity(), R.layout.item_comment, null);
		EditText tv_comment = item.findViewById(R.id.tv_comment);
		CustomNetworkImageView img_authorPic = item.findViewById(R.id.img_authorPic);
		TextView lbl_author = item.findViewById(R.id.lbl_authorName);
		ImageButton btn_message = item.findViewById(R.id.btn_message);
		ImageButton btn_delete = item.findViewById(R.id.btn_delete);

		tv_comment.setText(comment.optString("text"));
		Utils.loadProfilePicInto(img_authorPic, refUser, comment.optInt("profilePicId", 0));
		lbl_author.setText(userName);

		// A comment written by the session user gets a delete button, whose answer rebuilds the
		// list from "result"; anyone else's gets a message button instead.
		if(refUser > 0 && refUser == SessionManager.instance.getUserId()) // owned by this user: change functionality of buttons
		{
			btn_message.setVisibility(View.GONE);
			btn_delete.setOnClickListener(v -> Utils.confirmDialog(getActivity(), "Supprimer cette histoire ?", () ->
					requestServer("session/deleteComment", js.make("imgId", imgId,
							"commId", comment.optInt("id")), json -> {
						if(!isAdded() || showError(json))
							return;
						Toast.makeText(getContext(), "Histoire supprimée !", Toast.LENGTH_LONG).show();
						reloadComments(json.optJSONArray("result"));
					})));
		}
		else
		{
			btn_delete.setVisibility(View.GONE);
			btn_message.setOnClickListener(v -> {
				FragmentNewMessage f = new FragmentNewMessage();
				f.passedUserId = refUser;
				f.passedUserName = userName;
				main.pushFragment(f);
			});
		}

		// Both the author's name and picture open that author's gallery.
		lbl_author.setOnClickListener(v -> {
			FragmentUserGallery f = new FragmentUserGallery();
			f.passedUserId = refUser;
			main.pushFragment(f);
		});
		img_authorPic.setOnClickListener(v -> {
			FragmentUserGallery f = new FragmentUserGallery();
			f.passedUserId = refUser;
			main.pushFragment(f);
		});
		return item;
	}

	@Override
	protected int getLayout()
	{
		return R.layout.fragment_photo;
	}

	@Override
	public int getTitle()
	{
		return R.string.title_photo;
	}
}
