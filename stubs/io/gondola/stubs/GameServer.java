/*
 * Stand-in for the game's servers, which can't be had here: the backend that takes the client's
 * updates and the liftpass server, on 127.0.0.1. Run it on its own with
 * java -cp target/classes io.gondola.stubs.GameServer <port> <data folder>
 */
package io.gondola.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class GameServer {

    /** Each update received: the application ID, then the JSON body. */
    public final List<String[]> updates = Collections.synchronizedList(new ArrayList<String[]>());

    private final HttpServer server;
    private final File dataFolder;

    /** Serves the liftpass files of dataFolder, one per application: applicationID.json. */
    public GameServer(int port, File dataFolder) throws IOException {
        this.dataFolder = dataFolder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/update/2.0/", this::update);
        server.createContext("/liftpass/2.0/", this::liftpass);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void update(HttpExchange exchange) throws IOException {
        String applicationID = exchange.getRequestURI().getPath().split("/")[3];
        String json;
        try (InputStream body = new GZIPInputStream(exchange.getRequestBody())) {
            json = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
        updates.add(new String[] {applicationID, json});
        System.out.println("[GameServer] update for " + applicationID + ": " + json);
        answer(exchange, "{}");
    }

    private void liftpass(HttpExchange exchange) throws IOException {
        String applicationID = exchange.getRequestURI().getPath().split("/")[3];
        File file = new File(dataFolder, applicationID + ".json");
        answer(exchange, file.isFile()
                ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                : "{\"error\": \"no liftpass for application " + applicationID + "\"}");
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("[GameServer] listening on " + server.address());
    }
}
