/*
 * Tests choosing, rotating and uploading a profile picture, both from the main menu and after
 * registration, and the order of permission requests before the choice dialog appears. It reads
 * activity fields such as mUploadURL, mUserPictureImageView, mRight and mFromRegister directly.
 * upload waits for mUploadURL before tapping upload. serverPicture fetches the stored picture back
 * from the URL the backend reports. Native graphics mode gives real bitmaps, so the sizes of
 * created, rotated and decoded pictures can be compared.
 */
package com.teldatia.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.teldatia.AppSupport;
import com.teldatia.MainActivity;
import com.teldatia.R;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.Session;
import com.teldatia.endpoint.objects.User;
import com.teldatia.start.RegisterActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureTest extends AppSupport {

    @Before
    public void grantPermissions() {
        // Both permissions are granted before every test; the permission test revokes them itself.
        shadowOf(mApplication).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** Picks an item of the picture handler's choice dialog. */
    private static void choose(int item) {
        // Waits for the choice dialog by its title, then clicks an item by position: 0 leads to
        // the camera and 1 to the gallery in the tests below.
        awaitDialog(R.string.picture_handler_title);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** The width of the picture the view shows, 0 for none. */
    private static int shownWidth(ImageView view) {
        return view.getDrawable() == null ? 0 : view.getDrawable().getIntrinsicWidth();
    }

    private static void upload(ChangeProfilePictureActivity change, int successTitle) {
        // Upload is tapped only after mUploadURL is no longer empty.
        await(() -> !change.mUploadURL.isEmpty());
        shadowOf(change).clickMenuItem(R.id.action_upload_picture);
        click(awaitDialog(successTitle), DialogInterface.BUTTON_POSITIVE);
        assertTrue(change.isFinishing());
    }

    /**
     * Downloads the small picture URL that getMe reports and decodes it. It fails when the user
     * has no picture.
     */
    private static Bitmap serverPicture(Session session) throws Exception {
        User me = (User) new EndpointConnector().getMe(session.getSessionKey());
        assertNotNull(me.getPicture());
        byte[] bytes = IOUtils.toByteArray(new URL(me.getPicture().getUrlSmall()));
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void previewChangeWithCameraRotateAndUpload() throws Exception {
        Session session = logIn("Picture User");
        MainActivity main = launch(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_profile_picture);
        PreviewProfilePictureActivity preview = (PreviewProfilePictureActivity) follow(main);

        // Without the camera feature, item 0 must bring the no-camera dialog. That screen is
        // finished by hand before trying again.
        shadowOf(preview).clickMenuItem(R.id.action_change_picture);
        Activity noCamera = follow(preview);
        choose(0);
        awaitDialog(R.string.dialog_no_camera_title);
        noCamera.finish();

        // Once FEATURE_CAMERA_ANY is reported, item 0 starts ACTION_IMAGE_CAPTURE. The test
        // answers with a 40 by 30 bitmap in the "data" extra, as camera apps return thumbnails.
        shadowOf(mApplication.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(preview).clickMenuItem(R.id.action_change_picture);
        ChangeProfilePictureActivity change = (ChangeProfilePictureActivity) follow(preview);
        choose(0);
        Intent camera = shadowOf(change).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(change).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        assertEquals(40, shownWidth(change.mUserPictureImageView));

        // Rotating right once turns the 40 by 30 picture into 30 by 40, which the server copy must
        // have. Upload waits until mRight is enabled again.
        tap(change, R.id.right);
        await(() -> change.mRight.isEnabled());
        upload(change, R.string.dialog_picture_upload_successfully_title);
        Bitmap uploaded = serverPicture(session);
        assertEquals(30, uploaded.getWidth());
        assertEquals(40, uploaded.getHeight());

        shadowOf(main).clickMenuItem(R.id.action_profile_picture);
        PreviewProfilePictureActivity again = (PreviewProfilePictureActivity) follow(main);
        // A new preview screen loads the stored picture, which is now 30 wide.
        await(() -> shownWidth(again.mUserPictureImageView) == 30);
    }

    @Test
    public void registerFlowChoosesFromGalleryAndReturnsOk() throws Exception {
        RegisterActivity register = launch(RegisterActivity.class);
        String email = newEmail();
        type(register, R.id.name, "Gallery User");
        type(register, R.id.email, email);
        type(register, R.id.password, "secret");
        tap(register, R.id.register);
        // Accepting this dialog leads into ChangeProfilePictureActivity with mFromRegister set.
        click(awaitDialog(R.string.dialog_skip_choose_profile_picture_title), DialogInterface.BUTTON_POSITIVE);
        ChangeProfilePictureActivity change = (ChangeProfilePictureActivity) follow(register);
        assertTrue(change.mFromRegister);

        choose(1);
        Intent gallery = shadowOf(change).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        // The gallery answer is a content Uri whose stream is a real 24 by 16 PNG, registered with
        // the resolver so the app can open and decode it.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(mApplication.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(change).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));

        upload(change, R.string.dialog_register_picture_upload_successfully_title);
        // After the register-flow success dialog the screen sets RESULT_OK. That result is handed
        // to RegisterActivity by hand, and RegisterActivity must then finish.
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        shadowOf(register).receiveResult(change.getIntent(), Activity.RESULT_OK, shadowOf(change).getResultIntent());
        assertTrue(register.isFinishing());
        Session session = (Session) new EndpointConnector().userLogin(email, "secret");
        // The new account's stored picture keeps the gallery width of 24, since it was not
        // rotated.
        assertEquals(24, serverPicture(session).getWidth());
    }

    @Test
    public void choiceOpensOnlyOnceStorageAndThenCameraAreGranted() {
        // With both permissions revoked, launching the screen must request them one at a time,
        // storage first, before any dialog.
        shadowOf(mApplication).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        logIn("Permission User");
        ChangeProfilePictureActivity change = launch(ChangeProfilePictureActivity.class);
        // Each round expects no dialog yet and a latest request holding exactly this permission.
        // Granting it through onRequestPermissionsResult moves the screen to the next request.
        for (String permission : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}) {
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            ShadowActivity.PermissionsRequest request = shadowOf(change).getLastRequestedPermission();
            assertArrayEquals(new String[]{permission}, request.requestedPermissions);
            shadowOf(mApplication).grantPermissions(permission);
            change.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // The choice dialog appears only after both grants.
        awaitDialog(R.string.picture_handler_title);
    }
}
