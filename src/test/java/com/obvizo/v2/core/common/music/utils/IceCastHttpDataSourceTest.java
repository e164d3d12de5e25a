/*
 * Checks IceCastHttpDataSource end to end against a loopback HttpServer. The server sends one
 * fixed body per request, with or without an icy-metaint header. Each test builds a body from
 * numbered audio runs and metadata blocks. It opens a source through IceCastHttpDataSourceFactory
 * with a recording listener and reads it as a player would, in buffers that do not line up with
 * the metadata interval. The listener collects reported titles and error messages into lists, and
 * serve keeps the request headers, so the assertions run after reading.
 */
package com.obvizo.v2.core.common.music.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IceCastHttpDataSourceTest {

    /**
     * The metadata interval the tests announce: in every body, each metadata block follows exactly
     * this many audio bytes.
     */
    private static final int METAINT = 8;

    private final List<IceCastMetadata> reported = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final IMetadataListener listener = new IMetadataListener() {
        @Override
        public void onIceCastMetadata(MetadataList metadataList) {
            reported.addAll(metadataList);
        }

        @Override
        public void onError(String message, boolean fatal) {
            errors.add(message);
        }
    };
    private HttpServer server;
    /**
     * Headers of the latest request the server handled, so a test can check what the source sent.
     */
    private Headers requestHeaders;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the body once per request, with the given icy-metaint header unless it is null. */
    private String serve(String metaint, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, so tests never clash over a fixed one.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requestHeaders = exchange.getRequestHeaders();
            if (metaint != null) {
                exchange.getResponseHeaders().set("icy-metaint", metaint);
            }
            // Giving the exact body length as Content-Length makes the response end after the
            // body, so the read loop sees -1.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The context "/" matches any path, so /stream reaches the handler.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private IceCastHttpDataSource open(String url, IceCastMetadata lastInstance) throws IOException {
        IceCastHttpDataSource source = (IceCastHttpDataSource) new IceCastHttpDataSourceFactory.Builder("IceCastTest/1.0")
                .setIcyMetadataChangeListener(listener)
                .setLastMetadataInstance(lastInstance)
                .build()
                .createDataSource();
        source.open(new DataSpec(Uri.parse(url)));
        return source;
    }

    /** Reads as a player would, in buffers of the given size, until the end of the stream. */
    private static byte[] readAll(IceCastHttpDataSource source, int bufferSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[bufferSize];
        for (int read; (read = source.read(buffer, 0, bufferSize)) != -1; ) {
            out.write(buffer, 0, read);
        }
        source.close();
        return out.toByteArray();
    }

    /** A metadata block: its length in 16-byte units, then the text padded with NULs. */
    private static byte[] block(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Rounds up to whole 16-byte units: "StreamTitle='A - B';" is 20 bytes, giving 2 units and
        // a 33-byte block whose first byte is 2; an empty text gives the single byte 0.
        int units = (bytes.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(bytes, 0, block, 1, bytes.length);
        return block;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * Consecutive byte values, e.g. audio(9, 3) is 9, 10, 11, so a dropped, doubled or misplaced
     * byte shows up in the array comparison.
     */
    private static byte[] audio(int first, int length) {
        byte[] audio = new byte[length];
        for (int i = 0; i < length; i++) {
            audio[i] = (byte) (first + i);
        }
        return audio;
    }

    @Test
    public void factorySourcesAskForMetadataWithTheUserAgent() throws IOException {
        // No icy-metaint is served, because only the request headers matter here.
        readAll(open(serve(null, audio(1, 4)), null), 4);
        assertEquals("1", requestHeaders.getFirst("Icy-MetaData"));
        assertEquals("IceCastTest/1.0", requestHeaders.getFirst("User-Agent"));
    }

    @Test
    public void openWithoutUsableMetaintPassesBytesThrough() throws IOException {
        byte[] body = concat(audio(1, METAINT), block("StreamTitle='A - B';"), audio(9, 3));
        // A buffer of 5 against an interval of 8 makes reads straddle the place where a block
        // would start; without a header the block must come through as plain audio.
        assertArrayEquals(body, readAll(open(serve(null, body), null), 5));
        // A header value that is not a number is treated like no header at all.
        assertArrayEquals(body, readAll(open(serve("every 8", body), null), 5));
        assertTrue(reported.isEmpty());
        assertTrue(errors.isEmpty());

        // A raw socket is used because it can answer with a status line and no header, which
        // HttpServer cannot do.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket client = socket.accept()) {
                    // Reads the request before replying so the client has finished sending it.
                    client.getInputStream().read(new byte[4096]);
                    client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nabc".getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                    // the test fails on the client side
                }
            }).start();
            // Opening alone must produce the error; nothing is read.
            open("http://127.0.0.1:" + socket.getLocalPort() + "/stream", null).close();
        }
        assertEquals(List.of("IceCastHttpDataSource cannot get headers !"), errors);
    }

    @Test
    public void readStripsMetadataAndReportsEachNewTitleOnce() throws IOException {
        // Of these five blocks, the first repeats the last known title, the third is empty and the
        // fourth repeats the second, so only the second and fifth count as new.
        byte[] body = concat(audio(1, METAINT), block("StreamTitle='Last - Known';"),
                audio(11, METAINT), block("StreamTitle='Daft Punk - One More Time';StreamUrl='';"),
                audio(21, METAINT), block(""),
                audio(31, METAINT), block("StreamTitle='Daft Punk - One More Time';StreamUrl='';"),
                audio(41, METAINT), block("StreamTitle='Air - Alone in Kyoto';"),
                audio(51, 3));
        IceCastMetadata lastInstance = IceCastMetadata.parseMetadata("StreamTitle='Last - Known';");

        // The buffer of 5 again crosses block boundaries.
        byte[] read = readAll(open(serve(String.valueOf(METAINT), body), lastInstance), 5);

        assertArrayEquals(concat(audio(1, METAINT), audio(11, METAINT), audio(21, METAINT),
                audio(31, METAINT), audio(41, METAINT), audio(51, 3)), read);
        assertEquals(2, reported.size());
        assertEquals("One More Time", reported.get(0).getTitle());
        assertEquals("Air", reported.get(1).getArtist());
        assertTrue(errors.isEmpty());

        // The stream ends right where the first length byte is due, which must be reported as an
        // error, not a normal end.
        readAll(open(serve(String.valueOf(METAINT), audio(1, METAINT)), null), 5);
        assertEquals(List.of("parseIcyMetadata: Unable to read metadata length!"), errors);
    }
}
