/*
 * Accumulates request parameters as key=value pairs joined by & in one builder, then sends them
 * with HttpURLConnection: appended to the URL as a query for GET, or written as the body for POST.
 * getJSON and getJSONArray parse the response text, getResponse returns only the status code,
 * getBytes downloads raw bytes, and the byte[] overload of getJSON posts raw image data and
 * ignores the parameters. Failures are caught and turned into null, an empty string or -1, and
 * text that failed to parse is kept for getResponseString. Values are appended exactly as given,
 * with no encoding.
 */
package com.melrabex.chatroulette.request;

import common.utils.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpRequester {
    private static final String TAG = "HttpRequester";

    /**
     * Shared by every send method and never cleared, so reusing an instance sends the same
     * parameters again along with any added later.
     */
    private final StringBuilder sb = new StringBuilder();
    /**
     * Holds the raw text of the last response that failed to parse. A later success does not clear
     * it.
     */
    private String responseString = null;

    public HttpRequester() {}

    /**
     * The separator is added only once the builder holds something, so add("c","US") then
     * add("g",1) gives "c=US&g=1".
     */
    public void add(String key, String value) {
        if (sb.length() > 0) {
            sb.append("&");
        }
        sb.append(key).append("=").append(value);
    }

    public void add(String key, double value) {
        if (sb.length() > 0) {
            sb.append("&");
        }
        sb.append(key).append("=").append(value);
    }

    public void add(String key, long value) {
        if (sb.length() > 0) {
            sb.append("&");
        }
        sb.append(key).append("=").append(value);
    }

    public void add(String key, int value) {
        if (sb.length() > 0) {
            sb.append("&");
        }
        sb.append(key).append("=").append(value);
    }

    public void add(String key, boolean value) {
        if (sb.length() > 0) {
            sb.append("&");
        }
        sb.append(key).append("=").append(value);
    }

    /**
     * Returns the response text, or "" when any step throws.
     */
    private String send(final String url, final boolean isGet) {
        String result = "";
        HttpURLConnection conn = null;
        try {
            if (isGet) {
                URL u = null;
                if (sb.length() > 0) {
                    u = new URL(url + "?" + sb);
                } else {
                    u = new URL(url);
                }
                conn = (HttpURLConnection) u.openConnection();
                // 120000 ms gives a two-minute limit on establishing the connection.
                conn.setConnectTimeout(120000);
                conn.setRequestProperty("User-Agent", "v8");
                // Asking for the status sends the request before the body is read; the code and
                // message are not used.
                conn.getResponseCode();
                conn.getResponseMessage();
                InputStream is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                try {
                    // Only the first line of a GET body is kept. An empty body makes readLine
                    // return null, so result can be null here.
                    result = br.readLine();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    br.close();
                    if (is != null) {
                        is.close();
                    }
                }
            } else {
                conn = (HttpURLConnection) (new URL(url)).openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setRequestProperty("User-Agent", "v8");
                PrintWriter out = new PrintWriter(conn.getOutputStream());
                // With no parameters the POST goes out with an empty body; closing the writer
                // finishes the body.
                if (sb.length() > 0) {
                    out.write(sb.toString());
                    out.flush();
                }
                out.close();
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // This local builder hides the parameter builder inside this branch. Response
                // lines are joined without newlines.
                StringBuilder sb = new StringBuilder();
                String line = null;
                while (null != (line = in.readLine())) {
                    sb.append(line);
                }
                result = sb.toString();
            }
        } catch (Exception ex) {
            Log.e(TAG, "ERROR in send");
            ex.printStackTrace();
            result = "";
        } finally {
            if (conn != null) {
                // Runs on success and failure alike, so the connection is released in both GET and
                // POST paths.
                conn.disconnect();
            }
        }
        return result;
    }

    public JSONObject getJSON(String url, boolean isGet) {
        JSONObject json = null;
        String result = null;

        try {
            result = send(url, isGet);
            // request parameters carry the session id, so they are left out of the log
            Log.i(TAG, "urlString:" + url + " result~~~~~~~~~~~~~~~~~~~~:" + result);
            // A failed send returns "", which makes the JSONObject constructor throw. json then
            // stays null and responseString holds "".
            json = new JSONObject(result);
        } catch (Exception ex) {
            responseString = result;
            ex.printStackTrace();
        }
        return json;
    }

    /**
     * Sends a GET with the current parameters and returns only the HTTP status code. Any
     * exception, including failure to connect, gives -1.
     */
    public int getResponse(String urlString) {
        HttpURLConnection conn = null;
        try {
            URL u = null;
            if (sb.length() > 0) {
                u = new URL(urlString + "?" + sb);
            } else {
                u = new URL(urlString);
            }

            conn = (HttpURLConnection) u.openConnection();
            conn.setRequestProperty("User-Agent", "v8");
            return conn.getResponseCode();
        } catch (Exception ex) {
            Log.e(TAG, "ERROR in getResponse", ex);
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Shortcut that always uses POST.
     */
    JSONObject getJSON(String urlString) {
        return getJSON(urlString, false);
    }

    public JSONArray getJSONArray(String url, boolean isGet) {
        JSONArray array = null;
        String result = null;
        try {
            result = send(url, isGet);
            // Parse failures here leave array null and record the text, without logging.
            array = new JSONArray(result);
        } catch (Exception ex) {
            responseString = result;
        }
        return array;
    }

    /**
     * Downloads the body of a GET with the current parameters as bytes, or null on any exception.
     */
    byte[] getBytes(String urlString) {
        HttpURLConnection url_con = null;
        try {
            URL u = null;
            if (sb.length() > 0) {
                u = new URL(urlString + "?" + sb);
            } else {
                u = new URL(urlString);
            }

            url_con = (HttpURLConnection) u.openConnection();
            url_con.setConnectTimeout(100000);
            url_con.setDoOutput(true);
            url_con.setRequestMethod("GET");
            url_con.setRequestProperty("User-Agent", "v8");
            InputStream in = url_con.getInputStream();
            // Chunked answers have no content length (-1), so they are read to the end instead.
            if (url_con.getContentLength() < 0) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) != -1; ) {
                    out.write(chunk, 0, n);
                }
                return out.toByteArray();
            }
            // With a known length the buffer is sized exactly. readFully waits for all bytes and
            // throws on a short body, which ends in null; a length of 0 gives an empty array.
            byte[] buffer = new byte[url_con.getContentLength()];
            DataInputStream dis = new DataInputStream(in);
            dis.readFully(buffer);
            return buffer;
        } catch (Exception ex) {
            Log.e(TAG, "ERROR in getWebResponse for bitmap", ex);
            return null;
        } finally {
            if (url_con != null) {
                url_con.disconnect();
            }
        }
    }

    /**
     * Posts data as the whole body with an image content type, leaving out the parameter builder,
     * then parses the joined response lines as one JSON object. Null data or any failure returns
     * null.
     */
    public JSONObject getJSON(String urlString, byte[] data) {
        String result = null;
        JSONObject json = null;
        HttpURLConnection conn = null;
        try {
            URL u = new URL(urlString);
            conn = (HttpURLConnection) u.openConnection();

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(30000);
            conn.setRequestProperty("Content-Type", "image/*");
            conn.setRequestProperty("User-Agent", "v8");

            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(data);
            outputStream.flush();
            outputStream.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while (null != (line = in.readLine())) {
                sb.append(line);
            }
            result = sb.toString();
            json = new JSONObject(result);
            in.close();
        } catch (Exception ex) {
            // result is still null if the failure came before the response was read.
            responseString = result;
            Log.e(TAG, "ERROR in postWebResponse" + ex.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return json;
    }

    public String getResponseString() {
        return responseString;
    }
}
