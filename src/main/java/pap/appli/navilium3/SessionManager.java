/*
 * Keeps the app's single login session and persists its state in the "NaviliumPrefs" shared
 * preferences: the installed version, the login and password, and the server session id "MSID".
 * The logged-in user lives in memory as the JSON returned by the server, and every change to it
 * rebuilds the drawer of ActivityMain.instance. Connections go through RequestManager, either by
 * password or by a Facebook access token. On the silent path, tryRecoverSession checks the server
 * session and falls back to autoConnect. autoConnect tries the stored password first and then the
 * current Facebook token. setAppContext must run before instance is used.
 */
package pap.appli.navilium3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import org.json.JSONObject;

public class SessionManager {

    private static final String APP_VERSION = "2.4.3";

    public static SessionManager instance;

    /**
     * Only the first call creates the singleton, and later calls leave it as is. The application
     * context is used so that the preferences are not tied to one activity.
     */
    static void setAppContext(Context context) {
        context = context.getApplicationContext();
        if(instance == null) {
            instance = new SessionManager(context);
        }
    }

    public interface ConnectCallback {
        void onResult(boolean result);
    }

    /**
     * The server's login response, or null when logged out. isLoggedIn and all the getUser getters
     * read it.
     */
    JSONObject user;

    /**
     * The server session id, kept in step with the "MSID" preference by storeCredentials,
     * storeSession and invalidateSession.
     */
    String MSID;

    String mobileId;

    /**
     * The constructor computes these flags once from the previously stored "VERSION". If nothing
     * was stored, bFirstLaunchEver and bFirstLaunchVersion are true and bNewVersion is false. If
     * "2.4.2" was stored, all three are true except bFirstLaunchEver. If "2.4.3" was stored, all
     * three are false.
     */
    boolean bFirstLaunchVersion;
    boolean bFirstLaunchEver;
    boolean bNewVersion;

    @SuppressLint("HardwareIds")
    private SessionManager(Context context) {
        pref = context.getSharedPreferences("NaviliumPrefs", Context.MODE_PRIVATE);
        editor = pref.edit();
        // When the platform returns no device id, a random 40-character string is used instead. It
        // is not saved, so each new process gets a fresh one.
        mobileId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if(mobileId == null) {
            mobileId = Utils.generateRandomString(40);
        }
        MSID = pref.getString("MSID", null);
        String installedVersion = pref.getString("VERSION", null);
        bFirstLaunchEver = installedVersion == null;
        bFirstLaunchVersion = !APP_VERSION.equals(installedVersion);
        bNewVersion = bFirstLaunchVersion && !bFirstLaunchEver;
        // The current version is written straight away, so the next launch no longer counts as a
        // first launch of this version.
        editor.putString("VERSION", APP_VERSION);
        editor.apply();
    }

    /**
     * Used by the password login paths: saves login, password and session id together and mirrors
     * the id in memory.
     */
    private void storeCredentials(String login, String pass, String sessionId) {
        editor.putString("login", login);
        editor.putString("pass", pass);
        editor.putString("MSID", sessionId);
        editor.apply();
        MSID = sessionId;
    }

    /**
     * Used by the Facebook paths: only the session id changes, and the stored login and password
     * are left untouched.
     */
    private void storeSession(String sessionId) {
        editor.putString("MSID", sessionId);
        editor.apply();
        MSID = sessionId;
    }

    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    String getStoredLogin() {
        return pref.getString("login", null);
    }

    String getStoredPass() {
        return pref.getString("pass", null);
    }

    /**
     * Passing null logs the user out in memory. Either way the drawer is rebuilt, so
     * ActivityMain.instance must exist.
     */
    private void updateUserData(JSONObject data) {
        user = data;
        ActivityMain.instance.regenerateDrawer();
    }

    void updateProfilePic(int profilePicId) {
        js.set(user, "profilePicId", profilePicId);
        ActivityMain.instance.regenerateDrawer();
    }

    /**
     * Like the other getUser getters, this returns 0 or an empty string both when logged out and
     * when the key is missing.
     */
    int getUserId() {
        if(user != null) {
            return user.optInt("id", 0);
        } else {
            return 0;
        }
    }

    String getUserFirstName() {
        if(user != null) {
            return user.optString("firstName", "");
        } else {
            return "";
        }
    }

    String getUserLastName() {
        if(user != null) {
            return user.optString("lastName", "");
        } else {
            return "";
        }
    }

    int getUserProfilePicId() {
        if(user != null) {
            return user.optInt("profilePicId", 0);
        } else {
            return 0;
        }
    }

    int getUserCoverImageId() {
        if(user != null) {
            return user.optInt("coverImageId", 0);
        } else {
            return 0;
        }
    }

    boolean isLoggedIn() {
        return user != null;
    }

    /**
     * The server is told only if a user is loaded. The password is removed but the login is kept,
     * so a later autoConnect skips the password step.
     */
    void logOut(Context context) {
        if(isLoggedIn()) {
            RequestManager.requestServer(context, "logout/logout_ajax", null, null);
        }
        editor.remove("pass");
        editor.apply();
        invalidateSession();
    }

    /**
     * Clears the session in memory and in preferences, drops the user, and signs out of the
     * Facebook SDK so autoConnectFacebook cannot silently sign back in.
     */
    void invalidateSession() {
        MSID = null;
        editor.remove("MSID");
        editor.apply();
        updateUserData(null);
        LoginManager.getInstance().logOut();
    }

    /**
     * Interactive login with a loading indicator that is stopped before the response is examined.
     * RequestManager.showError returning true means an error was shown, and the callback then gets
     * false. On success the whole response becomes the user and its "MSID" becomes the session.
     */
    void tryConnect(final Context ctx, final String login, final String pass, final ConnectCallback callback) {
        Utils.startLoading(ctx);
        RequestManager.requestServer(ctx, "login/signin", js.make("login", login, "pass", pass), new RequestManager.RequestCallback() {
            @Override
            public void onResponse(JSONObject data) {
                Utils.stopLoading();
                if(RequestManager.showError(ctx, data)) {
                    if(callback != null)
                        callback.onResult(false);
                    return;
                }
                Toast.makeText(ctx, "Connexion réussie!", Toast.LENGTH_LONG).show();
                instance.storeCredentials(login, pass, data.optString("MSID", null));
                instance.updateUserData(data);
                if(callback != null)
                    callback.onResult(true);
            }
        });
    }

    void tryConnectFacebook(final Context ctx, String clientToken, final ConnectCallback callback) {
        // The stored password is dropped first, so a later autoConnect goes to the Facebook route
        // instead of reusing an old password.
        editor.remove("pass");
        editor.apply();
        Utils.startLoading(ctx);
        RequestManager.requestServer(ctx, "login/mobileFacebook", js.make("client_token", clientToken), new RequestManager.RequestCallback() {
            @Override
            public void onResponse(JSONObject data) {
                Utils.stopLoading();
                if(RequestManager.showError(ctx, data)) {
                    if(callback != null)
                        callback.onResult(false);
                    return;
                }
                Toast.makeText(ctx, "Connexion réussie!", Toast.LENGTH_LONG).show();
                instance.storeSession(data.optString("MSID", null));
                instance.updateUserData(data);
                if(callback != null)
                    callback.onResult(true);
            }
        });
    }

    /**
     * Silent login with no loading indicator or toast. Without both a stored login and password,
     * or when the server answers with "err", control passes to autoConnectFacebook, so the
     * callback receives exactly one result.
     */
    void autoConnect(final Context ctx, final ConnectCallback callback) {
        final String login = getStoredLogin();
        final String pass = getStoredPass();
        if(login != null && pass != null) {
            RequestManager.requestServer(ctx, "login/signin", js.make("login", login, "pass", pass), new RequestManager.RequestCallback() {
                @Override
                public void onResponse(JSONObject data) {
                    if(data.has("err")) {
                        autoConnectFacebook(ctx, callback);
                        return;
                    }
                    instance.storeCredentials(login, pass, data.optString("MSID", null));
                    instance.updateUserData(data);
                    if(callback != null)
                        callback.onResult(true);
                }
            });
        } else {
            autoConnectFacebook(ctx, callback);
        }
    }

    private void autoConnectFacebook(final Context ctx, final ConnectCallback callback) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A missing, expired or data-expired token ends the attempt locally with false, without
        // contacting the server. The SDK state is cleared as well.
        if (accessToken == null || accessToken.getToken() == null || accessToken.isExpired() || accessToken.isDataAccessExpired()) {
            LoginManager.getInstance().logOut();
            if(callback != null)
                callback.onResult(false);
            return;
        }
        RequestManager.requestServer(ctx, "login/mobileFacebook", js.make("client_token", accessToken.getToken()), new RequestManager.RequestCallback() {
            @Override
            public void onResponse(JSONObject data) {
                if(data.has("err")) {
                    Log.d("Navilium", "mobileFacebook failed : " + data.optString("err"));
                    LoginManager.getInstance().logOut();
                    if(callback != null)
                        callback.onResult(false);
                    return;
                }
                instance.storeSession(data.optString("MSID", null));
                instance.updateUserData(data);
                if(callback != null)
                    callback.onResult(true);
            }
        });
    }

    /**
     * The check has three outcomes. A "result" key means there is no live session, so autoConnect
     * runs. "err" reports failure. Any other response is the user itself and is loaded directly.
     */
    void tryRecoverSession(final Context ctx, final ConnectCallback callback) {
        RequestManager.requestServer(ctx, "session/checkUser", null, new RequestManager.RequestCallback() {
            @Override
            public void onResponse(JSONObject data) {
                if (data.has("result")) {
                    instance.autoConnect(ctx, callback);
                } else if (data.has("err")) {
                    if(callback != null)
                        callback.onResult(false);
                } else {
                    instance.updateUserData(data);
                    if(callback != null)
                        callback.onResult(true);
                }
            }
        });
    }

    /**
     * Asks the user to log in. The positive button opens FragmentLogin on ActivityMain.instance,
     * and cancel just closes the dialog.
     */
    void promptLogin() {
        new AlertDialog.Builder(ActivityMain.instance)
                .setTitle(R.string.dialog_title_login)
                .setMessage(R.string.dialog_login)
                .setPositiveButton(R.string.btn_login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        instance.popLoginView();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    private void popLoginView() {
        ActivityMain.instance.pushFragment(new FragmentLogin());
    }

}
