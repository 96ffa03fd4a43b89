package com.ak.meinTRAINMain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
        // the internet check connects to port 80 here, where nothing answers
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("internetCheckHost", "127.0.0.1").commit();
        MeinMainView.backgroundWorker = null; // each test starts with a worker of its own
        // FileProvider keeps the files folder of the test that used it first; each test has its own
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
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

    protected WebViewClient client() {
        return shadowOf(main.myWebClient).getWebViewClient();
    }

    /** A page as the web engine hands it to the client, with its title. */
    protected WebView page(final String title) {
        return new WebView(main) {
            @Override
            public String getTitle() {
                return title;
            }
        };
    }

    /** Waits until the background worker has done what was posted to it, then runs what it posted back. */
    protected void drainWorker() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        MeinMainView.backgroundWorker.post(done::countDown);
        done.await(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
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
