/*
 * Hosts a barcode camera view and turns a barcode read into a result for the main activity. The
 * result arrives as if returned to onActivityResult with request code 2, RESULT_OK and the decoded
 * text under "result". The processRetrieved flag drops further reads until 1.5 seconds after a
 * result was delivered, so holding one code before the camera yields one result rather than a
 * stream. The failure, multi-barcode, bitmap and permission-denied callbacks do nothing.
 */
package com.ak.meinTRAINMain;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.samples.vision.barcodereader.BarcodeCapture;
import com.google.android.gms.samples.vision.barcodereader.BarcodeGraphic;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.List;

import xyz.belvi.mobilevisionbarcodescanner.BarcodeRetriever;

public class ScanFragment extends Fragment implements BarcodeRetriever {
    boolean fromXMl, drawRect, autoFocus, supportMultiple, touchBack, drawText, flash, frontCam;
    BarcodeCapture barcodeCapture;
    /**
     * Gate for onRetrieved: true means the next read is accepted.
     */
    boolean processRetrieved = true;

    /**
     * Relies on barcodeCapture having been set in onCreateView. It flips the flash only on devices
     * that report one, and refresh is called so the change reaches the running capture.
     */
    public void toggleFlash(){
        if (MeinMainView.Main.hasCameraFlash()) {
            barcodeCapture.setShowFlash(!barcodeCapture.isShowFlash());
            barcodeCapture.refresh();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan, container, false);
        // The capture fragment is declared in fragment_scan and is found through the child
        // fragment manager. setRetrieval then routes its scan callbacks to this fragment.
        barcodeCapture = (BarcodeCapture) getChildFragmentManager().findFragmentById(R.id.barcode);

        //register this fragment as receiver of scan results
        barcodeCapture.setRetrieval(this);
        fromXMl = false;
        drawRect = true;
        autoFocus = true;
        supportMultiple = false;
        touchBack = false;
        drawText = false;
        flash = false;
        frontCam = false;

        return view;
    }

    @Override
    public void onRetrievedFailed(String reason) {
    }

    @Override
    public void onRetrievedMultiple(Barcode closetToClick, List<BarcodeGraphic> barcode) {
    }

    @Override
    public void onBitmapScanned(SparseArray<Barcode> barcode) {

    }

    @Override
    public void onPermissionRequestDenied() {


    }

    @Override
    public void onRetrieved(final Barcode barcode) {
        // Reads can arrive in quick succession. The flag is cleared before anything is posted, so
        // every later read returns here until the timer sets it again.
        if (!processRetrieved)
            return;
        processRetrieved = false;

        Log.d("BarcodeReader", "Barcode read: " + barcode.displayValue);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("result", barcode.displayValue);
                MeinMainView.Main.onActivityResult(2,Activity.RESULT_OK,resultIntent);

                // ignore further scans for a short time
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        processRetrieved = true;
                    }
                }, 1500);
            }
        });
    }
}
