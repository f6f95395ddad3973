/*
 * Stand-in for the payment broker the app talks to (comm/SynchronousClientConnectionThread): on
 * 127.0.0.1 TCP 7779 it reads ERSDatagramProtocolv1 datagrams, opens the CMS envelope with the
 * server key (stubs/broker/server-key.pk8, whose certificate is the app's
 * assets/ServerCertificate.cer), lets Broker answer the PayerRequest and writes the PayerResponse
 * back on the same connection: signed with the server key in a CMS envelope (protocol 4) for the
 * terminal's certificate once the broker holds it, plain (protocol 1) before. BrokerWeb serves
 * HTTP on port 80.
 *
 * System properties: broker.host (127.0.0.1), broker.port (7779), broker.http.port (80),
 * broker.dir (stubs/broker, the key and data files).
 */
package com.sytevel.stub.broker;

import com.sun.net.httpserver.HttpServer;
import com.sytevel.common.msgchannel.edp.ERSDatagramProtocolv1;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayerRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayerResponse;
import com.sytevel.mpayment.qr.androidapp.security.CommSecurity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.spongycastle.cms.CMSEnvelopedData;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.RecipientInformation;
import org.spongycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class BrokerServer {

    private static final byte BLOCK_TYPE_DATA = 1;
    private static final byte PROTOCOL_PLAIN = 1;
    private static final byte PROTOCOL_CMS = 4;
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    private static ServerSocket serverSocket;
    private static HttpServer httpServer;
    private static Thread acceptor;
    private static final Set<Socket> connections = Collections.synchronizedSet(new HashSet<Socket>());

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    /**
     * Starts both servers with fresh state, stopping any running ones first, and returns the state.
     */
    public static synchronized Broker start() throws IOException, GeneralSecurityException {
        stop();
        String host = System.getProperty("broker.host", "127.0.0.1");
        int port = Integer.getInteger("broker.port", 7779);
        int httpPort = Integer.getInteger("broker.http.port", 80);
        File dir = new File(System.getProperty("broker.dir", "stubs/broker"));

        final PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Files.readAllBytes(new File(dir, "server-key.pk8").toPath())));
        final Broker broker = new Broker(dir, host, httpPort);
        final ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(host, port));
        serverSocket = socket;
        httpServer = BrokerWeb.start(broker, host, httpPort);

        acceptor = new Thread("broker-accept") {
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        final Socket connection = socket.accept();
                        connections.add(connection);
                        Thread worker = new Thread("broker-connection") {
                            public void run() {
                                serve(connection, broker, key);
                            }
                        };
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println("Payment broker stand-in: datagrams on " + host + ":" + port + ", HTTP on "
                + broker.baseUrl + "/");
        return broker;
    }

    public static synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                // already closed
            }
            serverSocket = null;
        }
        if (acceptor != null) {
            // The port is free only once the thread blocked in accept() has returned.
            try {
                acceptor.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            acceptor = null;
        }
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
        }
        synchronized (connections) {
            for (Socket connection : connections) {
                try {
                    connection.close();
                } catch (IOException e) {
                    // already closed
                }
            }
            connections.clear();
        }
    }

    /** Answers the datagrams of one connection, one at a time, until the terminal closes it. */
    private static void serve(Socket connection, Broker broker, PrivateKey key) {
        try {
            InputStream in = connection.getInputStream();
            OutputStream out = connection.getOutputStream();
            byte[] header = new byte[6];
            while (readFully(in, header)) {
                ERSDatagramProtocolv1.Header h = ERSDatagramProtocolv1.readDatagramHeader(header);
                byte[] payload = new byte[h.getPayloadSize()];
                if (!readFully(in, payload)) {
                    break;
                }
                if (h.getProtocol() == PROTOCOL_CMS) {
                    payload = open(payload, key);
                }
                PayerRequest request = PayerRequest.parseFrom(payload);
                PayerResponse response = broker.handle(request);
                X509Certificate cert = broker.certificateFor(request, response);
                byte[] answer = cert != null
                        ? ERSDatagramProtocolv1.makeDatagram(CommSecurity.buildCMSMessage(response.toByteArray(), key, cert),
                        BLOCK_TYPE_DATA, PROTOCOL_CMS)
                        : ERSDatagramProtocolv1.makeDatagram(response.toByteArray(), BLOCK_TYPE_DATA, PROTOCOL_PLAIN);
                out.write(answer);
                out.flush();
            }
        } catch (Exception e) {
            if (!connection.isClosed()) {
                System.out.println("broker: connection dropped: " + e);
            }
        } finally {
            connections.remove(connection);
            try {
                connection.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** The terminal's request out of its envelope; its signature is the real broker's to check. */
    private static byte[] open(byte[] envelope, PrivateKey key) throws CMSException {
        RecipientInformation recipient = (RecipientInformation) new CMSEnvelopedData(envelope)
                .getRecipientInfos().getRecipients().iterator().next();
        byte[] signed = recipient.getContent(new JceKeyTransEnvelopedRecipient(key).setProvider(PROVIDER));
        return (byte[]) new CMSSignedData(signed).getSignedContent().getContent();
    }

    /** False when the stream ends before the first byte. */
    private static boolean readFully(InputStream in, byte[] buf) throws IOException {
        int offset = 0;
        while (offset < buf.length) {
            int read = in.read(buf, offset, buf.length - offset);
            if (read < 0) {
                if (offset == 0) {
                    return false;
                }
                throw new IOException("Datagram cut short");
            }
            offset += read;
        }
        return true;
    }
}
