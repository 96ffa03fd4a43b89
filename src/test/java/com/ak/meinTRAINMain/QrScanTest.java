/*
 * Drives the QR scanner overlay through the JavaScript interface: prepare, show, a pause after
 * each result, resume, hide, flash toggling and the camera permission request. Barcodes are fed
 * straight into the BarcodeCapture fragment. Results are checked by what reaches the page
 * (qrScanResult, qrScanActive) and by the visibility of scan_placeholder.
 */
package com.ak.meinTRAINMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.samples.vision.barcodereader.BarcodeCapture;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class QrScanTest extends AppTest {
    private FrameLayout placeholder() {
        return main.findViewById(R.id.scan_placeholder);
    }

    /**
     * Hands a barcode with the given text to the capture, then runs two seconds of the main looper
     * so that posted or delayed work reaches the page before the test checks it.
     */
    private void scan(BarcodeCapture capture, String text) {
        Barcode barcode = new Barcode();
        barcode.displayValue = text;
        capture.retrieved(barcode);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void showScanResumeAndHide() throws Exception {
        launch();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Preparing sets the info text, a top margin of 40 dp and a colour, but leaves the overlay
        // GONE.
        js.con_prep_scanqr("Hold the code into the frame", 40, 20, "#80000000");
        assertEquals(View.GONE, placeholder().getVisibility());
        // Hiding before any show and then showing twice must still end with a ScanFragment in the
        // placeholder and the overlay visible.
        js.con_hide_scanqr();
        js.con_show_scanqr();
        js.con_show_scanqr();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.scan_placeholder) instanceof ScanFragment);
        assertEquals(View.VISIBLE, placeholder().getVisibility());
        float density = main.getResources().getDisplayMetrics().density;
        // The 40 is in dp: at density 1.0 the margin is 40 px, at 2.0 it is 80 px.
        assertEquals((int) (40 * density), ((FrameLayout.LayoutParams) placeholder().getLayoutParams()).topMargin);
        assertEquals("Hold the code into the frame", ((TextView) main.findViewById(R.id.scan_info)).getText().toString());
        assertTrue(lastLoaded().contains("qrScanActive(true)"));

        BarcodeCapture capture = main.scanFrag.barcodeCapture;
        scan(capture, "first");
        assertTrue(lastLoaded().contains("window.qrScanResult(\"first\")"));
        // After a result, scanning pauses, so "second" never reaches the page until
        // con_resume_scanqr.
        scan(capture, "second");
        assertFalse(lastLoaded().contains("second"));
        js.con_resume_scanqr();
        scan(capture, "third");
        assertTrue(lastLoaded().contains("window.qrScanResult(\"third\")"));

        js.con_hide_scanqr();
        assertEquals(View.GONE, placeholder().getVisibility());
        assertTrue(lastLoaded().contains("qrScanActive(false)"));
        // Hiding finishes while QrWorkingHide is true, so this polls up to 200 × 25 ms = 5 s
        // before checking that scanning stopped and scanFrag was cleared.
        for (int i = 0; i < 200 && MeinMainView.QrWorkingHide; i++) {
            Thread.sleep(25);
        }
        assertFalse(capture.isScanning());
        assertNull(main.scanFrag);
    }

    @Test
    public void flashTogglesOnlyWhereTheFeatureIsPresent() {
        launch();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        js.con_show_scanqr();
        BarcodeCapture capture = main.scanFrag.barcodeCapture;
        // Without FEATURE_CAMERA_FLASH the toggle is refused and changes nothing; once the feature
        // is set, the same call turns the flash on.
        assertFalse(js.con_can_toggle_scanqr_flash());
        js.con_toggle_scanqr_flash();
        assertFalse(capture.isShowFlash());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        assertTrue(js.con_can_toggle_scanqr_flash());
        js.con_toggle_scanqr_flash();
        assertTrue(capture.isShowFlash());
    }

    @Test
    public void showWithoutCameraAsksAndShowsAfterTheGrant() {
        launch();
        // Without the camera permission, show asks with request code 2 and leaves the overlay
        // GONE; the grant callback then shows it.
        js.con_show_scanqr();
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(View.GONE, placeholder().getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, placeholder().getVisibility());
        assertTrue(lastLoaded().contains("qrScanActive(true)"));
    }
}
