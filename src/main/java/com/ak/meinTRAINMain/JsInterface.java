/*
 * Exposes methods to page JavaScript through the @JavascriptInterface bridge, each working on the
 * MeinMainView activity held in Main or on that class's static state. Bridge calls arrive on the
 * WebView's bridge thread, so work on windows, fragments or the web view is posted with
 * runOnUiThread, and results go back to the page as loaded javascript: URLs. Camera and storage
 * calls first check a permission and, when it is missing, only request it with a per-call request
 * code. The QR scanner's show and hide paths use the QrWorkingShow and QrWorkingHide flags so the
 * two cannot overlap. Server address and URL come from default SharedPreferences unless appKind
 * says to derive them from MainURL.
 */
package com.ak.meinTRAINMain;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsInterface {
    /**
     * Default SharedPreferences of the activity. The con_getserverip and con_getserverurl keys are
     * written and read through it.
     */
    private SharedPreferences settings;
    /**
     * Activity that most methods here work on, set once in the constructor.
     */
    MeinMainView Main;

    /**
     * Runs off the UI thread. It pauses and stops the scanner fragment's capture, then drops the
     * fragment and task references. Last, it clears QrWorkingHide so that con_show_scanqr is no
     * longer refused.
     */
    public class HideQRScanBackground extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(String... vars) {
            if (Main.scanFrag != null) {
                if (Main.scanFrag.barcodeCapture != null) {
                    Main.scanFrag.barcodeCapture.onPause();
                    Main.scanFrag.barcodeCapture.stopScanning();
                }
            }
            // These are cleared even when no fragment existed. con_hide_scanqr only starts a new
            // task while stopQRScanner is null, so leaving it set would block every later stop.
            Main.scanFrag = null;
            Main.stopQRScanner = null;
            MeinMainView.QrWorkingHide = false;

            return null;
        }
    }

    public JsInterface(MeinMainView main) {
        this.Main = main;
        settings = PreferenceManager.getDefaultSharedPreferences(main);
    }

    @JavascriptInterface
    public String getFileString() {
        return this.Main.fileString;
    }


    /**
     * Prefers the MAC held by the static connection. An exception while reading it, such as when
     * myConnection is null, leaves mac empty, and an empty value falls back to con_getdeviceid().
     */
    @JavascriptInterface
    public String getMAC() {
        String mac = "";
        try {
            mac = MeinMainView.myConnection.myMac;
        }
        catch (Exception e) {}
        if (mac.isEmpty()) {
            return this.con_getdeviceid();
        }
        return mac;
    }

    @JavascriptInterface
    public String getIP() {
        return MeinMainView.myConnection.ipaddress;
    }

    /**
     * Last file made by createImageFile, shared statically. It keeps its previous value when
     * creation fails.
     */
    static public File mCurrentPhotoFile;

    /**
     * Creates a unique empty file named JPEG_<yyyyMMdd_HHmmss>_<random>.jpg in the app's private
     * files/images directory. createTempFile adds the random part, so two calls in the same second
     * still get distinct files. Returns null on any failure.
     */
    File createImageFile() {
        File image = null;

        try {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = new File(Main.getFilesDir().getAbsolutePath() + "/images/");
            // The mkdirs result is not checked. If the directory still does not exist,
            // createTempFile throws and the catch path returns null.
            storageDir.mkdirs();
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );

            mCurrentPhotoFile = image;
        } catch(Throwable e) {
            // Throwable is caught so that even errors are sent to the client with the full stack
            // trace, not thrown out of the bridge call.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            MeinMainView.sendClientInfo("Error creating img file for camera!!!: " + e.getMessage()  + "\n" + sw.toString());
        }
        return image;
    }

    /**
     * Without CAMERA permission this call only makes the request (code 3) and takes no photo
     * itself. With permission, capture goes through the static MeinMainView.Main, not this
     * instance's Main.
     */
    @JavascriptInterface
    public void getPhoto() {
        if (Main.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(Main,
                    new String[]{Manifest.permission.CAMERA},
                    3);
        } else {
            MeinMainView.Main.captureImage();
        }
    }

    /**
     * Same permission pattern as getPhoto with request code 4. Code 4 is also the activity-result
     * code used for the video capture intent.
     */
    @JavascriptInterface
    public void getVideo() {
        if (Main.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(Main,
                    new String[]{Manifest.permission.CAMERA},
                    4);
        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            Main.startActivityForResult(takePictureIntent, 4);
        }
    }

    /**
     * Accepts any MIME type, limited to openable content, and is shown through a system chooser.
     * The result comes back with request code 1.
     */
    @JavascriptInterface
    public void chooseFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        Main.startActivityForResult(Intent.createChooser(intent, Main.getString(R.string.chooseFile)), 1);
    }

    /**
     * The pick is narrowed to JPEG and PNG through EXTRA_MIME_TYPES, and the result comes back
     * with request code 5.
     */
    @JavascriptInterface
    public void choosePic() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
        Main.startActivityForResult(intent, 5);
    }

    /**
     * Only write-external-storage is checked. If it is missing, it is requested with code 8 and no
     * crop starts in this call. Otherwise the crop uses whatever MeinMainView.imageUri holds at
     * that moment.
     */
    @JavascriptInterface
    public void cropPic() {
        ArrayList<String> missingPermissions = new ArrayList<String>();
        if (Main.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!missingPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(Main, missingPermissions.toArray(new String[0]), 8);

            return;
        }
        Main.cropPicture(MeinMainView.imageUri);
    }

    /**
     * The dialog's buttons depend on the device. Photo and video appear only if some activity
     * handles the matching capture intent, while choose-file is always offered as the negative
     * button.
     */
    @JavascriptInterface
    public void getFile() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Main);

        // resolveActivity returns null when no app handles the intent, so the button is left out
        // instead of failing when tapped.
        if (new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(Main.getPackageManager()) != null) {
            alertDialog.setPositiveButton(Main.getString(R.string.takePhoto), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    getPhoto();
                    dialog.cancel();
                }
            });
        }
        if (new Intent(MediaStore.ACTION_VIDEO_CAPTURE).resolveActivity(Main.getPackageManager()) != null) {
            alertDialog.setNeutralButton(Main.getString(R.string.recordVideo), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    getVideo();
                    dialog.cancel();
                }
            });
        }
        alertDialog.setNegativeButton(Main.getString(R.string.chooseFile), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                chooseFile();
                dialog.cancel();
            }
        });

        alertDialog.create().show();
    }

    /**
     * Image-only form of getFile. The camera button appears when image capture resolves, and the
     * other button picks a JPEG or PNG through choosePic.
     */
    @JavascriptInterface
    public void getPicFile() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Main);

        if (new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(Main.getPackageManager()) != null) {
            alertDialog.setPositiveButton(Main.getString(R.string.takePhoto), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    getPhoto();
                    dialog.cancel();
                }
            });
        }
        alertDialog.setNegativeButton(Main.getString(R.string.chooseFile), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                choosePic();
                dialog.cancel();
            }
        });

        alertDialog.create().show();
    }


    @JavascriptInterface
    public void openSystemUpdates() {
        Main.openSystemUpdates();
    }

    /**
     * Picks the settings page by appKind. as6member gets nothing. as6trainer, as6device and
     * as6config get the bundled settings.html with query parameters. All other kinds get the
     * activity's own settings screen when isMOP, else MainConfig.
     */
    @JavascriptInterface
    public void changeConfig() {
        // no_change_config_as6 member
        if (Main.appKind.equals("as6member")) return;
        // open settings.html on as6 trainer/device
        if (Main.appKind.equals("as6trainer") || Main.appKind.equals("as6device") || Main.appKind.equals("as6config")) {
            String IPString = "?app="+Main.appKind;
            if (Main.IntentStartIp != "") IPString += "&IP=" + Main.IntentStartIp;
            if (Main.IntentUpdateDevice != "") IPString += "&DURL=" + Main.IntentUpdateDevice;
            if (Main.IntentUpdateKiosk != "") IPString += "&KURL=" + Main.IntentUpdateKiosk;
            String StartIPUrl = "file:///android_asset/settings.html";
            if (IPString.length() > 1) StartIPUrl += IPString;
            Main.loadUrl(StartIPUrl);
            return;
        }
        // mop way
        if (MeinMainView.isMOP) {
            Main.openSettings();
        } else {
            // A saved shortcut is passed as the V parameter. For example, shortcut abc loads
            // MainConfig?V=abc.
            String shortcut = Main.getShortcut();
            if (shortcut == "") {
                Main.loadUrl(Main.MainConfig);
            } else {
                Main.loadUrl(Main.MainConfig + "?V=" +shortcut);
            }
        }
    }

    /**
     * Joins manufacturer and model with " - ". It returns "undefined" only if reading the Build
     * fields throws.
     */
    @JavascriptInterface
    public String getDeviceName() {
        String deviceName = "undefined";
        try {
            deviceName = Build.MANUFACTURER + " - " + Build.MODEL;
        }
        catch (Exception e) {}

        return deviceName;
    }

    @JavascriptInterface
    public void ExitApp() {
        // The static exit flag is set before finish(), so it is already true while the activity
        // shuts down.
        MeinMainView.exit = true;
        Main.finish();
    }

    @JavascriptInterface
    public void alert(final String message) {
        // The dialog cannot be dismissed by back or an outside tap, only by the OK button.
        AlertDialog.Builder builder = new AlertDialog.Builder(Main);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Non-cancelable dialog with two buttons. Each button runs its JavaScript snippet in the page
     * as a javascript: URL posted to the UI thread. An empty snippet means that button only closes
     * the dialog. js1 and js2 must not be null, since equals is called on them.
     */
    @JavascriptInterface
    public void confirm(final String titel, final String message, String yesText, final String js1, String noText, final String js2) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(Main);
        builder.setTitle(titel).setMessage(message)
                .setCancelable(false)
                .setPositiveButton(yesText, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        if (!js1.equals("")) {
                            Main.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Main.loadUrl("javascript:" + js1);
                                }
                            });
                        }

                        dialog.cancel();
                    }
                })
                .setNegativeButton(noText, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        if (!js2.equals("")) {
                            Main.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Main.loadUrl("javascript:" + js2);
                                }
                            });
                        }
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    @JavascriptInterface
    public void setNotitimer(final String title, int delay) {
    }

    @JavascriptInterface
    public void saveLocation(final String location) {
    }

    @JavascriptInterface
    public void setNotification(final String message, final String url, final int autoclose, final int sound, final String vibrate) {
        MeinMainView.setNotification(Main, message, url, autoclose, sound, vibrate);
    }

    /**
     * Asks for two 500 ms vibrations with the bridge thread sleeping 100 ms between the calls. Any
     * exception, including an interrupted sleep, is swallowed.
     */
    @JavascriptInterface
    public void vibrate() {
        try {
            Vibrator v = (Vibrator) Main.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(500);
            Thread.sleep(100);
            v.vibrate(500);
        }
        catch(Exception e){}
    }

    /**
     * MODE_PRIVATE replaces the file FILENAMESC, so V becomes its whole content. Failures are only
     * printed.
     */
    @JavascriptInterface
    public void saveShortcut(String V) {
        try {
            FileOutputStream fOut = Main.openFileOutput(Main.FILENAMESC, Main.MODE_PRIVATE);
            PrintWriter pw = new PrintWriter(fOut);
            pw.print(V);
            pw.flush();
            pw.close();
            fOut.close();
        }
        catch (Exception e) {e.printStackTrace();}
    }

    @JavascriptInterface
    public String getVersion() {
        // returns the app version
        String version = "";
        // version stays empty if the app's own package lookup throws.
        try {
            PackageInfo pInfo = Main.getPackageManager().getPackageInfo(Main.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    @JavascriptInterface
    public String getStoreURL() {
        // Builds the store page URL for this package, with &!EXTERNAL appended to the query as it
        // stands.
        return "https://play.google.com/store/apps/details?id=" + Main.getApplicationContext().getPackageName() + "&!EXTERNAL";
    }

    /**
     * Same as con_disable_displaytimeout.
     */
    @JavascriptInterface
    public void activateScreenStayOn() {
        con_disable_displaytimeout();
    }

    /**
     * Window flags have to be changed on the UI thread, so the change is posted there.
     * FLAG_KEEP_SCREEN_ON holds only while this window is showing.
     */
    @JavascriptInterface
    public void con_disable_displaytimeout() {
        Main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Main.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @JavascriptInterface
    public void deactivateScreenStayOn() {
        // Same as con_enable_displaytimeout.
        con_enable_displaytimeout();
    }

    /**
     * Clears the flag that con_disable_displaytimeout sets, also on the UI thread.
     */
    @JavascriptInterface
    public void con_enable_displaytimeout() {
        Main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Main.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @JavascriptInterface
    public int getAndroidApiVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Builds a multi-line report in this order: device, API level, app version, then connection
     * details or location, then the whole logcat dump. Connection details need both isMOP and a
     * non-null connection; otherwise the location is reported.
     */
    @JavascriptInterface
    public String getDebug() {
        String ret = "DeviceName: " + getDeviceName();
        ret += "\nAndroid Version: " + getAndroidApiVersion();
        ret += "\nApp Version: " + getVersion();
        if (MeinMainView.isMOP && MeinMainView.myConnection != null) {
            ret += "\nUrlonly: " + MeinMainView.myConnection.urlonly;
            ret += "\nIP: " + MeinMainView.myConnection.ipaddress;
            ret += "\nPort: " + MeinMainView.myConnection.port;
        } else {
            ret += "\nLocation: " + Main.getLocation();
        }


        try {
            // -d makes logcat dump its buffer and exit, which lets the read loop reach end of
            // stream. -v long with *:V includes every tag at every priority.
            Process process = Runtime.getRuntime().exec("logcat -d -v long *:V");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line).append("\n");
            }
            bufferedReader.close();
            process.destroy();

            ret += "\nLogcat: " + log.toString();
        }
        catch ( IOException ex ) {
            // A failure to start or read logcat is added to the report instead of being thrown, so
            // the rest of the report is still returned.
            ret += "\nLogcat failed: " + ex.toString();
        }

        return ret;
    }

    @JavascriptInterface
    public void enterLauncher() {
        MeinMainView.enterLauncher();
    }

    @JavascriptInterface
    public void updatePackage(String packageName, String url) {
        Main.updatePackage(packageName, url);
    }

    @JavascriptInterface
    public void openWs(String wsUrl){
        Main.connectWebSocket(wsUrl);
    }

    @JavascriptInterface
    public void closeWs() {
        Main.closeWebsocket();
    }

    /**
     * Sends the full getDebug report, logcat included, through sendClientInfo on the calling
     * thread. A large log makes this call take correspondingly long.
     */
    @JavascriptInterface
    public void sendDebug() {
        MeinMainView.sendClientInfo(getDebug());
    }

    public void check_camera_permission() {
        boolean value = Main.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        Main.loadUrl("javascript:(function() { check_camera_permission_callback(" + value + "); })()");
    }

    /**
     * Replaces scanFragBundle with the info text, margins and background colour. con_show_scanqr
     * passes this bundle to the next fragment it creates. The layout update runs at once on the UI
     * thread, and its exceptions are ignored.
     */
    @JavascriptInterface
    public void con_prep_scanqr(String infoText, float margin_top, float margin_bottom, String background_color) {
        Main.scanFragBundle = new Bundle();
        Main.scanFragBundle.putString("infoText", infoText);
        Main.scanFragBundle.putFloat("marginTop", margin_top);
        Main.scanFragBundle.putFloat("marginBottom", margin_bottom);
        Main.scanFragBundle.putString("bgColor", background_color);
        Main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Main.updateQrScannerLayout();
                } catch (Exception e) {}
            }
        });
    }

    @JavascriptInterface
    public boolean con_can_toggle_scanqr_flash() {
        return Main.hasCameraFlash();
    }

    @JavascriptInterface
    public void con_toggle_scanqr_flash() {
        // Does nothing while no scanner fragment exists.
        if (Main.scanFrag != null) Main.scanFrag.toggleFlash();
    }

    /**
     * Does nothing while a hide is in progress or the placeholder is already visible. QrIsScanning
     * is set before the permission check, so it is true even when the call returns early to
     * request CAMERA with code 2.
     */
    @JavascriptInterface
    public void con_show_scanqr() {
        if (MeinMainView.QrWorkingHide) return;

        MeinMainView.QrIsScanning = true;
        FrameLayout scanPH = Main.findViewById(R.id.scan_placeholder);
        if (scanPH.getVisibility() != View.VISIBLE) {
            if (Main.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(Main,
                        new String[]{Manifest.permission.CAMERA},
                        2);
                return;
            }

            // QrWorkingShow makes con_hide_scanqr return early from here until the UI-thread
            // transaction below has finished, so a hide cannot run against a half-built fragment.
            MeinMainView.QrWorkingShow = true;
            Main.scanFrag = new ScanFragment();
            Main.scanFrag.setArguments(Main.scanFragBundle);
            Main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fm = Main.getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.scan_placeholder, Main.scanFrag);
                    ft.commitAllowingStateLoss();
                    // Forces the replace to finish now, so the layout update and the
                    // qrScanActive(true) callback run against an attached fragment.
                    fm.executePendingTransactions();
                    Main.updateQrScannerLayout();
                    Main.loadUrl("javascript:(function() { window.qrScanActive(true); })()");
                    MeinMainView.QrWorkingShow = false;
                }
            });
        }
    }

    @JavascriptInterface
    public void con_resume_scanqr() {
        MeinMainView.QrIsScanning = true;
    }

    /**
     * Ignored while a show is still running. If the placeholder is visible, the view is hidden and
     * the page gets qrScanActive(false) on the UI thread, while HideQRScanBackground stops the
     * capture. QrWorkingHide keeps con_show_scanqr out until that task ends.
     */
    @JavascriptInterface
    public void con_hide_scanqr() {
        if (MeinMainView.QrWorkingShow) return;

        MeinMainView.QrIsScanning = false;
        FrameLayout scanPH = Main.findViewById(R.id.scan_placeholder);
        if (scanPH.getVisibility() == View.VISIBLE) {
            MeinMainView.QrWorkingHide = true;
            Main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Main.hideQrScanner();
                    Main.loadUrl("javascript:(function() { window.qrScanActive(false); })()");
                }
            });
            // Only one stop task runs at a time, because stopQRScanner stays set until the task
            // clears it.
            if (Main.stopQRScanner == null) {
                Main.stopQRScanner = new HideQRScanBackground().execute();
            }
        }
    }

    /**
     * Same lookup as getVersion, but returns an empty string directly on failure.
     */
    @JavascriptInterface
    public String con_getversion() {
        try {
            PackageInfo pInfo = Main.getPackageManager().getPackageInfo(Main.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
    /**
     * Version of a separately installed kiosk package, or an empty string when that package is not
     * installed.
     */
    @JavascriptInterface
    public String con_getkioskversion() {
        try {
            PackageInfo pInfo = Main.getPackageManager().getPackageInfo("de.aktivkonzepte.kiosk", 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
    /**
     * Returns the static hardwareid, which starts at -1.
     */
    @JavascriptInterface
    synchronized public int con_gethardware() {
        return hardwareid;
    }

    @JavascriptInterface
    public float con_battery_level() {
        return Main.getBatteryLevel();
    }

    @JavascriptInterface
    public boolean con_battery_charging() {
        return Main.getBatteryCharging();
    }

    @JavascriptInterface
    public String con_nw_getmac() {
      return "58:B1:0F:4B:3F:18";
    }

    static public int hardwareid = -1;

    /**
     * For as6device the id comes from getDeviceId_2. Every other kind gets ANDROID_ID left-padded
     * with zeros.
     */
    @JavascriptInterface
    public String con_getdeviceid() {
        if (Main.appKind.equals("as6device")) {
            return Main.getDeviceId_2();
        } else {
            String deviceId = Settings.Secure.getString(Main.getContentResolver(), Settings.Secure.ANDROID_ID);
            StringBuilder sb = new StringBuilder();
            int maxLength = 16;
            // The loop runs 16 minus the length times. For example, a 14-character id gets two
            // leading zeros, while an id of 16 or more characters gets none and is not shortened.
            int devIdLength = deviceId.length();
            // left-pad the id with zeros to 16 characters
            for (int i = maxLength - devIdLength; i > 0; i--) {
                sb.append('0');
            }
            sb.append(deviceId);
            return sb.toString();
        }
    }

    @JavascriptInterface
    public String con_getserverip() {
        if (Main.appKind.equals("as6member")) {
            String serverip = "";
            String PATTERN = "https?:\\/\\/(.*?):";
            Pattern pattern = Pattern.compile(PATTERN);
            Matcher matcher = pattern.matcher(Main.MainURL);
            if (matcher.find()) {
                serverip = matcher.group(1);
            }
            return serverip;
        } else {
            return settings.getString("con_getserverip", "");
        }
    }

    /**
     * Stored under the same key con_getserverip reads for kinds other than as6member. commit
     * writes to disk before returning.
     */
    @JavascriptInterface
    public void con_setserverip(String ip){
        SharedPreferences.Editor modeSettingsEditor = settings.edit();
        modeSettingsEditor.putString("con_getserverip", ip);
        modeSettingsEditor.commit();
    }

    @JavascriptInterface
    public String con_getserverurl() {
        if (Main.appKind.equals("as6member")) {
            return Main.MainURL;
        } else {
            return settings.getString("con_getserverurl", "");
        }
    }

    /**
     * Stores the URL. For as6trainer and as6device only, it also becomes MainURL at once.
     * as6member ignores the stored value and reads MainURL instead.
     */
    @JavascriptInterface
    public void con_setserverurl(String url){
        SharedPreferences.Editor modeSettingsEditor = settings.edit();
        modeSettingsEditor.putString("con_getserverurl", url);
        modeSettingsEditor.commit();
        if (Main.appKind.equals("as6trainer") || Main.appKind.equals("as6device")) {
            Main.MainURL = url;
        }
    }

    @JavascriptInterface
    public String con_getapppath(){
        return MeinMainView.getPathForAppType(Main.appKind);
    }

    /**
     * Returns the first non-loopback address in interface enumeration order, whether IPv4 or IPv6.
     * It returns an empty string when there is none or when enumeration throws.
     */
    @JavascriptInterface
    public String con_nw_getip() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();

                        // IPv4 addresses are returned as they are
                        if (sAddr.indexOf(':')<0) return sAddr;

                        // IPv6: strip the zone suffix and uppercase
                        int delim = sAddr.indexOf('%');
                        // For example, fe80::1%wlan0 becomes FE80::1.
                        return (delim<0 ? sAddr : sAddr.substring(0, delim)).toUpperCase();
                    }
                }
            }
        } catch (Exception ex) { } // ignore exceptions
        return "";
    }

    @JavascriptInterface
    public String con_nw_getsubnet() {
        return "";
    }

    @JavascriptInterface
    public String con_nw_getgateway() {
        return "";
    }

    @JavascriptInterface
    public void con_nw_save() {}

    @JavascriptInterface
    public void con_nw_set(String ip, String subnet, String gateway) {}

    @JavascriptInterface
    public void con_nw_setdhcp() {}

    @JavascriptInterface
    public void con_reboot() {
        Main.reboot();
    }

    @JavascriptInterface
    public void close() {
        ExitApp();
    }

    /**
     * Both connection getters return MeinMainView's static fields as last stored there.
     */
    @JavascriptInterface
    public int con_connection_kind() {
        return MeinMainView.ConnKind;
    }

    @JavascriptInterface
    public int con_connection_strength() {
        return MeinMainView.ConnSign;
    }

    @JavascriptInterface
    public void con_settime(String hours, String minutes, String seconds, String day, String month, String year) {}

    /**
     * This method and con_nw_getdhcp always return true.
     */
    @JavascriptInterface
    public boolean con_nw_getcabled() {
        return true;
    }

    @JavascriptInterface
    public boolean con_nw_getdhcp() {
        return true;
    }

    @JavascriptInterface
    public void con_poti1_getdir() {}

    @JavascriptInterface
    public void con_poti1_getraw() {}

    @JavascriptInterface
    public void con_poti1_getperc() {}

    @JavascriptInterface
    public void con_poti1_getgewidx() {}

    @JavascriptInterface
    public void con_poti1_getn0byp0(int perc, int rot) {}

    @JavascriptInterface
    public void con_poti1_getn0() {}

    @JavascriptInterface
    public void con_poti1_getp0byn0(int perc, int rot) {}

    @JavascriptInterface
    public void con_poti1_setgeconfig(String conf) {}

    @JavascriptInterface
    public void con_poti1_setubconfig(String conf) {}

    @JavascriptInterface
    public void con_poti1_setwomode(boolean independent_mode) {}

    @JavascriptInterface
    public void con_poti1_setrange(int multiTurnRot, int greenZone) {}

    @JavascriptInterface
    public void con_poti_start() {}

    @JavascriptInterface
    public void con_rfid_getnum() {}
}
