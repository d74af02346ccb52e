// Stand-in for a network label printer: a TCP listener on 127.0.0.1 that stores the bytes of each
// job (one connection) as a file. Run: java stubs/servers/PrinterStub.java PORT [OUT_DIR]
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

public class PrinterStub {
    public static void main(String[] args) throws IOException {
        Path out = Files.createDirectories(Path.of(args.length > 1 ? args[1] : "target/stubs/labels"));
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 8, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("printer stand-in on 127.0.0.1:" + server.getLocalPort());
            for (int job = 1; ; job++) {
                try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
                    byte[] bytes = in.readAllBytes();
                    if (bytes.length > 0) Files.write(out.resolve("label-" + job + ".bin"), bytes);
                }
            }
        }
    }
}
