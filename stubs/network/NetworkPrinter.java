// Stand-in for a network (raw TCP) receipt printer: listens on this machine's loopback and prints,
// for each connection, the bytes it received in hex. Start: java stubs/network/NetworkPrinter.java PORT
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Handles one client at a time and logs its bytes only after the client closes its side of the
 * socket.
 */
public class NetworkPrinter {
    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Network printer listening on " + server.getLocalSocketAddress());
            while (true) {
                try (Socket client = server.accept()) {
                    StringBuilder line = new StringBuilder(client.getRemoteSocketAddress() + " got:");
                    for (byte b : client.getInputStream().readAllBytes()) {
                        line.append(String.format(" %02X", b));
                    }
                    System.out.println(line);
                }
            }
        }
    }
}
