package pap.appli.navilium3;

/**
 * A fragment pushed over another one by ActivityMain.pushFragment; parent is the fragment it
 * covers, shown again by goBack.
 */
public abstract class PushedFragment extends MainFragmentBase {

    MainFragmentBase parent;

    void goBack() {
        if (main != null)
            main.popFragment();
    }
}
