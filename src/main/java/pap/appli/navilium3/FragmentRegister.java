/*
 * Collects a name, an email and a password typed twice, checks them locally, and posts them to the
 * login/register endpoint. On success a dialog is shown, and its OK button returns to the previous
 * screen.
 */
package pap.appli.navilium3;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

public class FragmentRegister extends PushedFragment {
	
	EditText tv_firstName;
	EditText tv_lastName;
	EditText tv_email;
	EditText tv_pass;
	EditText tv_confirmPass;
	
	Button btn_register;
	
	@Override
	protected int getLayout() {
		return R.layout.fragment_register;
	}
	
	@Override
	public int getTitle() {
		return R.string.title_register;
	}
	
	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
		
		tv_firstName = layout.findViewById(R.id.tv_firstName);
		tv_lastName = layout.findViewById(R.id.tv_lastName);
		tv_email = layout.findViewById(R.id.tv_email);
		tv_pass = layout.findViewById(R.id.tv_pass);
		tv_confirmPass = layout.findViewById(R.id.tv_confirmPass);
		
		btn_register = layout.findViewById(R.id.btn_register);
		
		btn_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each failed check appends a line, so all problems show together in one toast.
				String err = "Erreur:";
				if (tv_firstName.getText().length() == 0) err += "\n- Entrer un prénom";
				if (tv_lastName.getText().length() == 0) err += "\n- Entrer un nom";
				// The email check only requires an "@".
				if (!tv_email.getText().toString().contains("@")) err += "\n- Entrer une adresse email valide";
				// Passwords need at least 6 characters, so a 5-character one is rejected.
				if (tv_pass.getText().length() < 6) err += "\n- Entrer un mot de passe plus long";
				if (!tv_confirmPass.getText().toString().equals(tv_pass.getText().toString())) err += "\n- Les mots de passe ne correspondent pas";
				
				// "Erreur:" is 7 characters and the shortest appended line is 16, so a length
				// above 10 means at least one check failed.
				if (err.length() > 10) {
					Toast.makeText(getContext(), err, Toast.LENGTH_LONG).show();
					return;
				}
				
				Utils.startLoading(getContext());
				requestServer("login/register", js.make("fname", tv_firstName.getText().toString(), "lname", tv_lastName.getText().toString(), "email", tv_email.getText().toString(), "pass", tv_pass.getText().toString()), new RequestManager.RequestCallback() {
					@Override
					public void onResponse(JSONObject result) {
						Utils.stopLoading();
						// The dialog needs an activity, hence the extra getActivity check.
						if (!isAdded() || getActivity() == null) return;
						
						if (showError(result)) return;
						
						new AlertDialog.Builder(getActivity())
								.setTitle(R.string.dialog_title_registering)
								.setMessage(R.string.dialog_registering)
								.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										goBack();
									}
								})
								.show();
					}
				});
			}
		});
	}
}
