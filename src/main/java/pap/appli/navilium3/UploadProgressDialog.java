/*
 * An upload progress dialog: a 0–100 bar under a message. It starts non-cancelable with a Cancel
 * button, and setFinished turns it into a closable result dialog.
 */
package pap.appli.navilium3;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

class UploadProgressDialog extends AlertDialog {

    private ProgressBar progressBar;

    UploadProgressDialog(Context context) {
        // false makes the dialog non-cancelable while the upload runs, so only the neutral button
        // can act on it.
        super(context, false, null);
        View layout = View.inflate(context, R.layout.dialog_upload_progress, null);
        progressBar = layout.findViewById(R.id.progressBar);
        progressBar.setMax(100);
        progressBar.setProgress(0);

        setTitle("");
        setMessage(context.getString(R.string.dialog_uploading));
        setView(layout);
        // The click behaviour is assigned later by UploadReceiver.createProgressDialog after the
        // dialog is shown.
        setButton(BUTTON_NEUTRAL, context.getString(R.string.btn_cancel), (DialogInterface.OnClickListener)null);
    }

    void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    /**
     * The Cancel button is relabelled OK and set to dismiss the dialog, and back-cancel is allowed
     * again. If the button does not exist yet, meaning the dialog was never shown, the dialog is
     * dismissed right away.
     */
    void setFinished(String message) {
        setMessage(message);
        Button neutralBtn = getButton(BUTTON_NEUTRAL);
        if(neutralBtn != null) {
            neutralBtn.setText(R.string.btn_ok);
            neutralBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UploadProgressDialog.this.dismiss();
                }
            });
            setCancelable(true);
        } else {
            UploadProgressDialog.this.dismiss();
        }
    }

}
