/*
 * Starts the app's launcher activity under Robolectric the way the launcher would, passing
 * optional extras taken from system properties. It then prints the activity started, its app kind,
 * the URL loaded, whether the web view and splash are shown, the user agent, and the connection's
 * address and port. It is run by hand, as the command in its comment shows.
 */
package com.ak.meinTRAINMain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as the launcher does and prints what it loaded and shows:
 * mvn -B -q test -Dtest=StartApp [-Durl=... -DappKind=... -DIP=... -DDURL=... -DKURL=... -DisMOP=true]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Reads the launch intent from the package manager, so the activity started is whichever one
     * the manifest marks as launcher; the cast below needs it to be MeinMainView.
     */
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (String name : new String[]{"url", "appKind", "IP", "DURL", "KURL"}) {
            // Only properties that are set are copied, so an unset one adds no extra at all.
            if (System.getProperty(name) != null) launch.putExtra(name, System.getProperty(name));
        }
        // isMOP is always put: false when the property is absent or not "true", as
        // Boolean.getBoolean reads it.
        launch.putExtra("isMOP", Boolean.getBoolean("isMOP"));
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        MeinMainView main = (MeinMainView) activity;
        System.out.println("started:  " + launch.getComponent().flattenToShortString() + " (app kind \"" + main.appKind + "\")");
        System.out.println("loaded:   " + shadowOf(main.myWebClient).getLastLoadedUrl());
        System.out.println("web view: " + (main.myWebClient.isShown() ? "shown" : "hidden") + ", user agent " + main.user_agent_full);
        System.out.println("splash:   " + (main.splash.getVisibility() == View.VISIBLE ? "shown over the web view until a page is accepted" : "hidden"));
        System.out.println("server:   " + MeinMainView.myConnection.ipaddress + " port " + MeinMainView.myConnection.port);
    }
}
