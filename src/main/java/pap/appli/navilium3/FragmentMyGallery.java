/*
 * Shows the logged-in user's own images in an ImagesGallery, and pushes the login screen when no
 * session exists. Each time the fragment appears it fetches the user's first page and prepends
 * those images. Further pages are fetched when the gallery calls tryLoadMore, with page and
 * numPages tracking progress.
 */
package pap.appli.navilium3;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class FragmentMyGallery extends MainFragmentBase implements GalleryInterface {
	
	@Override
	protected int getLayout() {
		return R.layout.fragment_my_gallery;
	}
	
	@Override
	public int getTitle() {
		return R.string.title_my_gallery;
	}
	
	@Override
	public void inflateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.my_gallery, menu);
		
		super.inflateOptionsMenu(menu, inflater);
	}
	
	@Override
	protected boolean menuItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_upload) {
			main.selectItem(R.id.nav_upload);
			return true;
		}
		
		return super.menuItemSelected(item);
	}
	
	ImagesGallery gallery;
	
	/**
	 * page is the last page loaded; numPages comes from the server and stays 1 until the first
	 * response.
	 */
	private int page = 1;
	private int numPages = 1;
	
	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
		
		gallery = new ImagesGallery(main, layout.findViewById(R.id.cont_gallery), this);
	}
	
	@Override
	public void onFragmentAppearing() {
		super.onFragmentAppearing();
		
		if (!SessionManager.instance.isLoggedIn()) {
			FragmentLogin f = new FragmentLogin();
			f.bFromProfile = true;
			main.pushFragment(f);
			return;
		}
		
		requestServer("user/" + SessionManager.instance.getUserId(), new JSONObject(), new RequestManager.RequestCallback() {
			@Override
			public void onResponse(JSONObject result) {
				// The loader is hidden before the isAdded check so it goes away whatever the
				// outcome.
				gallery.hideLoader();
				if (!isAdded()) return;
				
				if (showError(result)) return;
				
				gallery.prependImages(result.optJSONArray("images"), new PrependCondition() {
					@Override
					public boolean call(JSONObject obj) {
						// Compares date strings against the gallery's first image, and is false
						// while the gallery is empty.
						return gallery.images.size() > 0 && obj.optString("date").compareTo(gallery.images.get(0).optString("date")) > 0;
					}
				});
				
				// A missing numPages becomes 0, which makes tryLoadMore refuse further pages.
				numPages = result.optInt("numPages", 0);
			}
		});
	}
	
	@Override
	public void imageWasRemoved(int imageId) {
	
	}
	
	@Override
	public boolean tryLoadMore(final Callable<Void> loaded) {
		// With page 1 and numPages 3, page 2 is requested; once page reaches numPages nothing is
		// fetched and false tells the caller no load started.
		if (gallery.isLoading || page >= numPages)
			return false;
		
		requestServer("user/" + SessionManager.instance.getUserId(), js.make("page", page + 1), new RequestManager.RequestCallback() {
			@Override
			public void onResponse(JSONObject result) {
				
				// The callback runs before the isAdded and error checks, so the caller is told
				// loading ended even on failure.
				try { loaded.call(); }
				catch (Exception e) { e.printStackTrace(); }
				
				if (!isAdded()) return;
				
				if (showError(result)) return;
				
				gallery.appendImages(result.optJSONArray("images"));
				
				// page only advances after a successful append, so a failed page is requested
				// again next time.
				page++;
			}
		});
		
		return true;
	}
	
	
}
