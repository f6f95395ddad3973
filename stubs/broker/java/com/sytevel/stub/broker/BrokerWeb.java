/*
 * Stand-in for the payment service's web server: the country list (/globalconf/serverlist), the
 * terms, receipt pages, the account wizard, information and restore pages, offer pages, logos
 * (/p/<id>.png, /r/<id>/alogo.png), the BankID signing that the BankID app would do, and the
 * i-nigma licence server, which refuses every licence request. Pages come from Broker's state.
 */
package com.sytevel.stub.broker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class BrokerWeb implements HttpHandler {

    private final Broker broker;

    BrokerWeb(Broker broker) {
        this.broker = broker;
    }

    static HttpServer start(Broker broker, String host, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", new BrokerWeb(broker));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        try {
            if (path.matches("/p/[\\w-]+\\.png") || path.matches("/r/[\\w-]+/alogo\\.png")) {
                send(exchange, 200, "image/png", placeholder(path));
            } else if (path.equals("/globalconf/serverlist")) {
                send(exchange, 200, "application/json", broker.serverList().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/inigma/license")) {
                send(exchange, 403, "text/plain", "Licence refused".getBytes(StandardCharsets.UTF_8));
            } else {
                html(exchange, page(path, q));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private String page(String path, Map<String, String> q) {
        if (path.equals("/terms/") || path.equals("/terms")) {
            return broker.termsPage();
        } else if (path.startsWith("/receipt/")) {
            return broker.receiptPage(path.substring("/receipt/".length()), q.get("auth"));
        } else if (path.equals("/account/info")) {
            return broker.accountInfoPage(q.get("accountId"), q.get("authorizationKey"));
        } else if (path.matches("/wizard/[^/]+(/add)?")) {
            String[] parts = path.split("/");
            return broker.wizardPage(parts[2], q.get("auth"), parts.length == 4);
        } else if (path.equals("/restore")) {
            return broker.restorePage(q.get("authorizationKey"), q.get("accountId"));
        } else if (path.equals("/bankid/sign")) {
            return broker.signSelfAuthorization(q.get("autostarttoken"));
        } else if (path.startsWith("/offer/")) {
            return broker.offerPage(path.substring("/offer/".length()));
        }
        return null;
    }

    private static void html(HttpExchange exchange, String page) throws IOException {
        if (page == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> query(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    /** A small square PNG whose colour is taken from the path, so each logo looks different. */
    private static byte[] placeholder(String path) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = (path.hashCode() & 0x7f7f7f) + 0x606060;
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
