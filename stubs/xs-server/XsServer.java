/*
 * Stand-in for the LAN feedback server, which is another program and not part of this app. It
 * answers FeedbackSender's side of the exchange and nothing more: TLS with the key store whose
 * certificate the app bundles as res/raw/xs_server, port 38761, one request a connection. A
 * "POST /submit" with Content-Type application/json has its body appended, one line a request, to
 * the file it is given, and gets "HTTP/1.1 204 No Content"; anything else gets a 4xx status line.
 *
 * Run with the JDK as it is: java XsServer.java ADDRESS RECEIVED_FILE KEYSTORE.p12
 * start.sh beside it runs it inside a network namespace of its own.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class XsServer {
    static final int PORT = 38761;
    static final char[] PASSWORD = "xs-server".toCharArray();

    public static void main(String[] args) throws Exception {
        Path received = Path.of(args[1]);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[2])) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        try (SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory()
                .createServerSocket(PORT, 50, InetAddress.getByName(args[0]))) {
            System.out.println("listening on " + args[0] + ":" + PORT);
            while (true) {
                try (Socket client = server.accept()) {
                    client.setSoTimeout(10000);
                    serve(client.getInputStream(), client.getOutputStream(), received);
                } catch (IOException failed) {
                    System.out.println("connection failed: " + failed);
                }
            }
        }
    }

    static void serve(InputStream in, OutputStream out, Path received) throws IOException {
        String head = readHead(in);
        String[] lines = head.split("\r\n");
        String contentType = null;
        int length = -1;
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon < 0) continue;
            String name = lines[i].substring(0, colon).trim();
            String value = lines[i].substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Content-Type")) contentType = value;
            else if (name.equalsIgnoreCase("Content-Length")) {
                try { length = Integer.parseInt(value); } catch (NumberFormatException bad) { length = -1; }
            }
        }
        String[] request = lines[0].split(" ");
        String status;
        if (request.length != 3 || !request[0].equals("POST")) status = "405 Method Not Allowed";
        else if (!request[1].equals("/submit")) status = "404 Not Found";
        else if (!"application/json".equalsIgnoreCase(contentType)) status = "415 Unsupported Media Type";
        else if (length < 0) status = "411 Length Required";
        else {
            byte[] body = in.readNBytes(length);
            if (body.length != length) throw new IOException("body cut short");
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            line.write(body);
            line.write('\n');
            Files.write(received, line.toByteArray(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            status = "204 No Content";
        }
        out.write(("HTTP/1.1 " + status + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        System.out.println(lines[0] + " -> " + status);
    }

    /** Reads the request line and headers, up to and without the blank line that ends them. */
    static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            if (b < 0 || head.size() > 16384) throw new IOException("no request head");
            head.write(b);
            matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
        }
        String text = head.toString(StandardCharsets.US_ASCII);
        return text.substring(0, text.length() - 4);
    }
}
