// Stand-in for the local agent process (the sidecar). It reads the bridge's descriptor, connects,
// prints every frame it receives and sends every line typed on standard input as a frame: the
// agent's decisions are typed by whoever runs it.
package sidecar;

import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Sidecar {
    private Sidecar() {
    }

    public static void main(String[] args) throws IOException {
        Path descriptor = Path.of(args.length > 0 ? args[0] : "run/config/mc_psi_ai/bridge.json");
        int port = JsonParser.parseString(Files.readString(descriptor)).getAsJsonObject().get("port").getAsInt();
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
             BufferedReader typed = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            System.out.println("Connected to the PsiAI bridge on port " + port);
            Thread printer = new Thread(() -> {
                try (BufferedReader frames = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                    frames.lines().forEach(frame -> System.out.println("<< " + frame));
                } catch (IOException exception) {
                    System.out.println("Connection lost: " + exception.getMessage());
                }
                System.out.println("The bridge closed the connection");
                System.exit(0);
            }, "Sidecar reader");
            printer.setDaemon(true);
            printer.start();
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            for (String line = typed.readLine(); line != null; line = typed.readLine()) {
                if (!line.isBlank()) {
                    out.write(line.strip() + "\n");
                    out.flush();
                }
            }
        }
    }
}
