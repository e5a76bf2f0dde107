package pap.appli.navilium3;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.net.MalformedURLException;
import java.util.Map;

import net.gotev.uploadservice.MultipartUploadRequest;

import org.json.JSONObject;

/**
 * Classe de base des fragments de Navilium
 * Gère la création de l'interface, l'accès au layout principal et permet de communiquer avec le
 * serveur.
 */
public abstract class MainFragmentBase extends Fragment {

    /**
     * Layout utilisé par le fragment
     */
    View layout;
    /**
     * Activité principale de l'application (utilisé pour manipuler la frame et les fab, ou afficher les résultats
     * de leurs évènements)
     */
    ActivityMain main;

    /**
     * Si bFragmentHidden est true, le fragment n'est pas visible (tourne en tache de fond).
     */
    boolean bFragmentHidden = false;

    /**
     * Listener pour réponse à la demande de permissions
     */
    public interface PermissionsGrantedCallback {
        void onPermissionsGranted();
    }

    /**
     * Retourne le layout associé au fragment, appelé par onCreateView
     * @return layout ressource id
     */
    protected abstract int getLayout();

    /**
     * Retourne le titre à afficher dans la toolbar lors de l'affichage du fragment
     * @return title string resource
     */
    public abstract int getTitle();

    /**
     * Définit les FABs pour cette page
     */
    protected void setFabs() {
        // The default hides both FABs. main must be set before this is called.
        main.fab_1.hide();
        main.fab_2.hide();
    }

    /**
     * Ajoute les items au menu associé à la frame parente.
     * Appelé lorsque la frame associée au fragment est active.
     */
    public void inflateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    /**
     * Appelé après la création du layout et avant sa visibilité.
     * Implémentations: assigne les callback de vue et variables.
     */
    protected void initViews(Bundle savedInstanceState) {

    }

    /**
     * Applé lors de la sélection d'un item du menu optionnel
     * @param item sélectionné
     * @return true si l'item a été traité
     */
    protected boolean menuItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Définit si l'écran d'accueil doit être visible quand ce fragment est au premier plan
     */
    public boolean handleSplashScreen() {
        return false;
    }

    /**
     * Appelé si ce fragment demandait les permission et que la requête de permission à été traitée.
     */
    public void requestPermissionsResult(String[] permissions, int[] grantResults) {

    }

    /**
     * Appelé lors de la création du fragment
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The layout is inflated before initViews so subclasses can look up views in it.
        // onFragmentAppearing then marks the fragment visible.
        layout = inflater.inflate(getLayout(), container, false);

        initViews(savedInstanceState);

        onFragmentAppearing();
        return layout;
    }

    /**
     * Appelé lorsque le fragment est masqué.
     * Peut être utilisé dans une méthode avec @Override afin de réagir (par ex: sauvegarder les données non sauvegardées)
     */
    public void onFragmentHiding() {
        bFragmentHidden = true;

    }
    /**
     * Appelé lorsque le fragment redevient visible
     * Peut être utilisé dans une méthode avec @Override afin de réagir
     */
    public void onFragmentAppearing() {
        bFragmentHidden = false;
    }

    /**
     * Retourne le context de l'application (via le context du fragment ou l'activité)
     * Aucun context: return null
     * @return null ou le context
     */
    Context getApplicationContext() {
        // Returns the application context, so requests do not keep a reference to the fragment or
        // activity. It is null when neither is available.
        Context c = getContext();
        if (c != null) return c.getApplicationContext();

        c = getActivity();
        if (c != null) return c.getApplicationContext();

        return null;
    }


    void requestServer(String scriptName, JSONObject params, RequestManager.RequestCallback callback) {
        Context c = getApplicationContext();
        // Without a context the request is skipped, and the callback is never called.
        if (c != null)
            RequestManager.requestServer(c, scriptName, params, callback);
    }
    boolean showError(JSONObject result) {
        Context c = getApplicationContext();
        // Returns false when there is no context.
        return c != null && RequestManager.showError(c, result);
    }

    void googleRequest_route(Map<String, String> params, RequestManager.RequestCallback callback) {
        Context c = getApplicationContext();
        if (c != null)
            RequestManager.googleRequest_route(c, params, callback);
    }

    MultipartUploadRequest createUploadRequest(String scriptName) throws MalformedURLException {
        Context c = getApplicationContext();
        if (c != null)
            return RequestManager.createUploadRequest(c, scriptName);
        else
            throw new RuntimeException("NO CONTEXT");
    }

    /**
     * The default returns false, meaning the fragment does not handle the back button itself.
     */
    public boolean backButtonPressed() {
        return false;
    }
}
