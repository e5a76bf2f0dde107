package pap.appli.navilium3;

import java.util.concurrent.Callable;

/**
 * Hooks for a gallery host: loading another page and reporting a removed image by its id.
 */
interface GalleryInterface {

    boolean tryLoadMore(Callable<Void> loaded);

    void imageWasRemoved(int imageId);
}
