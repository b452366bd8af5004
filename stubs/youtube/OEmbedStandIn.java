// Stand-in for YouTube's oEmbed service and its thumbnail host, for this machine alone: a small HTTP
// server on 127.0.0.1 at the port of the JVM's HTTP proxy setting (http.proxyPort), which sends the
// app's requests here while its URLs stay as written. For a YouTube watch link it answers oEmbed JSON whose thumbnail_url is
// computed from the link's video id and serves a plain placeholder image at that address; any other
// link gets 404, as the service answers.
package youtube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class OEmbedStandIn {
    private static final Pattern WATCH_LINK = Pattern.compile("https?://(www\\.)?youtube\\.com/watch\\?v=([\\w-]{11})");
    private static final Pattern THUMBNAIL_PATH = Pattern.compile("/vi/[\\w-]{11}/default\\.jpg");
    private final HttpServer server;
    private final byte[] placeholder;

    public OEmbedStandIn() throws IOException {
        BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 120; x++)
            for (int y = 0; y < 90; y++)
                image.setRGB(x, y, Color.DARK_GRAY.getRGB());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        placeholder = jpeg.toByteArray();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("http.proxyPort")), 0);
        server.createContext("/oembed", this::oembed);
        server.createContext("/vi/", this::thumbnail);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void oembed(HttpExchange exchange) throws IOException {
        String link = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String parameter : query == null ? new String[0] : query.split("&"))
            if (parameter.startsWith("url="))
                link = URLDecoder.decode(parameter.substring(4), StandardCharsets.UTF_8);
        Matcher watch = WATCH_LINK.matcher(link);
        if (!watch.matches()) {
            send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Unlike YouTube's answer, this JSON has no title, author or html, and gives every video
        // the same size.
        String json = "{\"type\":\"video\",\"version\":\"1.0\",\"provider_name\":\"YouTube\","
                + "\"thumbnail_url\":\"http://i.ytimg.com/vi/" + watch.group(2) + "/default.jpg\","
                + "\"thumbnail_width\":120,\"thumbnail_height\":90}";
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void thumbnail(HttpExchange exchange) throws IOException {
        if (!THUMBNAIL_PATH.matcher(exchange.getRequestURI().getPath()).matches()) {
            send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Every video id gets the same grey 120 by 90 image, unlike the real host.
        send(exchange, 200, "image/jpeg", placeholder);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
