package example.fortuneapp.api;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Stand-in for the fortune web API at api.fortune-app.example, which can't be had here. It serves
 * HTTPS on 127.0.0.1:443 with the key store that javax.net.ssl.keyStore names (build-resources.sh
 * makes it); the app reaches it through the hosts file and trust store set in pom.xml.
 * api_get_token.php gives a new token and session cookie to a call with u and p.
 * api_get_daily_predict.php answers only a call whose cookie names the session of its token: out
 * and out2 are built from the birth date y, m, d, today's date at the UTC offset t, and lang (2
 * Traditional, 3 Simplified). Every other call gets {"success":false}.
 */
public class FortuneApiServer {

    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    /** Listens on 127.0.0.1:443 and answers on a daemon thread until the socket is closed. */
    public static ServerSocket start() throws IOException {
        ServerSocket server = SSLServerSocketFactory.getDefault()
                .createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    answer(socket);
                } catch (IOException | RuntimeException e) {
                    // a closed server or a broken call: the loop ends or goes on with the next
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    private static void answer(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
        URI uri = URI.create(in.readLine().split(" ")[1]);
        String cookie = "";
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            if (line.regionMatches(true, 0, "Cookie:", 0, 7)) {
                cookie = line.substring(7);
            }
        }
        Map<String, String> query = pairs(uri.getRawQuery(), "&");
        String body = "{\"success\":false}";
        String header = "";
        if (uri.getPath().equals("/api_get_token.php") && query.containsKey("u") && query.containsKey("p")) {
            String session = UUID.randomUUID().toString();
            String token = UUID.randomUUID().toString();
            tokens.put(session, token);
            header = "Set-Cookie: SESSION=" + session + "; Path=/\r\n";
            body = "{\"success\":true,\"token\":\"" + token + "\"}";
        } else if (uri.getPath().equals("/api_get_daily_predict.php")) {
            String token = tokens.get(String.valueOf(pairs(cookie, ";").get("SESSION")));
            if (token != null && token.equals(query.get("token"))) {
                body = predict(query);
            }
        }
        byte[] bytes = body.getBytes(UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n" + header + "\r\n").getBytes(UTF_8));
        out.write(bytes);
        out.flush();
    }

    private static String predict(Map<String, String> query) {
        try {
            LocalDate birth = LocalDate.of(Integer.parseInt(query.get("y")),
                    Integer.parseInt(query.get("m")), Integer.parseInt(query.get("d")));
            LocalDate today = LocalDate.now(ZoneOffset.ofHours(Integer.parseInt(query.get("t"))));
            long days = ChronoUnit.DAYS.between(birth, today);
            boolean simplified = "3".equals(query.get("lang"));
            String out = "生日 " + chinese(birth) + (simplified ? "，当地今日 " : "，當地今日 ") + chinese(today);
            String out2 = "出生第 " + days + (simplified ? " 日，财运 " : " 日，財運 ")
                    + "★".repeat(Math.floorMod(days, 5) + 1);
            return "{\"success\":true,\"out\":\"" + out + "\",\"out2\":\"" + out2 + "\"}";
        } catch (RuntimeException e) {
            return "{\"success\":false}";
        }
    }

    private static String chinese(LocalDate date) {
        return date.getYear() + "年" + date.getMonthValue() + "月" + date.getDayOfMonth() + "日";
    }

    private static Map<String, String> pairs(String text, String separator) {
        Map<String, String> pairs = new HashMap<>();
        if (text != null) {
            for (String pair : text.split(separator)) {
                String[] parts = pair.trim().split("=", 2);
                pairs.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], UTF_8) : "");
            }
        }
        return pairs;
    }
}
