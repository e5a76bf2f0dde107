/*
 * Composes a message to one user, whose id and name the caller sets in the passed fields before
 * pushing; passedSubject and passedText optionally prefill the form. Send checks that both fields
 * are non-empty, posts them with the receiver id and goes back on success.
 */
package pap.appli.navilium3;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import org.json.JSONObject;

public class FragmentNewMessage extends PushedFragment {
	
	
	TextView lbl_to;
	TextView tv_subject;
	EditText tv_text;
	Button btn_cancel;
	Button btn_sendMessage;
	
	int passedUserId;
	String passedUserName;
	String passedSubject;
	String passedText;
	
	
	@Override
	protected int getLayout() {
		return R.layout.fragment_new_message;
	}
	
	@Override
	public int getTitle() {
		return R.string.title_new_message;
	}
	
	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
		
		Utils.applyFontToAll(layout, Utils.getFontNavilium(getContext()), Arrays.asList(R.id.tv_subject, R.id.tv_text));
		
		lbl_to = layout.findViewById(R.id.lbl_to);
		tv_subject = layout.findViewById(R.id.tv_subject);
		tv_text = layout.findViewById(R.id.tv_text);
		btn_cancel = layout.findViewById(R.id.btn_cancel);
		btn_sendMessage = layout.findViewById(R.id.btn_sendMessage);
		
		
		lbl_to.setText(String.format(getString(R.string.lbl_to), passedUserName));
		
		if (passedSubject != null) tv_subject.setText(passedSubject);
		if (passedText != null) tv_text.setText(passedText);
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		btn_sendMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only empty fields are rejected; a subject of spaces passes.
				if (tv_subject.getText().length() == 0) {
					Toast.makeText(getContext(), "Aucun sujet!", Toast.LENGTH_LONG).show();
					return;
				}
				if (tv_text.getText().length() == 0) {
					Toast.makeText(getContext(), "Message vide!", Toast.LENGTH_LONG).show();
					return;
				}
				
				Utils.startLoading(getContext());
				// The receiver is the passed user id; subject and body are sent as typed.
				requestServer("session/sendMessage", js.make("receiver", passedUserId, "subject", tv_subject.getText().toString(), "body", tv_text.getText().toString()), new RequestManager.RequestCallback() {
					@Override
					public void onResponse(JSONObject result) {
						// The spinner is stopped before the isAdded check so it is dismissed even
						// if the fragment has left.
						Utils.stopLoading();
						if (!isAdded()) return;
						
						if (showError(result)) return;
						
						Toast.makeText(getContext(), "Message envoyé!", Toast.LENGTH_LONG).show();
						goBack();
					}
				});
			}
		});
	}
}
