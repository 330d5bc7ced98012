// Stand-in for the app's backend server, which is not part of this project: a small HTTP server on
// a loopback port, for the start (README) and the tests. POST <base>system/union answers the
// envelope that XRequest parses, with the adverts and the config of union.json (two folders up from
// this package); the config is encrypted with the request's "sign" header the way AESUtils decrypts
// (AES/ECB/PKCS5Padding, key the first 16 bytes of the sign's UTF-8, Base64 text). GET <base>NAME.png
// serves the advert pictures beside union.json. Any other request answers code "404". In union.json
// "${base}" stands for the server's base url.
package com.weltevan.jsy.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BackendStub implements Closeable {
    /** The folder of union.json and the pictures, from the project's root. */
    public static final Path DATA = Paths.get("stubs", "backend");

    private final HttpServer server;
    /** The base url: what JsBridge.url is set to. */
    public final String base;

    public BackendStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
        server.createContext("/api/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/api/".length());
        String sign = exchange.getRequestHeaders().getFirst("sign");
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            if (name.equals("system/union") && exchange.getRequestMethod().equals("POST") && sign != null) {
                String text = new String(Files.readAllBytes(DATA.resolve("union.json")), StandardCharsets.UTF_8);
                JsonObject union = JsonParser.parseString(text.replace("${base}", base)).getAsJsonObject();
                JsonObject data = new JsonObject();
                data.add("advs", union.get("advs"));
                data.addProperty("config", encrypt(union.get("config").toString(), sign));
                body = envelope("200", "success", data);
            } else if (name.matches("[\\w-]+\\.png") && Files.isRegularFile(DATA.resolve(name))) {
                body = Files.readAllBytes(DATA.resolve(name));
                type = "image/png";
            } else {
                body = envelope("404", "not found: " + exchange.getRequestMethod() + " " + name, null);
            }
        } catch (Exception e) {
            body = envelope("500", String.valueOf(e), null);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] envelope(String code, String message, JsonElement data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.addProperty("message", message);
        envelope.add("data", data);
        return envelope.toString().getBytes(StandardCharsets.UTF_8);
    }

    static String encrypt(String text, String sign) throws Exception {
        byte[] key = Arrays.copyOf(sign.getBytes(StandardCharsets.UTF_8), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
