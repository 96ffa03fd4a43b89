/*
 * Receives Firebase Cloud Messaging callbacks. A new registration token is saved in the private
 * preferences file "_" under FCM_TOKEN and then reported to the app's server. Each incoming
 * message is unpacked into title, body and two numeric fields and handed to
 * MeinMainView.setNotification. sendTokenToServer builds the server address from state on the
 * static MeinMainView.Main, so that instance must exist before a token is sent. getToken_2 reads
 * the stored token back.
 */
package com.ak.meinTRAINMain;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyFcmListenerService";

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        //store token in shared preferences
        SharedPreferences preferences  = getSharedPreferences("_", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // apply writes asynchronously, and getToken_2 reads this same file name and key.
        editor.putString("FCM_TOKEN", token).apply();
        sendTokenToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        String from = message.getFrom();
        Map<String, String> data =  message.getData();
        RemoteMessage.Notification notification = message.getNotification();
        // A message without a notification part gives a null title and body, and both are passed
        // on as null.
        String notMessage = notification == null ? null : notification.getBody();
        String notTitle = notification == null ? null : notification.getTitle();
        String action = data.get("action");
        int actionID = 0;
        int collaps_num = 0;
        // When the key is missing, parseInt gets null and throws NumberFormatException, just as
        // for non-numeric text. In either case the value stays 0 and only an error is logged.
        try {
            collaps_num = Integer.parseInt(data.get("num"));
        } catch (Exception ex) {
            Log.e(TAG, "num is not a number!");
        }

        try {
            actionID = Integer.parseInt(data.get("actionid"));
        } catch (Exception ex) {
            Log.e(TAG, "actionid is not a number!");
        }

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Title: " + notTitle);
        Log.d(TAG, "Message: " + notMessage);
        Log.d(TAG, "Action: " + action);
        Log.d(TAG, "ActionID: " + actionID);
        Log.d(TAG, "Collaps_Num: " + collaps_num);

        // All parsed values reach the view, with 0 for an unparsable number and null for an absent
        // string.
        MeinMainView.setNotification(this.getApplicationContext(), notTitle, notMessage, collaps_num, actionID, action);
    }

    public static String getToken_2(Context context) {
        // Returns an empty string when no token has been stored yet, for example before the first
        // onNewToken.
        return context.getSharedPreferences("_", MODE_PRIVATE).getString("FCM_TOKEN", "");
    }

    /**
     * Send the instance ID token to the app server, which can then relay FCM messages
     * to this device using the token
     *
     * @param token The new token
     */
    public static void sendTokenToServer(String token) {
        PreferenceManager.getDefaultSharedPreferences(MeinMainView.Main);
        try {
            Log.i(TAG, "FCM Registration Token received");

            String serverurl = "";
            HttpURLConnection urlConnection = null;

            try {
                // Premium installations use MainURL and all others use the saved location, and the
                // token endpoint is placed beside that page.
                serverurl = MeinMainView.Main.isPremium ? MeinMainView.Main.MainURL : MeinMainView.Main.getLocation();
                String updateUrl = serverurl.substring(0, serverurl.lastIndexOf("/"));
                String updateURLtoken = updateUrl + "/setDevToken.aspx?TOKEN=" + token;
                URL Targeturl = new URL(updateURLtoken);
                urlConnection = (HttpURLConnection) Targeturl.openConnection();
                urlConnection.setRequestMethod("GET");
                // Sends the cookies the web view holds for this address, so the server sees the
                // same cookies as the page.
                urlConnection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(updateURLtoken));
                urlConnection.setRequestProperty("User-Agent", MeinMainView.Main.user_agent_full);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);
                urlConnection.connect();
                // The body is read only while the reader reports ready, and it is discarded
                // because only the request matters. try-with-resources closes the stream, and the
                // finally block disconnects.
                try (BufferedReader inValues = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                    while (inValues.ready()) {
                        inValues.readLine();
                    }
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }

}
