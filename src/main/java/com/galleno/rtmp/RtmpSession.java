/*
 * Runs one RTMP connection on its own worker thread. In server mode it answers a remote publisher
 * or player; as an outgoing Client or Publisher it plays or publishes. The transport callback
 * onReceived queues raw packets, and the run loop decodes them through RtmpProtocolParser into
 * messages. ProcessMessage routes each message to handshake, control and command handlers, which
 * answer by encoding messages into the parser's send queue. Each loop pass then drains that queue
 * to the transport, sends acknowledgements and pings, starts queued publish requests, and drops
 * the session on inactivity or persistent send-queue overflow. close() stops and joins the thread
 * before releasing streams, queues and the parser.
 */
package com.galleno.rtmp;

import android.content.pm.PackageInfo;
import android.util.Base64;

import com.galleno.common.Encrypter;
import com.galleno.common.FileLog;
import com.galleno.common.GlobalContext;
import com.galleno.common.License;
import com.galleno.common.MediaType;
import com.galleno.common.PacketBuffer;
import com.galleno.media.MediaState;
import com.galleno.transport.SendQueueFullException;
import com.galleno.transport.SocketTransport;
import com.galleno.transport.SocketTransportEventListener;
import com.galleno.transport.TransportArgs;

import java.net.SocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs its own worker thread, started from each constructor, and takes packet callbacks from the
 * transport and forced-disconnect calls from media sessions; fields shared with other threads are
 * volatile or guarded by a queue lock.
 */
public class RtmpSession extends Thread
		implements SocketTransportEventListener, ForceDisconnectListener {
	/**
	 * Selects the role: Server answers incoming connect, publish and play commands, while Client
	 * and Publisher start the handshake themselves, after which Client sends play and Publisher
	 * sends publish for its streams.
	 */
	public enum Mode {
		Undefined,
		Server,
		Client,
		Publisher
	}

	/**
	 * Fixed by the constructor and tested by most handlers to refuse commands that do not fit the
	 * role.
	 */
	private Mode mode = Mode.Undefined;
	/**
	 * Reported to the peer as the clientId number in every status object this session builds, and
	 * written to the log.
	 */
	private long sessionId = 0;
	private long created = System.currentTimeMillis();

	/**
	 * Every send and every disconnect goes through this transport addressed to sessionEndPoint;
	 * the end point's string form also becomes the host part of tcUrl in an outgoing connect.
	 */
	private SocketTransport transport = null;
	private SocketAddress sessionEndPoint = null;

	/**
	 * Client and Publisher settings given only by the second constructor: application is the
	 * connect target, streamName the stream name without parameters and streamNameWithPars the
	 * form sent on the wire.
	 */
	private String application = null;
	private String streamName = null;
	private String streamNameWithPars = null;
	/**
	 * Holds user, password and the salt, challenge and opaque buffers that ProcessAuthentication
	 * fills from a rejection and GenerateAdobeAuthenticationResponse reads on the next connect
	 * attempt.
	 */
	private RtmpCredentials credentials = null;

	/**
	 * Cleared by close() from another thread; the run loop checks it at the top of each pass, so
	 * join() in close() returns once the current pass ends.
	 */
	private volatile boolean isRunning = true;
	/**
	 * Read by State() from other threads. It advances separately from parser.State, which gates
	 * control messages and command results that can arrive before the application connect
	 * completes.
	 */
	private volatile RtmpSessionState state = RtmpSessionState.Uninitialized;
	/**
	 * Set only to LowBandwidth, by the send loop when it gives up on a saturated transport.
	 */
	private volatile RtmpError errorCode = RtmpError.NoError;

	/**
	 * Chunk size passed to every Encode call; starts at the protocol default of 128 bytes and
	 * Publisher mode raises it to 1024 after the connect succeeds.
	 */
	private int ourChunkSize = 128;

	/**
	 * Decodes incoming bytes into messages and buffers encoded outgoing packets until the send
	 * loop drains them with GetSendPacket; set to null by close().
	 */
	private RtmpProtocolParser parser = new RtmpProtocolParser();

	/**
	 * Filled by onReceived on the transport's thread and drained one packet per pass by the
	 * worker; each entry carries a reference taken with AddRef. Its monitor also guards
	 * routeReceiveEventState.
	 */
	private LinkedBlockingQueue<PacketBuffer> receivedPackets = new LinkedBlockingQueue<PacketBuffer>();

	/**
	 * Our own C1 or S1 handshake, kept so the peer's echoed C2 or S2 can be checked against it.
	 */
	private RtmpHandshake handshakeCS1 = null;

	/**
	 * Next id handed out for a server-side createStream; starts at 1 because id 0 is the control
	 * stream made after the handshake.
	 */
	private int messageStreamCounter = 1;
	/**
	 * Next chunk stream id for channels this side opens as Client or Publisher: the control stream
	 * takes 3 and each created media stream the next one. Lower ids are not assigned here; in RTMP
	 * id 2 carries low-level protocol control.
	 */
	private int chunkStreamCounter = 3;
	/**
	 * Message streams by message stream id, control stream 0 included; the Active step sends media
	 * for publishing entries and close() closes every entry.
	 */
	private HashMap<Integer, RtmpMessageStream> messageStreams = new HashMap<Integer, RtmpMessageStream>();

	/**
	 * Byte totals: receivedSize counts each packet as the worker takes it from the queue, sentSize
	 * each packet the transport accepted.
	 */
	private long receivedSize = 0;
	private long sentSize = 0;

	/**
	 * receivedSize at our last ACK; the next ACK reports the bytes received since this value.
	 */
	private long lastReportedReceivedSize = 0;
	/**
	 * Time of our last ACK; ACKs are spaced more than 60 seconds apart.
	 */
	private long lastReceivedSizeReported = Long.MIN_VALUE;
	/**
	 * Byte count from the peer's latest ACK, stored and logged next to sentSize.
	 */
	private long lastReportedSentSize = 0;

	/**
	 * Bytes to receive between our ACKs; replaced by the peer's WindowAcknowledgementSize, offered
	 * to a connecting peer as the SetPeerBandwidth limit and used to scale the adaptive session
	 * timeout.
	 */
	private long receiveAckWindowSize = 2500000;

	/**
	 * Window we announce with WindowAcknowledgementSize; replaced and re-announced when the peer's
	 * SetPeerBandwidth value differs.
	 */
	private long sendAckWindowSize = 2500000;

	/**
	 * Time of the last decoded incoming message; set in ProcessMessage and compared with
	 * sessionTimeout to drop idle sessions.
	 */
	private long lastActivity = System.currentTimeMillis();
	/**
	 * Server-mode receive hand-off: 0 until the first media message is processed, then 1, and
	 * onReceived moves it to 2 after naming this session the event's receive handler, so the
	 * hand-off happens once.
	 */
	private int routeReceiveEventState = 0;
	/**
	 * Inactivity limit in milliseconds: 30 s by default, 10 s for Client, and recomputed from the
	 * send rate while this side sends media.
	 */
	private int sessionTimeout = 30000; /* ms */
	/**
	 * Start time and sentSize of the current timeout-adjustment interval.
	 */
	private long lastSessionTimeoutAdjusted = System.currentTimeMillis();
	private long lastSentSize = 0;

	/**
	 * Next transaction id for commands we send; the connect command takes 1.
	 */
	private int sendTransactionId = 1;
	/**
	 * Transactions whose _result or _error this session acts on, mapped to the command sent; only
	 * connect, createStream and getStreamLength are registered.
	 */
	private HashMap<Integer, RtmpIntMessageType> expectingTransactions = new HashMap<Integer, RtmpIntMessageType>();

	/**
	 * Streams handed in through Publish() from other threads, waiting for the worker to start
	 * createStream for them.
	 */
	private LinkedBlockingQueue<RtmpMessageStream> publishQueue = new LinkedBlockingQueue<RtmpMessageStream>();
	/**
	 * Streams handed in through Unpublish(); close() closes whatever is left here.
	 */
	private LinkedBlockingQueue<RtmpMessageStream> unpublishQueue = new LinkedBlockingQueue<RtmpMessageStream>();
	/**
	 * Streams whose createStream is in flight, in send order; each createStream _result takes the
	 * head, so entries must be added in the order their createStream commands are encoded.
	 */
	private LinkedBlockingQueue<RtmpMessageStream> publishProcessingQueue = new LinkedBlockingQueue<RtmpMessageStream>();

	/**
	 * Cleared after a send fails with anything but a full queue; from then on outgoing packets are
	 * released without being sent.
	 */
	private boolean connectionEstablished = true;

	/**
	 * Count of send-queue overflows and the times of the first and the latest; the session is
	 * dropped after 100 overflows spanning at least 60 s, and a successful send 60 s past the
	 * latest overflow resets all three.
	 */
	private int lowBandwidthErrorCount = 0;
	private long firstLowBandwidthError = Long.MIN_VALUE;
	private long lastLowBandwidthError = Long.MIN_VALUE;

	/**
	 * Media source created when a peer sends FCPublish in server mode, or given to the second
	 * constructor, in which case Client mode attaches it to the stream it creates.
	 */
	private RtmpPublisherSource publisherSession = null;
	/**
	 * Media sink created on the first server-side getStreamLength or play; an accepted play
	 * attaches it to the message stream.
	 */
	private RtmpClientSink clientSession = null;
	/**
	 * Set once a play is accepted; for a Server it enables outgoing media, publish-queue
	 * processing and timeout adjustment.
	 */
	private boolean isClientConnected = false;

	/**
	 * Interval between server ping requests; the constructors raise it to sessionTimeout when it
	 * exceeds a third of it. With the defaults 10000 > 30000 / 3 is false, so it stays at 10 s.
	 */
	private int pingInterval = 10000;
	/**
	 * Time of the last ping request sent.
	 */
	private long lastPingRequested = System.currentTimeMillis();

	/**
	 * Handed to the message stream created for Client mode.
	 */
	private Encrypter encrypter = null;

	/*
	 * Peer type.
	 */

	public enum PeerType {
		General,
		OSSRS
	}

	/**
	 * Set to OSSRS when the connect result's data object carries srs_sig or srs_server; then
	 * onBWCheck and onBWDone get no _result reply.
	 */
	private PeerType peerType = PeerType.General;

	/**
	 * Listeners for clientModeDetermined; Vector methods are synchronized, so listeners can be
	 * added or removed from other threads.
	 */
	private Vector listeners = new Vector();

	/**
	 * App name from an accepted server-side connect, used to build the receivedUri of media
	 * sessions created later.
	 */
	private String requestedApplication = null;

	/*
	 * Constructor.
	 */

	public RtmpSession(Mode mode, long sessionId, SocketTransport transport, SocketAddress sessionEndPoint) {
		// Takes no application, stream, credentials or media session, so those fields stay at
		// their null defaults.
		this.mode = mode;
		this.sessionId = sessionId;
		this.transport = transport;
		this.sessionEndPoint = sessionEndPoint;

		// With the default 30 s timeout, 10000 is not above 10000, so pingInterval stays 10 s.
		if (pingInterval > sessionTimeout / 3) {
			pingInterval = sessionTimeout;
		}

		// Starts the worker before the constructor returns; the field initializers and the
		// assignments above happen before start(), so the thread sees them.
		start();

		FileLog.Logd(
				"RtmpSession",
				"End point %s, id %d: created session object",
				this.sessionEndPoint.toString(),
				this.sessionId);
	}


	public RtmpSession(
			Mode mode,
			long sessionId,
			SocketTransport transport,
			SocketAddress sessionEndPoint,
			String application,
			String streamName,
			String streamNameWithPars,
			RtmpCredentials credentials,
			RtmpPublisherSource sourceSession,
			Encrypter encrypter
	) {
		this.mode = mode;
		this.sessionId = sessionId;
		this.transport = transport;
		this.sessionEndPoint = sessionEndPoint;

		this.application = application;
		this.streamName = streamName;
		this.streamNameWithPars = streamNameWithPars;
		this.credentials = credentials;
		this.publisherSession = sourceSession;
		this.encrypter = encrypter;

		// Client sessions time out after 10 s; with that value the check below sets pingInterval
		// to 10000 because 10000 > 3333.
		if (mode == Mode.Client) {
			sessionTimeout = 10000;
		}

		if (pingInterval > sessionTimeout / 3) {
			pingInterval = sessionTimeout;
		}

		// As in the other constructor, all fields are set before the worker starts.
		start();

		FileLog.Logd(
				"RtmpSession",
				"End point %s, id %d: created session object",
				this.sessionEndPoint.toString(),
				this.sessionId);
	}

	/*
	 * Overrides (Thread).
	 */

	protected void finalize() throws Throwable {
		// Runs the same shutdown as an explicit close() when the object is finalized.
		close();
	}

	/*
	 * Public methods.
	 */

	public void close() {
		// The worker must stop and be joined before streams, queues and the parser are released,
		// since it uses all of them.
		isRunning = false;
		try {
			// An interrupt while waiting is swallowed and shutdown continues.
			join();
		} catch (Exception ignored) {
		}

		// Detaches from the media session first so a forced disconnect no longer calls back, then
		// reports the media as closed.
		if (publisherSession != null) {
			publisherSession.removeForceDisconnectListener(this);
			publisherSession.onStateChanged(MediaState.Closed);
			publisherSession = null;
		}

		if (clientSession != null) {
			clientSession.removeForceDisconnectListener(this);
			clientSession.onStateChanged(MediaState.Closed);
			clientSession = null;
		}

		// Closes every registered message stream, control stream 0 included.
		ReleaseMessageStreams();

		// Streams still waiting in any queue are closed; an exception from one stream does not
		// stop the rest.
		while (publishQueue.size() > 0) {
			try {
				publishQueue.poll().close();
			} catch (Exception ignored) {
			}
		}

		while (unpublishQueue.size() > 0) {
			try {
				unpublishQueue.poll().close();
			} catch (Exception ignored) {
			}
		}

		while (publishProcessingQueue.size() > 0) {
			try {
				publishProcessingQueue.poll().close();
			} catch (Exception ignored) {
			}
		}

		// Drops the references taken by onReceived for packets the worker never processed.
		while (receivedPackets.size() > 0) {
			receivedPackets.poll().Release();
		}

		if (parser != null) {
			parser.close();
			parser = null;
		}

		FileLog.Logd(
				"RtmpSession",
				"End point %s, id %d: session object disposed",
				sessionEndPoint.toString(),
				sessionId);
	}

	/*
	 * Properties (get).
	 */

	public RtmpSessionState State() {
		// Volatile read of the session state; it becomes Error after most failures and
		// AuthenticationInProgress after an authentication rejection.
		return state;
	}

	/**
	 * LowBandwidth once the send loop dropped the session for overflow, NoError otherwise.
	 */
	public RtmpError ErrorCode() {
		return errorCode;
	}

	/*
	 * Transport Event Handlers.
	 */

	@Override
	public void onConnected(TransportArgs e) {
	}

	@Override
	public void onSent(TransportArgs e) {
	}

	@Override
	public void onReceived(TransportArgs e) {
		// Queues the packet for the worker and takes a reference that the worker or close() later
		// releases.
		synchronized (receivedPackets) {
			try {
				receivedPackets.put(e.packet);
				e.packet.AddRef();
			} catch (Exception ignored) {
			}

			// Completes the hand-off armed by ProcessMedia: the first receive after media has
			// flowed names this session as the event's receive handler, and state 2 keeps it from
			// repeating.
			if (mode == Mode.Server && routeReceiveEventState == 1) {
				e.receiveEventHandler = this;
				routeReceiveEventState = 2;
			}
		}
	}

	@Override
	public void onDisconnected(TransportArgs e) {
	}

	@Override
	public void onForceDisconnect(Object sender) {
		// Only asks the transport to disconnect the end point; session state and streams are left
		// as they are.
		FileLog.Logd("RtmpSession", "Forcibly dropping session");
		try {
			transport.disconnect(sessionEndPoint);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Queues a stream for the worker, which starts its createStream once the session is Active and
	 * sending; always returns 0.
	 */
	public int Publish(RtmpMessageStream stream) {
		synchronized (publishQueue) {
			try {
				publishQueue.put(stream);
			} catch (Exception ignored) {
			}
		}

		return 0;
	}

	/**
	 * Queues the stream under the publishQueue lock; close() closes whatever remains in this
	 * queue. Always returns 0.
	 */
	public int Unpublish(RtmpMessageStream stream) {
		synchronized (publishQueue) {
			try {
				unpublishQueue.put(stream);
			} catch (Exception ignored) {
			}
		}

		return 0;
	}

	/*
	 * Work thread.
	 */

	public void run() {
		// Without a valid RTMP license the session is marked Error and disconnected before any
		// protocol work.
		if (!License.check("RTMP")) {
			state = RtmpSessionState.Error;
			try {
				transport.disconnect(sessionEndPoint);
			} catch (Exception ignored) {
			}
			return;
		}

		FileLog.Logi("RtmpSession", "End point %s, id %d: session thread started...", sessionEndPoint.toString(), sessionId);

		// Each pass takes at most one received packet, handles every complete message, sends a due
		// ACK, does state work, flushes the send queue, adjusts the timeout and checks inactivity,
		// then sleeps 1 ms if nothing happened.
		while (isRunning) {
			boolean sleep = true;

			/*
			 * Parse incoming data.
			 */

			PacketBuffer packet = null;
			// Only one packet per pass, so outgoing data is flushed between packets of a burst.
			synchronized (receivedPackets) {
				if (receivedPackets.size() > 0) {
					packet = receivedPackets.poll();

					receivedSize += packet.ActualSize();
					sleep = false;
				}
			}

			try {
				RtmpMessage message = null;
				// The packet is fed once; later calls pass null so the parser yields any further
				// complete messages from data it already holds, and the loop ends when it returns
				// null.
				while (true) {
					message = parser.Decode(packet);

					if (message != null) {
						ProcessMessage(message);

						// Released after the first message so later iterations do not feed the
						// same bytes again.
						if (packet != null) {
							packet.Release();
							packet = null;
						}
					} else {
						break;
					}

					sleep = false;
				}
			} catch (Exception e) {
				e.printStackTrace();

				if (packet != null) {
					packet.Release();
				}

				// During authentication the throw is the expected answer to a rejected connect, so
				// the state stays AuthenticationInProgress for State() callers instead of becoming
				// Error.
				if (state == RtmpSessionState.AuthenticationInProgress) {
					FileLog.Loge("RtmpSession", "%s, dropping session...", e.toString());
				} else {
					FileLog.Loge("RtmpSession", "Decode exception", e);
					state = RtmpSessionState.Error;
				}

				try {
					transport.disconnect(sessionEndPoint);
				} catch (Exception ignored) {
				}
				break;
			}

			if (packet != null) {
				packet.Release();
			}

			/*
			 * Send ACK.
			 */

			try {
				// An ACK goes out only when a window is set, at least one window of bytes arrived
				// since the last ACK and more than 60 s passed since it. With the default window,
				// 2,600,000 new bytes qualify and the ACK reports 2,600,000.
				if (receiveAckWindowSize > 0 && receivedSize - lastReportedReceivedSize >= receiveAckWindowSize && System.currentTimeMillis() - lastReceivedSizeReported > 60 * 1000) {
					parser.Encode(new RtmpMessageAck(receivedSize - lastReportedReceivedSize), ourChunkSize);
					lastReportedReceivedSize = receivedSize;
					lastReceivedSizeReported = System.currentTimeMillis();
				}
			} catch (Exception ex) {
				FileLog.Loge("RtmpSession", "Processing exception, dropping session", ex);
				state = RtmpSessionState.Error;

				try {
					transport.disconnect(sessionEndPoint);
				} catch (Exception ignored) {
				}
				break;
			}

			/*
			 * Do active work.
			 */

			try {
				switch (state) {
					case Uninitialized:
						// Client and Publisher open the handshake by sending C0 and C1 together;
						// changing the state first makes this run only once.
						if (mode == Mode.Client || mode == Mode.Publisher) {
							state = RtmpSessionState.HanshakeVersionSent;

							RtmpHandshake handshakeCS0 = RtmpHandshake.GenerateCS0();
							parser.Encode(handshakeCS0, ourChunkSize);
							FileLog.Logd("RtmpSession", "Sending C/S0 handshake");

							handshakeCS1 = RtmpHandshake.GenerateCS1();
							parser.Encode(handshakeCS1, ourChunkSize);
							FileLog.Logd("RtmpSession", "Sending C/S1 handshake");
						}
						break;
					case Active:
						// Outgoing media flows only for a Publisher, or for a Server whose peer is
						// playing.
						if (mode == Mode.Publisher || (mode == Mode.Server && isClientConnected)) {
							/*
							 * Process publish queue.
							 */

							synchronized (publishQueue) {
								// At most one new stream per pass; it enters
								// publishProcessingQueue before its createStream is encoded, so
								// the matching _result finds it at the head.
								if (publishQueue.size() > 0) {
									RtmpMessageStream publishStream = publishQueue.poll();

									publishProcessingQueue.put(publishStream);
									PublishNewMessageStream(publishStream);
								}
							}

							/*
							 * Process every message stream media.
							 */

							if (messageStreams.size() > 1) {
								for (RtmpMessageStream messageStream : messageStreams.values()) {
									if (messageStream.Publishing()) {
										RtmpMessageMedia mediaMessage = null;

										// Drains every queued media message of each publishing
										// stream; this loop owns each popped message's buffer and
										// releases it once encoded.
										while (null != (mediaMessage = messageStream.PopMediaData())) {
											parser.Encode(mediaMessage, ourChunkSize);
											if (mediaMessage.MediaData != null) {
												mediaMessage.MediaData.Release();
												mediaMessage.MediaData = null;
											}
											mediaMessage = null;
										}
									}
								}
							}
						}

						if (mode == Mode.Server) {
							long now = System.currentTimeMillis();
							if (now - lastPingRequested >= pingInterval) {
								// The remainder by Integer.MIN_VALUE keeps a positive clock value
								// below 2^31 so it fits the 32-bit ping field; 5,000,000,000
								// becomes 5,000,000,000 - 2 × 2,147,483,648 = 705,032,704.
								long timestamp = now % Integer.MIN_VALUE;
								RtmpMessageUserControl pingRequest = new RtmpMessageUserControl(RtmpMessageUserControl.EventTypePingRequest, timestamp);
								parser.Encode(pingRequest, ourChunkSize);
								lastPingRequested = now;

								FileLog.Logd("RtmpSession", "Sent %s, event %d, timestamp %d", pingRequest.MessageType, pingRequest.EventType, pingRequest.Timestamp);
							}
						}
						break;
					default:
						break;
				}
			} catch (Exception ex) {
				FileLog.Loge("RtmpSession", "Processing exception, dropping session", ex);
				state = RtmpSessionState.Error;

				try {
					transport.disconnect(sessionEndPoint);
				} catch (Exception ignored) {
				}
				break;
			}

			/*
			 * Send data.
			 */

			while (true) {
				packet = parser.GetSendPacket();

				if (packet != null) {
					if (connectionEstablished) {
						try {
							transport.send(sessionEndPoint, packet);

							sentSize += packet.ActualSize();

							// A successful send 60 s or more after the latest overflow clears the
							// low-bandwidth history.
							if (lowBandwidthErrorCount > 0 && System.currentTimeMillis() - lastLowBandwidthError >= 60 * 1000) {
								lowBandwidthErrorCount = 0;
								firstLowBandwidthError = Long.MIN_VALUE;
								lastLowBandwidthError = Long.MIN_VALUE;

								FileLog.Logd("RtmpSession", "Low bandwidth flag reset");
							}
						} catch (SendQueueFullException e) {
							// The transport queue is full: every other pending packet is discarded
							// so the backlog does not grow, and the packet that failed is released
							// below.
							int droppedCount = 0;
							while (true) {
								PacketBuffer droppedPacket = parser.GetSendPacket();
								if (droppedPacket != null) {
									droppedPacket.Release();
									droppedCount++;
								} else {
									break;
								}
							}

							FileLog.Loge("RtmpSession", "Low bandwidth! Dropped %s packets from send queue. Send exception: %s", droppedCount, e.getMessage());

							// The session is dropped once 100 overflows have built up and at least
							// 60 s passed since the first recorded one; otherwise the first
							// overflow's time is recorded once.
							if (++lowBandwidthErrorCount >= 100 && System.currentTimeMillis() - firstLowBandwidthError >= 60000) {
								FileLog.Loge("RtmpSession", "Bandwidth is too low, dropping session...");
								// Released here because the break skips the release below; the
								// break leaves only the send loop, and the outer loop continues
								// with state Error.
								packet.Release();
								errorCode = RtmpError.LowBandwidth;
								state = RtmpSessionState.Error;
								try {
									transport.disconnect(sessionEndPoint);
								} catch (Exception ignored) {
								}
								sleep = false;
								break;
							} else if (firstLowBandwidthError == Long.MIN_VALUE) {
								firstLowBandwidthError = System.currentTimeMillis();
							}

							lastLowBandwidthError = System.currentTimeMillis();
						} catch (Exception ex) {
							// Any other send failure stops all further sending for this session;
							// packets are still drained and released.
							connectionEstablished = false;
							FileLog.Loge("RtmpSession", "Critical send exception: %s", ex.toString());
						}
					}

					packet.Release();
					packet = null;

					sleep = false;
				} else {
					break;
				}
			}

			/*
			 * Adjust session timeout if sending data takes too long.
			 */

			if (mode == Mode.Publisher || (mode == Mode.Server && isClientConnected)) {
				if (sentSize - lastSentSize > 0) {
					long now = System.currentTimeMillis();

					// Recomputed at most once per half timeout, and only when bytes were sent
					// since the last adjustment.
					if (now - lastSessionTimeoutAdjusted >= sessionTimeout / 2) {
						// The new timeout is twice the time one receive window takes to send at
						// the interval's rate, capped at one hour. Example: window 2,500,000,
						// 15,000 ms elapsed, 5,000,000 bytes sent gives 2,500,000 × 15,000 /
						// 5,000,000 × 2 = 15,000 ms.
						int newSessionTimeout = (int) Math.min((long) receiveAckWindowSize * (now - lastSessionTimeoutAdjusted) / (sentSize - lastSentSize) * 2, 60 * 60 * 1000L);
						if (newSessionTimeout > 60 * 60 * 1000) {
							newSessionTimeout = 60 * 60 * 1000;
						}

						// Changes of 10% or less are ignored; from 30,000 ms a new 15,000 differs
						// by 15,000 > 3,000 and is applied.
						if (Math.abs(newSessionTimeout - sessionTimeout) > sessionTimeout / 10) {
							sessionTimeout = newSessionTimeout;
							FileLog.Logd("RtmpSession", "Session timeout adjusted to %d ms", sessionTimeout);
						}

						lastSentSize = sentSize;
						lastSessionTimeoutAdjusted = now;
					}
				}
			}

			/*
			 * Close session if inactive.
			 */

			if (System.currentTimeMillis() - lastActivity >= sessionTimeout) {
				FileLog.Loge("RtmpSession", "Dropping inactive session (%d ms timeout)", System.currentTimeMillis() - lastActivity);

				try {
					transport.disconnect(sessionEndPoint);
				} catch (Exception ignored) {
				}
				break;
			}

			/*
			 * Rest a bit when totally idle.
			 */

			if (sleep) {
				try {
					Thread.sleep(1);
				} catch (Exception ignored) {
				}
			}
		}

		/*
		 * Thread finished.
		 */

		FileLog.Logi("RtmpSession", "End point %s, id %d: session thread finished...", sessionEndPoint.toString(), sessionId);
	}

	/*
	 * Incoming messages processing.
	 */

	private void ProcessMessage(RtmpMessage message) throws Exception {
		// Routes one decoded message by type. Handshake and protocol control messages are gated on
		// parser.State and most commands on the session state, and a wrong state disconnects
		// without throwing. Every message first resets the inactivity timer.
		lastActivity = System.currentTimeMillis();

		switch (message.MessageType) {
			case HandshakeC0:
			case HandshakeS0:
				// C0 or S0 is valid only before any handshake step; on the client side the run
				// loop has already moved the session state but not parser.State.
				if (parser.State != RtmpSessionState.Uninitialized) {
					FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...", message.MessageType, state);

					try {
						transport.disconnect(sessionEndPoint);
					} catch (Exception ignored) {
					}
					break;
				}

				FileLog.Logd("RtmpSession", "Received handshake %s", message.MessageType);

				RtmpHandshake handshakeC0 = (RtmpHandshake) message;

				// Only RTMP version 3 is accepted; any other version disconnects and throws so the
				// run loop ends the session.
				if (handshakeC0.Version == 3) {
					parser.State = RtmpSessionState.HanshakeVersionSent;

					// A server answers the peer's version with S0 and S1; a client already sent C0
					// and C1 from the run loop.
					if (mode == Mode.Server) {
						state = RtmpSessionState.HanshakeVersionSent;

						RtmpHandshake handshakeS0 = RtmpHandshake.GenerateCS0();
						parser.Encode(handshakeS0, ourChunkSize);

						handshakeCS1 = RtmpHandshake.GenerateCS1();
						parser.Encode(handshakeCS1, ourChunkSize);
					}
				} else {
					FileLog.Loge("RtmpSession", "Unsupported protocol version %d, dropping session...", handshakeC0.Version);

					try {
						transport.disconnect(sessionEndPoint);
					} catch (Exception ignored) {
					}
					throw new Exception("Unsupported protocol version");
				}
				break;
			case HandshakeS1:
			case HandshakeC1:
				// Reached on both sides after the version exchange; the peer's C1 or S1 is echoed
				// back as C2 or S2, and both states move to HanshakeAckSent.
				if (state != RtmpSessionState.HanshakeVersionSent) {
					FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...", message.MessageType, state);

					try {
						transport.disconnect(sessionEndPoint);
					} catch (Exception ignored) {
					}
					break;
				}

				FileLog.Logd("RtmpSession", "Received handshake %s", message.MessageType);

				RtmpHandshake receivedHandshakeCS1 = (RtmpHandshake) message;

				RtmpHandshake handshakeC2 = receivedHandshakeCS1.GenerateCS2();
				state = RtmpSessionState.HanshakeAckSent;
				parser.State = RtmpSessionState.HanshakeAckSent;
				parser.Encode(handshakeC2, ourChunkSize);
				FileLog.Logd("RtmpSession", "Sending C/S2 handshake");
				break;
			case HandshakeS2:
			case HandshakeC2:
				if (state != RtmpSessionState.HanshakeAckSent) {
					FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...", message.MessageType, state);

					try {
						transport.disconnect(sessionEndPoint);
					} catch (Exception ignored) {
					}
					break;
				}

				FileLog.Logd("RtmpSession", "Received handshake %s", message.MessageType);

				RtmpHandshake receivedHandshakeCS2 = (RtmpHandshake) message;

				// The peer's C2 or S2 must match our C1 or S1; on success the parser goes Active
				// and control stream 0 is created and registered.
				if (receivedHandshakeCS2.ValidateCS2(handshakeCS1)) {
					parser.State = RtmpSessionState.Active;

					/*
					 * Control message stream.
					 */

					RtmpMessageStream controlMessageStream = new RtmpMessageStream(0);
					messageStreams.put(0, controlMessageStream);

					parser.RegisterMessageStream(0);

					/*
					 * Connect to application.
					 */

					if (mode == Mode.Client || mode == Mode.Publisher) {
						state = RtmpSessionState.ConnectingToApplication;
						// On the first connect the control stream gets chunk stream id 3, since
						// chunkStreamCounter starts there.
						controlMessageStream.ChunkStreamId = chunkStreamCounter++;
						String appWithPars = application;
						// Credentials change the app string: without a salt it adds authmod and
						// user only, and with a salt stored from an earlier rejection a full
						// challenge response is built. Example: app live, mode m, user u gives
						// live?authmod=m&user=u.
						if ((credentials != null) && !credentials.IsEmpty()) {
							if (credentials.SaltLength == 0) {
								appWithPars = String.format("%s?authmod=%s&user=%s",
										application, credentials.AuthenticationMode, credentials.UserId);
							} else {
								appWithPars = GenerateAdobeAuthenticationResponse();
							}
						}

						List<Object> params = new ArrayList<Object>();
						{
							RtmpAmfObject obj = new RtmpAmfObject();
							obj.Strings.put("app", appWithPars);
							// The end point's toString() form and the app string, authentication
							// query included, form the tcUrl.
							obj.Strings.put("tcUrl", "rtmp://" + sessionEndPoint.toString() + "/" + appWithPars);
							obj.Strings.put("type","nonprivate");

							String versionName = "";

							// The app's package version is appended to flashVer when available; a
							// failed lookup leaves it out.
							try {
								PackageInfo pInfo = GlobalContext.context.getPackageManager().getPackageInfo(GlobalContext.context.getPackageName(), 0);
								versionName = "/" + pInfo.versionName;
							} catch (Exception ignored) {
								versionName = "";
							}


							obj.Strings.put("flashVer", "FMLE/3.0 (compatible; VAST.RTMP" + versionName + ")");
							params.add(obj);
						}

						// Registered under the id used for connect so ProcessCommandResult
						// recognises the reply; the post-increment below moves past it.
						expectingTransactions.put(sendTransactionId, RtmpIntMessageType.CommandNetConnectionConnect);
						RtmpMessageCommand connectonnetconnection = new RtmpMessageCommand("connect", sendTransactionId++, params);
						connectonnetconnection.ChunkStreamId = controlMessageStream.ChunkStreamId;
						connectonnetconnection.MessageStreamId = 0;
						parser.Encode(connectonnetconnection, ourChunkSize);
						FileLog.Logd("RtmpSession", "Sending connect");
					} else {
						// A server becomes Active right after the handshake and waits for the
						// peer's connect.
						state = RtmpSessionState.Active;
					}
				} else {
					FileLog.Loge("RtmpSession", "Handshake validation failed, dropping session...");

					try {
						transport.disconnect(sessionEndPoint);
					} catch (Exception ignored) {
					}
				}
				break;
			case ProtoControlSetChunkSize:
				if (parser.State != RtmpSessionState.Active) {
					FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...", message.MessageType, state);

					try {
						transport.disconnect(sessionEndPoint);
					} catch (Exception ignored) {
					}
					break;
				}

				RtmpMessageSetChunkSize setChunkSize = (RtmpMessageSetChunkSize) message;
				// Passes the peer's chunk size to the parser; ourChunkSize, used for encoding, is
				// not changed.
				parser.ChunkSize(setChunkSize.ChunkSize());

				FileLog.Logd("RtmpSession", "Received %s, new chunk size %d", message.MessageType, setChunkSize.ChunkSize());
				break;
			case ProtoControlAbort:
				if (parser.State != RtmpSessionState.Active) {
					FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...", message.MessageType, state);

					try {
						transport.disconnect(sessionEndPoint);
					} catch (Exception ignored) {
					}
					break;
				}

				RtmpMessageAbort abort = (RtmpMessageAbort) message;
				// Tells the parser to abandon the partial message on the named chunk stream.
				parser.Abort(abort.TargetChunkStreamId);

				FileLog.Logd("RtmpSession", "Received %s, aborted chunk stream %d", message.MessageType, abort.TargetChunkStreamId);
				break;
			case ProtoControlAknowledgement:
				if (parser.State != RtmpSessionState.Active) {
					FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...", message.MessageType, state);

					try {
						transport.disconnect(sessionEndPoint);
					} catch (Exception ignored) {
					}
					break;
				}

				RtmpMessageAck ack = (RtmpMessageAck) message;
				lastReportedSentSize = ack.ReceivedBytes;

				FileLog.Logd("RtmpSession", "Received %s, reported size %d, actually sent %d", message.MessageType, ack.ReceivedBytes, sentSize);
				break;
			case ProtoControlUserControl:
				if (parser.State != RtmpSessionState.Active) {
					FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...", message.MessageType, state);

					try {
						transport.disconnect(sessionEndPoint);
					} catch (Exception ignored) {
					}
					break;
				}

				RtmpMessageUserControl userControl = (RtmpMessageUserControl) message;
				switch (userControl.EventType) {
					case RtmpMessageUserControl.EventTypeSetBufferLength:
						FileLog.Logd("RtmpSession", "Received %s, event SetBufferLength, message stream id %d, buffer length %d", message.MessageType, userControl.TargetMessageStreamId, userControl.BufferLength);
						break;
					case RtmpMessageUserControl.EventTypePingRequest:
						FileLog.Logd("RtmpSession", "Received %s, event PingRequest, timestamp %d, sending response", message.MessageType, userControl.Timestamp);
						parser.Encode(new RtmpMessageUserControl(RtmpMessageUserControl.EventTypePingResponse, userControl.PingTimestamp), ourChunkSize);
						break;
					case RtmpMessageUserControl.EventTypePingResponse:
						FileLog.Logd("RtmpSession", "Received %s, event %d, timestamp %d", message.MessageType, userControl.EventType, userControl.Timestamp);
						break;
					default:
						FileLog.Logd("RtmpSession", "Received %s, event %d, message stream id %d", message.MessageType, userControl.EventType, userControl.TargetMessageStreamId);
						break;
				}
				break;
			case ProtoControlWindowAknowledgementSize:
				if (parser.State != RtmpSessionState.Active) {
					FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...", message.MessageType, state);

					try {
						transport.disconnect(sessionEndPoint);
					} catch (Exception ignored) {
					}
					break;
				}

				RtmpMessageWindowAckSize ackWindowSize = (RtmpMessageWindowAckSize) message;
				// The peer's window replaces the ACK threshold used by the run loop.
				receiveAckWindowSize = ackWindowSize.AckSize;

				FileLog.Logd("RtmpSession", "Received %s, new recv window size %d", message.MessageType, ackWindowSize.AckSize);
				break;
			case ProtoControlSetPeerBandwidth:
				if (parser.State != RtmpSessionState.Active) {
					FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...", message.MessageType, state);

					try {
						transport.disconnect(sessionEndPoint);
					} catch (Exception ignored) {
					}
					break;
				}

				RtmpMessageSetPeerBandwidth peerBandwidth = (RtmpMessageSetPeerBandwidth) message;

				// A new peer bandwidth value becomes our send window and is announced back with
				// WindowAcknowledgementSize; an unchanged value sends nothing.
				if (sendAckWindowSize != peerBandwidth.AckSize) {
					sendAckWindowSize = peerBandwidth.AckSize;
					parser.Encode(new RtmpMessageWindowAckSize(sendAckWindowSize), ourChunkSize);
				}

				FileLog.Logd("RtmpSession", "Received %s, new send window size %d", message.MessageType, peerBandwidth.AckSize);
				break;
			case CommandNetConnectionConnect:
				ProcessCommandNetConnectionConnect(message);
				break;
			case CommandNetConnectionClose:
				// Throwing ends the session through the run loop's exception path, which marks it
				// Error and disconnects.
				throw new Exception("Remote peer closed the session");
			case CommandNetConnectionReleaseStream:
				if (state != RtmpSessionState.Active) {
					FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...", message.MessageType, state);

					try {
						transport.disconnect(sessionEndPoint);
					} catch (Exception ignored) {
					}
					break;
				}

				FileLog.Logd("RtmpSession", "Received command %s", message.MessageType);
				break;
			case CommandNetConnectionFCPublish:
				ProcessCommandNetConnectionFCPublish(message);
				break;
			case CommandNetConnectionCreateStream:
				if (state != RtmpSessionState.Active) {
					FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...", message.MessageType, state);

					try {
						transport.disconnect(sessionEndPoint);
					} catch (Exception ignored) {
					}
					break;
				}

				RtmpMessageCommand createStream = (RtmpMessageCommand) message;

				FileLog.Logd("RtmpSession", "Received command %s, message stream %d", message.MessageType, message.MessageStreamId);

				// Registers the next id with the parser and as a stream, then replies with that id
				// as an AMF number; the first createStream yields 1, the next 2.
				parser.RegisterMessageStream(messageStreamCounter);
				messageStreams.put(messageStreamCounter, new RtmpMessageStream(messageStreamCounter));

				List<Object> createStreamParams = new ArrayList<Object>();
				createStreamParams.add(new RtmpAmfNull());
				createStreamParams.add((double) messageStreamCounter++);

				RtmpMessageCommand createStreamResult = new RtmpMessageCommand("_result", createStream.TransactionId, createStreamParams);
				createStreamResult.ChunkStreamId = createStream.ChunkStreamId;
				createStreamResult.MessageStreamId = createStream.MessageStreamId;
				parser.Encode(createStreamResult, ourChunkSize);
				break;
			case CommandNetConnectionOnBWCheck:
			case CommandNetConnectionOnBWDone:
				ProcessCommandNetConnectionOnBW(message);
				break;
			case CommandNetConnectionFCUnpublish:
				ProcessCommandNetConnectionFCUnpublish(message);
				break;
			case CommandNetConnectionOnFCPublish:
				ProcessCommandNetConnectionOnFCPublish(message);
				break;
			case CommandNetStreamPublish:
				ProcessCommandNetStreamPublish(message);
				break;
			case CommandNetStreamGetStreamLength:
				ProcessCommandNetStreamGetStreamLength(message);
				break;
			case CommandNetStreamPlay:
				ProcessCommandNetStreamPlay(message);
				break;
			case CommandNetStreamOnStatus:
				ProcessCommandNetStreamOnStatus(message);
				break;
			case CommandNetStreamCloseStream:
				if (state != RtmpSessionState.Active) {
					FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...", message.MessageType, state);

					try {
						transport.disconnect(sessionEndPoint);
					} catch (Exception ignored) {
					}
					break;
				}

				FileLog.Logd("RtmpSession", "Received command %s", message.MessageType);

				// Stops publishing on the stream but keeps it registered; an unknown id is
				// ignored.
				if (messageStreams.containsKey(message.MessageStreamId)) {
					messageStreams.get(message.MessageStreamId).Publishing(false);

					FileLog.Logd("RtmpSession", "Closed message stream %d", message.MessageStreamId);
				}
				break;
			case CommandNetStreamDeleteStream:
				if (state != RtmpSessionState.Active) {
					FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...", message.MessageType, state);

					try {
						transport.disconnect(sessionEndPoint);
					} catch (Exception ignored) {
					}
					break;
				}

				RtmpMessageCommand messageCommandDeleteStream = (RtmpMessageCommand) message;
				// The stream id is the second parameter as an AMF number; a known stream is closed
				// and removed, an unknown one ignored, and other parameter shapes disconnect.
				if (messageCommandDeleteStream.Parameters.size() >= 2 &&
						(messageCommandDeleteStream.Parameters.get(1) instanceof Double)) {

					FileLog.Logd("RtmpSession", "Received command %s", message.MessageType);

					int stream = (int) (double) ((Double) messageCommandDeleteStream.Parameters.get(1));
					if (messageStreams.containsKey(stream)) {
						messageStreams.get(stream).close();
						messageStreams.remove(stream);

						FileLog.Logd("RtmpSession", "Deleted message stream %d", stream);
					}
				} else {
					FileLog.Loge("RtmpSession", "Command %s, corrupted parameters", message.MessageType);

					try {
						transport.disconnect(sessionEndPoint);
					} catch (Exception ignored) {
					}
				}
				break;
			case DataMetadata:
			case DataTimestamp:
				ProcessData(message);
				break;
			case Audio:
			case Video:
				ProcessMedia(message);
				break;
			case CommandResult:
				ProcessCommandResult(message);
				break;
			case CommandError:
				ProcessCommandError(message);
				break;
			default:
				if (state != RtmpSessionState.Active) {
					FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...", message.MessageType, state);

					try {
						transport.disconnect(sessionEndPoint);
					} catch (Exception ignored) {
					}
					break;
				}

				FileLog.Logw("RtmpSession", "Received unsupported message %s", message.MessageType);
				break;
		}
	}

	/*
	 * Incoming commands processing.
	 */

	private void ProcessCommandNetConnectionConnect(RtmpMessage message) throws Exception {
		// Server-side answer to connect, valid once the handshake made the session Active. Only
		// the app named live is accepted: the reply announces our window, the peer bandwidth
		// limit, StreamBegin for stream 0 and our chunk size, then a _result with success status.
		// Any other app, or a first parameter that is not an object, gets an _error with a failure
		// status instead.
		if (state != RtmpSessionState.Active) {
			FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...", message.MessageType, state);

			try {
				transport.disconnect(sessionEndPoint);
			} catch (Exception ignored) {
			}
			return;
		}

		FileLog.Logd("RtmpSession", "Received command %s", message.MessageType);

		RtmpMessageCommand paramsObj = (RtmpMessageCommand) message;
		if (paramsObj.Parameters.size() != 0 && (paramsObj.Parameters.get(0) instanceof RtmpAmfObject)) {
			RtmpAmfObject appObj = (RtmpAmfObject) paramsObj.Parameters.get(0);
			if (appObj.Strings.containsKey("app") && appObj.Strings.get("app").equals("live")) {

				requestedApplication = appObj.Strings.get("app");

				parser.Encode(new RtmpMessageWindowAckSize(sendAckWindowSize), ourChunkSize);
				parser.Encode(new RtmpMessageSetPeerBandwidth(receiveAckWindowSize, RtmpMessageSetPeerBandwidth.LimitTypesDynamic), ourChunkSize);
				parser.Encode(new RtmpMessageUserControl(RtmpMessageUserControl.EventTypeStreamBegin, 0), ourChunkSize);
				parser.Encode(new RtmpMessageSetChunkSize(ourChunkSize), ourChunkSize);

				List<Object> connectResult = new ArrayList<Object>();
				RtmpAmfObject server = new RtmpAmfObject();
				server.Strings.put("fmsVer", "FMS/3,0,1,123");
				server.Numbers.put("capabilities", Double.valueOf((double) 31));
				connectResult.add(server);

				RtmpAmfObject list = new RtmpAmfObject();
				list.Strings.put("level", "status");
				list.Strings.put("code", "NetConnection.Connect.Success");
				list.Strings.put("description", "Connection succeeded.");
				list.Numbers.put("clientId", Double.valueOf((double) sessionId));
				list.Numbers.put("objectEncoding", Double.valueOf((double) 0));
				connectResult.add(list);

				// Replies reuse the request's chunk and message stream ids so they travel on the
				// same channel.
				RtmpMessageCommand connectionOnConnect = new RtmpMessageCommand("_result", 1, connectResult);
				connectionOnConnect.ChunkStreamId = paramsObj.ChunkStreamId;
				connectionOnConnect.MessageStreamId = paramsObj.MessageStreamId;
				parser.Encode(connectionOnConnect, ourChunkSize);
			} else {
				FileLog.Logd("RtmpSession", "Unsupported application %s", appObj.Strings.containsKey("app") ? appObj.Strings.get("app") : "");

				List<Object> resultList = new ArrayList<Object>();
				resultList.add(new RtmpAmfNull());

				RtmpAmfObject list = new RtmpAmfObject();
				list.Strings.put("level", "status");
				list.Strings.put("code", "NetConnection.Connect.Failed");
				list.Strings.put("description", "Unsupported application");
				list.Numbers.put("clientId", Double.valueOf((double) sessionId));
				resultList.add(list);
				RtmpMessageCommand connectionOnConnect = new RtmpMessageCommand("_error", 1, resultList);
				connectionOnConnect.ChunkStreamId = paramsObj.ChunkStreamId;
				connectionOnConnect.MessageStreamId = paramsObj.MessageStreamId;
				parser.Encode(connectionOnConnect, ourChunkSize);
			}
		} else {
			FileLog.Logd("RtmpSession", "Unrecognized command parameters");

			List<Object> resultList = new ArrayList<Object>();
			resultList.add(new RtmpAmfNull());

			RtmpAmfObject list = new RtmpAmfObject();
			list.Strings.put("level", "status");
			list.Strings.put("code", "NetConnection.Connect.Failed");
			list.Strings.put("description", "Unrecognized command parameters");
			list.Numbers.put("clientId", Double.valueOf((double) sessionId));
			resultList.add(list);
			RtmpMessageCommand connectionOnConnect = new RtmpMessageCommand("_error", 1, resultList);
			connectionOnConnect.ChunkStreamId = paramsObj.ChunkStreamId;
			connectionOnConnect.MessageStreamId = paramsObj.MessageStreamId;
			parser.Encode(connectionOnConnect, ourChunkSize);
		}
	}

	/**
	 * Server-side FCPublish: the stream name is the second parameter, or empty when absent. A new
	 * RtmpPublisherSource replaces any earlier one, listeners are told about it, and its accept()
	 * picks Publish.Start or Publish.Rejected for the onFCPublish reply; only an accepted source
	 * gets this session as force-disconnect listener.
	 */
	private void ProcessCommandNetConnectionFCPublish(RtmpMessage message) throws Exception {
		if (state != RtmpSessionState.Active) {
			FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...", message.MessageType, state);

			try {
				transport.disconnect(sessionEndPoint);
			} catch (Exception ignored) {
			}
			return;
		}

		RtmpMessageCommand command = (RtmpMessageCommand) message;
		String publishName =
				(command.Parameters.size() >= 2 &&
						(command.Parameters.get(1) instanceof String)) ?
						(String) (command.Parameters.get(1)) : "";

		FileLog.Logd("RtmpSession", "Received command %s", message.MessageType);

		publisherSession = new RtmpPublisherSource();
		publisherSession.publishingPath(publishName);
		publisherSession.receivedUri(String.format("rtmp://*/%s/%s", requestedApplication, publishName));
		publisherSession.endPoint(sessionEndPoint);
		// Listeners run before accept() is queried below.
		onClientModeDetermined(publisherSession);

		List<Object> resultList = new ArrayList<Object>();
		resultList.add(new RtmpAmfNull());

		RtmpAmfObject list = new RtmpAmfObject();
		list.Strings.put("level", "status");
		if (publisherSession.accept()) {
			list.Strings.put("code", "NetStream.Publish.Start");
			list.Strings.put("description", "FCPublish to stream " + publishName);
			publisherSession.addForceDisconnectListener(this);
		} else {
			list.Strings.put("code", "NetStream.Publish.Rejected");
			list.Strings.put("description", "FCPublish to stream " + publishName + " rejected");
		}
		list.Numbers.put("clientId", Double.valueOf((double) sessionId));
		resultList.add(list);

		RtmpMessageCommand response = new RtmpMessageCommand("onFCPublish", 0, resultList);
		response.ChunkStreamId = command.ChunkStreamId;
		response.MessageStreamId = command.MessageStreamId;
		parser.Encode(response, ourChunkSize);
	}

	/**
	 * Client-side check of the server's onFCPublish reply: any code other than Publish.Start in
	 * the second parameter, or a missing object, disconnects.
	 */
	private void ProcessCommandNetConnectionOnFCPublish(RtmpMessage message) {
		if (state != RtmpSessionState.Active) {
			FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...", message.MessageType, state);

			try {
				transport.disconnect(sessionEndPoint);
			} catch (Exception ignored) {
			}
			return;
		}

		if (mode == Mode.Server) {
			FileLog.Loge("RtmpSession", "Command %s is unexpected in mode %s, dropping session...", message.MessageType, mode);

			try {
				transport.disconnect(sessionEndPoint);
			} catch (Exception ignored) {
			}
			return;
		}

		RtmpMessageCommand paramsObj = (RtmpMessageCommand) message;
		if (paramsObj.Parameters.size() >= 2 && paramsObj.Parameters.get(1) instanceof RtmpAmfObject) {
			RtmpAmfObject infoObj = (RtmpAmfObject) paramsObj.Parameters.get(1);
			if (infoObj.Strings.containsKey("code") && infoObj.Strings.get("code").equals("NetStream.Publish.Start")) {
				FileLog.Logd("RtmpSession", "Received command onFCPublish");
			} else {
				String code = (infoObj.Strings.containsKey("code")) ? infoObj.Strings.get("code") : "";

				FileLog.Loge("RtmpSession", "Command %s unexpected result code %s", message.MessageType, code);

				try {
					transport.disconnect(sessionEndPoint);
				} catch (Exception ignored) {
				}
			}
		} else {
			FileLog.Loge("RtmpSession", "Command %s, corrupted parameters", message.MessageType);

			try {
				transport.disconnect(sessionEndPoint);
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * The name's query string is removed before matching, so cam?key=1 stops every stream whose
	 * FullPublishName is cam. A match stops publishing without removing the stream; the reply is
	 * onFCUnpublish then onStatus Unpublish.Success, sent even when nothing matched.
	 */
	private void ProcessCommandNetConnectionFCUnpublish(RtmpMessage message) throws Exception {
		if (state != RtmpSessionState.Active) {
			FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...", message.MessageType, state);

			try {
				transport.disconnect(sessionEndPoint);
			} catch (Exception ignored) {
			}
			return;
		}

		RtmpMessageCommand messageCommandFCUnpublish = (RtmpMessageCommand) message;
		if (messageCommandFCUnpublish.Parameters.size() >= 2 &&
				(messageCommandFCUnpublish.Parameters.get(1) instanceof String)) {

			FileLog.Logd("RtmpSession", "Received command %s", message.MessageType);

			String unpublishName = (String) messageCommandFCUnpublish.Parameters.get(1);

			int qstart = unpublishName.indexOf('?');
			if (qstart >= 0) {
				unpublishName = unpublishName.substring(0, qstart);
			}

			for (RtmpMessageStream messageStream : messageStreams.values()) {
				if (unpublishName.equals(messageStream.FullPublishName)) {
					messageStream.Publishing(false);

					FileLog.Logd("RtmpSession", "Unpublished message stream %d, publish name %s", messageStream.MessageStreamId, messageStream.FullPublishName);
				}
			}

			List<Object> list = new ArrayList<Object>();
			list.add(new RtmpAmfNull());

			RtmpAmfObject netstatus = new RtmpAmfObject();
			netstatus.Strings.put("level", "status");
			netstatus.Strings.put("code", "NetStream.Publish.Stop");
			netstatus.Strings.put("description", "Unpublishing " + unpublishName);
			netstatus.Numbers.put("clientId", Double.valueOf((double) sessionId));
			list.add(netstatus);

			RtmpMessageCommand response = new RtmpMessageCommand("onFCUnpublish", 0, list);
			response.ChunkStreamId = messageCommandFCUnpublish.ChunkStreamId;
			response.MessageStreamId = messageCommandFCUnpublish.MessageStreamId;
			parser.Encode(response, ourChunkSize);

			List<Object> list1 = new ArrayList<Object>();
			list1.add(new RtmpAmfNull());

			RtmpAmfObject netUnpublish = new RtmpAmfObject();
			netUnpublish.Strings.put("level", "status");
			netUnpublish.Strings.put("code", "NetStream.Unpublish.Success");
			netUnpublish.Strings.put("description", "Stream " + unpublishName + " has been unpublished");
			netUnpublish.Numbers.put("clientId", Double.valueOf((double) sessionId));
			list1.add(netUnpublish);

			RtmpMessageCommand responseUnpublished = new RtmpMessageCommand("onStatus", 0, list1);
			responseUnpublished.ChunkStreamId = messageCommandFCUnpublish.ChunkStreamId;
			responseUnpublished.MessageStreamId = messageCommandFCUnpublish.MessageStreamId;
			parser.Encode(responseUnpublished, ourChunkSize);
		} else {
			FileLog.Loge("RtmpSession", "Command %s, corrupted parameters", message.MessageType);

			List<Object> params = new ArrayList<Object>();
			params.add(new RtmpAmfNull());

			RtmpAmfObject netstatus = new RtmpAmfObject();
			netstatus.Strings.put("level", "status");
			netstatus.Strings.put("code", "NetStream.Publish.Failed");
			netstatus.Strings.put("description", "Unrecognized command parameters");
			netstatus.Numbers.put("clientId", Double.valueOf((double) sessionId));
			params.add(netstatus);

			RtmpMessageCommand response = new RtmpMessageCommand("onFCUnpublish", 0, params);
			response.ChunkStreamId = message.ChunkStreamId;
			response.MessageStreamId = message.MessageStreamId;
			parser.Encode(response, ourChunkSize);
		}
	}

	/**
	 * Logs the numeric fields of the second parameter, using 0 for missing ones, then answers with
	 * a _result of 0 on the request's transaction id unless the peer was detected as
	 * PeerType.OSSRS.
	 */
	private void ProcessCommandNetConnectionOnBW(RtmpMessage message) throws Exception {
		if (parser.State != RtmpSessionState.Active) {
			FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...", message.MessageType, state);

			try {
				transport.disconnect(sessionEndPoint);
			} catch (Exception ignored) {
			}
			return;
		}

		FileLog.Logd("RtmpSession", "Received command %s", message.MessageType);

		RtmpMessageCommand onBW = (RtmpMessageCommand) message;
		switch (onBW.MessageType) {
			case CommandNetConnectionOnBWCheck:
				int sent = 0;
				int latency = 0;
				int count1 = 0;
				int cumLatency = 0;
				int timePassed = 0;
				if (onBW.Parameters.size() >= 2 &&
						(onBW.Parameters.get(1) instanceof RtmpAmfObject)) {

					RtmpAmfObject amfObj = (RtmpAmfObject) onBW.Parameters.get(1);
					sent = amfObj.Numbers.containsKey("sent") ? (int) (double) amfObj.Numbers.get("sent") : 0;
					latency = amfObj.Numbers.containsKey("latency") ? (int) (double) amfObj.Numbers.get("latency") : 0;
					count1 = amfObj.Numbers.containsKey("count") ? (int) (double) amfObj.Numbers.get("count") : 0;
					cumLatency = amfObj.Numbers.containsKey("cumLatency") ? (int) (double) amfObj.Numbers.get("cumLatency") : 0;
					timePassed = amfObj.Numbers.containsKey("timePassed") ? (int) (double) amfObj.Numbers.get("timePassed") : 0;
				}

				FileLog.Logd("RtmpSession", "onBWCheck sent %d, latency %d, count %d, cumLatency %d, timePassed %d", sent, latency, count1, cumLatency, timePassed);
				break;
			case CommandNetConnectionOnBWDone:
				int latency1 = 0;
				int deltaTime = 0;
				int deltaDown = 0;
				int kbitDown = 0;

				if (onBW.Parameters.size() >= 2 &&
						(onBW.Parameters.get(1) instanceof RtmpAmfObject)) {

					RtmpAmfObject amfObj = (RtmpAmfObject) onBW.Parameters.get(1);
					latency1 = amfObj.Numbers.containsKey("latency") ? (int) (double) amfObj.Numbers.get("latency") : 0;
					deltaTime = amfObj.Numbers.containsKey("deltaTime") ? (int) (double) amfObj.Numbers.get("deltaTime") : 0;
					deltaDown = amfObj.Numbers.containsKey("deltaDown") ? (int) (double) amfObj.Numbers.get("deltaDown") : 0;
					kbitDown = amfObj.Numbers.containsKey("kbitDown") ? (int) (double) amfObj.Numbers.get("kbitDown") : 0;
				}

				FileLog.Logd("RtmpSession", "onBWDone latency %d, deltaTime %d, deltaDown %d, kbitDown %d", latency1, deltaTime, deltaDown, kbitDown);
				break;
		}

		if (peerType != PeerType.OSSRS) {
			List<Object> params = new ArrayList<Object>();
			params.add(new RtmpAmfNull());
			params.add(Double.valueOf(0.0));

			RtmpMessageCommand conconnectionResult = new RtmpMessageCommand("_result", onBW.TransactionId, params);
			conconnectionResult.ChunkStreamId = onBW.ChunkStreamId;
			conconnectionResult.MessageStreamId = onBW.MessageStreamId;
			parser.Encode(conconnectionResult, ourChunkSize);
		}
	}

	/**
	 * Server-side publish: needs a stream created by createStream and an accepted publisher source
	 * from FCPublish; otherwise an onStatus failure or rejection is sent and the session stays up.
	 */
	private void ProcessCommandNetStreamPublish(RtmpMessage message) throws Exception {
		if (state != RtmpSessionState.Active) {
			FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...", message.MessageType, state);

			try {
				transport.disconnect(sessionEndPoint);
			} catch (Exception ignored) {
			}
			return;
		}

		RtmpMessageStream messageStream = null;
		if (messageStreams.containsKey(message.MessageStreamId)) {
			messageStream = messageStreams.get(message.MessageStreamId);
		}

		if (messageStream == null) {
			FileLog.Loge("RtmpSession", "Command %s, unregistered message stream %d", message.MessageType, message.MessageStreamId);

			List<Object> arguments = new ArrayList<Object>();
			arguments.add(new RtmpAmfNull());

			RtmpAmfObject stream = new RtmpAmfObject();
			stream.Strings.put("level", "status");
			stream.Strings.put("code", "NetStream.Publish.Failed");
			stream.Strings.put("description", "Unregistered message stream");
			stream.Numbers.put("clientId", Double.valueOf((double) sessionId));
			arguments.add(stream);

			RtmpMessageCommand netstream = new RtmpMessageCommand("onStatus", 0, arguments);
			netstream.ChunkStreamId = message.ChunkStreamId;
			netstream.MessageStreamId = message.MessageStreamId;
			parser.Encode(netstream, ourChunkSize);
			return;
		}

		if (publisherSession == null || !publisherSession.accept()) {
			FileLog.Loge("RtmpSession", "Command %s, rejected publishing session %d", message.MessageType, message.MessageStreamId);

			List<Object> arguments = new ArrayList<Object>();
			arguments.add(new RtmpAmfNull());

			RtmpAmfObject stream = new RtmpAmfObject();
			stream.Strings.put("level", "status");
			stream.Strings.put("code", "NetStream.Publish.Rejected");
			stream.Strings.put("description", "Unregistered publishing session");
			stream.Numbers.put("clientId", Double.valueOf((double) sessionId));
			arguments.add(stream);

			RtmpMessageCommand netstream = new RtmpMessageCommand("onStatus", 0, arguments);
			netstream.ChunkStreamId = message.ChunkStreamId;
			netstream.MessageStreamId = message.MessageStreamId;
			parser.Encode(netstream, ourChunkSize);
			return;
		}

		// Attached before the parameters are checked, so a rejected publish type still leaves the
		// source on the stream.
		messageStream.publisherSession(publisherSession);

		RtmpMessageCommand messageCommandPublish = (RtmpMessageCommand) message;
		if (messageCommandPublish.Parameters.size() >= 3 &&
				(messageCommandPublish.Parameters.get(1) instanceof String) &&
				(messageCommandPublish.Parameters.get(2) instanceof String)) {

			// Only live publishing is accepted; other types get Publish.Failed.
			String publishType = (String) messageCommandPublish.Parameters.get(2);
			if (publishType.equals("live")) {
				String streamName = (String) messageCommandPublish.Parameters.get(1);
				messageStream.FullPublishNameWithPars = streamName;

				int qstart = streamName.indexOf('?');
				if (qstart >= 0) {
					streamName = streamName.substring(0, qstart);
				}

				String shortName = streamName;
				try {
					// A trailing run of digits is cut from the short name: cam01 becomes cam,
					// while the reluctant .+? keeps at least one leading character, so 12 becomes
					// 1.
					Pattern p = Pattern.compile(".+?([0-9]+)$");

					Matcher m = p.matcher(shortName);

					if (m.matches() && m.groupCount() > 0) {
						shortName = shortName.substring(0, shortName.length() - m.group(1).length());
					}
				} catch (Exception e) {
				}
				// FullPublishNameWithPars keeps the query, FullPublishName drops it, and
				// PublishName gets the name without trailing digits.
				messageStream.PublishName(shortName);

				messageStream.FullPublishName = streamName;
				messageStream.Publishing(true);

				FileLog.Logd("RtmpSession", "Received command %s", message.MessageType);

				// Replies with StreamBegin for the stream, then onStatus Publish.Start.
				parser.Encode(new RtmpMessageUserControl(RtmpMessageUserControl.EventTypeStreamBegin, messageCommandPublish.MessageStreamId), ourChunkSize);

				List<Object> arguments = new ArrayList<Object>();
				arguments.add(new RtmpAmfNull());

				RtmpAmfObject stream = new RtmpAmfObject();
				stream.Strings.put("level", "status");
				stream.Strings.put("code", "NetStream.Publish.Start");
				stream.Strings.put("description", "Publishing " + messageStream.FullPublishName);
				stream.Numbers.put("clientId", Double.valueOf((double) sessionId));
				arguments.add(stream);

				RtmpMessageCommand netstream = new RtmpMessageCommand("onStatus", 0, arguments);
				netstream.ChunkStreamId = messageCommandPublish.ChunkStreamId;
				netstream.MessageStreamId = messageCommandPublish.MessageStreamId;
				parser.Encode(netstream, ourChunkSize);
			} else {
				FileLog.Loge("RtmpSession", "Command %s, unsupported publish type %s", message.MessageType, publishType);

				List<Object> arguments = new ArrayList<Object>();
				arguments.add(new RtmpAmfNull());

				RtmpAmfObject stream = new RtmpAmfObject();
				stream.Strings.put("level", "status");
				stream.Strings.put("code", "NetStream.Publish.Failed");
				stream.Strings.put("description", "Unsupported application");
				stream.Numbers.put("clientId", Double.valueOf((double) sessionId));
				arguments.add(stream);

				RtmpMessageCommand netstream = new RtmpMessageCommand("onStatus", 0, arguments);
				netstream.ChunkStreamId = message.ChunkStreamId;
				netstream.MessageStreamId = message.MessageStreamId;
				parser.Encode(netstream, ourChunkSize);
				return;
			}
		} else {
			FileLog.Loge("RtmpSession", "Command %s, corrupted parameters", message.MessageType);

			List<Object> arguments = new ArrayList<Object>();
			arguments.add(new RtmpAmfNull());

			RtmpAmfObject stream = new RtmpAmfObject();
			stream.Strings.put("level", "status");
			stream.Strings.put("code", "NetStream.Publish.Failed");
			stream.Strings.put("description", "Unrecognized command parameters");
			stream.Numbers.put("clientId", Double.valueOf((double) sessionId));
			arguments.add(stream);

			RtmpMessageCommand netstream = new RtmpMessageCommand("onStatus", 0, arguments);
			netstream.ChunkStreamId = message.ChunkStreamId;
			netstream.MessageStreamId = message.MessageStreamId;
			parser.Encode(netstream, ourChunkSize);
			return;
		}
	}

	/**
	 * Server-side getStreamLength: the first call creates the client sink from the name without
	 * query and notifies listeners. An accepted sink gets a zero length, as for a live stream;
	 * otherwise an _error rejection is sent.
	 */
	private void ProcessCommandNetStreamGetStreamLength(RtmpMessage message) throws Exception {
		if (state != RtmpSessionState.Active) {
			FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...", message.MessageType, state);

			try {
				transport.disconnect(sessionEndPoint);
			} catch (Exception ignored) {
			}
			return;
		}

		if (mode != Mode.Server) {
			FileLog.Loge("RtmpSession", "Command %s is unexpected in mode %s, dropping session...", message.MessageType, mode);

			try {
				transport.disconnect(sessionEndPoint);
			} catch (Exception ignored) {
			}
			return;
		}

		RtmpMessageCommand messageCommandPublish = (RtmpMessageCommand) message;
		if (messageCommandPublish.Parameters.size() >= 2 &&
				(messageCommandPublish.Parameters.get(1) instanceof String)) {

			String streamName = (String) messageCommandPublish.Parameters.get(1);
			int qstart = streamName.indexOf('?');
			if (qstart >= 0) {
				streamName = streamName.substring(0, qstart);
			}

			// A sink created earlier is reused even if this request names another stream.
			if (clientSession == null) {
				clientSession = new RtmpClientSink();
				clientSession.publishingPath(streamName);
				clientSession.receivedUri(String.format("rtmp://*/%s/%s", requestedApplication, streamName));
				clientSession.endPoint(sessionEndPoint);
				onClientModeDetermined(clientSession);

				if (clientSession.accept()) {
					clientSession.addForceDisconnectListener(this);
				}
			}

			if (clientSession.accept()) {
				FileLog.Logd("RtmpSession", "Received command %s", message.MessageType);

				List<Object> arguments = new ArrayList<Object>();
				arguments.add(new RtmpAmfNull());
				arguments.add(new RtmpAmfObject(0.0));

				RtmpMessageCommand netstream = new RtmpMessageCommand("_result", messageCommandPublish.TransactionId, arguments);
				netstream.ChunkStreamId = messageCommandPublish.ChunkStreamId;
				netstream.MessageStreamId = messageCommandPublish.MessageStreamId;
				parser.Encode(netstream, ourChunkSize);
			} else {
				FileLog.Loge("RtmpSession", "Command %s, rejected client session %s", message.MessageType, message.MessageStreamId);

				List<Object> arguments = new ArrayList<Object>();
				arguments.add(new RtmpAmfNull());

				RtmpAmfObject stream = new RtmpAmfObject();
				stream.Strings.put("level", "status");
				stream.Strings.put("code", "NetStream.GetStreamLength.Rejected");
				stream.Strings.put("description", "Unregistered stream");
				stream.Numbers.put("clientId", Double.valueOf((double) sessionId));
				arguments.add(stream);

				RtmpMessageCommand netstream = new RtmpMessageCommand("_error", messageCommandPublish.TransactionId, arguments);
				netstream.ChunkStreamId = message.ChunkStreamId;
				netstream.MessageStreamId = message.MessageStreamId;
				parser.Encode(netstream, ourChunkSize);
				return;
			}
		} else {
			FileLog.Loge("RtmpSession", "Command %s, corrupted parameters", message.MessageType);

			List<Object> params = new ArrayList<Object>();
			params.add(new RtmpAmfNull());

			RtmpAmfObject netstatus = new RtmpAmfObject();
			netstatus.Strings.put("level", "status");
			netstatus.Strings.put("code", "NetStream.GetStreamLength.Failed");
			netstatus.Strings.put("description", "Unrecognized command parameters");
			netstatus.Numbers.put("clientId", Double.valueOf((double) sessionId));
			params.add(netstatus);

			RtmpMessageCommand response = new RtmpMessageCommand("_error", messageCommandPublish.TransactionId, params);
			response.ChunkStreamId = message.ChunkStreamId;
			response.MessageStreamId = message.MessageStreamId;
			parser.Encode(response, ourChunkSize);
		}
	}

	/**
	 * Server-side play: after the same sink setup as getStreamLength, the sink must be accepted,
	 * serve the requested name and list at least one media type; otherwise onStatus Play.Rejected
	 * is sent.
	 */
	private void ProcessCommandNetStreamPlay(RtmpMessage message) throws Exception {
		if (state != RtmpSessionState.Active) {
			FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...", message.MessageType, state);

			try {
				transport.disconnect(sessionEndPoint);
			} catch (Exception ignored) {
			}
			return;
		}

		if (mode != Mode.Server) {
			FileLog.Loge("RtmpSession", "Command %s is unexpected in mode %s, dropping session...", message.MessageType, mode);

			try {
				transport.disconnect(sessionEndPoint);
			} catch (Exception ignored) {
			}
			return;
		}

		RtmpMessageStream messageStream = null;
		if (messageStreams.containsKey(message.MessageStreamId)) {
			messageStream = messageStreams.get(message.MessageStreamId);
		}

		if (messageStream == null) {
			FileLog.Loge("RtmpSession", "Command %s, unregistered message stream %d", message.MessageType, message.MessageStreamId);

			List<Object> arguments = new ArrayList<Object>();
			arguments.add(new RtmpAmfNull());

			RtmpAmfObject stream = new RtmpAmfObject();
			stream.Strings.put("level", "status");
			stream.Strings.put("code", "NetStream.Play.Failed");
			stream.Strings.put("description", "Unregistered message stream");
			stream.Numbers.put("clientId", Double.valueOf((double) sessionId));
			arguments.add(stream);

			RtmpMessageCommand netstream = new RtmpMessageCommand("onStatus", 0, arguments);
			netstream.ChunkStreamId = message.ChunkStreamId;
			netstream.MessageStreamId = message.MessageStreamId;
			parser.Encode(netstream, ourChunkSize);
			return;
		}

		RtmpMessageCommand messageCommandPublish = (RtmpMessageCommand) message;
		if (messageCommandPublish.Parameters.size() >= 2 &&
				(messageCommandPublish.Parameters.get(1) instanceof String)) {

			String streamName = (String) messageCommandPublish.Parameters.get(1);

			int qstart = streamName.indexOf('?');
			String onlyName = streamName;
			if (qstart >= 0) {
				onlyName = streamName.substring(0, qstart);
			}

			if (clientSession == null) {
				clientSession = new RtmpClientSink();
				clientSession.publishingPath(onlyName);
				clientSession.receivedUri(String.format("rtmp://*/%s/%s", requestedApplication, onlyName));
				clientSession.endPoint(sessionEndPoint);
				onClientModeDetermined(clientSession);

				if (clientSession.accept()) {
					clientSession.addForceDisconnectListener(this);
				}
			}

			if (!clientSession.accept() || !clientSession.publishingPath().equals(onlyName) || (clientSession.streams == null) || (clientSession.streams.size() == 0)) {
				FileLog.Loge("RtmpSession", "Command %s, rejected client session %s", message.MessageType, message.MessageStreamId);

				List<Object> arguments = new ArrayList<Object>();
				arguments.add(new RtmpAmfNull());

				RtmpAmfObject stream = new RtmpAmfObject();
				stream.Strings.put("level", "status");
				stream.Strings.put("code", "NetStream.Play.Rejected");
				stream.Strings.put("description", "Unregistered stream");
				stream.Numbers.put("clientId", Double.valueOf((double) sessionId));
				arguments.add(stream);

				RtmpMessageCommand netstream = new RtmpMessageCommand("onStatus", 0, arguments);
				netstream.ChunkStreamId = message.ChunkStreamId;
				netstream.MessageStreamId = message.MessageStreamId;
				parser.Encode(netstream, ourChunkSize);
				return;
			}

			// From here the run loop sends this stream's media and adjusts the timeout.
			isClientConnected = true;

			messageStream.ChunkStreamId = messageCommandPublish.ChunkStreamId;
			messageStream.FullPublishNameWithPars = streamName;
			messageStream.FullPublishName = onlyName;
			messageStream.PublishName(onlyName);
			messageStream.Publishing(true);
			messageStream.clientSession(clientSession);
			clientSession.messageStream = messageStream;

			// Registers every media type the sink offers before the metadata is fetched below.
			for (MediaType mediaType : messageStream.clientSession().streams) {
				messageStream.RegisterMedia(mediaType);
			}

			FileLog.Logd("RtmpSession", "Received command %s", message.MessageType);

			// Reply order: StreamBegin, Play.Reset, Play.Start, a Data.Start data message, then
			// the stream's metadata.
			parser.Encode(new RtmpMessageUserControl(RtmpMessageUserControl.EventTypeStreamBegin, messageCommandPublish.MessageStreamId), ourChunkSize);

			List<Object> arguments = new ArrayList<Object>();
			arguments.add(new RtmpAmfNull());

			RtmpAmfObject stream = new RtmpAmfObject();
			stream.Strings.put("level", "status");
			stream.Strings.put("code", "NetStream.Play.Reset");
			stream.Strings.put("description", "Resetting stream");
			stream.Numbers.put("clientId", Double.valueOf((double) sessionId));
			arguments.add(stream);

			RtmpMessageCommand netstreamReset = new RtmpMessageCommand("onStatus", 0, arguments);
			netstreamReset.ChunkStreamId = messageCommandPublish.ChunkStreamId;
			netstreamReset.MessageStreamId = messageCommandPublish.MessageStreamId;
			parser.Encode(netstreamReset, ourChunkSize);

			List<Object> arguments1 = new ArrayList<Object>();
			arguments1.add(new RtmpAmfNull());

			RtmpAmfObject stream1 = new RtmpAmfObject();
			stream1.Strings.put("level", "status");
			stream1.Strings.put("code", "NetStream.Play.Start");
			stream1.Strings.put("description", "Starting stream");
			stream1.Numbers.put("clientId", Double.valueOf((double) sessionId));
			arguments1.add(stream1);

			RtmpMessageCommand netstream1 = new RtmpMessageCommand("onStatus", 0, arguments1);
			netstream1.ChunkStreamId = messageCommandPublish.ChunkStreamId;
			netstream1.MessageStreamId = messageCommandPublish.MessageStreamId;
			parser.Encode(netstream1, ourChunkSize);

			List<Object> arguments2 = new ArrayList<Object>();
			arguments2.add(new RtmpAmfObject("onStatus"));

			RtmpAmfObject obj2 = new RtmpAmfObject();
			obj2.Strings.put("code", "NetStream.Data.Start");
			arguments2.add(obj2);

			RtmpMessageMetadata dataStart = new RtmpMessageMetadata(arguments2);
			dataStart.ChunkStreamId = messageCommandPublish.ChunkStreamId;
			dataStart.MessageStreamId = messageCommandPublish.MessageStreamId;
			parser.Encode(dataStart, ourChunkSize);

			RtmpMessageMetadata metadata = messageStream.GetMetadata();
			metadata.ChunkStreamId = messageStream.ChunkStreamId;
			metadata.MessageStreamId = messageStream.MessageStreamId;
			parser.Encode(metadata, ourChunkSize);
		} else {
			FileLog.Loge("RtmpSession", "Command %s, corrupted parameters", message.MessageType);

			List<Object> params = new ArrayList<Object>();
			params.add(new RtmpAmfNull());

			RtmpAmfObject netstatus = new RtmpAmfObject();
			netstatus.Strings.put("level", "status");
			netstatus.Strings.put("code", "NetStream.Play.Failed");
			netstatus.Strings.put("description", "Unrecognized command parameters");
			netstatus.Numbers.put("clientId", Double.valueOf((double) sessionId));
			params.add(netstatus);

			RtmpMessageCommand response = new RtmpMessageCommand("onStatus", 0, params);
			response.ChunkStreamId = message.ChunkStreamId;
			response.MessageStreamId = message.MessageStreamId;
			parser.Encode(response, ourChunkSize);
		}
	}

	/**
	 * Client and Publisher onStatus. Publish.Start on a known stream sends its metadata and turns
	 * publishing on, so the run loop begins sending its media. Unpublish.Success is only logged,
	 * and Client mode accepts the play-related codes for known streams. Any other code, an unknown
	 * stream, empty metadata or malformed parameters disconnect.
	 */
	private void ProcessCommandNetStreamOnStatus(RtmpMessage message) throws Exception {
		if (state != RtmpSessionState.Active) {
			FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...", message.MessageType, state);

			try {
				transport.disconnect(sessionEndPoint);
			} catch (Exception ignored) {
			}
			return;
		}

		if (mode == Mode.Server) {
			FileLog.Loge("RtmpSession", "Command %s is unexpected in mode %s, dropping session...", message.MessageType, mode);

			try {
				transport.disconnect(sessionEndPoint);
			} catch (Exception ignored) {
			}
			return;
		}

		RtmpMessageCommand command = (RtmpMessageCommand) message;
		if (command.Parameters.size() >= 2 && command.Parameters.get(1) instanceof RtmpAmfObject) {
			RtmpAmfObject infoObj = (RtmpAmfObject) command.Parameters.get(1);

			if (infoObj.Strings.containsKey("code") && infoObj.Strings.get("code").equals("NetStream.Publish.Start")) {
				if (messageStreams.containsKey(message.MessageStreamId)) {
					RtmpMessageStream messageStream = messageStreams.get(message.MessageStreamId);
					RtmpMessageMetadata metadata = messageStream.GetMetadata();

					if (metadata != null) {
						FileLog.Logd("RtmpSession", "Message stream %d received command onStatus, result code NetStream.Publish.Start", message.MessageStreamId);

						metadata.ChunkStreamId = messageStream.ChunkStreamId;
						metadata.MessageStreamId = messageStream.MessageStreamId;
						parser.Encode(metadata, ourChunkSize);
						messageStream.Publishing(true);

						FileLog.Logd("RtmpSession", "Message stream %d chunk stream %d sending metadata", message.MessageStreamId, metadata.ChunkStreamId);
					} else {
						FileLog.Loge("RtmpSession", "Command %s, message stream %d returned empty metadata, dropping session...", message.MessageType, message.MessageStreamId);

						try {
							transport.disconnect(sessionEndPoint);
						} catch (Exception ignored) {
						}
					}
				} else {
					FileLog.Loge("RtmpSession", "Command %s, message stream %d not found, dropping session...", message.MessageType, message.MessageStreamId);

					try {
						transport.disconnect(sessionEndPoint);
					} catch (Exception ignored) {
					}
				}
			} else if (infoObj.Strings.containsKey("code") && infoObj.Strings.get("code").equals("NetStream.Unpublish.Success")) {
				FileLog.Logd("RtmpSession", "Received command onStatus, result code NetStream.Unpublish.Success");
			} else if (mode == Mode.Client &&
					infoObj.Strings.containsKey("code") && (
					infoObj.Strings.get("code").equals("NetStream.Play.Start") ||
							infoObj.Strings.get("code").equals("NetStream.Play.Reset") ||
							infoObj.Strings.get("code").equals("NetStream.Data.Start") ||
							infoObj.Strings.get("code").equals("NetStream.Play.PublishNotify"))) {

				if (messageStreams.containsKey(message.MessageStreamId)) {
					RtmpMessageStream messageStream = messageStreams.get(message.MessageStreamId);

					FileLog.Logd("RtmpSession", "Message stream %d received command onStatus, result code %s", message.MessageStreamId, infoObj.Strings.get("code"));
				} else {
					FileLog.Loge("RtmpSession", "Command %s, message stream %d not found, dropping session...", message.MessageType, message.MessageStreamId);

					try {
						transport.disconnect(sessionEndPoint);
					} catch (Exception ignored) {
					}
				}
			} else {
				String code = (infoObj.Strings.containsKey("code")) ? infoObj.Strings.get("code") : "";

				FileLog.Loge("RtmpSession", "Command %s unexpected result code %s", message.MessageType, code);

				try {
					transport.disconnect(sessionEndPoint);
				} catch (Exception ignored) {
				}
			}
		} else {
			FileLog.Loge("RtmpSession", "Command %s, corrupted parameters", message.MessageType);

			try {
				transport.disconnect(sessionEndPoint);
			} catch (Exception ignored) {
			}
		}
	}

	/*
	 * Data processing.
	 */

	private void ProcessData(RtmpMessage message) {
		// Metadata and timestamp data go to the stream's ProcessMetadata. In Server mode the
		// stream must carry an accepted publisher source, and unknown streams are only logged. A
		// CriticalStreamException disconnects; other exceptions are logged and the session
		// continues.
		if (state != RtmpSessionState.Active) {
			FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...", message.MessageType, state);

			try {
				transport.disconnect(sessionEndPoint);
			} catch (Exception ignored) {
			}
			return;
		}

		RtmpMessageStream messageStream = null;
		if (messageStreams.containsKey(message.MessageStreamId)) {
			messageStream = messageStreams.get(message.MessageStreamId);
		}

		if (messageStream == null) {
			FileLog.Loge("RtmpSession", "Command %s, unregistered message stream %d", message.MessageType, message.MessageStreamId);
			return;
		}

		if (mode == Mode.Server && (messageStream.publisherSession() == null || !messageStream.publisherSession().accept())) {
			FileLog.Loge("RtmpSession", "Command %s is unexpected in mode %s when publishing session is not established, dropping session...", message.MessageType, mode);

			try {
				transport.disconnect(sessionEndPoint);
			} catch (Exception ignored) {
			}
			return;
		}

		if (message.MessageType == RtmpIntMessageType.DataMetadata) {
			FileLog.Logd("RtmpSession", "Received command %s", message.MessageType);
		}

		try {
			messageStream.ProcessMetadata((RtmpMessageMetadata) message);
		} catch (CriticalStreamException e) {
			FileLog.Loge("RtmpSession", e.getMessage());

			try {
				transport.disconnect(sessionEndPoint);
			} catch (Exception ignored) {
			}
		} catch (Exception e) {
			FileLog.Loge("RtmpSession", "Failed to process metadata: %s", e.toString());
		}
	}

	/**
	 * Like ProcessData for audio and video, but this method owns the message's MediaData buffer
	 * and releases it on every path, after processing or rejection.
	 */
	private void ProcessMedia(RtmpMessage message) {
		if (state != RtmpSessionState.Active) {
			FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...", message.MessageType, state);

			try {
				transport.disconnect(sessionEndPoint);
			} catch (Exception ignored) {
			}
			((RtmpMessageMedia) message).MediaData.Release();
			return;
		}
		RtmpMessageStream messageStream = null;
		if (messageStreams.containsKey(message.MessageStreamId)) {
			messageStream = messageStreams.get(message.MessageStreamId);
		}

		if (messageStream == null) {
			FileLog.Loge("RtmpSession", "Command %s, unregistered message stream %d", message.MessageType, message.MessageStreamId);
			((RtmpMessageMedia) message).MediaData.Release();
			return;
		}

		if (mode == Mode.Server && (messageStream.publisherSession() == null || !messageStream.publisherSession().accept())) {
			FileLog.Loge("RtmpSession", "Command %s is unexpected in mode %s when publishing session is not established, dropping session...", message.MessageType, mode);

			try {
				transport.disconnect(sessionEndPoint);
			} catch (Exception ignored) {
			}
			((RtmpMessageMedia) message).MediaData.Release();
			return;
		}

		try {
			messageStream.ProcessMediaData((RtmpMessageMedia) message);

			// The first processed media in server mode arms the receive hand-off that onReceived
			// completes; the lock is the one onReceived holds.
			if (mode == Mode.Server && routeReceiveEventState == 0) {
				synchronized (receivedPackets) {
					routeReceiveEventState = 1;
				}
			}
		} catch (CriticalStreamException e) {
			FileLog.Loge("RtmpSession", e.getMessage());

			try {
				transport.disconnect(sessionEndPoint);
			} catch (Exception ignored) {
			}
		} catch (Exception e) {
			FileLog.Loge("RtmpSession", "Failed to process media data: %s", e.toString());
		}

		((RtmpMessageMedia) message).MediaData.Release();
	}

	/*
	 * Incoming command response processing.
	 */

	private void ProcessCommandResult(RtmpMessage message) throws Exception {
		// Handles _result for Client and Publisher, gated on parser.State because the connect
		// reply arrives while the session state is still ConnectingToApplication. Unregistered
		// transaction ids are logged and ignored. A handled id is removed at the end, except on
		// paths that disconnect and return early.
		if (parser.State != RtmpSessionState.Active) {
			FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...", message.MessageType, state);

			try {
				transport.disconnect(sessionEndPoint);
			} catch (Exception ignored) {
			}
			return;
		}

		if (mode == Mode.Server) {
			FileLog.Loge("RtmpSession", "Command %s is unexpected in mode %s, dropping session...", message.MessageType, mode);

			try {
				transport.disconnect(sessionEndPoint);
			} catch (Exception ignored) {
			}
			return;
		}

		RtmpMessageCommand resConnect = (RtmpMessageCommand) message;
		if (!expectingTransactions.containsKey(resConnect.TransactionId)) {
			FileLog.Loge("RtmpSession", "Command %s unexpected transaction %d", message.MessageType, resConnect.TransactionId);
			return;
		}

		switch (expectingTransactions.get(resConnect.TransactionId)) {
			case CommandNetConnectionConnect:
				if (resConnect.Parameters.size() >= 2 && resConnect.Parameters.get(1) instanceof RtmpAmfObject) {
					RtmpAmfObject infoObj = (RtmpAmfObject) resConnect.Parameters.get(1);
					if (infoObj.Strings.containsKey("code") && infoObj.Strings.get("code").equals("NetConnection.Connect.Success")) {
						FileLog.Logd("RtmpSession", "Received successful result for command %s", expectingTransactions.get(resConnect.TransactionId));

						state = RtmpSessionState.Active;

						boolean isSRS = false;
						// A server naming itself with srs_sig or srs_server in the data object is
						// marked PeerType.OSSRS.
						if (infoObj.Objects.containsKey("data")) {
							RtmpAmfObject dataObj = infoObj.Objects.get("data");

							if (dataObj.Strings.containsKey("srs_sig") || dataObj.Strings.containsKey("srs_server")) {
								isSRS = true;
							}
						}

						if (isSRS) {
							FileLog.Logd("RtmpSession", "Detected OSSRS server");

							peerType = PeerType.OSSRS;
						}

						switch (mode) {
							// Client mode creates one stream for the configured name and sends
							// createStream at once; it enters publishProcessingQueue first so the
							// createStream result finds it.
							case Client:
								parser.Encode(new RtmpMessageWindowAckSize(sendAckWindowSize), ourChunkSize);

								// The id given here is provisional; the createStream result
								// overwrites MessageStreamId.
								RtmpMessageStream messageStream = new RtmpMessageStream(1);
								messageStream.FullPublishNameWithPars = streamNameWithPars;
								messageStream.FullPublishName = streamName;
								messageStream.PublishName(streamName);
								messageStream.publisherSession(publisherSession);
								messageStream.encrypter(encrypter);
								publishProcessingQueue.put(messageStream);

								PublishNewMessageStream(messageStream);
								break;
							case Publisher:
								// Set before encoding, so the SetChunkSize message itself is
								// encoded with 1024; Publisher streams are created later through
								// Publish().
								ourChunkSize = 1024;
								RtmpMessageSetChunkSize chunkSize = new RtmpMessageSetChunkSize(ourChunkSize);
								parser.Encode(chunkSize, ourChunkSize);
								FileLog.Logd("RtmpSession", "Sending SetChunkSize, size %d", ourChunkSize);
								break;
							default:
								break;
						}
					} else {
						String code = (infoObj.Strings.containsKey("code")) ? infoObj.Strings.get("code") : "";

						// A rejection with a description goes to ProcessAuthentication, which
						// always throws, so the log and disconnect below run only for other codes.
						if (infoObj.Strings.containsKey("code") && infoObj.Strings.containsKey("description")) {
							final String description = infoObj.Strings.get("description");
							if (code.equals("NetConnection.Connect.Rejected")) {
								ProcessAuthentication(description);
							}
						}

						FileLog.Loge("RtmpSession", "Command %s unexpected result code %s", message.MessageType, code);

						try {
							transport.disconnect(sessionEndPoint);
						} catch (Exception ignored) {
						}
						return;
					}
				} else {
					FileLog.Loge("RtmpSession", "Command %s received unexpected/corrupted parameters", message.MessageType);

					try {
						transport.disconnect(sessionEndPoint);
					} catch (Exception ignored) {
					}
					return;
				}
				break;
			case CommandNetConnectionCreateStream:
				if (resConnect.Parameters.size() >= 2 && (resConnect.Parameters.get(1) instanceof Double)) {
					FileLog.Logd("RtmpSession", "Received successful result for command %s", expectingTransactions.get(resConnect.TransactionId));

					int messageStreamId = (int) (double) ((Double) resConnect.Parameters.get(1));

					FileLog.Logd("RtmpSession", "Created new message stream %d", messageStreamId);

					// Pairs the result with the oldest stream awaiting creation; the peer's id
					// becomes its message stream id and it gets a fresh chunk stream id.
					RtmpMessageStream messageStream = publishProcessingQueue.poll();
					messageStream.MessageStreamId = messageStreamId;
					messageStream.ChunkStreamId = chunkStreamCounter++;
					messageStream.Registered = true;

					parser.RegisterMessageStream(messageStreamId);
					messageStreams.put(messageStreamId, messageStream);

					switch (mode) {
						// Sends publish with the full name, query included, as live; its
						// transaction is not registered.
						case Publisher:
							List<Object> params1 = new ArrayList<Object>();
							params1.add(new RtmpAmfNull());
							params1.add(messageStream.FullPublishNameWithPars);
							params1.add("live");

							RtmpMessageCommand publishCommand = new RtmpMessageCommand("publish", sendTransactionId++, params1);
							publishCommand.ChunkStreamId = messageStream.ChunkStreamId;
							publishCommand.MessageStreamId = messageStreamId;
							parser.Encode(publishCommand, ourChunkSize);

							FileLog.Logd("RtmpSession", "Sending publish for %s", messageStream.FullPublishNameWithPars);
							break;
						// Sends getStreamLength, then play with a start of -2000, then
						// SetBufferLength of 3000 ms for the new stream.
						case Client:
							List<Object> params2 = new ArrayList<Object>();
							params2.add(new RtmpAmfNull());
							params2.add(messageStream.FullPublishNameWithPars);

							expectingTransactions.put(sendTransactionId, RtmpIntMessageType.CommandNetStreamGetStreamLength);
							RtmpMessageCommand getStreamLengthCommand = new RtmpMessageCommand("getStreamLength", sendTransactionId++, params2);
							getStreamLengthCommand.ChunkStreamId = messageStream.ChunkStreamId;
							getStreamLengthCommand.MessageStreamId = messageStreamId;
							parser.Encode(getStreamLengthCommand, ourChunkSize);

							FileLog.Logd("RtmpSession", "Sending getStreamLength for %s", messageStream.FullPublishNameWithPars);

							List<Object> params3 = new ArrayList<Object>();
							params3.add(new RtmpAmfNull());
							params3.add(messageStream.FullPublishNameWithPars);
							params3.add(-2000);

							RtmpMessageCommand playCommand = new RtmpMessageCommand("play", sendTransactionId++, params3);
							playCommand.ChunkStreamId = messageStream.ChunkStreamId;
							playCommand.MessageStreamId = messageStreamId;
							parser.Encode(playCommand, ourChunkSize);

							FileLog.Logd("RtmpSession", "Sending play for %s", messageStream.FullPublishNameWithPars);

							parser.Encode(new RtmpMessageUserControl(RtmpMessageUserControl.EventTypeSetBufferLength, messageStreamId, 3000L), ourChunkSize);
							break;
						default:
							break;
					}
				} else {
					FileLog.Loge("RtmpSession", "Command %s received unexpected/corrupted parameters", message.MessageType);

					try {
						transport.disconnect(sessionEndPoint);
					} catch (Exception ignored) {
					}
					return;
				}
				break;
			case CommandNetStreamGetStreamLength:
				if (resConnect.Parameters.size() >= 2 && (resConnect.Parameters.get(1) instanceof Double)) {
					double duration = (double) ((Double) resConnect.Parameters.get(1));

					FileLog.Logd("RtmpSession", "Received successful result for command %s: %f", expectingTransactions.get(resConnect.TransactionId), duration);

					// Any nonzero length means recorded content, which is refused.
					if (duration != 0) {
						FileLog.Loge("RtmpSession", "VOD streams are not supported", message.MessageType);

						try {
							transport.disconnect(sessionEndPoint);
						} catch (Exception ignored) {
						}
						return;
					}
				} else {
					FileLog.Loge("RtmpSession", "Command %s received unexpected/corrupted parameters", message.MessageType);

					try {
						transport.disconnect(sessionEndPoint);
					} catch (Exception ignored) {
					}
					return;
				}
				break;
			default:
				FileLog.Logd("RtmpSession", "Received result for command %s", expectingTransactions.get(resConnect.TransactionId));
				break;
		}

		expectingTransactions.remove(resConnect.TransactionId);
	}

	/*
	 * Incoming command error processing.
	 */

	private void ProcessCommandError(RtmpMessage message) throws Exception {
		// Any _error for a registered transaction disconnects. For a rejected connect with code
		// and description, ProcessAuthentication runs first and always throws, so the session ends
		// through the run loop instead.
		if (parser.State != RtmpSessionState.Active) {
			FileLog.Loge("RtmpSession", "Command %s, wrong state %s, dropping session...", message.MessageType, state);

			try {
				transport.disconnect(sessionEndPoint);
			} catch (Exception ignored) {
			}
			return;
		}

		if (mode == Mode.Server) {
			FileLog.Loge("RtmpSession", "Command %s is unexpected in mode %s, dropping session...", message.MessageType, mode);

			try {
				transport.disconnect(sessionEndPoint);
			} catch (Exception ignored) {
			}
			return;
		}

		RtmpMessageCommand resError = (RtmpMessageCommand) message;
		if (!expectingTransactions.containsKey(resError.TransactionId)) {
			FileLog.Loge("RtmpSession", "Command %s unexpected transaction %d", message.MessageType, resError.TransactionId);
			return;
		}

		if (expectingTransactions.get(resError.TransactionId) == RtmpIntMessageType.CommandNetConnectionConnect &&
				(resError.Parameters.size() >= 2 && resError.Parameters.get(1) instanceof RtmpAmfObject)) {

			RtmpAmfObject infoObj = (RtmpAmfObject) resError.Parameters.get(1);

			if (infoObj.Strings.containsKey("code") && infoObj.Strings.containsKey("description")) {
				final String code = infoObj.Strings.get("code");
				final String description = infoObj.Strings.get("description");

				if (code.equals("NetConnection.Connect.Rejected")) {
					ProcessAuthentication(description);
				}
			}
		}

		FileLog.Loge("RtmpSession", "Command %s, transaction %d failed, dropping session...", message.MessageType, resError.TransactionId);

		try {
			transport.disconnect(sessionEndPoint);
		} catch (Exception ignored) {
		}
	}

	/*
	 * Release all message streams.
	 */

	private void ReleaseMessageStreams() {
		// Exceptions from one stream are ignored so the rest still close; the map is empty
		// afterwards.
		for (RtmpMessageStream stream : messageStreams.values()) {
			try {
				stream.close();
			} catch (Exception ex) {
			}
		}
		messageStreams.clear();
	}

	/*
	 * Create new message stream and publish to server.
	 */

	private void PublishNewMessageStream(RtmpMessageStream stream) throws Exception {
		// Needs control stream 0, which exists only after a successful handshake, and throws
		// otherwise so the run loop ends the session. Publisher mode sends releaseStream and
		// FCPublish for the stream's full name before createStream, all on the control stream's
		// channel. Only createStream is registered, so its _result pairs with the head of
		// publishProcessingQueue.
		FileLog.Logd("RtmpSession", "Creating new message stream...");

		Integer controlMessageStreamId = 0;
		if (!messageStreams.containsKey(controlMessageStreamId)) {
			FileLog.Loge("RtmpSession", "Control message stream not found, dropping session...");

			throw new Exception("Control message stream not found");
		}

		RtmpMessageStream controlMessageStream = messageStreams.get(controlMessageStreamId);

		if (mode == Mode.Publisher) {
			List<Object> params1 = new ArrayList<Object>();
			params1.add(new RtmpAmfNull());
			params1.add(stream.FullPublishNameWithPars);

			RtmpMessageCommand releaseStream = new RtmpMessageCommand("releaseStream", sendTransactionId++, params1);
			releaseStream.ChunkStreamId = controlMessageStream.ChunkStreamId;
			releaseStream.MessageStreamId = controlMessageStream.MessageStreamId;
			parser.Encode(releaseStream, ourChunkSize);

			FileLog.Logd("RtmpSession", "Sending releaseStream");

			List<Object> params2 = new ArrayList<Object>();
			params2.add(new RtmpAmfNull());
			params2.add(stream.FullPublishNameWithPars);

			RtmpMessageCommand FCPublish = new RtmpMessageCommand("FCPublish", sendTransactionId++, params2);
			FCPublish.ChunkStreamId = controlMessageStream.ChunkStreamId;
			FCPublish.MessageStreamId = controlMessageStream.MessageStreamId;
			parser.Encode(FCPublish, ourChunkSize);

			FileLog.Logd("RtmpSession", "Sending FCPublish");
		}

		List<Object> params3 = new ArrayList<Object>();
		params3.add(new RtmpAmfNull());

		expectingTransactions.put(sendTransactionId, RtmpIntMessageType.CommandNetConnectionCreateStream);
		RtmpMessageCommand createStream = new RtmpMessageCommand("createStream", sendTransactionId++, params3);
		createStream.ChunkStreamId = controlMessageStream.ChunkStreamId;
		createStream.MessageStreamId = controlMessageStream.MessageStreamId;
		parser.Encode(createStream, ourChunkSize);

		FileLog.Logd("RtmpSession", "Sending createStream");
	}

	/**
	 * Builds the authenticated app string from data a previous rejection stored in credentials.
	 * The first hash is MD5 over user, salt and password, Base64 encoded. The second is MD5 over
	 * that text, the opaque value or else the challenge, and a new random client challenge, also
	 * Base64 encoded. The result adds authmod, user, the client challenge, the response and any
	 * opaque to the app name.
	 */
	private String GenerateAdobeAuthenticationResponse() throws Exception {
		String response = null;
		{
			// Sizes use String.length(), which equals the byte count because every string here is
			// encoded as US-ASCII, one byte per char.
			byte[] hashInput = new byte[credentials.UserId.length() + credentials.UserPassword.length() + credentials.SaltLength];
			int offset = 0;

			System.arraycopy(credentials.UserId.getBytes("US-ASCII"), 0, hashInput, offset, credentials.UserId.length());
			offset += credentials.UserId.length();

			System.arraycopy(credentials.Salt, 0, hashInput, offset, credentials.SaltLength);
			offset += credentials.SaltLength;

			System.arraycopy(credentials.UserPassword.getBytes("US-ASCII"), 0, hashInput, offset, credentials.UserPassword.length());

			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(hashInput);
			String challengeBase64 = Base64.encodeToString(md5.digest(), Base64.NO_WRAP);

			Random rnd = new Random();
			long rs = rnd.nextLong();
			// %08X prints the random long as at least 8 uppercase hex digits; a negative value
			// prints as its 64-bit two's complement, giving 16 digits.
			final String challenge2 = String.format("%08X", rs);

			// Opaque takes precedence over challenge; with neither, the second hash covers only
			// the Base64 text and the client challenge.
			byte[] challengeInput = new byte[challengeBase64.length() + challenge2.length() + (credentials.OpaqueLength > 0 ? credentials.OpaqueLength : (credentials.ChallengeLength > 0 ? credentials.ChallengeLength : 0))];
			offset = 0;

			System.arraycopy(challengeBase64.getBytes("US-ASCII"), 0, challengeInput, offset, challengeBase64.length());
			offset += challengeBase64.length();

			if (credentials.OpaqueLength > 0) {
				System.arraycopy(credentials.Opaque, 0, challengeInput, offset, credentials.OpaqueLength);
				offset += credentials.OpaqueLength;
			} else if (credentials.ChallengeLength > 0) {
				System.arraycopy(credentials.Challenge, 0, challengeInput, offset, credentials.ChallengeLength);
				offset += credentials.ChallengeLength;
			}

			System.arraycopy(challenge2.getBytes("US-ASCII"), 0, challengeInput, offset, challenge2.length());

			MessageDigest md51 = MessageDigest.getInstance("MD5");
			md51.update(challengeInput);
			String hashedResponse = Base64.encodeToString(md51.digest(), Base64.NO_WRAP);

			response = "";
			response += String.format("%s?authmod=%s&user=%s&challenge=%s&response=%s",
					application, credentials.AuthenticationMode, credentials.UserId, challenge2, hashedResponse);
			if (credentials.OpaqueLength > 0) {
				response += String.format("&opaque=%s", new String(credentials.Opaque, 0, credentials.OpaqueLength, "US-ASCII"));
			}
		}
		return response;
	}

	/**
	 * Reads a connect rejection's description and always ends by throwing, so the run loop
	 * disconnects. On the paths that can continue, it first sets AuthenticationInProgress and
	 * stores data in credentials for the next connect attempt. The description splits on " : ":
	 * the second part is the challenge text and the third, if present, the opaque parameter
	 * string.
	 */
	private void ProcessAuthentication(String description) throws Exception {
		String challenge = "";
		String opaque = "";

		// For a : b : c the challenge is b and the opaque text c; with one separator everything
		// after it is the challenge.
		int pos1 = description.indexOf(" : ");
		if (pos1 >= 0) {
			int pos2 = description.indexOf(" : ", pos1 + 1);
			if (pos2 >= 0) {
				description.substring(0, pos1);
				challenge = description.substring(pos1 + 3, pos2);
				opaque = description.substring(pos2 + 3, description.length());
			} else {
				description.substring(0, pos1);
				challenge = description.substring(pos1 + 3, description.length());
				opaque = "";
			}
		}

		String authentication = "adobe";

		// The authmod value ends at the first space, ], ; or : after it, or at the text's end; an
		// empty value keeps the default mode. Example: [ authmod=x ] yields x.
		int start = challenge.indexOf("authmod=");
		if (start >= 0) {
			start += 8;

			int end = challenge.indexOf(' ', start);

			int end1 = challenge.indexOf(']', start);
			if (end1 > 0 && (end1 < end || end < 0)) {
				end = end1;
			}

			int end2 = challenge.indexOf(';', start);
			if (end2 > 0 && (end2 < end || end < 0)) {
				end = end2;
			}

			int end3 = challenge.indexOf(':', start);
			if (end3 > 0 && (end3 < end || end < 0)) {
				end = end3;
			}

			if (end < 0) {
				end = challenge.length();
			}

			authentication = "adobe";
			if (start != end) {
				authentication = challenge.substring(start, end);
			}
		}

		if (!authentication.equals("adobe")) {
			throw new Exception("Unsupported authentication method");
		}

		// First round: the server asks for authentication, so the mode is stored and the next
		// connect carries authmod and user.
		if (challenge.indexOf("code=403 need auth") >= 0) {
			credentials.AuthenticationMode = authentication;
			state = RtmpSessionState.AuthenticationInProgress;

			throw new Exception("Server requires authentication");
		}

		// On later rounds the server must name the mode that was sent.
		if (!authentication.equals(credentials.AuthenticationMode)) {
			throw new Exception("Inconsistent authentication method");
		}

		if (opaque.length() > 0) {
			String reason = "";

			// Parameters follow a leading separator and are delimited by '&'
			int end;
			// Each step skips one separator char, so the leading ? and the & before each pair are
			// dropped. Example: ?reason=needauth&salt=s1 gives reason needauth and salt s1, copied
			// into credentials.Salt with SaltLength 2.
			for (int pos = 0; pos < opaque.length(); pos = end) {
				pos++;
				end = opaque.indexOf('&', pos);
				if (end < 0) {
					end = opaque.length();
				}

				String key = opaque.substring(pos, end);
				String value = "";

				int colon = key.indexOf('=');
				if (colon >= 0) {
					value = key.substring(colon + 1, key.length());
					key = key.substring(0, colon);
				}

				if (key.equals("salt")) {
					credentials.SaltLength = copyAuthenticationValue(value, credentials.Salt);
				} else if (key.equals("challenge")) {
					credentials.ChallengeLength = copyAuthenticationValue(value, credentials.Challenge);
				} else if (key.equals("opaque")) {
					credentials.OpaqueLength = copyAuthenticationValue(value, credentials.Opaque);
				} else if (key.equals("reason")) {
					reason = value;
				}
			}

			// Any reason other than needauth is a final failure reported by its message; needauth
			// falls through, and with a salt stored the next connect builds a full response.
			if (!reason.equals("needauth")) {
				if (reason.equals("authfailed")) {
					throw new Exception("Incorrect username or password");
				} else if (reason.equals("nosuchuser")) {
					throw new Exception("Incorrect username");
				} else {
					throw new Exception("Unexpected authentication failure: " + reason);
				}
			}
		}

		// Also reached when the description has no opaque part.
		state = RtmpSessionState.AuthenticationInProgress;
		throw new Exception("Extended authentication");
	}

	/**
	 * Copies the ASCII bytes of value to the start of target and returns their count; a null
	 * target or a value longer than target throws, and bytes past the count keep their old
	 * content.
	 */
	private int copyAuthenticationValue(String value, byte[] target) throws Exception {
		byte[] bytes = value.getBytes("US-ASCII");
		if (target == null || bytes.length > target.length) {
			throw new Exception("Authentication parameter is too long");
		}
		System.arraycopy(bytes, 0, target, 0, bytes.length);
		return bytes.length;
	}

	/**
	 * Called on the worker thread with the new RtmpPublisherSource or RtmpClientSink,
	 * synchronously and before the caller checks accept().
	 */
	private void onClientModeDetermined(Object sender) {
		if (!listeners.isEmpty()) {
			for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
				((RtmpSession.EventListener)e.nextElement()).clientModeDetermined(this, sender);
			}
		}
	}

	/**
	 * Implemented by code that wants each media session a server-side session creates; the session
	 * itself is passed as sender.
	 */
	public interface EventListener {
		public void clientModeDetermined(RtmpSession sender, Object mediaSession);
	}

	public void addEventListener(RtmpSession.EventListener listener) {
		listeners.addElement(listener);
	}

	public void removeEventListener(RtmpSession.EventListener listener) {
		listeners.removeElement(listener);
	}
}
