package app.monitor;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.debug.DebugSender;

import com.lannebex.vdc.MonitorAgent;
import com.lannebex.vdc.StoreFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Static helpers for blocking HTTP(S) calls and host-to-IPv4 lookups. Every request method returns
 * a Response and never throws; failures are only logged.
 */
public class HttpHelper {

    /**
     * statusCode stays -2 when an exception happens before a status is read. body is set only when
     * the status is exactly 200, so any other code, including another 2xx, leaves it null.
     */
    public static class Response {
        // Status code of HTTP response
        public int statusCode = -2; // -2 until a response code is read
        public String body = null;
    }

    private static final String LOG_TAG = "o";

    /**
     * Synchronized so that concurrent requests through this method read and advance
     * transactionCount one at a time. Returns null if anything throws before the key is built.
     */
    public static synchronized String generateTransactionId() {
        String key = null;
        try {
            // Build a Base64 encoded JSON object with count, uuid and time
            StoreFile storeFile = new StoreFile(MonitorAgent.storeFilePath);
            // A count of 0 means nothing has been loaded in this process yet. The stored value is
            // the last count used, so it is incremented before reuse. For example, a stored "41"
            // gives 42 for this key. If the read fails, counting starts at 0.
            if (0 == transactionCount) {
                // Try to read transactionCount from file
                StringBuilder transactionString = new StringBuilder("");
                StoreFile.StoreFileErrorCode err = storeFile.readField("transactionCount", transactionString);
                if (StoreFile.StoreFileErrorCode.Success == err) {
                    transactionCount = Long.parseLong(transactionString.toString());
                    transactionCount++;
                }
            }

            JSONObject json = new JSONObject();
            json.put("count", transactionCount);
            json.put("uuid", UUID.randomUUID());
            long currentAmpTime = System.currentTimeMillis();
            json.put("time", currentAmpTime);
            // NO_WRAP keeps the encoded JSON on one line. Line breaks are not allowed inside the
            // Transaction-Id header value.
            key = Base64.encodeToString(json.toString().getBytes(), Base64.NO_WRAP);

            // Write back the up-to-date transaction number
            storeFile.writeField("transactionCount", Long.toString(transactionCount));
            // The file now holds the count just used, and memory moves one ahead. For example,
            // after "42" is written, the next call uses 43 without reading the file again.
            transactionCount++;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error in generating mark", ex);
        }

        return key;
    }

    // counter to use for create transaction id / key
    public static long transactionCount = 0;

    /**
     * Perform a blocking GET operation to the given URL.
     *
     * @param urlString   HTTP(S) URL
     * @param timeoutMs   connection timeout in milliseconds
     * @param contentType Content-Type header. Ignored, if empty or null.
     * @return an instance of {@link Response} class
     */
    public static Response httpGet(String urlString, int timeoutMs, String contentType) {
        Response response = new Response();

        HttpURLConnection conn = null;
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;

        try {
            URL url = new URL(urlString);

            if ("https".equals(url.getProtocol())) {
                conn = (HttpsURLConnection) url.openConnection();
                DebugSender.prepareSecureConnection();
                DebugSender.configureSecureConnection();
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            // Set connection timeout
            conn.setConnectTimeout(timeoutMs);

            // Request properties must be set before the connection is opened, because headers
            // cannot be changed after the request has started.
            conn.setRequestMethod("GET");

            // Set Content Type
            if (!TextUtils.isEmpty(contentType))
                conn.setRequestProperty("Content-Type", contentType);

            // Add Transaction Id header
            conn.setRequestProperty("Transaction-Id", generateTransactionId());

            // Read from stream
            conn.setDoInput(true);

            // Start request
            conn.connect();

            // Wait for the response
            response.statusCode = conn.getResponseCode();

            // If status - OK, get response body
            if (java.net.HttpURLConnection.HTTP_OK == response.statusCode) {
                // Only the 200 body is read. An error body would need getErrorStream, which is
                // never read here.
                inputStream = conn.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                response.body = readAll(bufferedReader);
            }
        } catch (IllegalArgumentException ex) {
            Log.e(LOG_TAG, "Error while HTTP(S) request (IllegalArgumentException)", ex);
        } catch (MalformedURLException ex) {
            Log.e(LOG_TAG, "Error while HTTP(S) request (MalformedURLException)", ex);
        } catch (IOException ex) {
            Log.e(LOG_TAG, "Error while HTTP(S) request (IOException)", ex);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error while HTTP(S) request (other)", ex);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioex) {
                    Log.e(LOG_TAG, "Can't close inputStream", ioex);
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ioex) {
                    Log.e(LOG_TAG, "Can't close bufferReader", ioex);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }


    /**
     * Perform a blocking POST operation to the given URL.
     * The body, Content Type and Connection Timeout are specified via the parameters.
     *
     * @param urlString   HTTP(S) URL
     * @param timeoutMs   Connection timeout in milliseconds
     * @param body        contents of the body, written as UTF-8
     * @param contentType Content-Type header
     * @return an instance of {@link Response} class
     */
    public static Response httpPost(String urlString, int timeoutMs, String body,
                                     String contentType) {
        Response response = new Response();

        // Our current connection
        HttpURLConnection conn = null;

        // The stream being send to the peer
        OutputStream outputStream = null;

        // Used for writing data out
        BufferedWriter bufferWriter = null;

        // The stream received from the peer
        InputStream inputStream = null;

        // Used for reading data received from the peer
        BufferedReader bufferReader = null;

        // Any exception, including a null urlString or body, is caught below and leaves statusCode
        // at -2.
        try {
            URL url = new URL(urlString);

            // Setup the connection using the correct method
            if ("https".equals(url.getProtocol())) {
                conn = (HttpsURLConnection) url.openConnection();
                DebugSender.prepareSecureConnection();
                DebugSender.configureSecureConnection();
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setConnectTimeout(timeoutMs);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");

            // Set Content Type
            if (!TextUtils.isEmpty(contentType))
                conn.setRequestProperty("Content-Type", contentType);

            // Add Transaction Id header
            conn.setRequestProperty("Transaction-Id", generateTransactionId());

            // getOutputStream opens the connection, so every header must already be set at this
            // point. The later connect() call then has no effect.
            outputStream = conn.getOutputStream();

            bufferWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            bufferWriter.write(body);
            bufferWriter.flush();
            // Closing the writer sends the body before the status is requested. The finally block
            // closes these streams again, and a repeated close has no effect.
            bufferWriter.close();

            conn.connect();

            response.statusCode = conn.getResponseCode();
            // If status - OK, get response body
            if (java.net.HttpURLConnection.HTTP_OK == response.statusCode) {
                inputStream = conn.getInputStream();
                bufferReader = new BufferedReader(new InputStreamReader(inputStream));
                response.body = readAll(bufferReader);
            }
        } catch (IllegalArgumentException ex) {
            Log.e(LOG_TAG, "Error while HTTP(S) request (IllegalArgumentException)", ex);
        } catch (MalformedURLException ex) {
            Log.e(LOG_TAG, "Error while HTTP(S) request (MalformedURLException)", ex);
        } catch (IOException ex) {
            Log.e(LOG_TAG, "Error while HTTP(S) request (IOException)", ex);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error while HTTP(S) request (other)", ex);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ioex) {
                    Log.e(LOG_TAG, "Can't close outputStream", ioex);
                }
            }
            if (bufferWriter != null) {
                try {
                    bufferWriter.close();
                } catch (IOException ioex) {
                    Log.e(LOG_TAG, "Can't close bufferWriter", ioex);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioex) {
                    Log.e(LOG_TAG, "Can't close inputStream", ioex);
                }
            }
            if (bufferReader != null) {
                try {
                    bufferReader.close();
                } catch (IOException ioex) {
                    Log.e(LOG_TAG, "Can't close bufferReader", ioex);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    /**
     * Perform a blocking POST operation to the given URL.
     * The Connection Timeout is specified via the parameter.
     * Content-Type and other headers are specified via the keys in given JSON object
     *
     * @param urlString HTTP(S) URL
     * @param headers   Additional headers
     * @param timeoutMs Connection timeout in milliseconds
     * @return an instance of {@link Response} class
     */
    public static Response httpPostJson(String urlString, JSONObject headers, int timeoutMs) {
        // The headers object supplies all request headers. No request body is ever written.
        Response response = new Response();

        // Our current connection
        HttpURLConnection conn = null;

        // The stream received from the peer
        InputStream inputStream = null;

        // Used for reading data received from the peer
        BufferedReader bufferReader = null;

        // A null headers object throws inside this block, so it ends in the generic catch with
        // statusCode -2.
        try {
            URL url = new URL(urlString);

            // Setup the connection using the correct method
            if ("https".equals(url.getProtocol())) {
                conn = (HttpsURLConnection) url.openConnection();
                DebugSender.prepareSecureConnection();
                DebugSender.configureSecureConnection();
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setConnectTimeout(timeoutMs);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");

            // Set headers, if any
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String header = keys.next();

                String value = headers.getString(header);
                // Empty values are skipped, so a header with "" is not sent.
                if (null != value && !value.isEmpty())
                    conn.setRequestProperty(header, value);
            }

            // Add Transaction Id header
            conn.setRequestProperty("Transaction-Id", generateTransactionId());

            // getResponseCode opens the connection and sends the request on its own, so connect()
            // is never called here.
            response.statusCode = conn.getResponseCode();
            // If status - OK, get response body
            if (java.net.HttpURLConnection.HTTP_OK == response.statusCode) {
                inputStream = conn.getInputStream();
                bufferReader = new BufferedReader(new InputStreamReader(inputStream));
                response.body = readAll(bufferReader);
            }
        } catch (IllegalArgumentException ex) {
            Log.e(LOG_TAG, "Error while HTTP(S) request (IllegalArgumentException)", ex);
        } catch (MalformedURLException ex) {
            Log.e(LOG_TAG, "Error while HTTP(S) request (MalformedURLException)", ex);
        } catch (IOException ex) {
            Log.e(LOG_TAG, "Error while HTTP(S) request (IOException)", ex);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error while HTTP(S) request (other)", ex);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioex) {
                    Log.e(LOG_TAG, "Can't close inputStream", ioex);
                }
            }
            if (bufferReader != null) {
                try {
                    bufferReader.close();
                } catch (IOException ioex) {
                    Log.e(LOG_TAG, "Can't close bufferReader", ioex);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    /**
     * Read response body using given BufferedReader
     *
     * @param reader BufferedReader
     * @return String with every line read, each followed by a newline
     * @throws IOException if reading fails
     */
    public static String readAll(BufferedReader reader) throws IOException {
        // readLine strips "\n", "\r" or "\r\n". Each line gets a single '\n' added, so "a\r\nb"
        // becomes "a\nb\n". An empty body gives "".
        StringBuilder builder = new StringBuilder();

        String line = null;
        while ((line = reader.readLine()) != null) {
            builder.append(line).append('\n');
        }

        return builder.toString();
    }

    /**
     * Check whether the provided URL is absolute
     *
     * @param url URL to be checked
     * @return true, if URL is absolute; false otherwise
     */
    public static boolean isAbsoluteUrl(String url) {
        // The scheme must come before "://". "://host" and "host:80" both count as not absolute.
        return !TextUtils.isEmpty(url) && (url.indexOf("://") > 0);
    }

    /**
     * Resolve IP from the provided URL.
     * Non-absolute URLs are considered in the context of the http protocol.
     *
     * @param urlString URL
     * @return the URL with its host replaced by the resolved IP, or null if the URL is malformed
     */
    public static String resolveUrlIp(String urlString) {
        // null and "" are returned unchanged and are never resolved.
        if (TextUtils.isEmpty(urlString)) {
            return urlString;
        }
        if (!isAbsoluteUrl(urlString)) {
            // Treat this as http:// URL
            urlString = "http://" + urlString;
        }
        try {
            URL url = new URL(urlString);
            // resolveHostIp returns the host unchanged when the lookup fails, so an unresolvable
            // URL comes back as it went in, not as null.
            String ip = resolveHostIp(url.getHost());

            if (ip == null) {
                return null;
            }

            if (!ip.equals(url.getHost())) {
                int hostIndex = urlString.indexOf(url.getHost(), urlString.indexOf("://") + 3);
                if (hostIndex >= 0) {
                    urlString = urlString.substring(0, hostIndex) + ip
                            + urlString.substring(hostIndex + url.getHost().length());
                }
            }
            return urlString;
        } catch (MalformedURLException e) {
            Log.e("c.f.a.o", "Can't retrieve ip from url " + urlString);
            return null;
        }
    }

    /**
     * Returns one string per address found, in lookup order, with any ":port" suffix added back.
     * An empty list means the lookup failed or the input was null.
     */
    public static ArrayList<String> lookupAddresses(String url) {
        ArrayList<String> addrs = new ArrayList<String>();
        InetAddress addresses[] = {};
        String port = "";
        try {
            if (url.contains("://")) {
                url = url.substring(url.indexOf("://") + 3);
            }
            if (url.contains(":")) {
                port = url.substring(url.indexOf(":"), url.length());
                url = url.substring(0, url.indexOf(":"));
            }
            // getAllByName is the static InetAddress method, so it does not limit results to IPv4.
            addresses = Inet4Address.getAllByName(url);
        } catch (Exception ex) {
            Log.e("c.f.a.o", "IP address lookup error", ex);
        }

        for (InetAddress addr : addresses) {
            String ip = addr.getHostAddress();
            if (!TextUtils.isEmpty(port))
                ip += port;
            addrs.add(ip);
        }
        return addrs;
    }

    /**
     * Returns the first resolved IPv4 address in dotted form, or the host itself on any failure. A
     * failed lookup therefore cannot be told apart from an IP literal.
     */
    public static String resolveHostIp(String host) {
        try {
            InetAddress address = null;
            for (InetAddress candidate : InetAddress.getAllByName(host)) {
                if (candidate instanceof Inet4Address) {
                    address = candidate;
                    break;
                }
            }
            if (address == null) {
                return host;
            }
            // getCanonicalHostName may do a reverse lookup, which adds another blocking network
            // call.
            Log.i("can name", address.getCanonicalHostName());
            Log.i("host name", address.getHostName());
            Log.i("host addr", address.getHostAddress());

            return address.getHostAddress();
        } catch (Exception ex) {
            return host;
        }
    }

    /**
     * Extract protocol from URL string
     *
     * @param urlString URL string
     * @return String, representing the protocol from the URL
     */
    public static String getUrlProtocol(String urlString) {
        // Stays null for malformed, schemeless or null input.
        String protocol = null;
        try {
            URL url = new URL(urlString);
            protocol = url.getProtocol();
        } catch (Exception e) {
            Log.e("o", "Can't retrieve protocol from url " + urlString);
        }
        return protocol;
    }

    /**
     * Resolve the host in the given URL
     *
     * @param urlString URL string
     * @return true, if the host of the URL has an address, false otherwise
     */
    public static boolean isResolvable(String urlString) {
        // The host itself is looked up, as resolveUrlIp would keep it when its lookup fails.
        // Non-absolute URLs are taken as http; null, empty or malformed input makes this false.
        if (TextUtils.isEmpty(urlString)) {
            return false;
        }
        try {
            InetAddress.getByName(new URL(isAbsoluteUrl(urlString) ? urlString : "http://" + urlString).getHost());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
