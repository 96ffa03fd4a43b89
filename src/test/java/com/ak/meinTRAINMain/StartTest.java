/*
 * Covers start-up and the web view client of MeinMainView. It checks which URL is loaded and kept,
 * error and timeout popups with retry, links that leave the web view, downloads, the self-signed
 * certificate check, full-screen video and back handling. Each test launches the activity and
 * calls the web view or chrome client directly. It then reads the outcome from Robolectric
 * shadows, the static popup flag and the dialogs shown.
 */
package com.ak.meinTRAINMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

public class StartTest extends AppTest {
    /**
     * Returns the latest dialog's message, or null once it is no longer showing, so a test can
     * tell a dismissed popup from a shown one.
     */
    private String popupMessage() {
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        return popup.isShowing() ? ((TextView) popup.findViewById(android.R.id.message)).getText().toString() : null;
    }

    @Test
    public void startLoadsTheStartPageAcceptsItAndTheNextStartLoadsTheSavedLocation() {
        // Starts with a URL carrying an extra parameter, SC and a fragment, so the next assertions
        // can show what is kept of each.
        launch("url", "http://127.0.0.1:1/app/StartKunde.aspx?x=1&SC=7#top");
        assertEquals(View.VISIBLE, main.myWebClient.getVisibility());
        assertEquals("http://127.0.0.1:1/app/StartKunde.aspx?x=1&SC=7#top", lastLoaded());
        assertEquals(View.VISIBLE, main.splash.getVisibility());

        // A page with the title "akok" is accepted and the splash hides. The kept location keeps
        // SC but drops x and the fragment: "?x=1&SC=7#top" becomes "?SC=7". The preference still
        // holds the full start URL, and IntentStartUrl is emptied.
        client().onPageFinished(page("akok"), "http://127.0.0.1:1/app/StartKunde.aspx?x=1&SC=7#top");
        assertEquals(View.INVISIBLE, main.splash.getVisibility());
        assertEquals("http://127.0.0.1:1/app/StartKunde.aspx?SC=7", main.getLocation());
        assertEquals("http://127.0.0.1:1/app/StartKunde.aspx?x=1&SC=7#top",
                PreferenceManager.getDefaultSharedPreferences(app).getString("con_getserverurl", ""));
        assertEquals("", main.IntentStartUrl);

        // A fresh start without extras loads the saved location "?SC=7", not the full start URL.
        controller.destroy();
        launch();
        assertEquals("http://127.0.0.1:1/app/StartKunde.aspx?SC=7", lastLoaded());
    }

    @Test
    public void pageWithAnotherTitleEndsInTheErrorPopupAndRetryReloads() throws Exception {
        launch();
        // A page with another title is not accepted: after the worker runs, the noInternet popup
        // is open and the splash stays.
        client().onPageFinished(page("Login"), "http://127.0.0.1:1/app/Login.aspx");
        drainWorker();
        assertTrue(MeinMainView.networkProblemPopupOpen);
        assertEquals(app.getString(R.string.noInternet), popupMessage());
        assertEquals(View.VISIBLE, main.splash.getVisibility());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Retry runs on the main looper, clears the popup flag and reloads the URL that failed.
        ShadowLooper.idleMainLooper();
        assertFalse(MeinMainView.networkProblemPopupOpen);
        assertEquals("http://127.0.0.1:1/app/Login.aspx", lastLoaded());
    }

    @Test
    public void networkProblemTellsNoInternetFromServerNotReachable() {
        launch();
        // Passing true selects the serverNotReachable message instead of noInternet.
        main.networkProblem("http://127.0.0.1:1/a", true);
        assertEquals(app.getString(R.string.serverNotReachable), popupMessage());
    }

    @Test
    public void receivedErrorShowsOnePopupAndIgnoredUrlsStaySilent() throws Exception {
        launch();
        // An error for favicon.ico opens no popup.
        client().onReceivedError(main.myWebClient, -2, "lookup", "http://127.0.0.1:1/favicon.ico");
        drainWorker();
        assertFalse(MeinMainView.networkProblemPopupOpen);

        // Two errors in a row show only one dialog, because the open popup flag blocks the second.
        client().onReceivedError(main.myWebClient, -2, "lookup", "http://127.0.0.1:1/a");
        client().onReceivedError(main.myWebClient, -2, "lookup", "http://127.0.0.1:1/b");
        drainWorker();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void slowInternetDialogThenTimeoutOnTheClock() throws Exception {
        launch();
        controller.windowFocusChanged(true);
        client().onPageStarted(main.myWebClient, "http://127.0.0.1:1/slow", null);
        // One second short of slowSeconds the slow-internet dialog is still hidden; the next
        // second shows it.
        ShadowLooper.idleMainLooper(MeinMainView.slowSeconds - 1, TimeUnit.SECONDS);
        assertFalse(main.slowInternet.isShowing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(main.slowInternet.isShowing());

        // After timeoutSeconds more, the slow dialog is dismissed and the network problem popup
        // opens.
        ShadowLooper.idleMainLooper(MeinMainView.timeoutSeconds, TimeUnit.SECONDS);
        drainWorker();
        assertFalse(main.slowInternet.isShowing());
        assertTrue(MeinMainView.networkProblemPopupOpen);
    }

    @Test
    public void linksLeaveTheWebViewOrStayInIt() {
        launch();
        // The "!EXTERNAL" marker is stripped; a mailto link becomes ACTION_SEND with the address
        // and the subject taken from the query.
        assertTrue(client().shouldOverrideUrlLoading(main.myWebClient, "mailto:a@b.de?subject=Hi&!EXTERNAL"));
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("a@b.de", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // A tel link is handed out with or without the marker, and the marker never reaches the
        // dialled data.
        assertTrue(client().shouldOverrideUrlLoading(main.myWebClient, "tel:0123"));
        assertEquals("tel:0123", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(client().shouldOverrideUrlLoading(main.myWebClient, "tel:0123!EXTERNAL"));
        assertEquals("tel:0123", shadowOf(main).getNextStartedActivity().getDataString());

        assertTrue(client().shouldOverrideUrlLoading(main.myWebClient, "www.example.org/?a=1&!EXTERNAL"));
        Intent external = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("http://www.example.org/?a=1", external.getDataString());

        // A link with download=true goes to the DownloadManager with the app's user agent among
        // its headers.
        assertTrue(client().shouldOverrideUrlLoading(main.myWebClient, "http://127.0.0.1:1/f.pdf?download=true"));
        ShadowDownloadManager.ShadowRequest download = shadowOf(shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0));
        assertEquals("http://127.0.0.1:1/f.pdf?download=true", download.getUri().toString());
        assertTrue(download.getRequestHeaders().toString().contains(main.user_agent_full));

        // A plain link on the same server stays in the web view, except when appKind is
        // "as6calculator".
        assertFalse(client().shouldOverrideUrlLoading(main.myWebClient, "http://127.0.0.1:1/next"));
        main.appKind = "as6calculator";
        assertTrue(client().shouldOverrideUrlLoading(main.myWebClient, "http://127.0.0.1:1/next"));
    }

    /**
     * Loads a test certificate from /certs on the test classpath, reports it as SSL_UNTRUSTED and
     * returns whether the client called proceed.
     */
    private boolean proceedsFor(String certificate) throws Exception {
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(getClass().getResourceAsStream("/certs/" + certificate));
        final boolean[] proceeded = {false};
        // proceed records the outcome; cancel does nothing, so a refusal just leaves false.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }

            @Override
            public void cancel() {
            }
        };
        client().onReceivedSslError(main.myWebClient, handler, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(x509), "https://127.0.0.1/"));
        return proceeded[0];
    }

    @Test
    public void ownCertificateProceedsOnlyWhenSignedByTheRawCertificate() throws Exception {
        launch();
        // server.crt must be let through and other.crt refused.
        assertTrue(proceedsFor("server.crt"));
        assertFalse(proceedsFor("other.crt"));
    }

    @Test
    public void fullScreenVideoShowsHidesAndRestoresTheOrientation() {
        launch();
        WebChromeClient chrome = shadowOf(main.myWebClient).getWebChromeClient();
        assertNotNull(chrome.getDefaultVideoPoster());
        // Portrait is set before the video shows, so restoring after the landscape change must
        // bring back portrait.
        main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View video = new View(main);
        final boolean[] hidden = {false};
        chrome.onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        // The full-screen video is attached to the window's decor view, then removed and the
        // callback told when it hides.
        assertEquals(main.getWindow().getDecorView(), video.getParent());
        main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        chrome.onHideCustomView();
        assertEquals(null, video.getParent());
        assertTrue(hidden[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
    }

    @Test
    public void backKeyBlursTheFieldAndBackSkipsTheErrorPage() {
        launch();
        // Back, before the keyboard handles it, makes the page blur its focused field.
        main.myWebClient.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(lastLoaded().contains("document.activeElement.blur()"));

        // With history, back goes back once; when the page reached is "data:text/html,", the
        // client goes back again, for two calls in all.
        shadowOf(main.myWebClient).setCanGoBack(true);
        main.onBackPressed();
        client().onPageStarted(main.myWebClient, "data:text/html,", null);
        assertEquals(2, shadowOf(main.myWebClient).getGoBackInvocations());
    }
}
