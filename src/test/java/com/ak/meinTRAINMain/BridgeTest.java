package com.ak.meinTRAINMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.Scanner;

public class BridgeTest extends AppTest {
    @Test
    public void confirmRunsTheChosenButtonsScriptAndNoneForEmpty() {
        launch();
        js.confirm("Title", "Sure?", "Yes", "saved()", "No", "");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:saved()", lastLoaded());
        js.confirm("Title", "Sure?", "Yes", "saved()", "No", "");
        main.loadUrl("about:blank");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("about:blank", lastLoaded());
    }

    @Test
    public void deviceIdIsPaddedTo16AndAs6deviceTakesTheMac() {
        launch();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        assertEquals("0000000000abc123", js.con_getdeviceid());
        assertEquals("0000000000abc123", js.getMAC());
        main.appKind = "as6device";
        MeinMainView.myConnection.myMac = "58:B1:0F:4B:3F:18";
        assertEquals("000058B10F4B3F18", js.con_getdeviceid());
    }

    @Test
    public void changeConfigForEachAppKind() {
        launch("appKind", "as6member");
        js.changeConfig();
        assertEquals(main.MainURL, lastLoaded());

        main.appKind = "as6trainer";
        main.IntentStartIp = "127.0.0.1";
        js.changeConfig();
        assertEquals("file:///android_asset/settings.html?app=as6trainer&IP=127.0.0.1", lastLoaded());

        main.appKind = "";
        js.changeConfig();
        assertEquals(main.MainConfig, lastLoaded());
        js.saveShortcut("SC12");
        js.changeConfig();
        assertEquals(main.MainConfig + "?V=SC12", lastLoaded());

        MeinMainView.isMOP = true;
        js.changeConfig();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void serverIpAndUrlForMemberAndTrainer() {
        launch("appKind", "as6member", "url", "http://127.0.0.1:8080/app/Default.aspx");
        assertEquals("127.0.0.1", js.con_getserverip());
        assertEquals("http://127.0.0.1:8080/app/Default.aspx", js.con_getserverurl());

        main.appKind = "as6trainer";
        js.con_setserverip("localhost");
        js.con_setserverurl("http://localhost" + js.con_getapppath());
        assertEquals("localhost", js.con_getserverip());
        assertEquals("http://localhost/as6trainer/Default.aspx", js.con_getserverurl());
        assertEquals("http://localhost/as6trainer/Default.aspx", main.MainURL);
    }

    @Test
    public void keepScreenOnIsSetAndCleared() {
        launch();
        js.activateScreenStayOn();
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        js.deactivateScreenStayOn();
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void batteryChangeReachesThePageOnce() {
        launch();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 80).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        app.sendBroadcast(battery);
        assertTrue(lastLoaded().contains("window.batteryStateChanged()"));
        assertEquals(50, js.con_battery_level(), 0);
        assertTrue(js.con_battery_charging());
        main.loadUrl("about:blank");
        app.sendBroadcast(battery);
        assertEquals("about:blank", lastLoaded());
    }

    @Test
    public void connectivityChangeSetsKindAndStrengthAndReloadsAfterTheErrorPopup() {
        launch();
        main.lastSucceededUrl = "http://127.0.0.1:1/app/Default.aspx";
        main.networkProblem("http://127.0.0.1:1/app/Next.aspx", false);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-60);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(ConnectivityManager.TYPE_WIFI, js.con_connection_kind());
        assertEquals(WifiManager.calculateSignalLevel(-60, 101), js.con_connection_strength());
        assertFalse(MeinMainView.networkProblemPopupOpen);
        assertEquals("http://127.0.0.1:1/app/Default.aspx", lastLoaded());
    }

    @Test
    public void updatePackageDownloadsAndStartsTheInstall() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("package bytes"));
            launch();
            js.updatePackage("kiosk", server.url("/kiosk.apk").toString());
            drainWorker();
            Intent install = shadowOf(main).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("content", install.getData().getScheme());
            assertEquals("package bytes", new Scanner(new File(app.getFilesDir(), "kiosk.apk")).nextLine());
        }
    }

    @Test
    public void exitAppFinishes() {
        launch();
        js.ExitApp();
        assertTrue(MeinMainView.exit);
        assertTrue(main.isFinishing());
    }
}
