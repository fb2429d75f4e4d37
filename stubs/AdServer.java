/*
 * Stand-in for the ad server, for runs and tests on this machine: it serves the ads of the file
 * it is given, over HTTPS. JDK only:  java stubs/AdServer.java PORT ADS_FILE
 * Its key and certificate come from the keystore of javax.net.ssl.keyStore (the JDK's default
 * SSLContext), such as one that keytool makes for 127.0.0.1.
 *
 * ADS_FILE is a properties file: client_id and client_secret, the credentials it issues tokens
 * for; launcher, the launcher ad as one line of JSON; native.<adPlacement>, the native ad of each
 * placement. Every served ad gets an expireTime an hour ahead. A GET of any other path serves the
 * file of that name from the folder of ADS_FILE: the ads' media.
 * Answers are the envelope {"ET": code, "EM": message, "M": payload}; times are in milliseconds.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;

public class AdServer implements HttpHandler {

    public static final long HOUR = 3600000L;

    public final Properties ads = new Properties();
    public final File folder;
    public final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    /** "path token" of each exposure and click report that arrived. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    public HttpServer server;

    public AdServer(File adsFile) throws IOException {
        try (Reader reader = new FileReader(adsFile, StandardCharsets.UTF_8)) {
            ads.load(reader);
        }
        folder = adsFile.getAbsoluteFile().getParentFile();
    }

    public static AdServer start(int port, File adsFile) throws Exception {
        AdServer adServer = new AdServer(adsFile);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        adServer.server = server;
        adServer.server.createContext("/", adServer);
        adServer.server.start();
        return adServer;
    }

    public static void main(String[] args) throws Exception {
        AdServer adServer = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("ad server on https://127.0.0.1:" + adServer.server.getAddress().getPort());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith("/v1/") && !path.equals("/oauth/token")) {
            File file = new File(folder, new File(path).getName());
            if (!file.isFile()) {
                send(exchange, 404, new byte[0]);
            } else {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            }
            return;
        }
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        send(exchange, 200, answer(path, params).getBytes(StandardCharsets.UTF_8));
    }

    public String answer(String path, Map<String, String> params) {
        long now = System.currentTimeMillis();
        if (path.equals("/oauth/token")) {
            if (!ads.getProperty("client_id", "").equals(params.get("client_id"))
                    || !ads.getProperty("client_secret", "").equals(params.get("client_secret")))
                return error(403, "unknown client");
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return "{\"ET\":0,\"M\":{\"access_token\":\"" + token
                    + "\",\"token_type\":\"bearer\",\"scope\":\"select\",\"expires_in\":" + HOUR + "}}";
        }
        String token = params.get("access_token");
        if (token == null || !tokens.contains(token)) return error(401, "invalid token");
        switch (path) {
            case "/v1/clientele":
                return "{\"ET\":0,\"M\":{\"expireTime\":" + (now + HOUR) + "}}";
            case "/v1/ad-search/kp/one":
                return ad(ads.getProperty("launcher"), now);
            case "/v1/ad-search/one":
                return ad(ads.getProperty("native." + params.get("adPlacement")), now);
            case "/v1/ad-determine-exposure":
            case "/v1/ad-click":
                String report = path + " " + params.get("token");
                reports.add(report);
                System.out.println(report);
                return "{\"ET\":0,\"M\":{}}";
            default:
                return error(404, "no such path");
        }
    }

    // the ad's JSON with an expireTime ahead of now, which wins over one in the file
    public static String ad(String json, long now) {
        if (json == null) return error(404, "no ad");
        json = json.trim();
        return "{\"ET\":0,\"M\":" + json.substring(0, json.lastIndexOf('}'))
                + ",\"expireTime\":" + (now + HOUR) + "}}";
    }

    public static String error(int code, String message) {
        return "{\"ET\":" + code + ",\"EM\":\"" + message + "\"}";
    }

    public static void parse(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals < 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
    }

    public static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
