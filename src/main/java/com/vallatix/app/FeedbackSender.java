/*
 * Posts a JSON body to a feedback server on the local network over TLS, and trusts only the
 * certificate bundled as a raw resource. send checks the host, builds a one-certificate trust
 * store, connects, compares the server's leaf certificate with the bundled one, writes a minimal
 * HTTP/1.0 request, and counts only a 204 status line as success. Every failure, including any
 * exception, returns false. The call blocks on network I/O.
 */
package com.vallatix.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

final class FeedbackSender {
    private FeedbackSender() {}

    static boolean send(Context context, String host, String body) {
        try {
            if (!host.matches("(10[.]|192[.]168[.]|" +
                    "172[.](1[6-9]|2[0-9]|3[01])[.])[0-9.]+") ||
                    host.split("[.]").length != 4 ||
                    body.length() > 10000) return false;
            InetAddress address = InetAddress.getByName(host);
            // The address's canonical text must equal the input, so any spelling that parses to a
            // different form is refused.
            if (!address.isSiteLocalAddress() ||
                    !host.equals(address.getHostAddress())) return false;
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            // The in-memory store starts empty, so the bundled certificate becomes the only trust
            // anchor.
            store.load(null);
            try (InputStream certificate = context.getResources()
                    .openRawResource(R.raw.xs_server)) {
                store.setCertificateEntry("xs",
                        CertificateFactory.getInstance("X.509")
                                .generateCertificate(certificate));
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, trust.getTrustManagers(), null);
            try (SSLSocket socket = (SSLSocket)
                    tls.getSocketFactory().createSocket()) {
                // Connect gives up after 4 s, and each later read gives up after 6 s.
                socket.connect(new InetSocketAddress(address, 38761), 4000);
                socket.setSoTimeout(6000);
                socket.startHandshake();
                // Even after the chain validates, the leaf must be exactly the bundled
                // certificate, not merely one that it signed.
                if (!store.getCertificate("xs").equals(
                        socket.getSession().getPeerCertificates()[0]))
                    return false;
                byte[] payload = body.getBytes("UTF-8");
                OutputStream output = socket.getOutputStream();
                // Content-Length counts the UTF-8 bytes of the body, not its characters.
                output.write(("POST /submit HTTP/1.0\r\nHost: " + host +
                        "\r\nContent-Type: application/json\r\n" +
                        "Content-Length: " + payload.length + "\r\n\r\n")
                        .getBytes("US-ASCII"));
                output.write(payload);
                output.flush();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(),
                        "US-ASCII"));
                // Only the status line is read; the response body is ignored.
                String response = reader.readLine();
                return response != null &&
                        response.matches("HTTP/1[.][01] 204 .*");
            }
        } catch (Exception failed) {
            return false;
        }
    }
}
