/*
 * Runs BK2VerdeOutputStream.execute against a local JDK HttpServer and checks, through the calls
 * NativeEngine records, what reaches native for plain, gzip, truncated, error and refused
 * responses. It also checks how a stream with a known length closes itself.
 */
package com.drarovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarovex.engine.NativeEngine;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HttpBridgeTest {

    private HttpServer server;

    @Before
    public void serve() throws IOException {
        NativeEngine.reset();
        // Port 0 lets the system pick a free port, which get reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "hello body".getBytes(StandardCharsets.UTF_8);
                String path = exchange.getRequestURI().getPath();
                // The path picks the case: /missing answers 404, /gzip and /cut send compressed
                // bodies, and any other path sends the plain body with 200.
                int status = path.equals("/missing") ? 404 : 200;
                if (path.equals("/gzip") || path.equals("/cut")) {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    GZIPOutputStream gzip = new GZIPOutputStream(zipped);
                    gzip.write(body);
                    gzip.close();
                    body = zipped.toByteArray();
                    // a body cut short in the middle of its compressed data
                    body = path.equals("/cut") ? Arrays.copyOf(body, 15) : body;
                    exchange.getResponseHeaders().add("Content-Encoding", "gzip");
                }
                // The JDK server stores header names with the first letter upper case and the rest
                // lower, so native sees X-game.
                exchange.getResponseHeaders().add("X-Game", "verde");
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private BK2VerdeOutputStream get(String path) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // The same handle, 42, goes to the handler and the stream, and nativeSide expects it as
        // the first argument of every native call.
        return BK2VerdeOutputStream.execute(new HttpGet(url), new BK2VerdeResponseHandler(42L), 42L);
    }

    /** The body that reached native, and the names of the calls around it. */
    private static String nativeSide(List<String> names) {
        StringBuilder body = new StringBuilder();
        // Writes are joined into the body text, in the order made. Every other call is kept by
        // name, with name=value added for headers.
        for (NativeEngine.Call call : NativeEngine.calls()) {
            assertEquals(42L, call.args[0]);
            if (call.name.equals("nativeWrite")) {
                body.append(new String((byte[]) call.args[1], StandardCharsets.UTF_8));
            } else {
                names.add(call.name + (call.name.equals("nativeAddHeader") ? " " + call.args[1] + "=" + call.args[2] : ""));
            }
        }
        return body.toString();
    }

    @Test
    public void responseReachesNativeAndTheStreamCloses() {
        assertNotNull(get("/plain"));
        List<String> names = new ArrayList<String>();
        assertEquals("hello body", nativeSide(names));
        // Status comes first and close last, with headers and body writes between them.
        assertEquals("nativeStatus", names.get(0));
        assertTrue(names.toString(), names.contains("nativeAddHeader X-game=verde"));
        assertEquals("nativeClose", names.get(names.size() - 1));
    }

    @Test
    public void gzipBodyArrivesInflated() {
        assertNotNull(get("/gzip"));
        // The body reaches native inflated, so the client undoes the gzip encoding before writing.
        assertEquals("hello body", nativeSide(new ArrayList<String>()));
    }

    @Test
    public void bodyCutShortReportsTheErrorAndNoClose() {
        // A body that fails to decode gives null, and native gets an error as its last call
        // instead of a close.
        assertNull(get("/cut"));
        List<String> names = new ArrayList<String>();
        nativeSide(names);
        assertFalse(names.toString(), names.contains("nativeClose"));
        assertEquals("nativeError", names.get(names.size() - 1));
    }

    @Test
    public void streamWithAnExpectedLengthClosesOnceItHasAll() {
        // The stream expects 10 bytes, so the close follows the write that brings the count to 10:
        // 4 + 5 + 1.
        BK2VerdeOutputStream out = new BK2VerdeOutputStream(42L, 10);
        out.write("abcd".getBytes(StandardCharsets.UTF_8), 0, 4);
        out.write("efghi".getBytes(StandardCharsets.UTF_8));
        out.write('j');
        assertEquals("[nativeWrite(42, abcd), nativeWrite(42, efghi), nativeWrite(42, j), nativeClose(42)]",
                NativeEngine.calls().toString());
    }

    @Test
    public void errorStatusGivesNullAndOnlyTheStatus() {
        assertNull(get("/missing"));
        // A 404 stops after the status: no headers, body or close reach native, and execute
        // returns null.
        assertEquals("[nativeStatus(42, 404, Not Found)]", NativeEngine.calls().toString());
    }

    @Test
    public void refusedConnectionReportsTheError() throws IOException {
        // Binding port 0 and closing at once yields a port nobody listens on. The connection is
        // refused, and native gets a single error call that says so.
        ServerSocket closed = new ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        HttpGet request = new HttpGet("http://127.0.0.1:" + port + "/");
        assertNull(BK2VerdeOutputStream.execute(request, new BK2VerdeResponseHandler(42L), 42L));
        List<NativeEngine.Call> calls = NativeEngine.calls();
        assertEquals(1, calls.size());
        assertEquals("nativeError", calls.get(0).name);
        assertTrue(calls.get(0).toString(), ((String) calls.get(0).args[1]).contains("refused"));
    }
}
