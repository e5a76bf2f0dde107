/*
 * Lets the user place a square tag on a passed photo, name it and post it to the tag/add endpoint.
 * Touches on the scroll container call placeTag, which sizes the tag from the photo's measured
 * size and clamps it inside the photo. The validate button turns tagLeft, tagTop and tagSize into
 * fractions of the photo size. passedImgId and passedPhoto must be set before initViews, which
 * shows the photo; the id is sent with the request. On success, a FragmentPhoto parent is marked
 * dirty and the screen goes back.
 */
package pap.appli.navilium3;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.json.JSONObject;

public class FragmentTagger extends PushedFragment {
	/**
	 * The tag side is 11% of the mean of the photo's width and height. For a 1000x600 photo, the
	 * mean is 800, so the side is 88 px.
	 */
	static final double TAG_SIZE_MULTIPLIER = 0.11;
	
	View cont_scroll;
	ImageView img_photo, img_tag;
	EditText tv_tag;
	Button btn_validate;
	
	int passedImgId;
	Bitmap passedPhoto;
	
	/**
	 * Side of the square tag and its top-left offsets in the tag's layout coordinates, all written
	 * by placeTag.
	 */
	int tagSize, tagLeft, tagTop;
	@Override
	public int getTitle() { return R.string.title_tagger; }
	@Override
	protected int getLayout() { return R.layout.fragment_tagger; }
	
	/**
	 * Set when a move happens while the photo is taller than the container, so that ACTION_UP can
	 * tell a scroll from a tap.
	 */
	boolean bScrolling = false;
	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
		
		// apply navilium font
		Utils.applyFontToAll(layout, Utils.getFontNavilium(getContext()));
				
		cont_scroll = layout.findViewById(R.id.cont_scroll);
		img_photo = layout.findViewById(R.id.img_photo);
		img_tag = layout.findViewById(R.id.img_tag);
		tv_tag = layout.findViewById(R.id.tv_tag);
		btn_validate = layout.findViewById(R.id.btn_validate);
				
		img_photo.setImageBitmap(passedPhoto);
		
		// place the tag on touch, unless the user is scrolling the picture
		cont_scroll.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// When the photo fits in the container, down and move events place the tag
						// at once and are consumed. Otherwise returning false leaves the event to
						// the container's own handling.
						if (img_photo.getMeasuredHeight() <= cont_scroll.getMeasuredHeight()) {
							placeTag((int)event.getX(), (int)event.getY());
							return true;
						}
						break;
					case MotionEvent.ACTION_UP:
						// For a tall photo, the tag is placed on release only if no move came
						// before it. The flag is cleared in both branches for the next gesture.
						if (!bScrolling) {
							placeTag((int)event.getX(), (int)event.getY());
							bScrolling = false;
							return true;
						}
						bScrolling = false;
						break;
					case MotionEvent.ACTION_MOVE:
						if (img_photo.getMeasuredHeight() <= cont_scroll.getMeasuredHeight()) {
							placeTag((int)event.getX(), (int)event.getY());
							return true;
						}
						bScrolling = true;
						break;
				}
				return false;
			}
		});
		
		btn_validate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only placeTag makes img_tag visible, so a hidden tag means no position has been
				// chosen yet.
				if (img_tag.getVisibility() != View.VISIBLE) {
					Toast.makeText(getContext(), "Veuillez localiser le tag sur l'image!", Toast.LENGTH_LONG).show();
					Utils.hideKeyboard(tv_tag);
					return;
				}
				if (tv_tag.getText().length() == 0) {
					Toast.makeText(getContext(), "Veuillez nommer le tag!", Toast.LENGTH_LONG).show();
					return;
				}
				
				Utils.hideKeyboard(tv_tag);
				Utils.startLoading(getContext());
				
				JSONObject obj = new JSONObject();
				js.set(obj, "image_id", passedImgId);
				js.set(obj, "name", tv_tag.getText().toString());
				js.set(obj, "tag-link", "");
				// Subtracting the photo's left and top turns the tag offsets into fractions of the
				// photo size. Example: tagLeft 200 on a photo at left 0 and 1000 px wide gives
				// 0.2. An 88 px tag on a 1000x600 photo gives a width_pct of 0.088 and a
				// height_pct of about 0.147.
				js.set(obj, "left_pct", (double)(tagLeft - img_photo.getLeft()) / (double)img_photo.getMeasuredWidth());
				js.set(obj, "top_pct", (double)(tagTop - img_photo.getTop()) / (double)img_photo.getMeasuredHeight());
				js.set(obj, "width_pct", (double)tagSize / (double)img_photo.getMeasuredWidth());
				js.set(obj, "height_pct", (double)tagSize / (double)img_photo.getMeasuredHeight());
				
				requestServer("tag/add", obj, new RequestManager.RequestCallback() {
					public void onResponse(JSONObject response) {
						Utils.stopLoading();
						// The loader is stopped before this check, so it closes even if the
						// fragment has been detached.
						if (!isAdded()) return;
						if (!showError(response)) {
							Toast.makeText(getContext(), "Tag ajouté!", Toast.LENGTH_LONG).show();
							if (parent instanceof FragmentPhoto)
								((FragmentPhoto) parent).bDirty = true;
							goBack();
						}
					}
				});
			}
		});
	}
	
	// place tag onscreen
	void placeTag(int x, int y) {
		// Capping the side at the photo's shorter side keeps the clamping ranges below
		// non-negative.
		tagSize = (int) Math.min(((img_photo.getMeasuredWidth() + img_photo.getMeasuredHeight()) / 2) * TAG_SIZE_MULTIPLIER,
							Math.min(img_photo.getMeasuredWidth(), img_photo.getMeasuredHeight()));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tagSize, tagSize);
		// Centres the tag on the touch point and clamps it between 0 and the photo size minus
		// tagSize. Example: x=20 with a side of 88 gives -24, which clamps to 0.
		tagLeft = Math.min(Math.max(x - tagSize/2, 0), img_photo.getMeasuredWidth() - tagSize);
		// Adding scrollY converts the touch from visible-container coordinates to scrolled-content
		// coordinates before clamping.
		tagTop = Math.min(Math.max(cont_scroll.getScrollY() + y - tagSize/2, 0), img_photo.getMeasuredHeight() - tagSize);
		
		params.setMargins(tagLeft, tagTop, 0, 0);
		img_tag.setLayoutParams(params);
		img_tag.setVisibility(View.VISIBLE);
	}
}
