// Stand-in for the app's mirror server (command.php), which can't be had: HTTPS with a key pair
// from a PKCS12 keystore, answering the form POSTs of WebService from the state that it keeps per
// device id. Start it on its own with
//   java stubs/server/mirrorserver/MirrorServer.java PORT KEYSTORE [STOREPASS]
// and point the app at it with -Danchorwatch.server=https://localhost:PORT/anchorwatch/
package mirrorserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MirrorServer {

    /** What the server knows of one device. */
    public static class Device {
        public final String pwd;
        public volatile boolean alert, anchorDown;
        public volatile double lat, lon, anchorLat, anchorLon;
        public volatile int radius;

        Device(String pwd) {
            this.pwd = pwd;
        }
    }

    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    private HttpsServer server;

    public static void main(String[] args) throws Exception {
        new MirrorServer().start(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "changeit");
        System.out.println("Mirror server on https://localhost:" + args[0] + "/anchorwatch/command.php");
    }

    public void start(int port, String keystore, String storepass) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, storepass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, storepass.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/anchorwatch/command.php", this::serve);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String form;
        try (InputStream in = exchange.getRequestBody()) {
            form = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        byte[] answer = handle(form).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * Answers one form-encoded command.
     */
    public synchronized String handle(String form) {
        Map<String, String> p = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String op = p.getOrDefault("op", ""), id = p.getOrDefault("id", ""), pwd = p.getOrDefault("pwd", "");
        Device device = devices.get(id);
        if (op.equals("register")) return devices.putIfAbsent(id, new Device(pwd)) == null ? "OK" : "EXIST";
        if (device == null) return "FAIL";
        if (!device.pwd.equals(pwd)) return op.equals("login") ? "PWD" : "FAIL";
        try {
            switch (op) {
                case "login":
                    return "OK";
                case "unregister":
                    devices.remove(id);
                    return "OK";
                case "setanchor":
                    setAnchor(device, p.get("state"), p.get("lat"), p.get("lon"), p.get("rad"));
                    return "OK";
                case "setpos":
                    setPos(device, p.get("alert"), p.get("lat"), p.get("lon"));
                    return "OK";
                case "setposandanchor":
                    setAnchor(device, p.get("state"), p.get("alat"), p.get("alon"), p.get("rad"));
                    setPos(device, p.get("alert"), p.get("lat"), p.get("lon"));
                    return "OK";
                case "getpos":
                    return "OK;" + flag(device.alert) + ";" + device.anchorLat + ";" + device.anchorLon + ";"
                            + device.radius + ";" + flag(device.anchorDown) + ";" + device.lat + ";" + device.lon;
            }
        } catch (RuntimeException badValue) {
            return "FAIL";
        }
        return "FAIL";
    }

    private static void setAnchor(Device device, String state, String lat, String lon, String rad) {
        double anchorLat = Double.parseDouble(lat), anchorLon = Double.parseDouble(lon);
        int radius = Integer.parseInt(rad);
        device.anchorDown = bool(state);
        device.anchorLat = anchorLat;
        device.anchorLon = anchorLon;
        device.radius = radius;
    }

    private static void setPos(Device device, String alert, String lat, String lon) {
        double posLat = Double.parseDouble(lat), posLon = Double.parseDouble(lon);
        device.alert = bool(alert);
        device.lat = posLat;
        device.lon = posLon;
    }

    private static boolean bool(String flag) {
        if ("true".equals(flag)) return true;
        if ("false".equals(flag)) return false;
        throw new IllegalArgumentException("not a flag: " + flag);
    }

    private static String flag(boolean value) {
        return value ? "1" : "0";
    }
}
