/*
 * Shows the signed-in user's account page. Names come from the session first, then are refreshed
 * from the server, and the account type depends on whether a Facebook id comes back. Changing the
 * profile picture goes through a source dialog, a storage permission check (possibly deferred
 * through permissionsCallback until requestPermissionsResult), the camera or gallery, then
 * onActivityResult, which ends in uploadProfilePic. Camera, gallery and upload all meet at the
 * single file from getTempPhotoFile, so the picture must be written there before the upload runs.
 * The password dialog checks its fields locally before sending one change request.
 */
package pap.appli.navilium3;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;

import net.gotev.uploadservice.MultipartUploadRequest;

import org.json.JSONObject;

public class FragmentAccount extends MainFragmentBase {

    EditText tv_lastName;
    EditText tv_firstName;
    EditText tv_account;
    EditText tv_email;
    Button btn_changeProfilePic;
    Button btn_changePass;
    /**
     * Pending camera or gallery action. It is set when the user picks a source and clears itself
     * when it runs, so it is non-null only while a permission answer may still be outstanding.
     */
    PermissionsGrantedCallback permissionsCallback;

    @Override
    protected void initViews(Bundle savedInstanceState)
    {
        super.initViews(savedInstanceState);
        Utils.applyFontToAll(layout, Utils.getFontNavilium(getContext()));
        tv_lastName = layout.findViewById(R.id.tv_lastName);
        tv_firstName = layout.findViewById(R.id.tv_firstName);
        tv_account = layout.findViewById(R.id.tv_account);
        tv_email = layout.findViewById(R.id.tv_email);
        btn_changeProfilePic = layout.findViewById(R.id.btn_changeProfilePic);
        btn_changePass = layout.findViewById(R.id.btn_changePass);

        // Session values fill the names at once so the form is not blank while the request below
        // is in flight; the response overwrites them.
        tv_lastName.setText(SessionManager.instance.getUserLastName());
        tv_firstName.setText(SessionManager.instance.getUserFirstName());

        Utils.startLoading(getContext());
        requestServer("user/parameters", null, new RequestManager.RequestCallback() {
            @Override
            public void onResponse(JSONObject response) {
                Utils.stopLoading();
                // Loading is stopped before this check so the spinner is dismissed even when the
                // fragment is gone.
                if (!isAdded()) return; // fragment killed
                if (showError(response)) return;
                tv_lastName.setText(response.optString("lastName"));
                tv_firstName.setText(response.optString("firstName"));
                // optString returns the default "null" when the key is absent and the text "null"
                // for a JSON null, so both count as a mail account. Only these accounts get the
                // email shown and the password button made visible.
                if (response.optString("facebookId", "null").equals("null")) {
                    // mail account
                    tv_account.setText(getString(R.string.account_navilium));
                    tv_email.setText(response.optString("login"));
                    btn_changePass.setVisibility(View.VISIBLE);
                } else {
                    tv_account.setText(getString(R.string.account_facebook));
                }
            }
        });

        btn_changeProfilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog and the permission calls below need an activity.
                if (getActivity() == null) return;
                // Ask between camera or gallery
                String[] labels = {"Prendre une photo", "Galerie"};
                // Icons match labels by index, so `which` 0 is the camera and any other value is
                // the gallery.
                Integer[] icons = {android.R.drawable.ic_menu_camera, android.R.drawable.ic_menu_gallery};
                ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(getActivity(), labels, icons);
                new AlertDialog.Builder(getActivity())
                    .setTitle("Envoyer une image")
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            // The action is wrapped so the same code runs whether the permissions
                            // are already held or arrive later through requestPermissionsResult.
                            // It nulls the field first so a later permission result cannot replay
                            // it.
                            permissionsCallback = new PermissionsGrantedCallback() {
                                @Override
                                public void onPermissionsGranted() {
                                    permissionsCallback = null;
                                    if (which == 0) launchCamera();
                                    else openGallery();
                                }
                            };
                            // check storage permissions
                            if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(getActivity(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                // Both storage permissions are required because the picture is
                                // written to the shared DCIM folder from getTempPhotoFile.
                                permissionsCallback.onPermissionsGranted();
                            }
                            else {
                                // The answer comes back through requestPermissionsResult, which
                                // runs permissionsCallback only when both are granted.
                                ActivityCompat.requestPermissions(getActivity(), new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, CONST.REQUEST_CODE_FILE_PERMISSION);
                            }
                        }
                    })
                    .show();
            }
        });

        btn_changePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) return;
                View layoutPass = View.inflate(getActivity(), R.layout.dialog_changepass, null);
                final EditText tv_currentPass = layoutPass.findViewById(R.id.tv_currentPass);
                final EditText tv_newPass = layoutPass.findViewById(R.id.tv_newPass);
                final EditText tv_confirmPass = layoutPass.findViewById(R.id.tv_confirmPass);
                new AlertDialog.Builder(getActivity())
                    .setTitle("Changer le MDP")
                    .setView(layoutPass)
                    .setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String oldPass = tv_currentPass.getText().toString();
                            String newPass = tv_newPass.getText().toString();
                            String confirm = tv_confirmPass.getText().toString();
                            // Checks run in order: empty fields, then a new password under 6
                            // characters, then a mismatch, and only the first failure shows a
                            // toast. For example, new "abc" with confirm "abc" gives the "too
                            // short" toast and no request. The dialog closes in every case.
                            if (oldPass.length() == 0 || newPass.length() == 0 || confirm.length() == 0) {
                                Toast.makeText(getContext(), "Erreur: veuillez remplir tous les champs!", Toast.LENGTH_LONG).show();
                            }
                            else if (newPass.length() < 6) {
                                Toast.makeText(getContext(), "Erreur: le nouveau mot de passe est trop court!", Toast.LENGTH_LONG).show();
                            }
                            else if (!confirm.equals(newPass)) {
                                Toast.makeText(getContext(), "Erreur: les mots de passent ne correspondent pas!", Toast.LENGTH_LONG).show();
                            }
                            else {
                                Utils.startLoading(getContext());
                                // Only the old and new passwords are sent; the confirmation is
                                // checked only on the device.
                                requestServer("session/changePwd", js.make("oldpass", oldPass, "newpass", newPass), new RequestManager.RequestCallback() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        Utils.stopLoading();
                                        // When showError returns true the success toast is
                                        // skipped.
                                        if (showError(response)) return;
                                        Toast.makeText(getContext(), "Mot de passe modifié!", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, null)
                    .show();
            }
        });
    }

    /**
     * Runs the pending camera or gallery action once both storage permissions are granted.
     */
    @Override
    public void requestPermissionsResult(String[] permissions, int[] grantResults) {
        // The storage request asks for exactly two permissions, so a count of 2 means both were
        // granted. For example, {GRANTED, DENIED} gives 1, and the stored action neither runs nor
        // is cleared.
        int granted = 0;
        for (int result : grantResults)
            if (result == PackageManager.PERMISSION_GRANTED) granted++;
        if (granted == 2 && permissionsCallback != null)
            permissionsCallback.onPermissionsGranted();
    }

    /**
     * The camera writes the full picture to the temp file through EXTRA_OUTPUT, so the capture
     * result needs no intent data.
     */
    public void launchCamera() {
        // Create intent to capture image and return
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Create a file reference for future access
        i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempPhotoFile()));
        i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1); // set the video image quality to high
        startActivityForResult(i, CONST.REQUEST_CODE_CAPTURE_PHOTO);
    }

    public void openGallery() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        startActivityForResult(i, CONST.REQUEST_CODE_PICK_PHOTO);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Dispatches by request code; codes other than these two go to the superclass.
        if (requestCode == CONST.REQUEST_CODE_CAPTURE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                // Nothing is read from data here because the camera already saved into the temp
                // file.
                uploadProfilePic();
            }
        }
        else if (requestCode == CONST.REQUEST_CODE_PICK_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    Log.i("Navilium", "Error - onActivityResult(Gallery): no data");
                    return;
                }
                // retrieve image data as a stream, closed on every path
                try (InputStream inStream = getContext().getContentResolver().openInputStream(data.getData())) {
                    // create a temp file
                    File file = getTempPhotoFile();
                    Log.d("Navilium", "[D] " + file.getAbsolutePath());
                    // The old temp file is removed and recreated so the copy starts from an empty
                    // file. A failed delete or create throws into the catch below, which skips the
                    // upload.
                    if (file.exists())
                        if (!file.delete())
                            throw new Exception("Failed to delete previous temp file");
                    if (!file.createNewFile())
                        throw new Exception("failed to create temp file");
                    // copy input stream to output file
                    Utils.copyInputStreamToFile(inStream, file);
                    // upload
                    uploadProfilePic();
                }
                catch (Exception e) {
                    // Any failure (opening the stream, creating the file or copying) is only
                    // logged; the user sees no message.
                    Log.e("Navilium", "Error - onActivityResult(Gallery)", e);
                }
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Two steps: a validation call to the server with the file name, then, only if showError
     * reports nothing, a background multipart upload of the temp file.
     */
    private void uploadProfilePic() {
        final File pic = getTempPhotoFile();
        // Without a temp file nothing is sent and the method returns silently.
        if (!pic.exists()) return;
        // The same map goes to the validation call and into the multipart fields, so both see the
        // same filename.
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("filename", "image.jpg");
        requestServer("session/validate_uploadProfilePic", new JSONObject(params), new RequestManager.RequestCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (!showError(response)) {
                    try {
                        // all good - upload image
                        MultipartUploadRequest request = createUploadRequest("session/setProfilePic");
                        for (String paramName : params.keySet()) {
                            request.addParameter(paramName, params.get(paramName));
                        }
                        // The file is sent under the field name "profilePic". Auto-delete removes
                        // the temp file only after a successful upload, so a failed upload leaves
                        // it in place.
                        request.addFileToUpload(pic.getAbsolutePath(), "profilePic")
                            .setAutoDeleteFilesAfterSuccessfulUpload(true);
                        // run in background
                        final String uploadId = request.startUpload();
                        // uploadId links the progress dialog and the callback registered in
                        // UploadReceiver to this one upload.
                        UploadReceiver.createProgressDialog(getContext(), uploadId);
                        UploadReceiver.setCallback(uploadId, new UploadReceiver.UploadCallback() {
                            @Override
                            public void onSuccess(JSONObject response, @Nullable UploadProgressDialog dialog) {
                                // replace profile picture in session
                                SessionManager.instance.updateProfilePic(response.optInt("profilePicId"));
                            }
                            @Override
                            public void onError(Exception exc, @Nullable UploadProgressDialog dialog) {
                            }
                            @Override
                            public void onCancel(@Nullable UploadProgressDialog dialog) {
                            }
                        });
                    }
                    catch (FileNotFoundException e) {
                        Toast.makeText(getContext(), "Erreur: fichier perdu - merci de resélectionner la photo!", Toast.LENGTH_LONG).show();
                    }
                    catch (MalformedURLException e) {
                        Log.e("Navilium", "Upload URL error", e);
                        Toast.makeText(getContext(), "Erreur: URL invalide??", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Every call returns the same path in the public DCIM folder. That shared path is how the
     * capture, the gallery copy and the upload find one another, and each new picture replaces the
     * previous one.
     */
    static File getTempPhotoFile() {
        return new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM), ".tmp.profilepic.jpg");
    }

    @Override
    protected int getLayout() { return R.layout.fragment_account; }

    @Override
    public int getTitle() { return R.string.title_account; }

}
