/*
 * Plays a live RTMP stream on an Android SurfaceView, either pulling it from an RTMP URI through
 * an RtmpClient or listening to a caller-supplied publisher source. Setters are accepted only
 * while stopped. play() builds the LivePlayer, hooks a MediaEventListener onto the source that
 * gathers stream descriptions and forwards samples, and starts a watchdog thread running
 * mainRoutine. That thread checks the client every 100 ms and rebuilds it through restart() with a
 * doubling back-off. stop() or close() clears isPlaying so the watchdog ends, then stopPlayback
 * joins it and tears down the client, the player and the stream list.
 */
package com.galleno.rtmp;

import android.graphics.Rect;
import android.view.SurfaceView;

import com.galleno.common.FileLog;
import com.galleno.common.MediaType;
import com.galleno.common.PacketBuffer;
import com.galleno.media.MediaEventListener;
import com.galleno.network.INetworkSource;
import com.galleno.player.LivePlayer;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class RtmpToPlayerProxy {
	
	// Constants
	private final int MaxReconnectionIntervalMs = 10 * 1000;

	private String uri = null;
	private RtmpClient rtmpClient = null;
	private LivePlayer player = null;
	private final ReentrantLock lock = new ReentrantLock();
	private boolean disposed = false;
	
	private boolean error = false;
	/**
	 * Time of the last successful client creation; once 60 s have passed since it, mainRoutine
	 * resets the back-off to 1000 ms.
	 */
	private long lastConnected = System.currentTimeMillis();
	/**
	 * Set only when the client is seen in the Error state; its starting value of 0 means the first
	 * restart is not delayed.
	 */
	private long lastDisconnected = 0;
	/**
	 * Minimum gap between a recorded disconnect and the next reconnect attempt, doubled after each
	 * attempt that passes the check: 1000, 2000, 4000, 8000, then capped at 10000 ms instead of
	 * 16000.
	 */
	private int currentReconnectionIntervalMs = 1000;
	
	private SurfaceView playbackSurface = null;
	private Rect playbackSurfaceRect = null;
	private Vector listeners = new Vector();	
	/**
	 * Written under the lock but read without it by the watchdog loop, hence volatile.
	 */
	private volatile boolean isPlaying = false;
	private long created = System.currentTimeMillis();
	private Thread mainThread = null;
	/**
	 * Either supplied by the caller before play() or created in startPlayback or restart();
	 * cleared on every restart and stop.
	 */
	private INetworkSource publisherSession = null;		
	/**
	 * Indexed by stream index, with null marking a stream whose description has not arrived yet.
	 * It is guarded by its own monitor rather than the main lock.
	 */
	private ArrayList<StreamDataInt> streams = new ArrayList<StreamDataInt>();
	private MediaEventListener mediaListener = null;
	
	public RtmpToPlayerProxy() {
		
	}
	
	@Override
	protected void finalize() throws Throwable {
		// An unclosed proxy runs the same shutdown as close() when it is collected.
		close();
	}
	
	/**
	 * Clears isPlaying under the lock before stopPlayback so the watchdog loop can end and the
	 * join returns. Unlike stop(), it runs the teardown and sends onStopped even when playback was
	 * not active, and any exception from the teardown is swallowed.
	 */
	public void close() {
		lock.lock();
		try {
			
			// Stop playing
			isPlaying = false;
		} finally {
			lock.unlock();
		}
		try {
			// stopPlayback waits for the main thread, so it is called without the lock held.
			stopPlayback();
		} catch(Exception ex) {
		}
		lock.lock();
		try {
			
			// Deallocate
			disposed = true;
			
		} catch(Exception ex) {
			
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * A second call while playing does nothing. A missing surface, a missing rectangle, or neither
	 * URI nor publisher session raises IllegalArgumentException before isPlaying is set, so a
	 * failed call leaves the proxy stopped.
	 */
	public void play() {
		
		lock.lock();
		try {
			if (isPlaying)
				return;
			
			// Check parameters
			if (playbackSurface == null) {
				throw new IllegalArgumentException("Playback surface is not set");
			}
			if (playbackSurfaceRect == null) {
				throw new IllegalArgumentException("Playback surface outer rectangle is not set");
			}
			// An empty URI counts as unset, so a caller-supplied publisher session is then
			// required.
			if ((uri == null || uri.isEmpty()) && publisherSession == null) {
				throw new IllegalArgumentException("RTMP URI or publisher session must be set");
			}
			
			// Set playing
			isPlaying = true;
				
			// Start playback
			new Thread(new Runnable() {
				@Override
				public void run() {
					startPlayback();
				}
			}).run();
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Acts only when playing, and clears the flag before the teardown so mainRoutine's loop ends.
	 */
	public void stop() {
		lock.lock();
		try {
			if (!isPlaying)
				return;
			
			// Set stopped
			isPlaying = false;
		} finally {
			lock.unlock();
		}
		// stopPlayback waits for the main thread, so it is called without the lock held.
		stopPlayback();
	}

	public String rtmpUri() {
		lock.lock();
		String uri = this.uri;
		lock.unlock();
		
		return uri;
	}
	
	/**
	 * This and the other setters throw IllegalStateException while playing, since startPlayback
	 * has already built the player and client from these values and mainRoutine keeps reading uri.
	 */
	public void rtmpUri(String uri) {
		lock.lock();
		try {
			if (isPlaying)
				throw new IllegalStateException("Value can't be changed after the playback started");
				
			this.uri = uri;
		} finally {
			lock.unlock();
		}
	}
	
	public INetworkSource publisherSession() {
		lock.lock();
		INetworkSource publisherSession = this.publisherSession;
		lock.unlock();
		return publisherSession;
	}
	
	/**
	 * A source given here is used instead of creating one; when a URI is also set, it must be an
	 * RtmpPublisherSource because startPlayback casts it for the RtmpClient.
	 */
	public void publisherSession(INetworkSource publisherSession) {
		
		lock.lock();
		try {
			if (isPlaying)
				throw new IllegalStateException("Value can't be changed after the playback started");
			
			this.publisherSession = publisherSession;
		} finally {
			lock.unlock();
		}
	}
	
	public SurfaceView playbackSurface() {
		lock.lock();
		SurfaceView surface = playbackSurface;
		lock.unlock();
		
		return surface;
	}
	
	public void playbackSurface(SurfaceView surface) {
		lock.lock();
		try {
			if (isPlaying)
				throw new IllegalStateException("Value can't be changed after the playback started");
			
			playbackSurface = surface;
		} finally {
			lock.unlock();
		}
	}
	
	public Rect playbackSurfaceRect() {
		lock.lock();
		Rect rect = playbackSurfaceRect;
		lock.unlock();
		return rect;
	}
	
	public void playbackSurfaceRect(Rect rect) {
		lock.lock();
		try {
			if (isPlaying)
				throw new IllegalStateException("Value can't be changed after the playback started");
			
			playbackSurfaceRect = rect;
		} finally {
			lock.unlock();
		}
	}

	// Event notifications
	public interface EventListener {
		void onStarted();
		void onStopped();
		void onError(String message);
	}		

	public void addEventListener(EventListener listener) {
		listeners.addElement(listener);		
	}		
	
	// Internal procedures
	private void startPlayback() {
		
		try {
			// Acquire lock
			lock.lock();
			try {
				
				// Create player
				player = new LivePlayer(playbackSurface, playbackSurfaceRect);
				
				// Check publisher session - create internal source if it not set
				if (publisherSession == null)
				{
					publisherSession = new RtmpPublisherSource();
				}
				
				// Subscribe to media events
				mediaListener = new MediaEventListener() {
					@Override
					public void onNewStream(Object sender, int streamIndex, int totalStreams, MediaType mediaType) {
						
						// Not the main lock: it is held while rtmpClient.close() waits for the thread
						// that delivers these callbacks.
						synchronized (streams) {
							// Ensure we have enough space for the new stream
							while (streams.size() < totalStreams) {
								streams.add(null);
							}
							
							// Set stream meta-data							
							streams.set(streamIndex, new StreamDataInt(streamIndex, mediaType));
							
							// Check whether all streams are set
							boolean allSet = true;							
							for(StreamDataInt sd : streams) {
								if (sd == null) {
									allSet = false;
									break;
								}
							}
							
							// Check if all streams are set - initialize player
							if (allSet && player != null) {
								// Example: with totalStreams 2 and stream 1 described first, the
								// list is [null, s1] and nothing is forwarded; when stream 0
								// arrives both go to the player in index order. Any later
								// description repeats the forwarding of the full set.
								for(StreamDataInt sd : streams) {
									player.onNewStream(this, sd.index, streams.size(), sd.mediaType);
								}
							}
						}																						
					}
					
					@Override
					public void onNewSample(Object sender, PacketBuffer sample) {
						synchronized (streams) {
							// Samples whose index is past the slots created so far are dropped; a
							// sample for a slot still null passes, since only the list size is
							// checked.
							if (sample.StreamIndex < streams.size()) {
								if (player != null)
									player.onNewSample(this, sample);
							}
						}
					}
				};
				publisherSession.addMediaEventListener(mediaListener);
				
				// Create RTMP client?
				if (uri != null && uri.length() != 0) {
					// The client connects before the watchdog starts, so mainRoutine finds it on
					// its first pass.
					rtmpClient = new RtmpClient(uri, (RtmpPublisherSource)publisherSession);
					rtmpClient.Connect();
				}
				
				// Start main thread
				mainThread = new Thread(new Runnable() {
					@Override
					public void run() {
						mainRoutine();
					}
				});
				mainThread.start();				
				
			} finally {
				lock.unlock();
			}

			// Notify about initialization completed
			if (!listeners.isEmpty()) {
				Enumeration iter = listeners.elements();
				while(iter.hasMoreElements()) {
					((EventListener)iter.nextElement()).onStarted();
				}
			}
			
		} catch(Exception ex) {
			// Notify about error
			if (!listeners.isEmpty()) {
				Enumeration iter = listeners.elements();
				while(iter.hasMoreElements()) {
					((EventListener)iter.nextElement()).onError(ex.toString());
				}
			}
		}
	}
	
	/**
	 * Then, under the lock, it closes the client, closes the player inside the streams monitor,
	 * clears the source and the stream list, and notifies onStopped only after releasing the lock.
	 * The first join returns only once isPlaying is false, so callers must clear the flag first.
	 */
	private void stopPlayback() {
		// Wait for the main thread without holding the lock, since mainRoutine takes it
		Thread thread;
		lock.lock();
		try {
			thread = mainThread;
		} finally {
			lock.unlock();
		}
		if (thread != null) {
			try {
				thread.join();
			} catch(Exception ex) {
			}
		}
		// Acquire lock
		lock.lock();
		try {

			// Stop main thread
			if (mainThread != null) {
				try {
					// Normally the earlier join has already waited for the thread and this one
					// returns at once; the reference is cleared only when the join completes
					// without exception.
					mainThread.join();
					mainThread = null;					
				} catch(Exception ex) {
					
				}
			}
			
			// Disconnect RTMP client?
			if (rtmpClient != null) {
				rtmpClient.close();
				rtmpClient = null;
			}
			
			// Taking the streams monitor here waits for any media callback in progress and makes
			// later callbacks see player as null.
			synchronized (streams) {
				// Close player
				try {
					if (player != null) {
						player.close();
						player = null;
					}
				} catch(Exception ex) {
					FileLog.Loge("RtmpToPlayerProxy", "Failed to stop player: " + ex.toString());
					
					ex.printStackTrace();
					// The reference is dropped even when close failed, so the next start builds a
					// fresh player.
					player = null;
				}
				
				// Clear state
				publisherSession = null;
				streams.clear();
			}
		} finally {
			lock.unlock();
		}
		
		// Notify about stopped event
		if (!listeners.isEmpty()) {
			Enumeration iter = listeners.elements();
			while(iter.hasMoreElements()) {
				((EventListener)iter.nextElement()).onStopped();
			}
		}		
	}
	
	/**
	 * Index and cloned media type of one stream, as recorded by onNewStream.
	 */
	private class StreamDataInt {
		public int index;
		public MediaType mediaType;
		
		public StreamDataInt(int index, MediaType mediaType) {
			this.index = index;
			this.mediaType = mediaType.clone();
		}
	}
	
	/**
	 * Without a URI the loop only sleeps until isPlaying is cleared. With one, a missing client,
	 * left by a failed or delayed restart, triggers restart at once, while a client in Error first
	 * records the disconnect time; other states are left alone. Exceptions are logged and the loop
	 * carries on.
	 */
	private void mainRoutine() {
		
		while(isPlaying) {
			
			lock.lock();
			try {
				
				// Check if RTMP URI was set
				if (uri != null && uri.length() != 0) {
				
					// Check if RTMP client was created
					if (rtmpClient == null) {
						restart();
					} else {
						
						// Check status of client
						switch(rtmpClient.CurrentState()) {
							case Active:
								break;
								
							case Error:
								
								// Remember disconnection time
								lastDisconnected = System.currentTimeMillis();
								restart();
								break;
						}
						
						// Reset re-connection interval
						if (System.currentTimeMillis() - lastConnected >= 60 * 1000) {
							currentReconnectionIntervalMs = 1000;
						}
						
					}
				}
			} catch(Exception ex) {
				FileLog.Loge("RtmpToPlayerProxy", "Main loop exception: " + ex.toString());
				ex.printStackTrace();
			} finally {
				lock.unlock();
			}
			
			// Wait
			try {Thread.sleep(100);} catch(Exception ex) {}
		}
	}
	
	/**
	 * Called with the lock held from mainRoutine. It always discards the old client, source and
	 * stream list, but connects only when enough time has passed since the last recorded
	 * disconnect; otherwise rtmpClient stays null so the next pass tries again.
	 */
	private void restart() {
		// Delete previous RTMP client
		if (rtmpClient != null) {
			try {rtmpClient.close();} catch(Exception ex) {FileLog.Loge("RtmpToPlayerProxy", "Failed to close RTMP client gracefully: " + ex.toString()); }
			rtmpClient = null;
		}
		
		// Clear state
		publisherSession = null;
		synchronized (streams) {
			streams.clear();
		}
		
		// Prevent frequent reconnections
		long ellapsedTicks = (System.currentTimeMillis() - lastDisconnected);
		// Example: disconnect at time T with interval 4000: passes before T+4000 return here; at
		// T+4000 the interval becomes 8000 and a new client is created.
		if (ellapsedTicks < currentReconnectionIntervalMs) {
			return;
		}
		
		// Increase re-connection interval
		currentReconnectionIntervalMs *= 2;
		if (currentReconnectionIntervalMs > MaxReconnectionIntervalMs) {
			currentReconnectionIntervalMs = MaxReconnectionIntervalMs;
		}
		
		// Create client
		try {
			publisherSession = new RtmpPublisherSource();
			publisherSession.addMediaEventListener(mediaListener);
			rtmpClient = new RtmpClient(uri, (RtmpPublisherSource)publisherSession);
			rtmpClient.Connect();
		} catch(Exception ex) {
			FileLog.Loge("RtmpToPlayerProxy", "Failed to create RTMP client: " + ex.toString());
			
			rtmpClient = null;
			return;
		}
		
		lastConnected = System.currentTimeMillis();
	}
}
