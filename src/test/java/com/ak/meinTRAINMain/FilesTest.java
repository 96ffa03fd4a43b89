/*
 * Exercises the app's file paths under Robolectric: a chooser opened by js.getFile, a camera
 * capture opened by js.getPhoto after a CAMERA grant, and a pick-then-crop flow from js.choosePic
 * and js.cropPic after a storage grant. Each test launches the activity and calls the JavaScript
 * interface. It then answers the permission request or activity-for-result that follows through
 * Robolectric shadows. Last, it checks that main.fileString ends with the Base64 of the returned
 * bytes and that the page was told through window.fileReady().
 */
package com.ak.meinTRAINMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

public class FilesTest extends AppTest {
    /**
     * Writes the text as UTF-8 into a new temp file under the app's files directory and returns
     * its file Uri, so an activity result can point at real, readable bytes; each call makes a
     * fresh file.
     */
    private Uri file(String content) throws Exception {
        File file = File.createTempFile("picked", ".txt", app.getFilesDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return Uri.fromFile(file);
    }

    private void assertFileString(String content) {
        // Only the suffix is compared, so whatever comes before ";base64," is left open; for "file
        // content" the string must end with ";base64," plus its NO_WRAP encoding, with no line
        // breaks.
        assertTrue(main.fileString.endsWith(";base64," + Base64.encodeToString(content.getBytes(), Base64.NO_WRAP)));
        assertTrue(lastLoaded().contains("window.fileReady()"));
    }

    @Test
    public void getFileOffersWhatResolvesAndAChosenFileBecomesTheFileString() throws Exception {
        launch();
        // A fake activity for ACTION_IMAGE_CAPTURE is registered so the capture intent resolves
        // and the dialog can offer the photo button.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        js.getFile();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button carries the takePhoto label and the neutral one is empty; the
        // negative button is the one that leads to the file chooser.
        assertEquals(app.getString(R.string.takePhoto), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work posted by the click before the started activity is read.
        ShadowLooper.idleMainLooper();

        // The chooser is started for request code 1 and wraps the real ACTION_GET_CONTENT intent
        // in EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A cancelled result must leave fileString empty; only the later RESULT_OK with a data Uri
        // fills it.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals("", main.fileString);
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file("file content")));
        assertFileString("file content");
    }

    @Test
    public void photoFromDeniedToGrantedToResult() throws Exception {
        launch();
        js.getPhoto();
        // getPhoto asks for the camera with request code 3; Robolectric records the request as a
        // started activity with ACTION_REQUEST_PERMISSIONS.
        assertEquals(3, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());

        // The grant goes into the shadow first, so the app's own permission checks agree with the
        // result passed by hand next.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(3, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant the page is told through check_camera_permission_callback(true), and the
        // capture starts under the same request code 3.
        assertTrue(lastLoaded().contains("check_camera_permission_callback(true)"));
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3, capture.requestCode);
        // The camera is told to write to MeinMainView.imageUri, which must be a content Uri.
        assertEquals(MeinMainView.imageUri, capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals("content", MeinMainView.imageUri.getScheme());

        // Plays the camera's part by writing bytes into the photo file; the result intent is null
        // because the output goes to EXTRA_OUTPUT, not into the returned data.
        try (FileOutputStream out = new FileOutputStream(JsInterface.mCurrentPhotoFile)) {
            out.write("jpeg".getBytes());
        }
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertFileString("jpeg");
    }

    @Test
    public void cropPicCropsThePickedPictureOnceStorageIsGranted() throws Exception {
        launch();
        js.choosePic();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // choosePic starts ACTION_PICK with request code 5, and the picked Uri is kept in
        // MeinMainView.imageUri for the crop.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(5, pick.requestCode);
        Uri picture = file("picture");
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        assertEquals(picture, MeinMainView.imageUri);

        js.cropPic();
        // cropPic first asks for storage with request code 8.
        assertEquals(8, shadowOf(main).getLastRequestedPermission().requestCode);
        // Drops the activities started so far, so the next one read below is the crop intent.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(8, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        // The crop intent carries the picture picked earlier as its data; its own result then
        // becomes the file string.
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picture, crop.intent.getData());
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(file("cropped")));
        assertFileString("cropped");
    }
}
