/*
 * Robolectric tests of the profile screens: the profile page opened from the drawer header,
 * EditProfileActivity with its avatar picker and field checks, and ChangePasswordActivity. Sign-in
 * and screen lookup come from DrawerScreensTest's static helpers. Avatar picks are served by
 * Gallery, registered under the authority gallery.test, which answers with one DATA row pointing
 * at a file written from PNG. Saved changes are checked both on screen and in the stub server's
 * user record, and password changes by logging in again with logIn.
 */
package com.evvatec.ahmedabadautometer;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.evvatec.ahmedabadautometer.activities.ChangePasswordActivity;
import com.evvatec.ahmedabadautometer.activities.EditProfileActivity;
import com.evvatec.ahmedabadautometer.activities.HomeActivity;
import com.evvatec.ahmedabadautometer.activities.LoginActivity;
import com.evvatec.ahmedabadautometer.utils.AppConfig;
import com.mikepenz.materialdrawer.Drawer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import static com.evvatec.ahmedabadautometer.DrawerScreensTest.screen;
import static com.evvatec.ahmedabadautometer.DrawerScreensTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestBase {

    /**
     * Bytes written to each picked file; the edit screen is expected to show them 1 pixel wide,
     * and the stored avatar must match them byte for byte.
     */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0);

    /** A gallery whose image rows point their DATA column at the file in path. */
    public static class Gallery extends ContentProvider {
        /**
         * Set before each pick; static because Robolectric creates the provider instance itself.
         */
        static String path;

        /**
         * The uri, projection and selection are ignored: every query gets one row holding path, or
         * null if path was never set.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        /**
         * The remaining operations are not used by the pick and return neutral values.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Picks a PNG file of this name from the test gallery on the edit screen and returns the file. */
    private File pickAvatar(EditProfileActivity edit, String name) throws IOException {
        // The file is written, its path given to Gallery and the provider registered before the
        // click, so the query that follows the result can find it.
        File picked = new File(app.getCacheDir(), name);
        Files.write(picked.toPath(), PNG);
        Gallery.path = picked.getPath();
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        click(edit, R.id.ivEditProfileAvatar);
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick is answered with RESULT_OK and a content uri under the gallery authority; a
        // caller may delete the returned file to make the pick unreadable.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery.test/images/1")));
        return picked;
    }

    /**
     * Returns -1 for a drawable that is not a bitmap, including none at all, so waits can poll
     * until an image loads.
     */
    private static int bitmapWidth(ImageView image) {
        Drawable drawable = image.getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }

    private static EditText field(Activity screen, int id) {
        return screen.findViewById(id);
    }

    /**
     * Signs in first so the edit screen has a user to load.
     */
    private EditProfileActivity editScreen() {
        signIn();
        return Robolectric.buildActivity(EditProfileActivity.class).setup().get();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /**
     * Unlike LoginTest's helper, this neither clears errors nor follows the result; callers wait
     * for a toast or follow home themselves.
     */
    private static LoginActivity logIn(String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        field(login, R.id.etLoginEmail).setText("demo@example.com");
        field(login, R.id.etLoginPassword).setText(password);
        click(login, R.id.btnLogin);
        return login;
    }

    @Test
    public void profileShowsTheUserAndEditOpensTheEditScreen() {
        HomeActivity home = signIn();
        Drawer.Result result = ReflectionHelpers.getField(home, "result");
        // The settings icon in the drawer header opens the profile, and screen(home) returns its
        // view.
        result.getHeader().findViewById(R.id.ivSetting).performClick();
        View profile = screen(home);
        assertEquals("Demo User", text(profile, R.id.tvProfileName));
        assertEquals("demo@example.com", text(profile, R.id.tvProfileEmail));
        assertEquals("9876543210", text(profile, R.id.tvProfileMobile));
        assertEquals("Ahmedabad", text(profile, R.id.tvProfileCity));
        ImageView avatar = profile.findViewById(R.id.ivProfileAvatar);
        // The avatar loads asynchronously; the loop waits until its bitmap is 16 pixels wide.
        waitUntil(() -> bitmapWidth(avatar) == 16);

        // The edit menu action opens EditProfileActivity with the stored name filled in.
        shadowOf(home).clickMenuItem(R.id.action_edit);
        EditProfileActivity edit = follow(home, EditProfileActivity.class);
        assertEquals("Demo User", field(edit, R.id.etProfUsername).getText().toString());
    }

    @Test
    public void editSavesNameMobileAndPickedAvatarThenShowsTheProfile() throws Exception {
        EditProfileActivity edit = editScreen();
        pickAvatar(edit, "picked.png");
        assertEquals(1, bitmapWidth(edit.findViewById(R.id.ivEditProfileAvatar)));

        // A non-Latin name checks that the text comes through the post and the reply unchanged.
        field(edit, R.id.etProfUsername).setText("મીરા જોશી");
        field(edit, R.id.etProfUserContact).setText("9123456780");
        click(edit, R.id.tvSave);
        HomeActivity home = follow(edit, HomeActivity.class);
        View profile = screen(home);
        assertEquals("મીરા જોશી", text(profile, R.id.tvProfileName));
        assertEquals("9123456780", text(profile, R.id.tvProfileMobile));

        // The server keeps the new name and mobile plus an uploaded .png avatar whose name ends
        // the avatar preference; the image is also saved locally as img_avatar.jpg with the picked
        // bytes.
        Map<String, String> user = server.getUserByEmail("demo@example.com");
        assertEquals("મીરા જોશી", user.get("full_name"));
        assertEquals("9123456780", user.get("mobile"));
        assertTrue(user.get("avatar").endsWith(".png"));
        assertTrue(pref(R.string.pref_strAvatarName).endsWith(user.get("avatar")));
        File stored = new File(IMAGES + "img_avatar.jpg");
        waitUntil(() -> stored.exists() && stored.length() == PNG.length);
        assertTrue(Arrays.equals(PNG, Files.readAllBytes(stored.toPath())));

        // the picked avatar is not sent again for the next user
        drawerItem(home, R.string.drawer_item_signout);
        // Yes in the sign-out dialog leads to login, after which the static AppConfig.ImgPath must
        // hold no path.
        DrawerScreensTest.dialogButton(ShadowDialog.getLatestDialog(), R.id.btn_yes);
        follow(home, LoginActivity.class);
        assertEquals("", AppConfig.ImgPath);
    }

    @Test
    public void editChecksNameAndTenDigitMobile() {
        EditProfileActivity edit = editScreen();
        EditText name = field(edit, R.id.etProfUsername);
        EditText mobile = field(edit, R.id.etProfUserContact);
        // A whitespace name and an empty mobile each get error_empty.
        name.setText(" ");
        mobile.setText("");
        click(edit, R.id.tvSave);
        assertEquals(app.getString(R.string.error_empty), name.getError());
        assertEquals(app.getString(R.string.error_empty), mobile.getError());

        // Nine and eleven digits each fail error_valid_mobile while the name stays valid, so
        // exactly ten digits are accepted.
        for (String wrong : new String[]{"912345678", "91234567801"}) {
            name.setText("Asha Patel");
            name.setError(null);
            mobile.setError(null);
            mobile.setText(wrong);
            click(edit, R.id.tvSave);
            assertEquals(app.getString(R.string.error_valid_mobile), mobile.getError());
            assertNull(name.getError());
        }

        // Offline, a valid save shows the no-internet toast, keeps the screen and leaves the
        // server's name unchanged.
        setOffline();
        mobile.setText("9123456780");
        click(edit, R.id.tvSave);
        waitForToast(app.getString(R.string.error_no_internet));
        assertFalse(edit.isFinishing());
        assertEquals("Demo User", server.getUserByEmail("demo@example.com").get("full_name"));
    }


    @Test
    public void editSavesWithoutAnUnreadableAvatarAndReportsAReplyThatIsNotJson() throws Exception {
        EditProfileActivity edit = editScreen();
        // Deleting the picked file after the pick makes the avatar unreadable; save still posts
        // the name and the server's avatar stays as it was.
        pickAvatar(edit, "moved.png").delete();
        String avatar = server.getUserByEmail("demo@example.com").get("avatar");
        field(edit, R.id.etProfUsername).setText("Asha Patel");
        click(edit, R.id.tvSave);
        follow(edit, HomeActivity.class);
        assertEquals("Asha Patel", server.getUserByEmail("demo@example.com").get("full_name"));
        assertEquals(avatar, server.getUserByEmail("demo@example.com").get("avatar"));

        EditProfileActivity again = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // A reply to update_profile that is not JSON leads to the generic error toast and keeps
        // the screen open.
        serverAnswers("update_profile", "<html>Service unavailable</html>");
        click(again, R.id.tvSave);
        waitForToast("There something went wrong!");
        assertFalse(again.isFinishing());
    }

    /**
     * Sets all three fields and clears their errors before tapping, so each check sees only this
     * submission; returns the same activity for chaining.
     */
    private static ChangePasswordActivity submit(ChangePasswordActivity change, String old, String fresh, String repeat) {
        int[] ids = {R.id.etOldPassword, R.id.etNewPassword, R.id.etConfirmPassword};
        String[] values = {old, fresh, repeat};
        for (int i = 0; i < ids.length; i++) {
            field(change, ids[i]).setText(values[i]);
            field(change, ids[i]).setError(null);
        }
        click(change, R.id.btnChangePassword);
        return change;
    }

    @Test
    public void changePasswordPostsAndOnlyTheNewOneLogsIn() {
        EditProfileActivity edit = editScreen();
        click(edit, R.id.tvChangePassword);
        ChangePasswordActivity change = submit(follow(edit, ChangePasswordActivity.class), "secret123", "newpass1", "newpass1");
        // The success toast closes the screen; afterwards the old password is refused and the new
        // one reaches home.
        waitForToast("Your password has been changed.");
        assertTrue(change.isFinishing());

        logIn("secret123");
        waitForToast("Invalid e-mail or password.");
        follow(logIn("newpass1"), HomeActivity.class);
    }

    @Test
    public void changePasswordChecksFieldsConnectionAndOldPassword() {
        editScreen();
        // Blank and whitespace fields each get error_empty.
        ChangePasswordActivity change = submit(Robolectric.buildActivity(ChangePasswordActivity.class).setup().get(), "", " ", "");
        String empty = app.getString(R.string.error_empty);
        assertEquals(empty, field(change, R.id.etOldPassword).getError());
        assertEquals(empty, field(change, R.id.etNewPassword).getError());
        assertEquals(empty, field(change, R.id.etConfirmPassword).getError());

        // The five-character abc12 fails error_valid_password while the eight-character newpass1
        // passes; a mismatch marks the confirm field, and a wrong old password comes back from the
        // server as a toast.
        submit(change, "secret123", "abc12", "abc12");
        assertEquals(app.getString(R.string.error_valid_password), field(change, R.id.etNewPassword).getError());
        submit(change, "secret123", "newpass1", "newpass2");
        assertEquals(app.getString(R.string.error_password_mismatch), field(change, R.id.etConfirmPassword).getError());
        submit(change, "wrongold", "newpass1", "newpass1");
        waitForToast("The old password is wrong.");
        assertFalse(change.isFinishing());

        // Offline the request is never sent, so the stored password stays the old one.
        setOffline();
        submit(change, "secret123", "newpass1", "newpass1");
        waitForToast(app.getString(R.string.error_no_internet));
        assertEquals("secret123", server.getUserByEmail("demo@example.com").get("password"));
    }
}
