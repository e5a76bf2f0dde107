package pap.appli.navilium3;

import java.util.concurrent.Callable;

/**
 * Hooks for a gallery host: loading another page and reporting a removed image by its index.
 */
interface GalleryInterface {

    boolean tryLoadMore(Callable<Void> request);

    void imageWasRemoved(int index);
}
