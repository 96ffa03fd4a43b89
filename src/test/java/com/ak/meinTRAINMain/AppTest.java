package com.ak.meinTRAINMain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as its launcher does; the tests play the web engine's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected ActivityController<MeinMainView> controller;
    protected MeinMainView main;
    protected JsInterface js;

    @Before
    public void resetStatics() {
        app = RuntimeEnvironment.getApplication();
        MeinMainView.networkProblemPopupOpen = false;
        MeinMainView.QrWorkingShow = false;
        MeinMainView.QrWorkingHide = false;
        MeinMainView.QrIsScanning = false;
    }

    /** The launcher intent from the manifest, with extras as name, value pairs. */
    protected MeinMainView launch(String... extras) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        controller = Robolectric.buildActivity(MeinMainView.class, intent).setup();
        main = controller.get();
        js = new JsInterface(main);
        return main;
    }

    protected String lastLoaded() {
        ShadowLooper.idleMainLooper();
        return shadowOf(main.myWebClient).getLastLoadedUrl();
    }

    /** Waits for work of other threads that ends in the page being told something. */
    protected String waitForLoaded(String part) throws InterruptedException {
        for (int i = 0; i < 200 && !String.valueOf(lastLoaded()).contains(part); i++) {
            Thread.sleep(25);
        }
        return lastLoaded();
    }
}
