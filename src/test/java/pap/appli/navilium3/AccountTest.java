package pap.appli.navilium3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import java.lang.reflect.Method;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    /**
     * launch() comes first, so every call starts a new activity before tapping the drawer header's
     * login button.
     */
    FragmentLogin openLogin() {
        launch();
        click(main.navigation.getHeaderView(0).findViewById(R.id.btn_login));
        return current(FragmentLogin.class);
    }

    View header() {
        return main.navigation.getHeaderView(0);
    }

    @Test
    public void registerListsEveryBadFieldThenCreatesTheAccount() throws Exception {
        FragmentLogin login = openLogin();
        click(login.btn_register);
        FragmentRegister register = current(FragmentRegister.class);

        type(register.layout, R.id.tv_email, "nomail");
        type(register.layout, R.id.tv_pass, "abc");
        click(register.btn_register);
        // With only a bad address and a three-letter password filled in, all five checks fail at
        // once, and the toast lists them in the form's order, one per line.
        assertEquals("Erreur:\n- Entrer un prénom\n- Entrer un nom\n- Entrer une adresse email valide"
                + "\n- Entrer un mot de passe plus long\n- Les mots de passe ne correspondent pas", toast());

        type(register.layout, R.id.tv_firstName, "Ana");
        type(register.layout, R.id.tv_lastName, "Dupont");
        type(register.layout, R.id.tv_email, "ana@example.org");
        type(register.layout, R.id.tv_pass, "secret1");
        type(register.layout, R.id.tv_confirmPass, "secret1");
        click(register.btn_register);
        // The dialog appears only once the server answers; confirming it is expected to return to
        // the login screen.
        Host.idleUntil(() -> dialog() != null && dialog().isShowing());
        confirm();
        assertTrue(current(MainFragmentBase.class) instanceof FragmentLogin);
        // A direct sign-in proves the account really exists on the server with the typed first
        // name.
        assertEquals("Ana", post("login/signin", "login", "ana@example.org", "pass", "secret1").optString("firstName"));

        // the same address a second time: the server's refusal is shown
        click(login.btn_register);
        register = current(FragmentRegister.class);
        type(register.layout, R.id.tv_firstName, "Ana");
        type(register.layout, R.id.tv_lastName, "Bis");
        type(register.layout, R.id.tv_email, "ana@example.org");
        type(register.layout, R.id.tv_pass, "secret2");
        type(register.layout, R.id.tv_confirmPass, "secret2");
        // toastAfter waits until the toast count grows, so the refusal that arrives with the
        // server's reply is not mistaken for the previous toast.
        assertEquals("Erreur: cette adresse email est déjà utilisée", toastAfter(register.btn_register::performClick));
    }

    @Test
    public void loginChecksItsFieldsThenShowsTheUserInTheDrawer() throws Exception {
        // The account is created directly on the server, so only the login screen's own behaviour
        // is exercised.
        signUp("Ana", "Dupont", "ana@example.org", "secret1");
        FragmentLogin login = openLogin();
        click(login.btn_login);
        // An empty login is reported before the password is checked.
        assertEquals("Entrez votre login!", toast());
        login.tv_login.setText("ana@example.org");
        click(login.btn_login);
        assertEquals("Entrez votre mot de passe!", toast());
        login.tv_pass.setText("wrong1");
        // The wrong password is refused by the server, and the screen stays on the login fragment.
        assertEquals("Erreur: identifiant ou mot de passe incorrect", toastAfter(login.btn_login::performClick));
        assertTrue(main.currentFragment == login);

        login.tv_pass.setText("secret1");
        assertEquals("Connexion réussie!", toastAfter(login.btn_login::performClick));
        assertTrue(current(MainFragmentBase.class) instanceof FragmentHome);
        assertEquals("Ana Dupont", text(header(), R.id.lbl_user));
        assertEquals("ana@example.org", text(header(), R.id.lbl_userInfo));
        // After a successful login the header shows "first last" and the email, the login block is
        // gone, and the account-only menu items appear.
        assertEquals(View.GONE, header().findViewById(R.id.drawer_header_login).getVisibility());
        assertTrue(main.navigation.getMenu().findItem(R.id.nav_account).isVisible());
        assertTrue(main.navigation.getMenu().findItem(R.id.nav_messages).isVisible());
    }

    @Test
    public void forgotPasswordNeedsAnAddressThenMailsIt() throws Exception {
        signUp("Ana", "Dupont", "ana@example.org", "secret1");
        FragmentLogin login = openLogin();
        // "ana" is not an address: the dialog is prefilled from the login field, and confirming is
        // refused without any mail going out, so the outbox stays empty.
        login.tv_login.setText("ana");
        click(login.btn_forgotPass);
        EditText email = find(dialog().getWindow().getDecorView(), EditText.class);
        assertEquals("ana", email.getText().toString());
        confirm();
        assertEquals("Erreur: veuillez spécifier votre adresse email!", toast());
        assertTrue(server.outbox.isEmpty());

        click(login.btn_forgotPass);
        find(dialog().getWindow().getDecorView(), EditText.class).setText("ana@example.org");
        assertEquals("Un email de réinitialisation vous a été envoyé!", toastAfter(AppTest::confirm));
        // The server records one mail per reset, keyed by the recipient's address.
        assertEquals(Collections.singletonList("ana@example.org"), server.outbox);

        // the reply to a request sent just before leaving the screen shows nothing
        click(login.btn_forgotPass);
        find(dialog().getWindow().getDecorView(), EditText.class).setText("ana@example.org");
        // Runs tasks only until the dialog closes, so the request is sent but its reply is not yet
        // handled; popFragment then leaves the screen first.
        confirmOnly();
        main.popFragment();
        int toasts = ShadowToast.shownToastCount();
        // Once every request is answered, an outbox of 2 proves the reset was sent, while the
        // unchanged toast count proves the late reply was ignored.
        allAnswered();
        assertEquals(2, server.outbox.size());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void aRestartRecoversTheSessionOrLogsInAgainWithTheStoredLogin() throws Exception {
        launchAsAna();
        String msid = SessionManager.instance.MSID;

        // the session is still valid: session/checkUser answers the user
        launch();
        Host.idleUntil(() -> SessionManager.instance.isLoggedIn());
        assertEquals(msid, SessionManager.instance.MSID);

        // the server forgot the session: the stored login opens a new one
        post("logout/logout_ajax", "MSID", msid);
        launch();
        Host.idleUntil(() -> SessionManager.instance.isLoggedIn());
        assertFalse(msid.equals(SessionManager.instance.MSID));
        assertEquals("Ana Dupont", text(header(), R.id.lbl_user));
    }

    @Test
    public void logoutAfterConfirmationLeavesAccountScreens() throws Exception {
        launchAsAna();
        // Each pass ends logged out, so the second pass logs in again before opening its screen.
        for (int screen : new int[] {R.id.nav_account, R.id.nav_trajets}) {
            if (!SessionManager.instance.isLoggedIn()) logIn("ana@example.org", "secret1");
            select(screen);
            MainFragmentBase shown = main.currentFragment;
            assertFalse(shown instanceof FragmentHome);

            select(R.id.nav_logout);
            // Selecting logout only asks for confirmation; the screen changes after confirm.
            assertTrue(main.currentFragment == shown);
            confirm();
            idle();
            assertEquals("Déconnexion réussie!", toast());
            assertFalse(SessionManager.instance.isLoggedIn());
            assertTrue(main.currentFragment instanceof FragmentHome);
            assertEquals(View.VISIBLE, header().findViewById(R.id.drawer_header_login).getVisibility());
            assertFalse(main.navigation.getMenu().findItem(R.id.nav_account).isVisible());
        }
    }

    @Test
    public void facebookLoginReachesTheServerThroughTheSdkCallback() throws Exception {
        FragmentLogin login = openLogin();
        login.btn_loginFacebook.performClick();
        // The SDK opens its own activity for a result; the login request it carries is read back
        // from that intent's extras.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        Parcelable request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");

        // the sign-in service answers with a token, as Facebook's activity would
        AccessToken token = new AccessToken("fb-token-1", FacebookSdk.getApplicationId(), "fb-user-1",
                Collections.singleton("email"), null, null, null, null, null);
        // Reflection builds the success result that the SDK's activity would return, pairing the
        // original request with the test token.
        Method success = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        success.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) success.invoke(null, request, token));
        // Hands the result back to main as the activity result, so the SDK's callback runs and
        // sends the token to the server.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, data);

        Host.idleUntil(() -> SessionManager.instance.isLoggedIn());
        JSONObject user = SessionManager.instance.user;
        assertEquals("Facebook", user.optString("firstName"));
        assertTrue(current(MainFragmentBase.class) instanceof FragmentHome);
        // The server keeps the Facebook token as the user's facebookId.
        assertEquals("fb-token-1", post("user/parameters", "MSID", SessionManager.instance.MSID).optString("facebookId"));
    }

    @Test
    public void accountShowsTheParametersAndChangesThePassword() throws Exception {
        launchAsAna();
        select(R.id.nav_account);
        FragmentAccount account = current(FragmentAccount.class);
        // The fields are filled only after the parameters reply arrives.
        Host.idleUntil(() -> account.tv_email.getText().length() > 0);
        assertEquals("ana@example.org", account.tv_email.getText().toString());
        assertEquals("Compte email", account.tv_account.getText().toString());
        assertEquals(View.VISIBLE, account.btn_changePass.getVisibility());

        // Each row holds the current, new and confirm password and the expected toast. The first
        // three are refused locally. A null entry means the toast comes from the server and is
        // taken in order from answers: "wrong1" gives answers[0], and served becomes 1 for the
        // last row.
        String[][] tries = {
                {"", "secret2", "secret2", "Erreur: veuillez remplir tous les champs!"},
                {"secret1", "abc", "abc", "Erreur: le nouveau mot de passe est trop court!"},
                {"secret1", "secret2", "secret3", "Erreur: les mots de passent ne correspondent pas!"},
                {"wrong1", "secret2", "secret2", null},
                {"secret1", "secret2", "secret2", null}};
        String[] answers = {"Erreur: mot de passe actuel incorrect", "Mot de passe modifié!"};
        int served = 0;
        for (String[] t : tries) {
            click(account.btn_changePass);
            View d = dialog().getWindow().getDecorView();
            type(d, R.id.tv_currentPass, t[0]);
            type(d, R.id.tv_newPass, t[1]);
            type(d, R.id.tv_confirmPass, t[2]);
            assertEquals(t[3] != null ? t[3] : answers[served++], toastAfter(AppTest::confirm));
        }
        // After the change, the old password gets err bad_login and the new one signs in.
        assertEquals("bad_login", post("login/signin", "login", "ana@example.org", "pass", "secret1").optString("err"));
        assertEquals("Ana", post("login/signin", "login", "ana@example.org", "pass", "secret2").optString("firstName"));
    }

    @Test
    public void aFacebookAccountHasNoPasswordButton() throws Exception {
        launch();
        // Calls the session's Facebook login directly with a token, bypassing the SDK screen.
        SessionManager.instance.tryConnectFacebook(main, "fb-token-2", null);
        Host.idleUntil(() -> SessionManager.instance.isLoggedIn());
        select(R.id.nav_account);
        FragmentAccount account = current(FragmentAccount.class);
        Host.idleUntil(() -> account.tv_account.getText().length() > 0);
        assertEquals("Compte Facebook", account.tv_account.getText().toString());
        // A Facebook account has no password here, so the change button is GONE.
        assertEquals(View.GONE, account.btn_changePass.getVisibility());
    }
}
