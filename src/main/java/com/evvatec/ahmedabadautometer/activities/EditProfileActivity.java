/*
 * Lets the signed-in user view and edit their name, mobile number and avatar, then sends the
 * changes as a multipart request. onCreate binds the views and calls init, which wires the clicks
 * and fills the fields from stored preferences. The avatar comes from the bitmap in AppConfig,
 * else a file on external storage, else a default drawable. Picking a gallery image stores its
 * path in AppConfig.ImgPath and its bitmap in AppConfig.profileImage. Save validates, checks
 * connectivity and uploads the fields plus that file; a success reply writes the returned user
 * back to preferences and returns to HomeActivity, as do the back arrow and the back key.
 */
package com.evvatec.ahmedabadautometer.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.evvatec.ahmedabadautometer.R;
import com.evvatec.ahmedabadautometer.bean.ResponseUpdateProfile;
import com.evvatec.ahmedabadautometer.client.MyClientMultipartPost;
import com.evvatec.ahmedabadautometer.utils.AppConfig;
import com.evvatec.ahmedabadautometer.utils.Constant;
import com.evvatec.ahmedabadautometer.utils.DownloadFile;
import com.evvatec.ahmedabadautometer.utils.Util;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

public class EditProfileActivity extends Activity implements View.OnClickListener {

    /**
     * Ties the gallery pick started in onClick to its result in onActivityResult; a result under
     * any other request code is treated as no pick.
     */
    private static final int REQ_CODE_PICK_IMAGE = 1;
    /**
     * These four views are assigned by ButterKnife.bind in onCreate and are null before that call,
     * so init and setData must run after it.
     */
    @BindView(R.id.ivEditProfileAvatar)
    ImageView ivEditProfileAvatar;
    @BindView(R.id.etProfUsername)
    EditText etProfUsername;
    /**
     * The email is only displayed here; updateProfileProcess never sends it.
     */
    @BindView(R.id.etProfUserEmail)
    TextView etProfUserEmail;
    @BindView(R.id.etProfUserContact)
    EditText etProfUserContact;
    /**
     * The activity itself, passed to the Util helpers and Picasso and cast back to Activity for
     * toasts.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        mContext = this;
        ButterKnife.bind(this);
        // Runs after bind because init reads the bound fields and ends by calling setData.
        init();
    }

    /* Initialization */
    private void init() {
        // Keeps the soft keyboard closed when the screen opens, even though it starts with
        // editable fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // These three views are not bound by ButterKnife and are looked up directly.
        TextView tvSave = (TextView) findViewById(R.id.tvSave);
        TextView tvChangePassword = (TextView) findViewById(R.id.tvChangePassword);

        ImageView ivBackEdit = (ImageView) findViewById(R.id.ivBackProfileEdit);

        // typeface to Textview
        Util.setTypeface(mContext, etProfUsername);
        Util.setTypeface(mContext, etProfUserContact);
        Util.setTypefaceDetail(mContext, etProfUserEmail);
        Util.setTypefaceDetail(mContext, tvSave);
        Util.setTypefaceDetail(mContext, tvChangePassword);

        // Perform Click Event
        ivEditProfileAvatar.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        tvChangePassword.setOnClickListener(this);
        ivBackEdit.setOnClickListener(this);

        // set Data to view
        setData();
    }

    /* Set data to user profile. */
    private void setData() {

        // A bitmap picked earlier takes priority, so an unsaved pick is still shown when the
        // screen is reopened; the update response handler clears it when the server rejects an
        // update.
        if (AppConfig.profileImage != null) {
            ivEditProfileAvatar.setImageBitmap(AppConfig.profileImage);
        } else {
            // Falls back to the file named by Constant.img_avatar, the same name handed to
            // DownloadFile after a successful update.
            File avatarFile = new File("/mnt/sdcard/Android/data/com.evvatec.ahmedabadautometer/Images/" + Constant.img_avatar + ".jpg");
            if (avatarFile.exists()) {
                // Memory and network caches are both skipped so a newer file with the same name is
                // shown instead of a cached copy.
                Picasso.with(mContext).load(avatarFile)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .placeholder(R.drawable.ic_placeholder)
                        .into(ivEditProfileAvatar);
            } else {
                Picasso.with(mContext).load(R.drawable.ic_avtar)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .placeholder(R.drawable.ic_placeholder)
                        .into(ivEditProfileAvatar);
            }
        }

        // TextUtils.isEmpty treats both null and "" as empty, and in that case the field is left
        // blank.
        if (!TextUtils.isEmpty(Util.getPrefrencesString(mContext, getString(R.string.pref_strUserName)))) {
            etProfUsername.setText(Util.getPrefrencesString(mContext, getString(R.string.pref_strUserName)));
        } else {
            etProfUsername.setText("");
        }
        if (!TextUtils.isEmpty(Util.getPrefrencesString(mContext, getString(R.string.pref_strUserEmail)))) {
            etProfUserEmail.setText(Util.getPrefrencesString(mContext, getString(R.string.pref_strUserEmail)));
        } else {
            etProfUserEmail.setText("");
        }
        if (!TextUtils.isEmpty(Util.getPrefrencesString(mContext, getString(R.string.pref_strUserMobile)))) {
            etProfUserContact.setText(Util.getPrefrencesString(mContext, getString(R.string.pref_strUserMobile)));
        } else {
            etProfUserContact.setText("");
        }
    }

    /* Check Click Event. */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.ivBackProfileEdit:
                backToHome();
                break;
            case R.id.ivEditProfileAvatar:
                // Opens the gallery; the chosen image comes back in onActivityResult under
                // REQ_CODE_PICK_IMAGE.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(photoPickerIntent, REQ_CODE_PICK_IMAGE);
                break;
            case R.id.tvSave:
                // The request runs only when validateData passes and a connection is available;
                // with no connection a toast is shown and nothing is sent.
                Util.closeKeyboard(mContext, v);
                if (validateData()) {
                    if (Util.isInternetAvailable(mContext)) {
                        updateProfileProcess();
                    } else {
                        Util.customToast((Activity) mContext, getString(R.string.error_no_internet));
                    }
                }
                break;
            case R.id.tvChangePassword:
                // Opened on top without finish, so leaving the password screen returns here.
                startActivity(new Intent(mContext, ChangePasswordActivity.class));
                break;
        }
    }

    /* Get Path from result of Image pick intent.*/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A cancelled pick or null data shows the not-picked toast. Any exception below, for
            // example a missing path column or a file that decodes to a null bitmap, shows the
            // generic toast instead.
            if (requestCode == REQ_CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK && null != data) {
                // This path is what updateProfileProcess reads the upload bytes from later.
                AppConfig.ImgPath = Util.getPath(mContext, data.getData());

                Uri selectedImage = data.getData();

                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // The path is resolved again through the MediaStore DATA column so the image can
                // be decoded for display.
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                String picturePath;
                try {
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    picturePath = cursor.getString(columnIndex);
                } finally {
                    cursor.close();
                }

                Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 40, stream);
                ivEditProfileAvatar.setImageBitmap(bitmap);
                // Stored in AppConfig so setData shows it when this screen is recreated, until a
                // rejected update clears it.
                AppConfig.profileImage = bitmap;
            } else {
                Util.customToast((Activity) mContext, "You haven't picked Image");
            }
        } catch (Exception e) {
            Util.customToast((Activity) mContext, "Something went wrong");
        }

    }

    /* Back to Home Activity.*/
    private void backToHome() {
        // Passes Profile=true to HomeActivity, and finish removes this screen from the back stack.
        Intent intent = new Intent(mContext, HomeActivity.class);
        intent.putExtra("Profile", true);
        startActivity(intent);
        finish();
    }

    /* Handles the update profile response. */
    MyClientMultipartPost.OnPostCallComplete onUpdateCallComplete = new MyClientMultipartPost.OnPostCallComplete() {

        @Override
        public void response(String response) {
            // A reply counts as success only when response_code equals the success_code string.
            // Any other code clears the in-memory avatar, so setData falls back to the stored file
            // next time. A body that is not JSON, or a missing nested object in a success reply,
            // lands in the catch and shows the generic toast.
            try {
                ResponseUpdateProfile profile = new Gson().fromJson(response, ResponseUpdateProfile.class);
                String strResponseCode = profile.getResponse_code();
                if (strResponseCode != null && strResponseCode.equals(getResources().getString(R.string.success_code))) {
                    Util.customToast((Activity) mContext, "Successfully updated.");
                    // A non-empty avatar name is passed to DownloadFile together with
                    // Constant.img_avatar, the name setData later looks for.
                    String ImageName = profile.getUserUpdatedDetail().getUser().getAvatar();

                    if (!TextUtils.isEmpty(ImageName)) {
                        new DownloadFile(mContext, profile.getUserUpdatedDetail().getUser().getAvatar(), Constant.img_avatar).execute();
                    }

                    // All five stored preferences are replaced with the server's values, so
                    // setData shows what the server accepted the next time the screen opens.
                    Util.setPrefrencesString(mContext, getString(R.string.pref_strUserID), profile.getUserUpdatedDetail().getUser().getId());
                    Util.setPrefrencesString(mContext, getString(R.string.pref_strUserName), profile.getUserUpdatedDetail().getUser().getFull_name());
                    Util.setPrefrencesString(mContext, getString(R.string.pref_strUserEmail), profile.getUserUpdatedDetail().getUser().getEmail());
                    Util.setPrefrencesString(mContext, getString(R.string.pref_strUserMobile), profile.getUserUpdatedDetail().getUser().getMobile());
                    Util.setPrefrencesString(mContext, getString(R.string.pref_strAvatarName), profile.getUserUpdatedDetail().getUser().getAvatar());

                    backToHome();
                } else {
                    AppConfig.profileImage = null;
                }
            } catch (Exception e) {
                Util.customToast((Activity) mContext, "There something went wrong!");
                e.printStackTrace();
            }
        }
    };

    /* Perform update profile request.*/
    private void updateProfileProcess() {
        // Each text part below is sent as text/plain in UTF-8.
        MultipartEntity reqEntity = new MultipartEntity(
                HttpMultipartMode.BROWSER_COMPATIBLE);
        // The user id comes from preferences, not from the form.
        String USER_ID = Util.getPrefrencesString(mContext, getString(R.string.pref_strUserID));

        try {
            reqEntity.addPart("user_id", new StringBody(USER_ID, "text/plain", Charset.forName("UTF-8")));
            reqEntity.addPart("full_name", new StringBody(etProfUsername.getText().toString(), "text/plain", Charset.forName("UTF-8")));
            reqEntity.addPart("mobile", new StringBody(etProfUserContact.getText().toString(), "text/plain", Charset.forName("UTF-8")));
            // An avatar part is considered only when a pick has left a non-empty ImgPath.
            if (AppConfig.ImgPath.length() > 0) {

                byte[] data = getBytes(AppConfig.ImgPath);
                // The extension is the text after the last dot, for example "/x/photo.PNG" gives
                // "PNG", compared ignoring case. Only png and jpg produce a part. "jpeg" or any
                // other extension, or a file that cannot be opened, leaves bab null and sends no
                // avatar.
                String file_ext = data == null ? "" : AppConfig.ImgPath.substring(AppConfig.ImgPath.lastIndexOf(".") + 1);
                ByteArrayBody bab = null;
                if (file_ext.equalsIgnoreCase("png")) {
                    bab = new ByteArrayBody(data, "image/png", "image.png");
                } else if (file_ext.equalsIgnoreCase("jpg")) {
                    bab = new ByteArrayBody(data, "image/jpg", "image.jpg");
                }

                if (bab != null) {
                    reqEntity.addPart("avatar", bab);
                }
            }

            // The URL is built by formatting url_update_profile with the base URL, the API access
            // key and the user access key. The reply is delivered to onUpdateCallComplete.
            MyClientMultipartPost client = new MyClientMultipartPost(mContext, "Please Wait...", onUpdateCallComplete, getResources().getString(R.string.url_update_profile, getString(R.string.base_url), Util.getAPIAccessKey(mContext), Util.getUserAccessKey(mContext)), reqEntity);
            client.execute();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /* Validate all the Input Fields.
     * @return <code>true</code> if all fields are validate.
     * <code>false</code> if any one of field is error full.
     */
    private boolean validateData() {
        // Both fields must be non-empty, and then the mobile must be exactly 10 characters because
        // the two bounds are equal. For example, 9 or 11 characters set the mobile error and
        // return false.
        if (!Util.isEmptyEditText(etProfUsername) && !Util.isEmptyEditText(etProfUserContact)) {
            //check mobile number
            if (etProfUserContact.length() >= 10 && etProfUserContact.length() <= 10) {
                return true;
            } else {
                etProfUserContact.setError(getString(R.string.error_valid_mobile));
            }
        } else {
            // Each empty field gets its own error, so both can be flagged in one pass.
            if (Util.isEmptyEditText(etProfUsername)) {
                etProfUsername.setError(getString(R.string.error_empty));
            }
            if (Util.isEmptyEditText(etProfUserContact)) {
                etProfUserContact.setError(getString(R.string.error_empty));
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to HomeActivity exactly like the back arrow, and super still receives the same
        // key afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToHome();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks. If an IOException stops the read, the
     * bytes read up to that point are returned; a file that cannot be opened gives null.
     */
    private byte[] getBytes(String filePath) {
        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Reads in 1024-byte chunks; a 2500-byte file takes three reads of 1024, 1024 and 452
        // bytes before read returns -1.
        byte[] b = new byte[1024];

        int bytesRead;

        try {
            while ((bytesRead = fileInputStream.read(b)) != -1) {
                bos.write(b, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                fileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bos.toByteArray();
    }
}
