// Stand-in for the app's servers (API, avatar hosts, map lookup, IP-location services); see the class comment.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the servers the app reaches: its API server (GET .../gru), the avatar hosts, the map
 * lookup and the two IP-location services. One server on 127.0.0.1 that the JVM's proxy settings
 * point every http and https URL at; https arrives as CONNECT and is answered with TLS from
 * stubs/standin.p12 (trusted through stubs/truststore.p12). Answers come from stubs/users.json,
 * stubs/places.json and the images in stubs/avatars/.
 */
public class NetworkStandIn {
    private static final File DIR = new File("stubs");

    /** The users the API server picks from; a test may replace them. */
    public static JSONArray users;
    /** Every request served, as "METHOD absolute-URL". */
    public static final List<String> requests = new ArrayList<>();
    /** While set, the API server holds its answers until it opens. */
    public static volatile CountDownLatch hold;
    /** Hosts that answer 503 while listed. */
    public static final Set<String> down = new HashSet<>();

    private static JSONArray places;
    private static SSLContext tls;
    private static ServerSocket server;
    private static final Random RANDOM = new Random();

    public static synchronized void start() throws Exception {
        users = read("users.json");
        places = read("places.json");
        requests.clear();
        down.clear();
        hold = null;
        if (server == null) {
            listen();
        }
        // Each Robolectric sandbox has its own copy of this class: point the proxy at this one's.
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.getLocalPort()));
        }
    }

    private static void listen() throws Exception {
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "standin.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final Thread accept = new Thread(() -> {
            while (true) {
                try {
                    final Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "NetworkStandIn");
        accept.setDaemon(true);
        accept.start();
    }

    private static JSONArray read(String name) throws Exception {
        return new JSONArray(new String(Files.readAllBytes(new File(DIR, name).toPath()), StandardCharsets.UTF_8));
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            Socket conn = s;
            String[] head = readHead(s.getInputStream());
            String target = head[0].split(" ")[1];
            if (head[0].startsWith("CONNECT ")) {
                s.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                final String host = target.substring(0, target.indexOf(':'));
                final SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, host, s.getPort(), true);
                ssl.setUseClientMode(false);
                ssl.startHandshake();
                conn = ssl;
                head = readHead(ssl.getInputStream());
                target = "https://" + host + head[0].split(" ")[1];
            }
            final String method = head[0].split(" ")[0];
            int length = 0;
            for (int i = 1; i < head.length; i++) {
                if (head[i].toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(head[i].substring(15).trim());
                }
            }
            // Only a Content-Length body is read; a chunked request body, which HTTP/1.1 allows,
            // isn't read by this stub.
            conn.getInputStream().readNBytes(length);
            synchronized (requests) {
                requests.add(method + " " + target);
            }
            answer(conn.getOutputStream(), URI.create(target), s.getInetAddress().getHostAddress());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The request line and header lines, up to the empty line. */
    private static String[] readHead(InputStream in) throws IOException {
        final ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            head.write(c);
            if (head.size() >= 4 && head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                break;
            }
        }
        return head.toString(StandardCharsets.ISO_8859_1).trim().split("\r\n");
    }

    private static void answer(OutputStream out, URI uri, String caller) throws Exception {
        final String host = uri.getHost();
        final String path = uri.getPath();
        final Map<String, String> query = new HashMap<>();
        if (uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) {
                final int eq = pair.indexOf('=');
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        if (down.contains(host)) {
            send(out, 503, "text/plain", "down".getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/gru")) {
            if (hold != null) {
                hold.await();
            }
            sendJson(out, randomUser(query.get("c"), Integer.parseInt(query.get("g"))));
        } else if (host.equals("cdn.example") || host.equals("avatars.example")) {
            final File image = new File(new File(DIR, "avatars"), path.substring(1));
            if (path.indexOf('/', 1) < 0 && image.isFile()) {
                send(out, 200, "image/png", Files.readAllBytes(image.toPath()));
            } else {
                send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.equals("/maps/geo")) {
            final String[] q = query.get("q").split(",");
            final JSONObject p = nearestPlace(Double.parseDouble(q[0]), Double.parseDouble(q[1]));
            final JSONObject locality = new JSONObject().put("LocalityName", p.getString("city"));
            final JSONObject admin = new JSONObject().put("AdministrativeAreaName", p.getString("region")).put("Locality", locality);
            final JSONObject country = new JSONObject().put("CountryNameCode", p.getString("country")).put("AdministrativeArea", admin);
            sendJson(out, new JSONObject().put("Placemark",
                    new JSONArray().put(new JSONObject().put("AddressDetails", new JSONObject().put("Country", country)))));
        } else if (host.equals("ipinfo.io") || host.equals("freegeoip.net")) {
            final JSONObject p = placeOf(caller);
            if (p == null) {
                send(out, 404, "text/plain", "unknown address".getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("ipinfo.io")) {
                sendJson(out, new JSONObject().put("ip", caller).put("country", p.getString("country"))
                        .put("region", p.getString("region")).put("city", p.getString("city"))
                        .put("loc", p.getDouble("lat") + "," + p.getDouble("lon")));
            } else {
                sendJson(out, new JSONObject().put("ip", caller).put("country_code", p.getString("country"))
                        .put("region_name", p.getString("region")).put("city", p.getString("city"))
                        .put("latitude", p.getDouble("lat")).put("longitude", p.getDouble("lon")));
            }
        } else {
            send(out, 404, "text/plain", "unknown host".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A random user of gender g (2: any), from country c where any such user is there; {"r":99} when
     * none is left.
     */
    private static JSONObject randomUser(String country, int gender) throws Exception {
        final List<JSONObject> ofGender = new ArrayList<>();
        final List<JSONObject> ofCountry = new ArrayList<>();
        for (int i = 0; i < users.length(); i++) {
            final JSONObject u = users.getJSONObject(i);
            if (gender == 2 || u.getInt("g") == gender) {
                ofGender.add(u);
                if (u.optString("c").equals(country)) {
                    ofCountry.add(u);
                }
            }
        }
        final List<JSONObject> pool = ofCountry.isEmpty() ? ofGender : ofCountry;
        if (pool.isEmpty()) {
            return new JSONObject().put("r", 99);
        }
        final JSONObject user = new JSONObject(pool.get(RANDOM.nextInt(pool.size())).toString());
        if (user.has("seen_minutes_ago")) {
            user.put("ls", System.currentTimeMillis() - user.getLong("seen_minutes_ago") * 60000L);
            user.remove("seen_minutes_ago");
        }
        return user.put("r", 0);
    }

    private static JSONObject nearestPlace(double lat, double lon) throws Exception {
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < places.length(); i++) {
            final JSONObject p = places.getJSONObject(i);
            final double d = Math.pow(p.getDouble("lat") - lat, 2) + Math.pow(p.getDouble("lon") - lon, 2);
            if (d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        return best;
    }

    private static JSONObject placeOf(String address) throws Exception {
        for (int i = 0; i < places.length(); i++) {
            if (address.equals(places.getJSONObject(i).optString("ip"))) {
                return places.getJSONObject(i);
            }
        }
        return null;
    }

    private static void sendJson(OutputStream out, JSONObject json) throws IOException {
        send(out, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, int code, String type, byte[] body) throws IOException {
        // This stub gives every status but 200 the phrase "Error" and closes every connection
        // after one answer, unlike standard HTTP/1.1, where 404 reads "Not Found", 503 "Service
        // Unavailable", and connections stay open by default.
        final String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
