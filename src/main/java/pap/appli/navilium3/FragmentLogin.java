/*
 * Login screen with three ways in. Login and password go to SessionManager.tryConnect, a Facebook
 * access token goes to tryConnectFacebook, and a register button pushes FragmentRegister; a
 * successful login closes this screen with goBack. A dialog takes an email address and posts it to
 * "login/forgotPass" for a password reset. Each time the fragment appears, stored credentials from
 * SessionManager fill the fields. When the screen is opened with bFromProfile, a static flag
 * detects a second such opening in a row and offers to quit the app. Facebook results come back
 * through onActivityResult, which forwards them to the callback manager.
 */
package pap.appli.navilium3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import org.json.JSONObject;

public class FragmentLogin extends PushedFragment {

    //region Basics
    @Override
    protected int getLayout() {
        return R.layout.fragment_login;
    }

    public int getTitle() {
        return R.string.title_login;
    }
    //endregion

    //region Fields
    EditText tv_login;
    EditText tv_pass;
    Button btn_login;
    Button btn_forgotPass;
    LoginButton btn_loginFacebook;
    Button btn_register;
    /**
     * Static, so it outlives this instance: it records that the previous login screen was opened
     * with bFromProfile.
     */
    private static boolean bRepeating = false;
    /**
     * Read in initViews, so callers such as FragmentFavorites must set it before the fragment is
     * pushed.
     */
    boolean bFromProfile = false;
    //endregion

    protected void initViews(Bundle savedInst) {
        super.initViews(savedInst);

        tv_login = layout.findViewById(R.id.tv_login);
        tv_pass = layout.findViewById(R.id.tv_pass);
        btn_login = layout.findViewById(R.id.btn_login);
        btn_forgotPass = layout.findViewById(R.id.btn_forgotPass);
        btn_loginFacebook = layout.findViewById(R.id.btn_loginFacebook);
        btn_register = layout.findViewById(R.id.btn_register);

        // submit on keyboard "done"
        tv_pass.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Utils.hideKeyboard(tv_pass);
                btn_login.callOnClick();
                return true;
            }
            return false;
        });

        // login button handler
        btn_login.setOnClickListener(v -> {
            Utils.hideKeyboard(tv_login);
            Utils.hideKeyboard(tv_pass);
            // Empty fields stop here with a short toast, so tryConnect only ever receives two
            // non-empty strings.
            if (tv_login.getText().length() == 0) {
                Toast.makeText(getContext(), "Entrez votre login!", Toast.LENGTH_SHORT).show();
                return;
            }
            if (tv_pass.getText().length() == 0) {
                Toast.makeText(getContext(), "Entrez votre mot de passe!", Toast.LENGTH_SHORT).show();
                return;
            }
            SessionManager.instance.tryConnect(getContext(), tv_login.getText().toString(), tv_pass.getText().toString(), success -> {
                // On failure nothing happens in this callback, and the screen stays open.
                if (success) {
                    goBack();
                }
            });
        });

        // forgot password handler
        btn_forgotPass.setOnClickListener(v -> {
            Utils.hideKeyboard(tv_login);
            Utils.hideKeyboard(tv_pass);
            // The dialog and its text field need an activity; without one the click does nothing.
            if (getActivity() == null) return;
            final EditText editText = new EditText(getActivity());
            editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            // The email field starts with whatever was typed into the login field.
            editText.setText(tv_login.getText());
            new AlertDialog.Builder(getActivity())
                    .setTitle("Réinitialiser le mot de passe")
                    .setView(editText)
                    .setPositiveButton(R.string.btn_confirm, (dial, which) -> {
                        String email = editText.getText().toString();
                        if (!(email.length() >= 5 && email.indexOf('@') != -1)) {
                            Toast.makeText(getContext(), "Erreur: veuillez spécifier votre adresse email!", Toast.LENGTH_LONG).show();
                            return;
                        }
                        Utils.startLoading(getContext());
                        requestServer("login/forgotPass", js.make("email", email), (JSONObject response) -> {
                            // The loading indicator stops first, before the detached and error
                            // checks, so it ends on every response, including errors.
                            Utils.stopLoading();
                            if (!isAdded() || showError(response)) {
                                return;
                            }
                            Toast.makeText(getContext(), "Un email de réinitialisation vous a été envoyé!", Toast.LENGTH_LONG).show();
                        });
                    })
                    .setNegativeButton(R.string.btn_cancel, null)
                    .show();
        });

        // setup facebook login
        setupFacebookLogin();

        // register handler
        btn_register.setOnClickListener(v -> {
            Utils.hideKeyboard(tv_login);
            Utils.hideKeyboard(tv_pass);
            main.pushFragment(new FragmentRegister());
        });

        // The first push with bFromProfile sets bRepeating. If the next login screen is also
        // pushed with bFromProfile, the user is asked whether to quit, and confirming clears the
        // flag and finishes the activity. Opening the screen any other way clears the flag.
        if (bFromProfile) {
            if (bRepeating) {
                Utils.confirmDialog(getActivity(), "Voulez-vous quitter l'application?", () -> {
                    bRepeating = false;
                    main.finish();
                });
            } else {
                bRepeating = true;
            }
        } else {
            bRepeating = false;
        }

    }

    public void onFragmentAppearing() {
        // Runs each time the fragment appears, so stored values replace anything typed earlier; a
        // null value leaves its field as it is.
        String login = SessionManager.instance.getStoredLogin();
        if (login != null) {
            tv_login.setText(login);
        }
        String pass = SessionManager.instance.getStoredPass();
        if (pass != null) {
            tv_pass.setText(pass);
        }
    }

    //region Facebook
    CallbackManager callbackManager;

    void setupFacebookLogin() {
        // Created once per fragment and reused, so the button callback and onActivityResult share
        // the same manager.
        if (callbackManager == null)
            callbackManager = CallbackManager.Factory.create();
        btn_loginFacebook.setReadPermissions("email");
        // Tying the button to this fragment makes the Facebook SDK deliver the login result to
        // this fragment's onActivityResult.
        btn_loginFacebook.setFragment(this);
        btn_loginFacebook.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // A token that arrives after the fragment has left its activity is dropped.
                if (getActivity() == null) {
                    return;
                }
                SessionManager.instance.tryConnectFacebook(getActivity(), loginResult.getAccessToken().getToken(), success -> {
                    if (success) {
                        goBack();
                    }
                });
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException exception) {
                // Logs the cause if there is one, otherwise the exception itself; the user is
                // shown nothing.
                Log.e("Navilium", exception.getCause() != null ? exception.getCause().toString() : exception.toString());
            }
        });
    }
    //endregion

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Facebook results reach the callback above only through this forwarding; with no manager
        // yet, the result is ignored.
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, intent);
    }
}
