package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the signage backend and update server, on loopback. It serves the files of a folder
 * under /app/ (APKs and the rev files), answers /dsa/api/playercommands with the commands it is
 * given, as a JSON array, and keeps each body posted to /dsa/api/players/uploadOSLogFile.
 * Start: java stubs/hosts/stubs/BackendServer.java PORT FOLDER [COMMAND...]
 */
public class BackendServer {

    private final HttpServer server;
    private final File folder;
    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> uploads = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public BackendServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring("/app/".length()));
            answer(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
        });
        server.createContext("/dsa/api/playercommands", exchange -> {
            StringBuilder json = new StringBuilder("[");
            synchronized (commands) {
                for (String command : commands) {
                    json.append(json.length() > 1 ? "," : "").append('"').append(command).append('"');
                }
            }
            answer(exchange, 200, json.append(']').toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/dsa/api/players/uploadOSLogFile", exchange -> {
            uploads.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(exchange, 200, new byte[0]);
        });
        server.start();
    }

    private void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /** The address to store as the manager's server address. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public File folder() {
        return folder;
    }

    /** The commands that the next command lists hold. */
    public void setCommands(String... given) {
        commands.clear();
        Collections.addAll(commands, given);
    }

    public List<String> uploads() {
        return uploads;
    }

    /** "METHOD /path?query" of each request answered. */
    public List<String> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(Integer.parseInt(args[0]), new File(args[1]));
        for (int i = 2; i < args.length; i++) {
            backend.commands.add(args[i]);
        }
        System.out.println("Backend stand-in at " + backend.address() + ", serving " + args[1]);
    }
}
