/*
 * Sends requests over HttpURLConnection. execute form-encodes an ApiRequest's params, POSTs them
 * and returns the UTF-8 body of a 200 answer, or null on any other status or failure. download
 * GETs the url into a .part file and renames that file onto the target only after the whole body
 * has been copied. Both go through open, which puts the ad.server system property in place of the
 * built-in host and port when the property is set. Both use copy for the byte transfer, open and
 * disconnect their own connection, and log failures through Logger.instance instead of throwing.
 */
package ad.http;

import ad.util.Logger;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The transport to the ad server: form-encoded POSTs for the API and GETs for media files.
 * The system property ad.server, where set, takes the place of the server's host and port in the code.
 */
public class MaterialDownloader {

    /**
     * Compared with the text right after the scheme's ://, so the override applies only to urls
     * that begin with exactly this host and port.
     */
    public static final String SERVER = "203.0.113.1:8088";

    private static final MaterialDownloader instance = new MaterialDownloader();

    public static MaterialDownloader getInstance() {
        return instance;
    }

    public final HttpURLConnection open(String url) throws IOException {
        String server = System.getProperty("ad.server");
        int host = url.indexOf("://") + 3;
        if (server != null && url.startsWith(SERVER, host))
            url = url.substring(0, host) + server + url.substring(host + SERVER.length());
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // With both timeouts at 15 s, a server that stops answering makes execute or download fail
        // with an exception instead of waiting forever.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection;
    }

    @Nullable
    public String execute(ApiRequest request) {
        HttpURLConnection connection = null;
        try {
            // Params are joined in the map's iteration order, which is insertion order for
            // ApiRequest's LinkedHashMap, and String.valueOf sends a null value as the text null.
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> param : request.params.entrySet()) {
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            connection = open(request.url);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The output stream is closed here, which ends the request body before the response
            // code is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 gives null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                copy(in, body);
            }
            return body.toString("UTF-8");
        } catch (Exception e) {
            Logger.instance.error(e.getMessage(), e);
            return null;
        } finally {
            // This runs on every path, including the early null return.
            if (connection != null) connection.disconnect();
        }
    }

    public void download(ApiRequest request, File file) {
        HttpURLConnection connection = null;
        // Writing to a .part sibling means a partial download never appears under the real file
        // name.
        File partFile = new File(file.getPath() + ".part");
        try {
            connection = open(request.url);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                copy(in, out);
            }
            // This line is reached only after the copy has finished and both streams have been
            // closed.
            partFile.renameTo(file);
        } catch (Exception e) {
            Logger.instance.error(e.getMessage(), e);
        } finally {
            // This runs on every path. After a successful rename the .part file no longer exists;
            // otherwise the call removes the partial file.
            partFile.delete();
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1. Neither stream is closed here, because the
     * callers' try-with-resources blocks close them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
    }
}
