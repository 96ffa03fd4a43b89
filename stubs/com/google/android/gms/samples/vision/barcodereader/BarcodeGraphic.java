/*
 * Stand-in for the camera barcode-scanner library, which no registry serves: the overlay type of a
 * barcode found among several; nothing here draws one.
 */
package com.google.android.gms.samples.vision.barcodereader;

public class BarcodeGraphic {
}
