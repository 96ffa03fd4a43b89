/*
 * Stand-in for the camera barcode-scanner library, which no registry serves. The camera is a device and
 * is not rebuilt here: this fragment shows a plain area where the preview would be, keeps the flash
 * setting, and hands each barcode it is given (retrieved, where the library's decoder reads one) to its
 * retriever while it is scanning.
 */
package com.google.android.gms.samples.vision.barcodereader;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.barcode.Barcode;

import xyz.belvi.mobilevisionbarcodescanner.BarcodeRetriever;

public class BarcodeCapture extends Fragment {
    private BarcodeRetriever retriever;
    private boolean showFlash;
    private volatile boolean scanning = true;

    public BarcodeCapture setRetrieval(BarcodeRetriever retriever) {
        this.retriever = retriever;
        return this;
    }

    public void setShowFlash(boolean showFlash) {
        this.showFlash = showFlash;
    }

    public boolean isShowFlash() {
        return showFlash;
    }

    /** Restarts the preview with the current settings. */
    public void refresh() {
        scanning = true;
    }

    public void stopScanning() {
        scanning = false;
    }

    public boolean isScanning() {
        return scanning;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View preview = new View(inflater.getContext());
        preview.setBackgroundColor(Color.DKGRAY);
        return preview;
    }

    /** A barcode read by the decoder. */
    public void retrieved(Barcode barcode) {
        if (scanning && retriever != null) {
            retriever.onRetrieved(barcode);
        }
    }
}
