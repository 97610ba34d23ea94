/*
 * Tests HttpRequester and the IRequest classes against a loopback HttpServer that is started fresh
 * before each test. Its handler returns fixed bodies for /arr, /bytes, /chunked, /text and
 * /noresult. For any other path it echoes the method, raw query, body, Content-Type and User-Agent
 * as JSON with r set to 0, so assertions can check exactly what was sent. IRequest's static
 * session id is cleared in setUp so no test inherits a session.
 */
package com.melrabex.chatroulette.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.NetworkStandIn;

/** HttpRequester and the request classes against a server on loopback that echoes what it got. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer;
            int code = 200;
            if (path.equals("/arr")) {
                answer = "[1,2,3]";
            } else if (path.equals("/bytes") || path.equals("/chunked")) {
                answer = "hello";
            } else if (path.equals("/text")) {
                answer = "not json";
            } else if (path.equals("/noresult")) {
                answer = "{\"x\":1}";
            } else {
                // /teapot still gets the echo body, but with status 418, so the status code can be
                // checked apart from the body.
                code = path.equals("/teapot") ? 418 : 200;
                answer = echo(exchange, body);
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // A length of 0 makes HttpServer send the body chunked, which checks that getBytes
            // reads a response with no declared length.
            exchange.sendResponseHeaders(code, path.equals("/chunked") ? 0 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IRequest.setSessionId(null);
    }

    private static String echo(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
        try {
            // String.valueOf turns a missing query or Content-Type into the text "null", which the
            // POST assertion expects for the query.
            return new JSONObject().put("r", 0).put("m", exchange.getRequestMethod())
                    .put("q", String.valueOf(exchange.getRequestURI().getRawQuery())).put("b", body)
                    .put("ct", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")))
                    .put("ua", exchange.getRequestHeaders().getFirst("User-Agent")).toString();
        } catch (org.json.JSONException e) {
            throw new java.io.IOException(e);
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The five values have different types, and the expected encoding keeps their insertion order:
     * a=x&d=1.5&l=7&i=3&b=true.
     */
    private static HttpRequester withParameters() {
        HttpRequester r = new HttpRequester();
        r.add("a", "x");
        r.add("d", 1.5);
        r.add("l", 7L);
        r.add("i", 3);
        r.add("b", true);
        return r;
    }

    @Test
    public void getAndPostSendTheParameters() throws Exception {
        // With true the call is a GET with the parameters in the query. Without it, the call is a
        // POST that carries them in the body and has no query.
        JSONObject get = withParameters().getJSON(base + "/echo", true);
        assertEquals("GET a=x&d=1.5&l=7&i=3&b=true v8", get.getString("m") + " " + get.getString("q") + " " + get.getString("ua"));
        JSONObject post = withParameters().getJSON(base + "/echo");
        assertEquals("POST null a=x&d=1.5&l=7&i=3&b=true", post.getString("m") + " " + post.getString("q") + " " + post.getString("b"));
    }

    @Test
    public void arrayBytesUploadResponseCodeAndUnparsedAnswer() throws Exception {
        HttpRequester r = new HttpRequester();
        assertEquals(3, r.getJSONArray(base + "/arr", true).length());
        assertEquals("hello", new String(r.getBytes(base + "/bytes"), StandardCharsets.UTF_8));
        assertEquals("hello", new String(r.getBytes(base + "/chunked"), StandardCharsets.UTF_8));
        JSONObject upload = r.getJSON(base + "/up", "PNG".getBytes(StandardCharsets.UTF_8));
        assertEquals("POST PNG image/*", upload.getString("m") + " " + upload.getString("b") + " " + upload.getString("ct"));
        assertEquals(418, withParameters().getResponse(base + "/teapot"));
        // Nothing listens on loopback port 1, so the failed connection is expected to give -1
        // instead of a status.
        assertEquals(-1, r.getResponse("http://127.0.0.1:1/"));
        // A body that is not JSON yields null, but getResponseString still keeps the raw text.
        assertNull(r.getJSON(base + "/text", true));
        assertEquals("not json", r.getResponseString());
        assertNull(r.getJSONArray(base + "/text", true));
    }

    private IRequestLine line(boolean session, String path) {
        return new IRequestLine(session, true) {
            @Override
            protected String getRequestURL() {
                return base + path;
            }
        };
    }

    @Test
    public void resultCodesAndSessionId() throws Exception {
        // A line that needs a session reports not connected while no session id is set.
        assertEquals(IRequest.JSType.RESULT_ERROR_NOT_CONNECTED, line(true, "/echo").getJSONResult());
        IRequest.setSessionIdAndTimeStamp("S1", 42);
        assertEquals(42, IRequest.sTSOffset);
        IRequestLine withSession = line(true, "/echo");
        assertEquals(IRequest.JSType.RESULT_CODE_OK, withSession.getJSONResult());
        // The session id reaches the server as the query s=S1.
        assertEquals("s=S1", withSession.response.getString("q"));
        // A non-JSON body gives RESULT_ERROR_NULL_OBJECT, while JSON without an r key gives
        // RESULT_CODE_UNKNOWN_ERROR.
        assertEquals(IRequest.JSType.RESULT_ERROR_NULL_OBJECT, line(false, "/text").getJSONResult());
        assertEquals(IRequest.JSType.RESULT_CODE_UNKNOWN_ERROR, line(false, "/noresult").getJSONResult());
        // The session id and offset are static, so they are reset here.
        IRequest.setSessionIdAndTimeStamp(null, 0);
    }

    @Test
    public void defaultServerIsReachedOverHttps() throws Exception {
        NetworkStandIn.start();
        // The request built from country JP and gender 2 is expected to go out as an HTTPS GET
        // with c=JP&g=2.
        assertEquals(IRequest.JSType.RESULT_CODE_OK, new GetRandomUserReq("JP", 2, null).getJSONResult());
        assertEquals("[GET https://api.server.example/gru?c=JP&g=2]", NetworkStandIn.requests.toString());
    }
}
