/*
 * Shows one message, received or sent, with the other party's name, the subject and the body, and
 * offers a delete action and an answer or new-message action. The caller sets passedMessage and
 * passedType before initViews runs. initViews fills the labels from the JSON and picks the "from"
 * or "to" wording and the button text by type. Delete asks for confirmation, posts the message id
 * to the server and, on a response without error, shows a toast and goes back. Answer pushes a
 * FragmentNewMessage prefilled from this message.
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

public class FragmentViewMessage extends PushedFragment {

    /**
     * Read only through opt* calls, so a missing key yields an empty string or 0 instead of
     * throwing; it must be non-null by the time initViews runs.
     */
    JSONObject passedMessage;
    /**
     * Expected to be MSG_RECEIVED or MSG_SENT; any other value shows the bare name and hides the
     * answer button.
     */
    int passedType;
    public static final int MSG_SENT = 1;
    public static final int MSG_RECEIVED = 0;

    TextView lbl_fromto;
    TextView lbl_subject;
    EditText tv_text;
    Button btn_delete;
    Button btn_answer;

    /**
     * Kept as a field so the answer button can pass the same formatted name to the new message.
     */
    String userName;

    @Override
    protected int getLayout() {
        return R.layout.fragment_view_message;
    }

    @Override
    public int getTitle() {
        return R.string.title_view_message;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        Utils.applyFontToAll(layout, Utils.getFontNavilium(getContext()), Arrays.asList(R.id.lbl_subject, R.id.tv_text));

        lbl_fromto = layout.findViewById(R.id.lbl_fromto);
        lbl_subject = layout.findViewById(R.id.lbl_subject);
        tv_text = layout.findViewById(R.id.tv_text);
        btn_delete = layout.findViewById(R.id.btn_delete);
        btn_answer = layout.findViewById(R.id.btn_answer);

        userName = String.format(getString(R.string.user_full_name), passedMessage.optString("firstName"), passedMessage.optString("lastName"));
        if(passedType == MSG_RECEIVED) {
            lbl_fromto.setText(String.format(getString(R.string.lbl_from), userName));
            btn_answer.setText(R.string.btn_answer);
        }
        else if(passedType == MSG_SENT) {
            lbl_fromto.setText(String.format(getString(R.string.lbl_to), userName));
            btn_answer.setText(R.string.btn_new);
        }
        else {
            // Unknown type: no direction wording, and no answer action, so the answer listener
            // never sees this case.
            lbl_fromto.setText(userName);
            btn_answer.setVisibility(View.GONE);
        }
        lbl_subject.setText(passedMessage.optString("subject"));
        tv_text.setText(passedMessage.optString("body"));

        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.confirmDialog(getActivity(), "Supprimer ce message?", new Utils.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        Utils.startLoading(getContext());
                        // The id goes under "data"; a message without an id sends 0.
                        requestServer("session/deleteMessage", js.make("data", passedMessage.optInt("id")), new RequestManager.RequestCallback() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Stopped before any check so the loader also closes on an error
                                // response or a detached fragment.
                                Utils.stopLoading();
                                // isAdded guards against the user having left while the request
                                // was pending, since getContext and goBack need an attached
                                // fragment.
                                if(isAdded() && !showError(response)) {
                                    Toast.makeText(getContext(), "Message supprimé!", Toast.LENGTH_LONG).show();
                                    goBack();
                                }
                            }
                        });
                    }
                });
            }
        });

        btn_answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentNewMessage newMessage = new FragmentNewMessage();
                newMessage.passedUserName = userName;
                // A reply goes to the author, prefixes the subject with "RE: ", and quotes the
                // body below four blank lines and a separator so typing starts above it; a sent
                // message only sets the receiver, giving a blank new message to the same person.
                if(passedType == MSG_RECEIVED) {
                    newMessage.passedUserId = passedMessage.optInt("author");
                    // Read from the views, so the reply quotes exactly what is displayed.
                    newMessage.passedSubject = "RE: " + lbl_subject.getText().toString();
                    newMessage.passedText = "\n\n\n\n--------------------------------\n" +
                            "Réponse au message précédent :\n\n" + tv_text.getText().toString();
                }
                else if(passedType == MSG_SENT)
                    newMessage.passedUserId = passedMessage.optInt("receiver");
                main.pushFragment(newMessage);
            }
        });
    }
}
