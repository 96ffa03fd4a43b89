/*
 * Checks the WebSocket bridge against a MockWebServer: js.openWs connects, the server's greeting
 * reaches the page with its quotes escaped, and js.closeWs closes the socket so that the server
 * sees close code 1000.
 */
package com.ak.meinTRAINMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class WebSocketTest extends AppTest {
    @Test
    public void messagesReachThePageAndCloseWsClosesAtTheServer() throws Exception {
        // The latch and array carry the close code from the server's listener thread back to the
        // test.
        final CountDownLatch closed = new CountDownLatch(1);
        final int[] closeCode = {0};
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onOpen(WebSocket socket, Response response) {
                    // The message holds both an apostrophe and double quotes, so the escaping into
                    // page script is tested.
                    socket.send("it's \"news\"");
                }

                @Override
                public void onClosing(WebSocket socket, int code, String reason) {
                    closeCode[0] = code;
                    // Answers the close so the handshake completes, then releases the test.
                    socket.close(code, null);
                    closed.countDown();
                }
            }));
            launch();
            // Turns the server's http URL into ws, and https into wss.
            js.openWs(server.url("/ws").toString().replace("http", "ws"));
            // Inner double quotes arrive escaped as \" inside the string passed to
            // window.wsMessage.
            assertTrue(waitForLoaded("wsMessage").endsWith("window.wsMessage(\"it's \\\"news\\\"\"); })()"));
            js.closeWs();
            assertTrue(closed.await(10, TimeUnit.SECONDS));
            // 1000 is the WebSocket normal-closure code.
            assertEquals(1000, closeCode[0]);
        }
    }
}
