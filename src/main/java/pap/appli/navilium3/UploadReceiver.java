/*
 * Receives upload-service broadcasts and routes each one by upload id to the progress dialog and
 * callback registered in two static maps. Progress events only read the maps. Completion, error
 * and cancel each remove both entries, so a dialog and callback see one final event. Server
 * replies are parsed as JSON and passed to UploadCallback.onSuccess even when they carry an "err",
 * so callers must check for it.
 */
package pap.appli.navilium3;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import java.util.HashMap;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadReceiver extends UploadServiceBroadcastReceiver {

    /**
     * Static so that registrations made by callers reach whichever receiver instance gets the
     * broadcast.
     */
    private static HashMap<String, UploadProgressDialog> progressDialogs = new HashMap<>();
    private static HashMap<String, UploadCallback> callbacks = new HashMap<>();

    public static void setProgressDialog(String uploadId, UploadProgressDialog progressDialog) {
        progressDialogs.put(uploadId, progressDialog);
    }

    /**
     * The dialog must be shown before getButton, because the buttons are created only when the
     * dialog is shown. Its Cancel button asks the service to stop the upload, which later arrives
     * here as onCancelled.
     */
    public static void createProgressDialog(Context context, final String uploadId) {
         UploadProgressDialog dialog = new UploadProgressDialog(context);
         dialog.show();
         setProgressDialog(uploadId, dialog);
         dialog.getButton(UploadProgressDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 UploadService.stopUpload(uploadId);
             }
         });
    }

    public static void setCallback(String uploadId, UploadCallback callback) {
        callbacks.put(uploadId, callback);
    }

    /**
     * Each method receives the dialog, or null if none was registered, so the callback can update
     * or dismiss it.
     */
    interface UploadCallback {
        void onSuccess(JSONObject result, @Nullable UploadProgressDialog progressDialog);
        void onError(Exception exception, @Nullable UploadProgressDialog progressDialog);
        void onCancel(@Nullable UploadProgressDialog progressDialog);
    }

    @Override
    public void onProgress(Context context, UploadInfo uploadInfo) {
        UploadProgressDialog dialog = progressDialogs.get(uploadInfo.getUploadId());
        if(dialog != null) {
            int percent = uploadInfo.getProgressPercent();
            dialog.setProgress(percent);
        }
    }

    @Override
    public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
        // The dialog is marked finished before the body is checked, and the message is then
        // overwritten for the empty, error or invalid-JSON cases.
        UploadProgressDialog dialog = progressDialogs.remove(uploadInfo.getUploadId());
        if(dialog != null) {
            dialog.setProgress(100);
            dialog.setFinished(dialog.getContext().getString(R.string.dialog_upload_done));
        }

        UploadCallback callback = callbacks.remove(uploadInfo.getUploadId());
        byte[] body = serverResponse.getBody();
        // An empty body is reported as a synthetic result with "err" 0, passed to onSuccess rather
        // than onError.
        if(body.length == 0) {
            if(dialog != null) {
                dialog.setMessage("Erreur: Pas de réponse");
            }
            if (callback != null) {
                JSONObject result = js.make("err", 0, "message", "Pas de réponse");
                callback.onSuccess(result, dialog);
            }
            return;
        }
        try {
            JSONObject result = new JSONObject(new String(body));
            if (result.has("err")) {
                // The raw server error code is swapped for a readable "message" through
                // RequestManager.translateServerError, and that message is shown in the dialog.
                result.put("message", RequestManager.translateServerError(result.getString("err")));
                if(dialog != null)
                    dialog.setMessage("Erreur: " + result.getString("message"));
            } else if(dialog != null) {
                dialog.setMessage(dialog.getContext().getString(R.string.dialog_upload_done));
            }
            if(callback != null)
                callback.onSuccess(result, dialog);
        } catch (JSONException e) {
            // An unparsable body still reaches onSuccess, with a null result.
            Log.e("Navilium", "JSON parse error", e);
            if(dialog != null)
                dialog.setMessage("Erreur: réponse invalide");
            if(callback != null)
                callback.onSuccess(null, dialog);
        }
    }

    @Override
    public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
        UploadProgressDialog dialog = progressDialogs.remove(uploadInfo.getUploadId());
        if(dialog != null) {
            // The format string of dialog_upload_error gets the exception message as its argument.
            dialog.setFinished(String.format(dialog.getContext().getString(R.string.dialog_upload_error), exception.getMessage()));
        }
        UploadCallback callback = callbacks.remove(uploadInfo.getUploadId());
        if (callback != null) {
            callback.onError(exception, dialog);
        }
        Log.e("Navilium", "Upload error", exception);
    }

    @Override
    public void onCancelled(Context context, UploadInfo uploadInfo) {
        UploadProgressDialog dialog = progressDialogs.remove(uploadInfo.getUploadId());
        if(dialog != null) {
            dialog.setFinished(dialog.getContext().getString(R.string.dialog_upload_cancel));
        }
        UploadCallback callback = callbacks.remove(uploadInfo.getUploadId());
        if(callback != null) {
            callback.onCancel(dialog);
        }
    }
}
