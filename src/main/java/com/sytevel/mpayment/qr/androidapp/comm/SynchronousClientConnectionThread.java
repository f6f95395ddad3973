package com.sytevel.mpayment.qr.androidapp.comm;

import android.os.Handler;
import android.os.Message;

import com.sytevel.common.msgchannel.edp.ERSDatagramProtocolv1;
import com.sytevel.common.msgchannel.edp.ERSDatagramProtocolv1.Header;
import com.sytevel.common.msgchannel.edp.UnknownBlockTypeException;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayerRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayerRequest.RequestType;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayerResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayerResponse.ResultCode;
import com.sytevel.mpayment.qr.androidapp.comm.SynchronousClientConnection.ResultCallback;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.security.CommSecurity;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.spongycastle.cms.CMSException;

/**
 * The synchronous approach to sending messages by the connection facility. It
 * tries to send the message three times, and if it fails gives up.
 * 
 */
public class SynchronousClientConnectionThread extends Thread {
	/**
	 * This is the IP type-of-service low-delay flag, applied to every socket before it connects.
	 */
	private static final int IPTOS_LOWDELAY = 0x10;

	private final Logger logger = Logger
			.getLogger(SynchronousClientConnectionThread.class);

	private static final int SOCKET_CONNECT_TIMEOUT = 5000;
	private static final int SOCKET_READ_TIMEOUT = 2500;

	private static final int SUCCESS_CODE = ResultCode.Success.getNumber();

	private static final int PERSISTENT_CONNECTIONS_COUNT = 1;

	/** The maximum response size (500MB) */
	private int MAX_RESPONSE_SIZE = 500 * 1024 * 1024;

	private static final int MAX_RETRIES = 3;

	private boolean useSSL;
	private String serverAddress;
	private int port;

	private volatile boolean shouldQuit = false;
	private volatile boolean shouldCancel = false;

	class ResultMessage {
		PayerRequest request;
		ResultCallback callback;
		PayerResponse response;
		Exception exception;

		public ResultMessage(PayerRequest request, ResultCallback callback,
				PayerResponse response, Exception exception) {
			this.request = request;
			this.callback = callback;
			this.response = response;
			this.exception = exception;
		}
	}

	class RequestMessage {
		PayerRequest request;
		ResultCallback callback;
		long retryTimeout;
	}

	// This is a queue containing the pending requests. This thread processes
	// them one by one, and when it finishes the processing, it gives back the
	// response message to the listener. In any case it calls the callback
	// provided during the enqueue operation.
	private ArrayList<RequestMessage> requestQueue = new ArrayList<RequestMessage>();

	public SynchronousClientConnectionThread(String serverAddress, int port,
			boolean useSSL, boolean useEncryption,
			PrivateKey clientPrivateKey, X509Certificate serverCert) {
		this.serverAddress = serverAddress;
		this.port = port;
		this.useSSL = useSSL;
		this.useEncryption = useEncryption;
		this.clientPrivateKey = clientPrivateKey;
		this.serverCert = serverCert;

		// Handler(Callback) binds to the constructing thread's Looper, so the constructor must run
		// on a thread that has one.
		messageQueue = new Handler(messageQueueCallback);
	}

	private boolean useEncryption;
	private PrivateKey clientPrivateKey;
	private X509Certificate serverCert;

	private Handler messageQueue;

	/*
	 * This is the callback that hands the result of a finished request to the
	 * listener. It is dispatched directly from this thread.
	 */
	private Handler.Callback messageQueueCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			ResultMessage result = (ResultMessage) msg.obj;

			logger.trace("Processing response for : "
					+ result.request.getRequestType().name());

			// A null response means every attempt failed, and lastException holds the most recent
			// cause.
			if (result.callback != null) {
				if (result.response == null) {
					logger.error(String.format("Result: Exception (%s)",
							result.exception.getMessage()));
					result.callback.onException(result.exception);
				} else {
					if (result.response.getResultCode().getNumber() == SUCCESS_CODE) {
						logger.error("Result: Success");
						result.callback.onSuccess(result.response);
					} else {
						logger.error("Result: Fail");
						result.callback.onFail(result.response);
					}
				}
			} else {
				logger.error("No callback was waiting for communcation response");
			}
			return true;
		}
	};

	/**
	 * Enqueue a message to be sent
	 * 
	 * @param message
	 * @param resultCallback
	 */
	public synchronized void queue(PayerRequest message,
			ResultCallback resultCallback, long retryTimeout) {
		logger.debug("Request for queueing received: "
				+ message.getRequestType().name());

		cancelOngoingRequests();

		RequestMessage newRequest = new RequestMessage();
		newRequest.request = message;
		newRequest.callback = resultCallback;
		newRequest.retryTimeout = retryTimeout;

		requestQueue.add(newRequest);
		this.notifyAll();
	}

	@Override
	public void run() {
		PayerRequest currentRequest = null;
		ResultCallback currentCallback = null;
		long retryTimeout = 0;

		while (!this.shouldQuit) {
			List<Socket> persistentSockets = new ArrayList<Socket>();

			try {
				while (!shouldCancel) {
					try {
						// A failed connect here is only logged. The request loop then falls back
						// to opening a fresh socket on each attempt.
						while (persistentSockets.size() < PERSISTENT_CONNECTIONS_COUNT) {
							persistentSockets.add(createAndConnect());
						}
					} catch (IOException ioe) {
						logger.trace("could not connect the persistent socket");
					}

					// Get the next item from the queue
					synchronized (this) {
						// The thread sleeps only when the queue is empty. It is woken by queue(),
						// by terminate() or by the notifyAll at the end of a cycle.
						if (requestQueue.size() == 0) {
							logger.trace("Waiting for a new request, sleeping");
							this.wait();
						}
						if (requestQueue.size() > 0) {
							RequestMessage toProcess = requestQueue.remove(0);

							currentCallback = toProcess.callback;
							currentRequest = toProcess.request;
							retryTimeout = toProcess.retryTimeout;
						} else {
							// woken by terminate() with nothing to send
							break;
						}
					}

					logger.trace("Request reached the communication thread: "
							+ currentRequest.getRequestType().name()
							+ ". Connecting to " + serverAddress + ":" + port
							+ ", retry timeout: " + retryTimeout);

					PayerResponse response = null;
					Exception lastException = null;
					int retries = 0;
					// Set by an in-progress answer: the request is out, only its final answer is read.
					boolean listenOnly = false;
					List<Socket> sockets = new ArrayList<Socket>();
					try {

						// If encryption is needed then encapsulate the message
						// into an Enveloped CMS,
						// and encrypt for the server
						byte[] encryptedRequest = null;
						// The payload is encrypted once and reused unchanged for every retry.
						if (useEncryption) {
							encryptedRequest = CommSecurity.buildCMSMessage(
									currentRequest.toByteArray(),
									clientPrivateKey, serverCert);
						} else {
							encryptedRequest = currentRequest.toByteArray();
						}

						// Each failed attempt, whether from an IO error, timeout or decode error,
						// uses one of MAX_RETRIES. The last exception is kept for the callback.
						while ((response == null) && (retries < MAX_RETRIES)) {
							logger.debug("Retry count: " + retries + " for "
									+ currentRequest.getRequestType().name());
							// Prepare a client socket for connecting to the
							// server,
							// and set the timeout on the socket. Connect and
							// send the message
							// to the server.
							try {
								// The pooled connection is handed over to this request, which now
								// owns it. If it fails, it is closed with the others, and the next
								// attempt opens a new socket.
								if (listenOnly) {
									// nothing is sent, the sockets of this request are read again
								} else if (persistentSockets.size() > 0) {
									sockets.addAll(persistentSockets);
									persistentSockets.clear();
									for (Socket s : sockets) {
										sendRequestOn(s, encryptedRequest);
									}
								} else {
									Socket s = createAndConnect();
									sockets.add(s);
									sendRequestOn(s, encryptedRequest);
								}

								// Check the input with a pooling with a small
								// wait time
								// in between. Break when a receive buffer is
								// available
								// or if the timer expires. If a message
								// received, then break
								Socket readySocket = select(sockets,
										retryTimeout);
								InputStream in = readySocket.getInputStream();

								// The datagram header is a fixed 6 bytes and carries the payload
								// size and protocol.
								byte[] headerBuf = new byte[6];
								readBuffer(in, headerBuf);
								Header header = ERSDatagramProtocolv1
										.readDatagramHeader(headerBuf);
								int responseSize = header.getPayloadSize();

								// Check if response size is immense for memory,
								// throw an IOException if so
								if (responseSize > MAX_RESPONSE_SIZE) {
									logger.fatal("Response size of + "
											+ responseSize
											+ " exceeds the maximum allowed size of 500MB, throwing IOException");
									throw new IOException();
								}

								logger.trace("Reading a response message of size "
										+ responseSize + " bytes");
								byte[] responseBytes = new byte[responseSize];
								readBuffer(in, responseBytes);

								// determine if the response contains a CMS
								// envelope
								int protocol = header.getProtocol();
								// Protocol 4 marks the payload as a CMS envelope, which must be
								// unpacked with the client key before parsing.
								if (protocol == 4) {
									// decrypt this response as an CMS message
									responseBytes = CommSecurity
											.unpackCMSMessage(responseBytes,
													clientPrivateKey, serverCert);
								}

								response = PayerResponse
										.parseFrom(responseBytes);

								// The server reports that a payment is still running. The request
								// is sent again on the same socket and the retry count goes back
								// to zero, so this loop ends only on some other result, a failure,
								// or three straight failed attempts.
								if (response.getResultCode() == ResultCode.PaymentAlreadyInProgress) {
									logger.debug("Got payment in progress response, will continue to retry");

									// Drop the bad responses and counts from the
									// last run,
									// and restart the retries
									response = null;

									// Resend the request to get the same socket
									// and stream
									// to send the reply to the same socket when
									// payment is
									// completed
									sendRequestOn(readySocket, encryptedRequest);
									retries = 0;
									listenOnly = true;
								}
								

								if (response != null) {
									// Unlike the payment case, nothing is resent. The count is
									// reset and the loop reads this socket again for the final
									// answer.
									if (response.getResultCode() == ResultCode.RegistrationInProgress) {
										logger.debug("Got Registration In progress response, continue listening..");

										// Drop the bad responses and counts 
										// from the last run,
										// and restart the retries
										response = null;

										// Don't send another request,
										// continue listening to the 
										// success response to this.
										retries = 0;
										listenOnly = true;
									}
								}
								// Only the socket that gave a final response goes back into the
								// persistent pool for the next request. Every socket left in the
								// list is closed in the finally block below.
								if(response != null) {
									persistentSockets.add(readySocket);
									sockets.remove(readySocket);
								}
							} catch (IOException e) {
								logger.debug("Exception in communication ", e);
								lastException = e;
							} catch (TimeoutException e) {
								logger.debug("Communication timeout, retrying ",
										e);
								lastException = e;
							} catch (UnknownBlockTypeException e) {
								logger.debug("Communication error ", e);
								lastException = e;
							} catch (NoSuchProviderException e) {
								logger.debug("communication error ", e);
								lastException = e;
							} catch (CMSException e) {
								logger.debug("Communication error ", e);
								lastException = e;
							}
							retries++;
						}
					} catch (GeneralSecurityException e) {
						logger.debug("Encryption error ", e);
						lastException = e;
					} catch (CMSException e) {
						logger.debug("Encryption error ", e);
						lastException = e;
					} catch (IOException e) {
						logger.debug("IO error ", e);
						lastException = e;
					} finally {
						for (Socket s : sockets) {
							try {
								s.close();
							} catch (Exception e2) {
								logger.debug("exception in socket closing ", e2);
							}
						}
					}
					logger.debug("Finished processing the communication request, giving back the response to the listener");

					// When finished, give back the response message to the
					// listener

					synchronized (this) {
						ResultMessage resultMessage = new ResultMessage(
								currentRequest, currentCallback, response,
								lastException);

						Message message = messageQueue.obtainMessage(0,
								resultMessage);
						messageQueue.dispatchMessage(message);

						currentRequest = null;
					}
				}
			} catch (InterruptedException e) {
				if (currentRequest != null) {
					logger.trace("Communication thread interrupted, was processing: "
							+ currentRequest.getRequestType().name());
				} else {
					logger.trace("Communication thread interrupted, there was no ongoing requests.");
				}
			} catch (Exception e) {
				logger.debug("Last exception catch ", e);
			} finally {
				for (Socket s : persistentSockets) {
					try {
						s.close();
					} catch (Exception e2) {
						logger.debug("Exception in socket closing ", e2);
					}
				}
			}

			// set the shouldCancel to false and currentRequest to null for the
			// next run

			synchronized (this) {
				shouldCancel = false;
				currentRequest = null;

				logger.debug("Finished the whole processing of the request and replied back");
				this.notifyAll();
			}

		}
	}

	private void sendRequestOn(Socket s, byte[] request) throws IOException {
		logger.debug("Sending request of size " + request.length);

		OutputStream out = s.getOutputStream();
		sendRequest(out, request);
	}

	/**
	 * Polls every socket for buffered input every 100 ms and returns the first that has any. A
	 * readRetryTimeout of zero or less disables the deadline, so the wait then lasts until data
	 * arrives or the thread is interrupted.
	 */
	private Socket select(List<Socket> sockets, long readRetryTimeout)
			throws IOException, TimeoutException, InterruptedException {
		long startTime = System.currentTimeMillis();

		for (;;) {
			for (Socket s : sockets) {
				if (s.getInputStream().available() > 0) {
					return s;
				}
			}

			if (readRetryTimeout > 0)
				if (System.currentTimeMillis() - startTime > readRetryTimeout) {
					throw new TimeoutException(
							"Communication timeout waiting for response, will retry");
				}

			Thread.sleep(100);
		}
	}

	/**
	 * The read timeout is set before connecting and limits each blocking read to 2.5 s. The SSL
	 * handshake runs here so that TLS failures surface as an IOException from this method.
	 */
	private Socket createAndConnect() throws IOException {
		logger.trace("Connecting a new socket to server");
		Socket s = createSocket();
		s.setTrafficClass(IPTOS_LOWDELAY);
		s.setSoTimeout(SOCKET_READ_TIMEOUT);
		s.connect(new InetSocketAddress(serverAddress, port),
				SOCKET_CONNECT_TIMEOUT);

		if (s instanceof SSLSocket) {
			((SSLSocket) s).startHandshake();
			// the server's certificate must be issued for the host connected to
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(
					serverAddress, ((SSLSocket) s).getSession())) {
				s.close();
				throw new SSLPeerUnverifiedException("Server certificate is not for " + serverAddress);
			}
		}
		return s;
	}

	private byte[] readResponse(InputStream s) throws IOException,
			UnknownBlockTypeException {
		byte[] headerBuf = new byte[6];

		readBuffer(s, headerBuf);

		Header header = ERSDatagramProtocolv1.readDatagramHeader(headerBuf);

		logger.trace("Reading a message of size " + header.getPayloadSize()
				+ " bytes");
		byte[] buf = new byte[header.getPayloadSize()];

		readBuffer(s, buf);

		return buf;
	}

	/**
	 * A single read may return fewer bytes than asked, so the loop keeps reading until the buffer
	 * is full. End of stream gives EOFException. A stall beyond SOCKET_READ_TIMEOUT raises a
	 * socket timeout, which is an IOException.
	 */
	private void readBuffer(InputStream s, byte[] buf) throws IOException {
		int offset = 0;
		while (offset != buf.length) {
			int read = s.read(buf, offset, buf.length - offset);
			if (read < 0) {
				throw new EOFException();
			}
			offset += read;
		}
	}

	private void sendRequest(OutputStream s, byte[] msg) throws IOException {
		byte[] buf = ERSDatagramProtocolv1.makeDatagram(msg,
				(byte) 1,
				(byte) 4);

		s.write(buf);
	}

	private Socket createSocket() throws IOException {
		if (!useSSL) {
			return new Socket();
		} else {
			SocketFactory socketFactory = SSLSocketFactory.getDefault();
			SSLSocket s = (SSLSocket) socketFactory.createSocket();
			return s;
		}
	}

	/**
	 * Repeated calls during the same cycle do nothing until run() resets shouldCancel.
	 */
	public synchronized void cancelOngoingRequests() {
		if (!shouldCancel) {
			logger.trace("Cancellation of current communicaton request is received");
			shouldCancel = true;
			requestQueue.clear();
		}
	}

	/**
	 * Takes effect only if no cancel is pending. Queued requests of the given type are dropped,
	 * but shouldCancel is set in every case, which also ends the current cycle.
	 */
	public synchronized void cancelOngoingRequests(RequestType type) {
		if (!shouldCancel) {
			logger.trace("Cancellation of current communicaton request is received for type: "
					+ type.toString());
			shouldCancel = true;
			Iterator<RequestMessage> iter = requestQueue.iterator();
			while (iter.hasNext()) {
				RequestMessage requestMessage = iter.next();
				if (requestMessage.request.getRequestType().equals(type)) {
					iter.remove();
				}
			}
		}
	}

	/**
	 * The loop checks shouldQuit only between cycles, so termination happens after the current
	 * cycle ends. A thread waiting for a request is woken and ends at once.
	 */
	public synchronized void terminate() {
		shouldQuit = true;
		cancelOngoingRequests();
		this.notifyAll();
	}

}
