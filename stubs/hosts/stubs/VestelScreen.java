package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Vestel screen's command port 1986, on loopback. It records each command, one a
 * connection, ended by the sender closing the socket. Start: java stubs/hosts/stubs/VestelScreen.java
 */
public class VestelScreen {

    public static final int PORT = 1986;

    private final ServerSocket serverSocket;
    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

    public VestelScreen() throws IOException {
        serverSocket = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try (Socket socket = serverSocket.accept(); InputStream input = socket.getInputStream()) {
                    String command = new String(input.readAllBytes(), StandardCharsets.UTF_8);
                    commands.add(command);
                    System.out.println("Vestel screen received: " + command);
                } catch (IOException e) {
                    // closed
                }
            }
        });
        thread.start();
    }

    public List<String> commands() {
        return commands;
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws IOException {
        new VestelScreen();
        System.out.println("Vestel screen stand-in listening on 127.0.0.1:" + PORT);
    }
}
