// Stand-in for the app's API server (ApiService: /App.svc/VersionInfo, SplashImage, Verification) and for the
// tracker's collector (POST /collect): one local HTTP server on loopback that answers from its own data and records
// what it receives. start() points the app at it through the system properties "nbkorea.api.host" and
// "cyviro.send.url".
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class StandInServer {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String baseUrl;
    private final Map<String, byte[]> images = new HashMap<>();
    private final Set<String> hashes = new HashSet<>();
    private final List<String> requests = new ArrayList<>();
    private final List<String> collected = new ArrayList<>();
    private int appVersion = 1;
    private String cashInitDate;
    private String splashType = "png";
    private int collectorStatus = 200;
    private String collectorBody = "{}";
    private long collectorDelayMillis;

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        int[] colours = { 0xCC0000, 0x00AA00, 0x0000CC };
        String[] types = { "png", "jpg", "gif" };
        for (int i = 0; i < types.length; i++) {
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            for (int p = 0; p < 256; p++) image.setRGB(p % 16, p / 16, colours[i]);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, types[i], out);
            images.put("/splash." + types[i], out.toByteArray());
        }
    }

    public static StandInServer start() throws IOException {
        StandInServer s = new StandInServer();
        s.server.start();
        System.setProperty("nbkorea.api.host", s.baseUrl);
        System.setProperty("cyviro.send.url", s.baseUrl + "/collect");
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        System.clearProperty("nbkorea.api.host");
        System.clearProperty("cyviro.send.url");
    }

    public String getBaseUrl() { return baseUrl; }
    public synchronized void setAppVersion(int version) { appVersion = version; }
    public synchronized void setCashInitDate(String date) { cashInitDate = date; }
    public synchronized void setSplashType(String type) { splashType = type; }
    public synchronized void registerHash(String hash) { hashes.add(hash); }
    public synchronized List<String> getRequests() { return new ArrayList<>(requests); }
    public synchronized List<String> getCollected() { return new ArrayList<>(collected); }

    public synchronized void setCollectorAnswer(int status, String body, long delayMillis) {
        collectorStatus = status;
        collectorBody = body;
        collectorDelayMillis = delayMillis;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String call = ex.getRequestMethod() + " " + path;
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        int status = 200;
        String type = "application/json";
        JsonObject json = new JsonObject();
        String text = null;
        byte[] out = null;
        long delay = 0;
        synchronized (this) {
            requests.add(call);
            if (call.equals("GET /App.svc/VersionInfo")) {
                json.addProperty("AndriodVersion", String.valueOf(appVersion)); // the API sends its values as strings
                if (cashInitDate != null) json.addProperty("CashInitDate", cashInitDate);
            } else if (call.equals("GET /App.svc/SplashImage")) {
                json.addProperty("type", splashType);
                json.addProperty("url", baseUrl + "/splash." + splashType);
            } else if (call.equals("POST /App.svc/Verification")) {
                Object hash = new Gson().fromJson(body, Map.class).get("app_hash_key");
                json.addProperty("resultCode", "0");
                json.addProperty("checkCode", hashes.contains(hash) ? "Y" : "N");
            } else if (call.equals("POST /collect")) {
                collected.add(new String(Base64.getMimeDecoder().decode(body), StandardCharsets.UTF_8));
                status = collectorStatus;
                text = collectorBody;
                delay = collectorDelayMillis;
            } else if (ex.getRequestMethod().equals("GET") && images.containsKey(path)) {
                type = path.endsWith(".jpg") ? "image/jpeg" : "image/" + path.substring(path.lastIndexOf('.') + 1);
                out = images.get(path);
            } else {
                status = 404;
            }
            if (out == null) out = (text != null ? text : json.toString()).getBytes(StandardCharsets.UTF_8);
        }
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
