/*
 * Stand-in for the camera barcode-scanner library, which no registry serves: the interface through
 * which BarcodeCapture hands what it decodes to its receiver (ScanFragment).
 */
package xyz.belvi.mobilevisionbarcodescanner;

import android.util.SparseArray;

import com.google.android.gms.samples.vision.barcodereader.BarcodeGraphic;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.List;

public interface BarcodeRetriever {
    void onRetrieved(Barcode barcode);

    void onRetrievedMultiple(Barcode closetToClick, List<BarcodeGraphic> barcode);

    void onBitmapScanned(SparseArray<Barcode> barcode);

    void onRetrievedFailed(String reason);

    void onPermissionRequestDenied();
}
