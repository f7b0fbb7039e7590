package com.huawei.hotalk.logic.chat;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Used to play the voice comes from recording.
 * 
 */
public final class VoicePlayer {

	private static VoicePlayer instance;

	private static Context appContext = null;

	/**
	 * Queue of pending play requests.
	 */
	private static Queue queue = new LinkedList();

	/**
	 * The audio playback resource
	 */
	private MediaPlayer player;

	/**
	 * The absolute path to the resource being played
	 */
	private String currentPath = null;

	/**
	 * The count of seconds played back for the current audio item
	 */
	int elapsed = 0;

	/**
	 * The total count of seconds of the current audio item
	 */
	int duration = 0;

	/**
	 * Set when the requested clip was already playing, so it is stopped and not started again
	 */
	private boolean restartPending = false;

	/**
	 * Message ID sent to the handler when playback has stopped
	 */
	private final int MSG_RESET = 80;

	/**
	 * Flag for chat message,true is chat message,false isn't chat message.
	 */
	boolean isChatMessage = false;

	/**
	 * Message ID carrying the elapsed playback seconds
	 */
	private final int MSG_PROGRESS = 999;

	TimerTask progressTask;

	Timer progressTimer;

	Handler handler;

	Object currentMedia;

	/**
	 * Class constructor is private.
	 */
	private VoicePlayer() {
		currentPath = null;
		duration = 0;
		elapsed = 0;
		restartPending = false;
		this.handler = new ProgressHandler(this);
	}

	/**
	 * Static accessor
	 *
	 * @return A reference to the class singleton
	 */
	public static VoicePlayer getInstance(Context context) {
		// Created lazily. The application context is refreshed on every call and is later used for
		// toasts and the content resolver.
		if (instance == null) {
			instance = new VoicePlayer();
		}
		appContext = context.getApplicationContext();
		return instance;
	}

	/**
	 * Removes one entry from the play queue. Should be called when queue entries are no longer
	 * necessary.
	 */
	public static void dequeue() {
		// An empty queue is left unchanged. The playback listeners call this when a clip ends or
		// fails.
		synchronized (queue) {
			if (!queue.isEmpty()) {
				queue.poll();
			}
		}
	}

	/**
	 * Stops the current audio playback and the progress timer, and resets the display of the given
	 * message.
	 */
	private void stopPlayback(Object media) {
		// Pending progress messages are removed before MSG_RESET is posted, so no stale countdown
		// arrives after the display is reset.
		if (player != null && player.isPlaying()) {
			player.stop();
		}
		if (progressTask != null) {
			progressTask.cancel();
			progressTask = null;
		}
		if (handler != null && handler.hasMessages(MSG_PROGRESS)) {
			handler.removeMessages(MSG_PROGRESS);
		}
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer.purge();
		}
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(MSG_RESET, media));
		}
		restartPending = false;
	}

	/**
	 * Tells the user the clip can't be played and resets the display.
	 */
	private void showPlayError() {
		Toast.makeText(
				appContext,
				appContext
						.getResources()
						.getString(
								R.string.play_voice_exc),
				Toast.LENGTH_LONG).show();
		handler.sendMessage(handler.obtainMessage(MSG_RESET, currentMedia));
	}

	/**
	 * Removes the queued request and stops its playback, if there is one.
	 */
	public final void stop() {
		if (queue != null) {
			synchronized (queue) {
				try {
					PlayRequest request = null;
					if (!queue.isEmpty()) {
						request = (PlayRequest) queue.poll();
					}
					// With an empty queue nothing is playing from it, so nothing is stopped.
					if (request != null) {
						stopPlayback(currentMedia);
					}
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}

		}
	}

	/**
	 * Starts playback of the voice clip referenced by the given message. Any queued request is
	 * removed and its playback stopped; if it referenced the same clip, playback is not started
	 * again.
	 *
	 * @param object
	 *            the message holding the path to the audio clip
	 */
	public final void play(Object object) {
		Object lastMedia = this.currentMedia;
		this.currentMedia = object;
		if (object instanceof MessageItem) {
			isChatMessage = true;
			// A blank or whitespace-only path returns before the queue is touched. A null path
			// passes this check.
			if (queue == null || (((MessageItem) currentMedia).text != null && ((MessageItem) currentMedia).text
					.trim().equals(""))) {
				return;
			}
		}
		if (object instanceof OutboxMessage) {
			isChatMessage = false;
			if (queue == null || (((OutboxMessage) currentMedia).sid != null && ((OutboxMessage) currentMedia).sid
					.trim().equals(""))) {
				return;
			}
		}
		
		synchronized (queue) {

			try {
				PlayRequest lastRequest = null;
				boolean samePath = false;
				// The queue holds at most one request: the previous one is polled and stopped
				// before a new one is added. Requesting the same path again therefore only stops
				// it.
				if (!queue.isEmpty()) {
					lastRequest = (PlayRequest) queue.poll();
				}

				if (lastRequest != null) {
					if (isChatMessage) {
						samePath = lastRequest.path
								.equals(((MessageItem) currentMedia).text);
					} else {
						samePath = lastRequest.path
								.equals(((OutboxMessage) currentMedia).sid);
					}
					stopPlayback(lastMedia);
				}

				if (!samePath) {
					PlayRequest request = new PlayRequest(this);
					if (isChatMessage) {
						request.path = ((MessageItem) currentMedia).text;
					} else {
						request.path = ((OutboxMessage) currentMedia).sid;
					}
					queue.add(request);

					String thisPath = request.path;

					// All playback shares one global MediaPlayer. reset() returns it to the idle
					// state that setDataSource requires.
					player = GlobalState.mediaPlayer;
					if (player.isPlaying() && currentPath != null) {
						if (currentPath.equals(thisPath)) {
							restartPending = true;
						}

						player.stop();
					} else {
						restartPending = false;
					}

					player.reset();

					if (progressTask != null) {
						progressTask.cancel();
					}
					if (progressTimer != null) {
						progressTimer.cancel();
					}
					handler.sendMessage(handler.obtainMessage(MSG_PROGRESS, Integer.valueOf(0)));

					currentPath = thisPath;

					if (!restartPending) {
						try {
							// Paths under "/data" are opened through a file descriptor, content
							// URIs through the content resolver, and anything else is passed as a
							// path.
							if (currentPath.substring(0, 5).equals("/data")) { // compatible
																				// with
																				// files
																				// store
																				// on
																				// internal
																				// storage
								FileInputStream fis = new FileInputStream(
										new File(currentPath));
								try {
									player.setDataSource(fis.getFD());
								} finally {
									fis.close();
								}
							} else if (currentPath.startsWith("content")) {
								Uri url = Uri.parse(currentPath);
								FileDescriptor descriptor = null;
								ParcelFileDescriptor pfd = null;
								try {
									pfd = appContext
											.getContentResolver()
											.openFileDescriptor(url, "r");
									descriptor = pfd.getFileDescriptor();
								} catch (FileNotFoundException e) {
									e.printStackTrace();
									showPlayError();
									queue.remove(request);
									return;
								}
								try {
									player.setDataSource(descriptor);
								} finally {
									pfd.close();
								}
							} else {
								player.setDataSource(currentPath);
							}

							try {
								// If preparing fails, a toast is shown and the request stays
								// queued without playing.
								player.prepare();
							} catch (IOException ioexc) {
								showPlayError();
								return;
							}
							// Whole seconds, truncated, so a 4500 ms clip gives 4.
							duration = player.getDuration() / 1000;
							// A new Timer is created each time because a cancelled java.util.Timer
							// cannot schedule tasks again.
							progressTimer = new Timer();
							elapsed = 0;
							progressTask = new ProgressTask(this);
							player.setOnCompletionListener(new PlaybackCompletionListener(this));
							player.setOnErrorListener(new PlaybackErrorListener(this));
							player.start();
							// The first tick runs immediately, so the countdown starts at the full
							// duration.
							progressTimer.schedule(progressTask, 0, 1000);
						} catch (IllegalStateException exc) {
							exc.printStackTrace();
						} catch (IOException ioexc) {
							ioexc.printStackTrace();
						}
					}
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}

		}
	}

}
