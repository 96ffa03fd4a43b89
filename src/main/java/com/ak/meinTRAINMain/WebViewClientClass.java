/*
 * Drives the main web view. It times each page load, accepts a finished page only by its title,
 * turns load errors into a network-problem prompt after a connectivity probe, accepts one
 * certificate family only after a signature check, and sends mail, phone, download and external
 * links outside the view. onPageStarted arms two delayed tasks on MeinMainView.checkConnection,
 * and onPageFinished or the next page start clears them. hasError, set by onReceivedError, makes
 * the following onPageFinished stop early. Other shared state lives on the MeinMainView instance:
 * timeout, goBack, lastSucceededUrl and the slow-internet dialog.
 */
package com.ak.meinTRAINMain;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.List;

public class WebViewClientClass extends WebViewClient {
    /** The "!EXTERNAL" that ends a link to open outside the web view, with the "&" before it if there is one. */
    private static final String EXTERNAL_MARKER = "&?!EXTERNAL$";
    MeinMainView Main;
    /**
     * Reference certificate parsed from Main.getRawCert in the constructor. If parsing fails it
     * stays null, and onReceivedSslError then falls back to default handling.
     */
    Certificate ak_certificate;
    /**
     * Set by onReceivedError and reset at each page start. While it is set, onPageFinished does
     * nothing.
     */
    boolean hasError = false;

    public WebViewClientClass(MeinMainView main) {
        this.Main = main;

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = Main.getRawCert();
            ak_certificate = cf.generateCertificate(caInput);
            caInput.close();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageStarted(WebView view, final String url, Bitmap favicon) {
        hasError = false;
        Main.timeout = false;
        // Removes every pending task on checkConnection, including timers left over from a
        // previous load.
        MeinMainView.checkConnection.removeCallbacksAndMessages(null);
        // Generated data:text/html pages get no timers. For them, a pending goBack request
        // triggers a back navigation instead.
        if(!url.startsWith("data:text/html")) {
            Main.goBack = false;
            // true means the page is still loading. onPageFinished clears it, and the timeout task
            // checks it.
            Main.timeout = true;
            Runnable slowInternet = new Runnable() {
                @Override
                public void run() {
                    MeinMainView.Main.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(Main.HasFocus())
                                Main.slowInternet.show();
                        }
                    });
                }
            };
            // After slowSeconds the slow-internet dialog appears, but only if the activity has
            // focus.
            MeinMainView.checkConnection.postDelayed(slowInternet, MeinMainView.slowSeconds * 1000);
            Runnable timeout = new Runnable() {
                @Override
                public void run() {
                    // After timeoutSeconds, a load that has not finished is reported as an
                    // ERROR_UNKNOWN "Timeout" for the original URL. That report passes through the
                    // same filters and probe as a real error.
                    if(Main.timeout){
                        MeinMainView.Main.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onReceivedError(Main.myWebClient, ERROR_UNKNOWN, "Timeout", url); //calls this.onReceivedError
                            }
                        });
                    }else {
                        MeinMainView.Main.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(Main.HasFocus())
                                    Main.slowInternet.show();
                            }
                        });
                    }
                }
            };
            MeinMainView.checkConnection.postDelayed(timeout, MeinMainView.timeoutSeconds * 1000);
        }else if(Main.goBack){
            Main.onBackPressed();
        }
    }

    @Override
    public void onPageFinished(WebView view, final String url) {
        super.onPageFinished(view, url);
        Log.d("Debug", "onPageFinished for url " + url);
        if (hasError) {
            Log.d("Debug", "onPageFinished aborted because of hasError for url " + url);
            return;
        }

        // A page counts as accepted only if its title is akok (on a URL not starting with
        // data:text), settings.html or update.html, or if its URL contains partner-site. Any other
        // page is reported as internal error 201, and the method stops there.
        String title = view.getTitle();

        // Evtl. diese Liste auf einen einzigen title einschraenken
        if ((!url.startsWith("data:text") && title.equals("akok")) || title.equals("settings.html") || title.equals("update.html") || url.contains("partner-site")) {
            // success
        } else {
            // code 201 --> this page should not be shown
            onReceivedError(view, 201, "internal", url);
            return;
        }

        if(!url.startsWith("data:text") && !title.equals("settings.html") && !title.equals("update.html") && title.equals("akok")){
            // Only akok pages on real URLs are remembered as the last good address.
            Main.lastSucceededUrl = url;
        }

        view.setBackgroundColor(Color.TRANSPARENT);
        Main.timeout = false;
        // The load has finished, so both pending timers are dropped and the timeout flag is
        // cleared before either can fire.
        MeinMainView.checkConnection.removeCallbacksAndMessages(null);
        MeinMainView.Main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Main.pageFinished(view, url);
                if(Main.splash.getVisibility() == View.VISIBLE) {
                    Main.splash.setVisibility(View.INVISIBLE);
                }

                if(Main.slowInternet.isShowing()){
                    Main.slowInternet.dismiss();
                }
            }
        });
        // An address handed in by the launching intent is saved as con_getserverurl once a page
        // finishes. commit writes it synchronously, and the field is then emptied so later pages
        // do not save it again.
        if (!Main.IntentStartUrl.isEmpty()) {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(Main);
            SP.edit().putString("con_getserverurl", Main.IntentStartUrl).commit();
            Main.IntentStartUrl = "";
        }
        String newUrl = url;

        // The fragment is removed first so it cannot end up inside a kept parameter.
        if(newUrl.contains("#")) newUrl = newUrl.substring(0, newUrl.indexOf("#"));

        // SC-Parameter beibehalten, andere Parameter weglassen
        if (newUrl.contains("?")) {
            String secondParam = "";
            String rawParams = newUrl.substring(newUrl.indexOf("?")+1, newUrl.length());
            List<String> parameter = Arrays.asList(rawParams.split("&"));
            for(String p : parameter) {
                if(p.startsWith("SC")) {
                    secondParam = "?" + p;
                }
            }
            newUrl = newUrl.substring(0, newUrl.indexOf("?")) + secondParam;
        }

        // Übernahme
        if (newUrl.contains("StartKunde") || newUrl.contains("Default")) {
            // Only addresses containing StartKunde or Default are stored through saveLocation.
            Main.saveLocation(newUrl);
        }

    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        // The early returns below leave hasError untouched and start no probe, so these filtered
        // errors never block onPageFinished.
        if(MeinMainView.networkProblemPopupOpen) return; //Popup wegen Netzwerkfehler gerade aktiv: suspendieren
        if(errorCode == ERROR_CONNECT && failingUrl.startsWith("https") && failingUrl.contains("ping")) return; // ping - ignorieren
        if(failingUrl.contains("getpic") || failingUrl.contains("getvid") || failingUrl.equals("about:blank") || failingUrl.contains("favicon") || failingUrl.contains("/as/") || failingUrl.contains("VideoStreamer.ashx")) return; // Medien, favicon usw. ignorieren
        // Marks the load as failed, so the next onPageFinished leaves the error state alone.
        hasError = true;
        if(MeinMainView.networkProblemPopupOpen) return;

        // The probe uses a blocking socket, so it runs on backgroundWorker and not on the UI
        // thread.
        MeinMainView.backgroundWorker.post(new Runnable() {
            public void run() {
                boolean success;
                int timeoutMs = 5000;
                try {
                    Socket sock = new Socket();
                    sock.setSoTimeout(timeoutMs);
                    // Reachability is judged by a TCP connect to port 80 on internetCheckHost from
                    // preferences, falling back to the internet_check_host resource, within 5000
                    // ms. Any exception counts as no internet.
                    SocketAddress sockaddr = new InetSocketAddress(PreferenceManager.getDefaultSharedPreferences(Main).getString("internetCheckHost", Main.getString(R.string.internet_check_host)), 80);
                    sock.connect(sockaddr, timeoutMs);
                    sock.close();
                    success = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                }

                final boolean hasInternet = success;
                MeinMainView.Main.runOnUiThread(new Runnable() {
                    public void run() {
                        if(Main.slowInternet.isShowing()){
                            Main.slowInternet.dismiss();
                        }
                        // Checked again on the UI thread because another error may have opened the
                        // popup while the probe ran.
                        if(!MeinMainView.networkProblemPopupOpen) {
                            Main.networkProblem(failingUrl, hasInternet);
                        }
                    }
                });

                Log.d("WebviewDebug", "hasInternet: " + success);
                Log.d("WebviewDebug", "Errorcode: " + errorCode);
                Log.d("WebviewDebug", "Description: " + description);
                Log.d("WebviewDebug", "FailingUrl: " + failingUrl);
            }
        });

    }

    @Override
    public void onReceivedError(final WebView view, final WebResourceRequest req, final WebResourceError rerr) {
        // Maps the request-based error callback onto the four-argument one, so both paths share
        // the same filtering and probe.
        onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
       Log.d("onReceivedHttpAuthReq", "Auth: " + host + " " + realm);
       // Only logs the request and leaves the answer to the WebViewClient default.
       super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    private Certificate getX509Certificate(final SslCertificate sslCert)
    {
        // SslCertificate gives no Certificate object directly, but its saved-state bundle holds
        // the encoded certificate under x509-certificate, which is parsed here. Returns null when
        // the bytes are absent or do not parse.
        final Bundle bundle = SslCertificate.saveState(sslCert);
        final byte[] bytes = bundle.getByteArray("x509-certificate");

        if (bytes == null)
        {
            return null;
        }
        else
        {
            try
            {
                final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                return certFactory.generateCertificate(
                        new ByteArrayInputStream(bytes));
            }
            catch (final CertificateException e) {}

            return null;
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Log.e("onReceivedSslError", "Auth: ");
        Log.e("onReceivedSslError", error.toString());
        SslCertificate cert = error.getCertificate();
        if (cert != null) {
            Certificate x509Cert = getX509Certificate(cert);
            SslCertificate.DName issuedTo = cert.getIssuedTo();
            SslCertificate.DName issuedBy = cert.getIssuedBy();
            String cname = issuedTo.getCName();
            String issuerOrg = issuedBy.getOName();

            Log.e("onReceivedSslError","cname: " + issuedTo.getCName());
            Log.e("onReceivedSslError","nname: " + issuedBy.getOName());

            // Only a certificate whose subject CN and issuer O both match these values is checked
            // against the reference key. Every other certificate gets default handling.
            if (cname.equals("example-vendor") && issuerOrg.equals("examplevendor") ) {
                // Eigenes Zertifikat: nur akzeptieren, wenn es mit unserem Zertifikat signiert ist
                try {
                    // proceed is reached only when verify succeeds. A null x509Cert or a null
                    // ak_certificate throws NullPointerException, which is caught like a signature
                    // failure and leads to default handling.
                    x509Cert.verify(ak_certificate.getPublicKey());
                    handler.proceed();
                } catch (NullPointerException | CertificateException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | SignatureException ex) {
                    super.onReceivedSslError(view, handler, error);
                    ex.printStackTrace();
                }
            } else {
                super.onReceivedSslError(view, handler, error);
            }
        } else {
            super.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The order of the branches matters. mailto and tel are handled before the EXTERNAL check,
        // so their marker is stripped in their own branch. Returning true keeps the WebView from
        // loading the URL itself.
        if (url.startsWith("mailto:")) {
            String tempUrl = url.replaceAll(EXTERNAL_MARKER, "");
            MailTo mt = MailTo.parse(tempUrl);
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
            i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
            i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
            i.putExtra(Intent.EXTRA_CC, mt.getCc());
            i.setType("message/rfc822");
            Main.startActivity(i);
            view.reload();
            return true;
        } else if (url.startsWith("tel:")) {
            String tempUrl = url.replaceAll(EXTERNAL_MARKER, "");
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            Intent i = new Intent(Intent.ACTION_DIAL);
            i.setData(Uri.parse(tempUrl));
            Main.startActivity(i);
            return true;
        } else if (url.contains("download=true")) {
            // A URL containing download=true anywhere goes to Main.downloadFile instead of being
            // loaded.
            Main.downloadFile(url);
            return true;
        } else if (url.endsWith("!EXTERNAL")) {
            if (!url.startsWith("https://") && !url.startsWith("http://")){
                url = "http://" + url;
            }
            String tempUrl = url.replaceAll(EXTERNAL_MARKER, "");
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(tempUrl));
            Main.startActivity(i);
            return true;
        } else if(Main.appKind.equals("as6calculator")){
            // For the as6calculator app kind, every other navigation is suppressed and the current
            // page stays.
            return true;
        } else {
            // Any other link loads in the web view.
            return false;
        }
    }
}
