/*
 * Shows a fixed set of images, set by the caller in passedImages before the views are built, in an
 * ImagesGallery without paging or any server request.
 */
package pap.appli.navilium3;

import android.os.Bundle;

import org.json.JSONArray;

public class FragmentResultGallery extends PushedFragment {
	
	ImagesGallery gallery;
	JSONArray passedImages;
	
	@Override
	protected int getLayout() {
		return R.layout.fragment_result_gallery;
	}
	
	@Override
	public int getTitle() {
		return R.string.title_result_gallery;
	}
	
	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
		
		gallery = new ImagesGallery(main, layout.findViewById(R.id.cont_gallery));
		gallery.setImages(passedImages);
	}
}
