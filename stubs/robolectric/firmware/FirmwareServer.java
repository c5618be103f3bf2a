// Stand-in for the firmware server whose addresses the JS hands over in loadFirmwareUpdates
// (fw_update_content). It can't be had here, so this serves one firmware file over HTTP on this
// machine's loopback interface, at the port the start's calls file or a test gives it; the
// address in loadFirmwareUpdates points at it. DownloadTask downloads it as from the real server.
package firmware;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class FirmwareServer {

    private static HttpServer server;

    private FirmwareServer() {
    }

    /**
     * Serves the file at "/" + its name: a GET gets its bytes with their length, anything else
     * 404. Port 0 takes a free one. Returns the port.
     */
    public static int start(File file, int port) throws IOException {
        stop();
        String path = "/" + file.getName();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                if (!exchange.getRequestMethod().equals("GET") || !exchange.getRequestURI().getPath().equals(path)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public static void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
