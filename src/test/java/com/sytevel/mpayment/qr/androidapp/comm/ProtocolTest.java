/*
 * Tests the wire format that the client and the broker share. One test builds and parses datagram
 * headers directly. One seals a CMS envelope and opens it with the right and the wrong keys. Two
 * put a plain ServerSocket where the broker would be and read or write raw datagrams on it. The
 * last checks that a waiting connection thread stops. In each test that needs the client key,
 * generateKeyPair is called before loadPrivateKey.
 */
package com.sytevel.mpayment.qr.androidapp.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sytevel.common.msgchannel.edp.ERSDatagramProtocolv1;
import com.sytevel.common.msgchannel.edp.UnknownBlockTypeException;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayerRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayerResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayerResponse.ResultCode;
import com.sytevel.mpayment.qr.androidapp.AppHarness;
import com.sytevel.mpayment.qr.androidapp.security.CommSecurity;
import com.sytevel.stub.broker.BrokerServer;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.spongycastle.cms.CMSException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The datagram framing and the CMS envelope that the client and the broker share. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Read as PKCS#8 from a path relative to the working directory, so the tests need stubs/broker
     * to be reachable from where they run. It is the key that opens envelopes sealed for
     * serverCertificate.
     */
    private static PrivateKey serverKey() throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get("stubs/broker/server-key.pk8"))));
    }

    /**
     * The certificate from the app's assets, which the connection tests also give the client as
     * the server certificate.
     */
    private X509Certificate serverCertificate() throws Exception {
        return CommSecurity.readCertificate(context.getAssets().open("ServerCertificate.cer"));
    }

    @Test
    public void datagramCarriesSizeAndProtocolAndRefusesUnknownBlocks() throws Exception {
        // A 300-byte payload with protocol 4 gives 306 bytes: the 6-byte header that
        // readDatagramHeader reads, plus the payload.
        byte[] datagram = ERSDatagramProtocolv1.makeDatagram(new byte[300], (byte) 1, (byte) 4);
        assertEquals(306, datagram.length);
        ERSDatagramProtocolv1.Header header = ERSDatagramProtocolv1.readDatagramHeader(Arrays.copyOf(datagram, 6));
        assertEquals(300, header.getPayloadSize());
        assertEquals(4, header.getProtocol());
        try {
            // A header with a block type the reader does not know must throw
            // UnknownBlockTypeException instead of returning a size.
            ERSDatagramProtocolv1.readDatagramHeader(new byte[] { 9, 4, 0, 0, 0, 1 });
            fail("unknown block type read");
        } catch (UnknownBlockTypeException expected) {
        }
    }

    @Test
    public void envelopeOpensOnlyWithTheRecipientKeyAndTheSignersCertificate() throws Exception {
        X509Certificate clientCert = CommSecurity.generateKeyPair(context);
        PrivateKey clientKey = CommSecurity.loadPrivateKey(context);
        byte[] data = "payer request".getBytes("UTF-8");

        // The checks below show the roles: serverKey decrypts the envelope and clientCert verifies
        // its signature.
        byte[] envelope = CommSecurity.buildCMSMessage(data, clientKey, serverCertificate());

        assertArrayEquals(data, CommSecurity.unpackCMSMessage(envelope, serverKey(), clientCert));
        try {
            // The client's own key must not decrypt what was sealed for the server. Any exception
            // counts here, since the failure type is not fixed.
            CommSecurity.unpackCMSMessage(envelope, clientKey, clientCert);
            fail("opened with the wrong key");
        } catch (Exception expected) {
        }
        try {
            // The right decryption key with the wrong signer certificate must fail with a
            // CMSException in particular.
            CommSecurity.unpackCMSMessage(envelope, serverKey(), serverCertificate());
            fail("signature taken for the server's");
        } catch (CMSException expected) {
        }
    }

    @Test
    public void clientRequestReachesTheSocketAsADatagram() throws Exception {
        X509Certificate clientCert = CommSecurity.generateKeyPair(context);
        // The broker is stopped first, which leaves the plain ServerSocket below as the listener
        // the client connects to.
        BrokerServer.stop();
        try (ServerSocket server = new ServerSocket(7779, 1, InetAddress.getByName(AppHarness.HOST))) {
            SynchronousClientConnection client = new SynchronousClientConnection(AppHarness.HOST, 7779, false,
                    "ANDROID_1", "fingerprint", true, CommSecurity.loadPrivateKey(context), serverCertificate());
            // The callback is null because the test reads the request straight off the socket, and
            // no reply is ever written.
            client.getAccountStatus(context, null);
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] head = new byte[6];
                in.readFully(head);
                ERSDatagramProtocolv1.Header header = ERSDatagramProtocolv1.readDatagramHeader(head);
                byte[] payload = new byte[header.getPayloadSize()];
                in.readFully(payload);

                // Opening the payload with the server key and the client certificate, then parsing
                // it as a PayerRequest, shows that the client encrypted it for the server and
                // signed it with its own key.
                PayerRequest request = PayerRequest.parseFrom(CommSecurity.unpackCMSMessage(payload, serverKey(), clientCert));
                assertEquals(4, header.getProtocol());
                assertEquals(PayerRequest.RequestType.status, request.getRequestType());
                assertEquals("ANDROID_1", request.getTerminalVersion());
            }
            // Ends the status request, which is still waiting on the socket, before the
            // ServerSocket closes.
            client.cancelOngoingRequests();
        }
    }

    /**
     * Frames a response holding only a result code, as plain protobuf with no CMS envelope.
     */
    private static byte[] answer(ResultCode resultCode) {
        return ERSDatagramProtocolv1.makeDatagram(
                PayerResponse.newBuilder().setResultCode(resultCode).build().toByteArray(), (byte) 1, (byte) 1);
    }

    @Test
    public void inProgressAnswerIsFollowedByTheFinalOneWithoutSendingAgain() throws Exception {
        // Port 0 takes a free port. The 1-second accept timeout makes a missing connection fail
        // the test instead of hanging it.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName(AppHarness.HOST))) {
            server.setSoTimeout(1000);
            SynchronousClientConnectionThread thread = new SynchronousClientConnectionThread(AppHarness.HOST,
                    server.getLocalPort(), false, false, null, null);
            thread.start();
            final CountDownLatch succeeded = new CountDownLatch(1);
            thread.queue(PayerRequest.newBuilder().setRequestType(PayerRequest.RequestType.submitRegistration).build(),
                    new SynchronousClientConnection.ResultCallback() {
                        public void onSuccess(PayerResponse result) {
                            succeeded.countDown();
                        }

                        public void onFail(PayerResponse result) {
                        }

                        public void onException(Throwable e) {
                        }
                    }, 2000);
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] head = new byte[6];
                in.readFully(head);
                in.readFully(new byte[ERSDatagramProtocolv1.readDatagramHeader(head).getPayloadSize()]);
                // Both answers go out on the same socket, so the client must read past
                // RegistrationInProgress to reach Success without sending the request again.
                socket.getOutputStream().write(answer(ResultCode.RegistrationInProgress));
                socket.getOutputStream().write(answer(ResultCode.Success));
                // Only onSuccess counts down the latch, so a fail or exception callback makes this
                // wait time out after 10 seconds.
                assertTrue(succeeded.await(10, TimeUnit.SECONDS));
            }
            // A later connection is only the idle one kept for the next request.
            try (Socket next = server.accept()) {
                // If no idle connection opens within the 1-second accept timeout, accept throws
                // SocketTimeoutException, and the catch below also treats that as a pass.
                next.setSoTimeout(500);
                // Any byte read within 500 ms means the request was sent a second time.
                fail("request sent again, first byte " + next.getInputStream().read());
            } catch (SocketTimeoutException expected) {
            } finally {
                // Inside finally, so the client thread is told to stop whether the check passed or
                // failed.
                thread.terminate();
            }
        }
    }

    @Test
    public void terminateEndsTheThreadWaitingForARequest() throws Exception {
        SynchronousClientConnectionThread thread = new SynchronousClientConnectionThread(AppHarness.HOST, 7779,
                false, false, null, null);
        thread.start();
        // Polls until the thread blocks waiting for work, so terminate is tested on a parked
        // thread and not on one that is still starting.
        while (thread.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        thread.terminate();
        // Waits up to 5 seconds, and a thread still alive after that fails the assertion.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
