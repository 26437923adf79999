/*
 * Checks that ASyncDownload gives its delegate exactly the bytes that a local HTTP server sends.
 * The JDK's built-in HttpServer serves a 5000-byte body on a free port. The test constructs the
 * download, calls nothing else on it, and polls TestSupport.waitFor until a delegate callback
 * fills the shared reference.
 */
package com.brarivel.download;

import static org.junit.Assert.assertArrayEquals;

import com.brarivel.vivaticket.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ASyncDownloadTest {

    @Test
    public void theDelegateGetsExactlyTheBytesServed() throws Exception {
        final byte[] served = new byte[5000];
        for (int i = 0; i < served.length; i++) {
            // The pattern, cast to byte, wraps modulo 256, so the bytes vary and a shifted or
            // truncated copy fails. For example, i = 40 gives 281, which becomes 25.
            served[i] = (byte) (i * 7 + 1);
        }
        // Port 0 asks the system for a free port, which is read back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(served);
            }
        });
        server.start();
        try {
            final AtomicReference<byte[]> received = new AtomicReference<>();
            new ASyncDownload(new ASyncDownload.Delegate() {
                public void downloadFinished(URL url, byte[] fileData) {
                    received.set(fileData);
                }

                public void downloadFailed(URL url, IOException exception) {
                    // An empty array ends the wait at once, so a failed download fails
                    // assertArrayEquals instead of waiting.
                    received.set(new byte[0]);
                }
            }, new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/file"));
            TestSupport.waitFor(() -> received.get() != null);
            assertArrayEquals(served, received.get());
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0);
        }
    }
}
