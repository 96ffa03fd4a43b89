/*
 * Checks that notifications from the page and from FCM pushes reach the NotificationManager under
 * the expected ids, and that a new FCM token and client info are sent to the server of the saved
 * location. A MockWebServer records the HTTP requests. stopServer shuts it down after each test,
 * including tests that never start it.
 */
package com.ak.meinTRAINMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.TimeUnit;

public class NotificationTest extends AppTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Reads the title and text from the extras of the notification posted under the given id.
     */
    private void assertPosted(int id, String title, String text) {
        Notification posted = notifications().getNotification(id);
        assertEquals(title, posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, posted.extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * Builds a push whose "gcm.n.*" keys give it a notification part with title "Course" and body
     * "starts at 10", plus data keys; num becomes the notification id.
     */
    private RemoteMessage push(String num) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Course");
        bundle.putString("gcm.n.body", "starts at 10");
        bundle.putString("action", "open");
        bundle.putString("num", num);
        bundle.putString("actionid", "4");
        return new RemoteMessage(bundle);
    }

    @Test
    public void pageNotificationsPostAndOneIdReplacesTheLast() {
        launch();
        js.setNotification("Hello", "first", 5, 0, "");
        // The same id 5 is used twice, so the second post replaces the first: one notification,
        // text "second".
        js.setNotification("Hello", "second", 5, 0, "");
        assertEquals(1, notifications().size());
        assertPosted(5, "Hello", "second");
    }

    @Test
    public void pushMessagesPostEvenWithABadNumOrOnlyData() {
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        service.onMessageReceived(push("7"));
        assertPosted(7, "Course", "starts at 10");
        // "seven" is not a number, yet the push is still posted, under id 0.
        service.onMessageReceived(push("seven"));
        assertPosted(0, "Course", "starts at 10");
        // A data-only message with just num "3" still posts under id 3, with null title and text.
        Bundle dataOnly = new Bundle();
        dataOnly.putString("num", "3");
        service.onMessageReceived(new RemoteMessage(dataOnly));
        assertPosted(3, null, null);
    }

    @Test
    public void tokenAndClientInfoReachTheServer() throws Exception {
        // Queues one empty response for each expected request: the token at /app, the token again
        // at /other, and the client info.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse());
        }
        server.start();
        launch();
        // The token request goes to setDevToken.aspx in the same directory as the saved
        // Default.aspx.
        main.saveLocation(server.url("/app/Default.aspx").toString());
        Robolectric.setupService(MyFcmListenerService.class).onNewToken("token1");
        assertEquals("token1", MyFcmListenerService.getToken_2(app));
        // takeRequest waits up to ten seconds for each request to arrive.
        assertEquals("/app/setDevToken.aspx?TOKEN=token1", server.takeRequest(10, TimeUnit.SECONDS).getPath());

        // Saving a new location resends the stored token, now to /other.
        main.saveLocation(server.url("/other/Default.aspx").toString());
        assertEquals("/other/setDevToken.aspx?TOKEN=token1", server.takeRequest(10, TimeUnit.SECONDS).getPath());

        // sendDebug posts to setClientInfo.aspx with a body starting "DeviceName: " and the app's
        // full user agent as header.
        js.sendDebug();
        RecordedRequest info = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/other/setClientInfo.aspx", info.getPath());
        assertTrue(info.getBody().readUtf8().startsWith("DeviceName: "));
        assertEquals(main.user_agent_full, info.getHeader("User-Agent"));
    }
}
