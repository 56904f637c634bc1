/*
 * An Android activity that shows a track list, plays it through a bound AudioService, and keeps
 * each row's cache and download flags in step with a bound AudioCacheService. In onCreate the
 * playlist is either built directly from resource arrays or requested from the PlaylistManager
 * service, whose replies come back as local broadcasts to PlaylistManagerReceiver. onStart binds
 * both services and registers the receivers, and onStop undoes all of it, so broadcasts are only
 * acted on while the activity is started. Playback reaches the screen through AudioServiceReceiver
 * broadcasts and through refreshSeekBar, which reads the service directly, while most player
 * commands go to the service as intents. Controls reflect the service only while its playlist
 * matches this activity's one, and shuffle and repeat modes are stored in a shared preferences
 * file that takes precedence over the playlist's own values.
 */
package com.ralronix.djbabibumbumbum.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1620814067_239e86391e extends AndromoActivity
implements View.OnClickListener,
		   TrackListAdapter.OnItemClickListener,
		   TrackListAdapter.OnItemContextMenuListener
{
	/**
	 * Keys in the player preferences file; each stores an enum name that getSavedShuffleMode and
	 * getSavedRepeatMode turn back into a mode with valueOf.
	 */
	private static final String PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * File the PlaylistManager service loads and saves this playlist under; it goes into the load,
	 * expand and save intents and into the deferred load intent of the download-then-play action.
	 */
	private static final String PLAYLIST_FILENAME = "Audioplayer_1620814067_239e86391e_playlist.json";

	/**
	 * Both names are handed to the AudioCacheService when it connects: CACHE_FILENAME as its
	 * current file, AUDIO_CACHE_FILENAME as the file it loads when no cache is found.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String AUDIO_CACHE_FILENAME = "Audioplayer_1620814067_239e86391e_cache.dat";

	/**
	 * Age limit passed with a load request, so a saved playlist up to one day old can be reused;
	 * onCreate passes 0 instead while track info is being shown or restored.
	 */
	private static final long PLAYLIST_MAX_AGE = DateUtils.DAY_IN_MILLIS;

	/**
	 * Intent extra naming a track index to start once both the playlist and the service are ready;
	 * an absent extra reads as -1, meaning none.
	 */
	protected static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	private static boolean isEnabled = true;
	// Parent activity
	private static AndromoActivity.ParentChecker parentActivityHelper = new AndromoActivity.ParentChecker();

	// Background color of the music controls
	private int controlsBackgroundColor;
	// Keeps track of the status text
	private String statusText;
	// Interface to the AudioService that implements the audio player
	private AudioService audioService;
	// Receives broadcasts from AudioService - registered only while active
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheServiceConnection on connect and cleared on disconnect or in onStop; it gates
	 * cache syncs from state broadcasts and the unbind in onStop.
	 */
	private boolean cacheServiceBound;
	// Interface to the AudioCacheService
	private AudioCacheService audioCacheService;
	// Receives broadcasts from SetRingtoneService - registered only while active
	private SetRingtoneReceiver setRingtoneReceiver;
	// PlaylistManager results receiver - registered only while active
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Taken in onCreate; every receiver is registered and unregistered through it, so it has to
	 * exist before onStart runs.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The cache sync currently running, if any; syncCache cancels it before starting another, and
	 * onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of dialog 2, the track info dialog: inflated in onCreateDialog, filled in
	 * onPrepareDialog, and read in onSaveInstanceState for its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text, saved only while the dialog is shown, reapplied after
	 * the description is set, and reset to 0 by showTrackInfo for each new item.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the track info dialog; each null or empty one hides its heading, rule and text
	 * there, and all of them survive recreation through the instance state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; it is saved as a parcelable,
	 * and finding it in a restored bundle counts as needing track info.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running metadata task; cancelling the progress dialog or destroying the activity cancels it,
	 * and showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's URI by isNewUrl: a stream whose URI equals it skips the
	 * network query and shows empty metadata. It is kept across recreation in the bundle.
	 */
	volatile String lastBad7Html;
	/**
	 * True when the playlist must come from the PlaylistManager service instead of being built
	 * from resources; it decides loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Asks for track 0 to start once the service and playlist are both ready; onServiceConnected
	 * and refreshPlaylistView act on it and then clear it.
	 */
	private boolean playFirstTrack;
	private boolean retainingInstance;

	/**
	 * Track list, looked up in onCreate; many methods call getAdapter on it without a null check,
	 * so it must exist after onCreate.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action whose expanded action view shows progress; null until the options menu is
	 * created, and null when the menu drops the refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that progress was requested before refreshMenuItem existed, so onCreateOptionsMenu
	 * can start it; saved with the instance state.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists and saved with
	 * the instance state.
	 */
	private boolean needRefreshAction;
	// Indicates that track info is being shown
	boolean showingTrackInfo;
	/**
	 * This activity's playlist; onServiceConnected may replace it with the very object the service
	 * holds when the two match, so changes then reach the service directly.
	 */
	private Playlist playlist;
	// Cache event listener
	private CacheEventListener cacheEventListener;
	/**
	 * Views cached on first lookup by the setters below; onStop clears seekBar and trackTitleText
	 * so they are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	// Radio station index
	int stationIndex = -1;
	// Pending permission request code and track index for setting a sound
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from the podcast preferences on every onStart.
	 */
	private StreamMode streamMode = StreamMode.STREAM;
	/**
	 * Single Toast reused by showToast, created on first use.
	 */
	private Toast toast = null;
	/**
	 * Starting colors until applyThemeColors, called at the end of onCreate and again from
	 * onToolbarSwatchReady, sets them from the theme.
	 */
	private int accentColor = -536870913;
	private int indicatorColor = -536870913;
	// Keeps track of whether the audio service is bound
	private boolean serviceBound = false;
	/**
	 * Set whenever bindService is called and cleared in onStop; together with serviceBound it
	 * keeps onStart and playTrackAt from binding twice and lets onStop unbind a bind that has not
	 * connected yet.
	 */
	private boolean bindingService = false;
	// Keeps track of which context menu actions are offered
	private boolean canSetRingtone = false;
	/**
	 * Each flag gates one context menu entry and also its handler, so with a flag false the entry
	 * is neither offered nor acted on.
	 */
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShareTrack = false;
	/**
	 * When set, the options menu shows share as an always-visible icon; otherwise the share item
	 * is removed.
	 */
	private boolean showShareAction = false;
	// Toggled by the blinker of the time display
	private boolean timeVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from metadata task
	 * callbacks run there and can touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	// Last known rotation
	private int lastRotation = -1;
	// Track index to start playing automatically, as specified by an intent extra
	private int autoPlayTrack = -1;

	// Service communication
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Takes the AudioService from the local binder and refreshes the controls, then reconciles
		// playlists: a non-empty service playlist that matches this one replaces it, so rows show
		// the service's positions and states; a null or empty service playlist is given this one;
		// a non-empty playlist that does not match is left alone. Only after that is a pending
		// auto-play or first-track request run.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			serviceBound = true;
			// Runs before the reconciliation below, so it reflects whatever playlist the service
			// held when it connected.
			refreshSeekBar();
// Make sure the blinking of the time gets started if the service is paused
			if ((audioService != null) &&
				(isCurrentPlaylistPlaying()) &&
				(audioService.getState() == AudioService.PlaybackState.Paused)) {
				startTimeBlink();
			}

			if ((playlist != null) &&
				(audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) &&
					(servicePlaylist.size() != 0)) {
					// Adopting the service's object keeps its current index and player state; the
					// adapter then needs the same object so its rows read them.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						// Each time this activity installs a playlist in the service it also sets
						// trackIndex to 0 and turns reset playback off; the same pair recurs at
						// every such place in this class.
						audioService.trackIndex = 0;
						audioService.setResetPlayback(false);
// Update the list adapter because the contents of the playlist may have changed.
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setResetPlayback(false);
				}
				// An index from the launching intent wins over playFirstTrack; both are cleared
				// afterwards so the start happens once per connection.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				}
				else {
					if (playFirstTrack) {
						playTrackAt(0);
						playFirstTrack = false;
					}
				}
			}
// Update repeat and shuffle mode icons
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	// Service communication
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cache service is told its file names before the first sync, since the sync reads
			// cached entries from it.
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheServiceBound = true;
// Let service know the names of the cache files
			audioCacheService.setCurrentFilename(CACHE_FILENAME);
			audioCacheService.loadCacheIfNotFound(AUDIO_CACHE_FILENAME);
			// First sync as soon as the service is there, because CacheSyncTask does nothing while
			// audioCacheService is null.
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// After a disconnect no sync is started from state broadcasts until the service
			// connects again.
			cacheServiceBound = false;
// Explicitely clear event listener
			cacheEventListener = null;
		}
	};

// Bring the rows' cache flags in line with the files on disk and the player, replacing a sync still running
	private void syncCache() {
		if (cacheSyncTask != null) {
			// The old task checks isCancelled on every track, so it stops early, and its result is
			// not applied to the list.
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The activity goes in through a field before execute, because doInBackground reads its
		// playlist and service references straight away.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	//
	// Blink the time display after a delay
	//
	private DelayedBlinker timeBlinker = new DelayedBlinker(new Runnable() {
		// Each tick flips the time text between shown and hidden; DelayedBlinker decides when
		// ticks happen, and stopTimeBlink forces the text visible again.
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	// Updates the seek bar and time text every second while playing
	private Runnable progressUpdater = new Runnable() {
		// Moves the seek bar and time text to the service position and reposts itself every 1000
		// ms only while the service reports playing, so pausing or stopping ends the loop;
		// refreshSeekBar restarts it. A position of -1 means unknown and is passed to the bar as
		// is, with the text showing 0:00.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audioplayer_1620814067_239e86391e.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Lowercases a fixed word and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

// Broadcast receiver. It is registered in onStart() and unregistered in onStop().
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored while the service plays a different playlist, so other
		 * playback never changes these controls. STATE_CHANGED drives buttons, blinking, seek bar
		 * and rows; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the
		 * title line; TRACK_CHANGED is matched with no handling.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {return;}

			if ("com.ralronix.djbabibumbumbum.offline.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.STATE");
				intent.getIntExtra("com.ralronix.djbabibumbumbum.offline.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException if the extra is missing, so the service must always send a
				// valid PlaybackState name.
				AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
				// A state change also resyncs cache flags, because the PLAYING, STREAMING and
				// PAUSED flags of rows follow the player state.
				if (cacheServiceBound) {
					syncCache();
				}
				// Paused shows play and blinks the time; Preparing shows the new track title and
				// resets to 0:00; Playing refreshes everything from the service; Stopped resets
				// the bar and clears any title other than the no-track text.
				switch (ps) {
					case Paused:
						updatePlayPause(false);
						startTimeBlink();
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPause(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshSeekBar();
						updatePlayPause(true);
						stopTimeBlink();
						break;
					case Stopped:
						// Looked up again here because onStop clears the cached reference and a
						// Stopped state can arrive before refreshSeekBar runs.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPause(false);
						stopTimeBlink();
						if ((statusText != null) &&
							(!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
// Force list view to refresh
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// All rows are redrawn so each shows the new playback state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else
				if ("com.ralronix.djbabibumbumbum.offline.broadcast.POSITION_CHANGED".equals(action)) {
					// The extra defaults to 0, so a missing position moves the bar to the start.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.ralronix.djbabibumbumbum.offline.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					}
				} else
					if ("com.ralronix.djbabibumbumbum.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						String displayText = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.NOW_PLAYING_TEXT");
						// A null or empty now-playing text falls back to the "no track" string;
						// while the player is stopped, other text clears a title that is not
						// "no track".
						if ((displayText == null) ||
							(displayText.length() == 0)) {
							displayText = getString(R.string.no_track);
						} else
						if ((audioService != null) &&
							(audioService.getState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) &&
							(!statusText.equals(getString(R.string.no_track)))) {
							displayText = "";
						}
						setTrackTitle(displayText);
					} else
						if ("com.ralronix.djbabibumbumbum.offline.broadcast.TRACK_CHANGED".equals(action)) {
						} else
							if ("com.ralronix.djbabibumbumbum.offline.broadcast.ERROR".equals(action)) {
								String errorMessage = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.ERROR_MESSAGE");
								if (errorMessage != null) {
									setTrackTitle(errorMessage);
								}
							}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronix.djbabibumbumbum.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else
				if ("com.ralronix.djbabibumbumbum.offline.SetRingtoneService.ERROR".equals(action)) {
				}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles PlaylistManager replies. LOADED and EXPANDED replace the playlist with the
			// manager's current one while keeping the user's shuffle and repeat modes, and pass it
			// to the service; NOT_LOADED falls back to expanding from resources; ERROR with
			// ERROR_EXPANDING stops the refresh progress; SAVED needs no action.
			String action = intent.getAction();
			if ("com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814067_239e86391e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This must be computed before playlist is replaced below, because afterwards
				// matches would compare against the new object. A null service playlist also
				// counts as current, so the service picks up the loaded one.
				boolean isCurrentPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))));
				// Read before the replacement below, since both getters fall back to the
				// playlist's own modes when preferences are unavailable.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
// Update the list adapter because playlist contents changed.
				Playlist loadedPlaylist = Audioplayer_1620814067_239e86391e_PlaylistManager.getCurrentPlaylist();
				// A null result from the manager leaves the current playlist and the service
				// untouched.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Only the loaded path asks for a save here; an expansion already saves, as
					// startPlaylistExpansion requests SAVE_AFTER_EXPANDING.
					requestPlaylistSave();
					// isCurrentPlaylist was computed against the previous playlist; when the
					// service had none or a matching one, it is given the new object again after
					// syncServicePlaylist.
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					refreshSeekBar();
// Make sure the blinking of the time gets started if the service is paused
					if ((audioService != null) &&
						(isCurrentPlaylistPlaying()) &&
						(audioService.getState() == AudioService.PlaybackState.Paused)) {
						startTimeBlink();
					}
				}
			} else
				if ("com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814067_239e86391e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					// No usable saved copy: the playlist is rebuilt from resources, and the
					// manager answers later with PLAYLIST_EXPANDED or ERROR.
					startPlaylistExpansion();
				} else
					if ("com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814067_239e86391e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
						boolean isCurrentPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))));
						Playlist.RepeatMode repeatMode = getRepeatMode();
						Playlist.ShuffleMode shuffleMode = getShuffleMode();
// Update the list adapter because playlist contents changed.
						Playlist loadedPlaylist = Audioplayer_1620814067_239e86391e_PlaylistManager.getCurrentPlaylist();
						if (loadedPlaylist != null) {
							playlist = loadedPlaylist;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;

							syncServicePlaylist(playlist);

// Force list view to refresh
							refreshPlaylistView();
							updateShuffleIcon(getShuffleMode());
							updateRepeatIcon(getRepeatMode());

							if (isCurrentPlaylist) {
								audioService.setPlaylist(playlist);
								audioService.trackIndex = 0;
							}
						}
						// Progress stops whether or not the manager produced a playlist.
						stopRefreshAnimation();
					} else
						if ("com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814067_239e86391e.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
						} else
							if ("com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814067_239e86391e.PlaylistManager.broadcast.ERROR".equals(action)) {
								String playlistStatusString = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.STATUS");
								if (playlistStatusString != null) {
									// valueOf throws IllegalArgumentException if the status extra
									// is not a PlaylistStatus name.
									PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
									switch (playlistStatus) {
									case ERROR_EXPANDING:
										stopRefreshAnimation();
									break;
									default:
									break;
									}
								}
							}
		}
	}

	/**
	 * Background pass over the playlist that reconciles each cached entry with the files on disk
	 * and with the player, returning whether any row's state changed. Pinning follows whether
	 * caching is automatic and the file still exists; queued items start downloading when the
	 * queue is on; PLAYING or STREAMING entries that are no longer playing become STOPPED; the
	 * service's current track is set to PLAYING, STREAMING or PAUSED.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Set by syncCache before execute; the worker thread reads the activity's playlist and
		 * service fields through it.
		 */
		Audioplayer_1620814067_239e86391e activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(final Void... params) {
			boolean tracksChanged = false;

			if ((activity.playlist != null) &&
				(activity.audioCacheService != null)) {
				// Both settings are read once per pass, so a setting changed mid-pass takes effect
				// on the next sync.
				final boolean enableCaching = CacheSettings.isAutomatic();
				boolean enableDownloading = CacheSettings.isQueueEnabled();
				if (activity.audioService != null) {
					AudioItem playingTrack;
					boolean playlistTrackPlaying;
					// The playing track only counts when the service is on this playlist;
					// otherwise AudioItem.empty() is used as the playing track for the comparisons
					// below.
					playlistTrackPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					playingTrack = playlistTrackPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int t = 0; (t < trackCount) && (!isCancelled()); ++t) {
						AudioItem playlistItem = activity.playlist.getItem(t);
						if (playlistItem != null) {
							String itemUri = playlistItem.uri;
							boolean itemIsPlaying = playlistItem.isSameAs(playingTrack);

							if (activity.audioCacheService.isCached(itemUri)) {
//
// Unpin downloads if caching is off or the cached file is gone
//
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								// A pinned entry stays pinned only while caching is on and its
								// file still exists on disk; otherwise it is unpinned.
								if (cacheItem.pinned) {
									if (!((enableCaching) &&
										  (activity.isCachedFileAvailable(cacheItem.filename)))) {
										activity.audioCacheService.setItemPinned(itemUri, false);
										tracksChanged = true;
									}
								} else
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if ((enableCaching) &&
										(activity.isCachedFileAvailable(cacheItem.filename))) {
										activity.audioCacheService.setItemPinned(itemUri, true);
									} else {
										activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
									}
									tracksChanged = true;
								}
								CacheItem.CacheState cacheState;
								cacheState = cacheItem.state;
								// A queued entry is downloaded only when the queue is enabled, the
								// item is cacheable and it is not a live stream; otherwise it
								// stays queued.
								if ((enableDownloading) &&
									(cacheState == CacheItem.CacheState.QUEUED)) {
									if ((playlistItem.isCacheable()) &&
										(!playlistItem.source.isLiveStream())) {
										activity.audioCacheService.downloadItem(playlistItem.uri);
									}
								} else
								if ((cacheState == CacheItem.CacheState.PLAYING) ||
									(cacheState == CacheItem.CacheState.STREAMING)) {
// If the item is no longer playing, set state to STOPPED
									if (!playlistTrackPlaying ||
										!itemIsPlaying) {
										// Any PLAYING or STREAMING entry that is not the service's
										// current track of this playlist is marked STOPPED.
										activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
										tracksChanged = true;
									}
								}
							}
							// Runs whether or not the URI had a cache entry before; a current
							// track that is neither playing nor paused keeps the state set above.
							if (playlistTrackPlaying &&
								itemIsPlaying) {
// Keep caching set to whatever state the player is in
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
										tracksChanged = true;
									} else {
										activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
										tracksChanged = true;
									}
								} else
								if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
									tracksChanged = true;
								}
							}
						}
					}
				} else {
// Caching only
					int trackCount = activity.playlist.size();
					for (int t = 0; (t < trackCount) && (!isCancelled()); ++t) {
						AudioItem playlistItem = activity.playlist.getItem(t);
						if (playlistItem != null) {
							String itemUri = playlistItem.uri;

							if (activity.audioCacheService.isCached(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								// Here a pinned entry whose file is still present is skipped
								// without counting as a change, and an unpinned entry that is not
								// DOWNLOADED is skipped too.
								if (cacheItem.pinned) {
									if ((enableCaching) &&
										(activity.isCachedFileAvailable(cacheItem.filename))) {
										// A pinned item whose file is still available needs no
										// change and does not set tracksChanged.
										continue;
									}
									activity.audioCacheService.setItemPinned(itemUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if ((enableCaching) &&
										(activity.isCachedFileAvailable(cacheItem.filename))) {
										activity.audioCacheService.setItemPinned(itemUri, true);
									} else {
										activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
									}
								}
								tracksChanged = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(tracksChanged);
		}

		/**
		 * Redraws the list only when the pass changed something and the task was not cancelled in
		 * the meantime.
		 */
		@Override
		protected void onPostExecute(final Boolean tracksChanged) {
			if (!isCancelled()) {
				if (tracksChanged) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter;
						adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	// Whether a cached file with the given name exists
	private boolean isCachedFileAvailable(String fileName) {
		// False without a cache service or with a null or empty name; otherwise the answer is
		// whether the path the cache service builds for the name exists on disk.
		return (audioCacheService != null) &&
			(fileName != null) &&
			(fileName.length() > 0) &&
			(new File(audioCacheService.getItemPath(fileName))).exists();
	}

	// Hands the loaded playlist to the AudioService, keeping the current track selected where possible.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// When the service holds a playlist that is not equal to this one, the loaded playlist is
		// adopted only if it matches the service's; then the service's current track is carried
		// over and its player state copied so the rows show it. Callers set the playlist field to
		// the loaded playlist first, so isEqualTo compares with that. A null service playlist
		// skips all matching.
		if ((audioService != null) &&
			(loadedPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(loadedPlaylist)) {
						return;
					}
// Figure out the current track index from the AudioService's playlist object.
					int trackIndex = servicePlaylist.getIndex();
					// The service's own index is kept if it still points at its current item. For
					// example, if that index is 3 but item 3 is no longer the current item, the
					// item is looked up in the loaded playlist, then its URI; if it now sits at 5,
					// the loaded playlist selects 5.
					if ((trackIndex == -1) ||
						(!AudioItem.sameItem(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
// Look for the current AudioItem in the newly loaded playlist, then for its URI.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = loadedPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the loaded playlist's own selection
					// unchanged.
					if (loadedPlaylist.isValid(trackIndex)) {
						loadedPlaylist.setIndex(trackIndex);
					}
				}
				loadedPlaylist.playerState = audioService.getState();
			}
			// A service playlist that does not match returned earlier, so reaching here means the
			// service should now hold the loaded playlist.
			audioService.setPlaylist(loadedPlaylist);
			audioService.trackIndex = 0;
		}
	}

//
// Saves part of the data about the current state.
//
	private void saveViewState() {
		// Stores the first fully visible row, 0 when none is, and with a playlist its player state
		// and selected index; commit writes synchronously, so the values are on disk before the
		// activity can be killed. restoreListIndex reads listIndex back.
		if (layoutManager != null) {
			int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (trackIndex == -1) {
				trackIndex = 0;
			}

// We need the activity-specific method of getting preferences, in order
// to store the index per-activity. If we get default shared prefs, it
// will be shared by all activities.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", trackIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getIndex());
					}
					editor.commit();
				}
			}
		}
	}

// Instructs the audio service to play a track of the current playlist.
// Arguments:
// 		trackIndex		- index of item in current playlist
	private void playTrackAt(final int trackIndex) {
 		// Selects the index in the playlist first, then acts only if the adapter has an item there
 		// and the service is known: the playlist is installed in the service and the play action
 		// sent with TRACK_INDEX. Without a bound service it also binds; with one it refreshes the
 		// controls.
 		if (playlist != null) {
			playlist.setIndex(trackIndex);
		}

// Get the track
		TrackListAdapter adapter;
		adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter == null ? null : adapter.getItem(trackIndex);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				audioService.setResetPlayback(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Dropping the cached title view makes refreshSeekBar look it up again and replace
				// the title with the service's track title.
				trackTitleText = null;
				if (!serviceBound) {
					bindingService = true;
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				} else {
					refreshSeekBar();
				}
			}
		}
	}

	/**
	 * Refreshes the UI with service information such as whether it's
	 * playing, etc.
	 */
	private void refreshSeekBar() {
		// Looked up on every call because onStop clears the cached seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Only when the service is on this playlist is the bar enabled and filled from it;
			// otherwise every control is reset to the no-track state and the rows are redrawn.
			if ((audioService != null) &&
				(isCurrentPlaylistPlaying())) {
				seekBar.setEnabled(true);
				// Max and progress are in the same units as getDuration and getPosition; -1
				// from either means unknown and shows as 0:00.
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
// Set the name of the track that is currently playing.
					if ((trackTitleText == null) ||
						(statusText == null) ||
						(statusText.equals(getString(R.string.no_track)))) {
						// Reached only when the title view is not cached yet, no status is set, or
						// the status is the no-track text, so a now-playing or error text set by
						// broadcasts is not overwritten.
						setTrackTitle(audioService.getTrackTitle());
					}
					int currentPos = audioService.getPosition();
					String currentTimeString = "0:00";
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						currentTimeString = TimeFormatter.formatTime(currentPos);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(currentTimeString);
					// Read again for the total time; -1 means an unknown duration and shows as
					// 0:00.
					duration = audioService.getDuration();
					String durationText = "0:00";
					if (duration != -1) {
						durationText = TimeFormatter.formatTime(duration);
					}
					setTotalTimeText(durationText);
// If currently playing, trigger the progress update
					if (audioService.isPlaying()) {
						// Starts the one-second progressUpdater loop, which ends by itself once
						// the service stops playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on every refresh; only user drags seek, and only while
				// this playlist is the service's, though the time text follows the drag either
				// way.
				seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
// Ask the service to seek.
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.formatTime(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar bar) {}

					@Override
					public void onStopTrackingTouch(final SeekBar bar) {}
				});
				// Buttons are set from the service's playing flag; updatePlayPause shows pause
				// only when this playlist is also the current one.
				updatePlayPause(audioService.isPlaying());
			} else {
				// Disabled so the user cannot drag a bar that belongs to another playlist or to no
				// track.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPause(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));

				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * SEQUENTIAL resets the shuffle drawable and uses the indicator color; SHUFFLE keeps the
	 * drawable and uses the accent color; any other value is treated like SEQUENTIAL and returns
	 * early after setting its filter.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon;
		shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			final int fgColor;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					fgColor = indicatorColor;
				break;
				case SHUFFLE:
					fgColor = accentColor;
				break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					fgColor = indicatorColor;
					shuffleIcon.setColorFilter(fgColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIcon.setColorFilter(fgColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, shuffling each when shuffle
	 * is turned on, then updates the icon, stores the mode name and shows confirmText if it is
	 * non-empty. Menu selections pass null, so only the indicator button shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String confirmText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is reshuffled only when there is no local playlist or it
				// does not hold the same tracks, so one that was just shuffled above is not
				// shuffled twice.
				if (playlist == null) {
					servicePlaylist.shuffle();
				} else
				if (!servicePlaylist.sameTracks(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

// Save the preference
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (confirmText != null) {
			if (confirmText.length() > 0) {
				showToast(confirmText);
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable in the accent color; ALL_TRACKS the repeat drawable
	 * in the accent color; OFF and any other value the repeat drawable in the indicator color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon;
		repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			final int fgColor;
			switch (repeatMode) {
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					fgColor = accentColor;
				break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					fgColor = accentColor;
				break;
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					fgColor = indicatorColor;
				break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					fgColor = indicatorColor;
					repeatIcon.setColorFilter(fgColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			// This filter replaces the primary-color filter set in the ALL_TRACKS case, so that
			// case also ends up in the accent color.
			repeatIcon.setColorFilter(fgColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode through its own setter, then the local playlist, icon and stored
	 * preference follow; confirmText works as in setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, final String confirmText) {
// Tell AudioService
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

// Update current playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

// Save the preference
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (confirmText != null) {
			if (confirmText.length() > 0) {
				showToast(confirmText);
			}
		}
	}

	//
	// Misc methods
	//
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		// Both buttons report to the same click listener, which tells them apart by its which
		// argument; dismissing by back or outside touch goes to cancelListener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1620814067_239e86391e_activity_title);
	}

	/**
	 * Shows either the play or the pause button, never both, so one control position toggles
	 * between them.
	 */
	private void updatePlayPause(final boolean isPlaying) {
		boolean showPause;

		// The pause button is shown only while playing and this activity's playlist is the
		// one in the service; otherwise play is shown.
		if ((isPlaying) &&
			(isCurrentPlaylistPlaying())) {
			showPause = true;
		}
		else {
			showPause = false;
		}
		// Buttons are looked up lazily in case this runs before onCreate has cached them.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns a boolean indicating if the current playlist is the one loaded in the AudioService.
	 * Because AudioService can have one active playlist at a time,
	 * it's possible that our activity is stale and doesn't actually
	 * correspond to the currently playing playlist.
	 */
	private boolean isCurrentPlaylistPlaying() {
		// False if either the service or the playlist is missing; otherwise Playlist.matches
		// decides whether the service's playlist counts as this one.
		boolean playing = false;
		if ((audioService != null) &&
			(playlist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			playing = playlist.matches(servicePlaylist);
		}
		return playing;
	}

	//
	// Starting and ending
	//
	@Override
	public void onStart() {
		// Binds the audio service unless bound or already binding, binds the cache service,
		// registers the three local receivers, then refreshes the controls. Receivers are created
		// only when their field is null and onStop clears those fields, so each start registers
		// each receiver once.
		super.onStart();

		// Re-read on every start so a setting changed elsewhere applies when the user returns.
		streamMode = PodcastPreferences.getStreamMode(this);
// Start AudioService
		if ((!serviceBound) &&
			(!bindingService)) {
			bindingService = true;
			Intent serviceIntent;
			serviceIntent = new Intent("com.ralronix.djbabibumbumbum.offline.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed, but audioService is only filled by
			// the connection callback, so the refreshSeekBar call below usually sees no service on
			// a fresh start.
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
// Bind AudioCacheService
		if (!cacheServiceBound) {
			// Binding again on each start; the connection callback then triggers a cache sync.
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
// Register broadcast receiver for Service playing status
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralronix.djbabibumbumbum.offline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ralronix.djbabibumbumbum.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ralronix.djbabibumbumbum.offline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ralronix.djbabibumbumbum.offline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ralronix.djbabibumbumbum.offline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Filters carry CATEGORY_DEFAULT, so only broadcasts whose categories are all in the
			// filter reach these receivers.
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
// Register broadcast receiver for ringtone setter service
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralronix.djbabibumbumbum.offline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ralronix.djbabibumbumbum.offline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
// Register broadcast receiver for PlaylistManager
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814067_239e86391e.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814067_239e86391e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814067_239e86391e.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814067_239e86391e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814067_239e86391e.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		refreshSeekBar();
	}

	@Override
	public void onStop() {
		// Undoes onStart in reverse: saves an expandable playlist, cancels the cache sync, unbinds
		// both services, unregisters the receivers and drops cached views.
		super.onStop();

		// Skipped while the manager is saving or expanding, because expansion saves its own
		// result.
		if ((playlistIsExpandable) &&
			(!Audioplayer_1620814067_239e86391e_PlaylistManager.isSavingOrExpanding(this))) {
			requestPlaylistSave();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still waiting for its connection is undone too.
		if (serviceBound || bindingService) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingService = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
// Unregister broadcast receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so the next refresh looks the views up again.
		trackTitleText = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Before Android 6.0 writing system settings needs no runtime grant, so true; from 6.0 on the
	 * answer comes from Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean success = true;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			success = Settings.System.canWrite(this);
		}
		return success;
	}

	/**
	 * Assumes a phone when there is no telephony manager; otherwise any phone type other than NONE
	 * counts.
	 */
	private boolean isCellularDevice() {
		boolean isCellular = true;
		TelephonyManager telMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telMan != null) {
			isCellular = telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return isCellular;
	}

	// Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
	private void setTrackAsSound(int requestCode, final int trackIndex) {
		// The request is remembered so permission callbacks can resume it. Without storage
		// permission it either shows a rationale dialog whose OK makes the system request, or
		// requests directly; with permission it maps 1, 2 and 3 to ringtone, notification and
		// alarm and clears the pending pair.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;

							break;
							case DialogInterface.BUTTON_POSITIVE:
								// The pending request code doubles as the permission request code,
								// so onRequestPermissionsResult receives 1, 2 or 3 and knows which
								// sound type to set.
								ActivityCompat.requestPermissions(Audioplayer_1620814067_239e86391e.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;

							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
// Permission already granted
			switch (requestCode) {
				case 1:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				case 2:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				case 3:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
				default:
				break;
			}
			// Cleared right after starting the service, as the request is complete; an unknown
			// code clears it without doing anything.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
// 50: returning from the write settings screen
		if (requestCode == 50) {
			// Request code 50 comes from the settings page opened by requestWriteSettings; if
			// access was granted, the pending request is replayed through setTrackAsSound, which
			// may still ask for storage permission.
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) &&
					(pendingTrackIndex != -1)) {
					setTrackAsSound(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Codes 1 to 3 come from setTrackAsSound; on a grant the service is started for
		// pendingTrackIndex, on denial nothing is set.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			break;
			case 2:
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			break;
			case 3:
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending pair is cleared in every case, including denial and codes handled by super.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts; read-only or removed storage is treated as unavailable.
		String state = android.os.Environment.getExternalStorageState();
		if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else {
			return false;
		}
	}

// Requests SetRingtoneService to set the specified track as ringtone (system sound).
// Arguments:
// 		trackIndex		- index of item in current playlist
	private void startSetRingtoneService(final int trackIndex, final int ringtoneType) {
// Check if external storage is available, for starters
		if (!isExternalStorageMounted()) {
			// Checks run in order: mounted storage, a playlist, a valid item, not a live stream,
			// and a ringtone needs a phone; each failure shows its own toast and returns.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem playlistItem = null;
		if (playlist != null) {
			if (playlist.isValid(trackIndex)) {
				playlistItem = playlist.getItem(trackIndex);
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlistItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		// A live stream has no finite file to install as a sound, so it is refused here.
		if (playlistItem.source.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if ((!isCellularDevice()) &&
			(ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
// Start SetRingtoneService
		Intent serviceIntent;
		serviceIntent = new Intent(this, SetRingtoneService.class);
		// The item goes as a parcelable extra with the playlist folder, which the service needs to
		// find the file.
		serviceIntent.putExtra("com.ralronix.djbabibumbumbum.offline.SetRingtoneService.AUDIO_ITEM", playlistItem);
		serviceIntent.putExtra("com.ralronix.djbabibumbumbum.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		serviceIntent.putExtra("com.ralronix.djbabibumbumbum.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(serviceIntent);
	}

	/**
	 * Throws IllegalArgumentException for any type other than ringtone, notification or alarm;
	 * every caller here passes one of those three.
	 */
	private String getSoundTypeName(final int ringtoneType) {
		int strResId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				strResId = R.string.ringtone;
			break;
			case RingtoneManager.TYPE_NOTIFICATION:
				strResId = R.string.notification_sound;
			break;
			case RingtoneManager.TYPE_ALARM:
				strResId = R.string.alarm_sound;
			break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(strResId);
	}

	// Descriptive text of current playlist URL or track
	private void setTrackTitle(final String text) {
		// statusText mirrors the shown title; other code compares it with the no-track string to
		// decide whether a title may be overwritten.
		statusText = text;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(text);
		}
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

// Toast text message
	private void showToast(final String msg) {
		if ((msg != null) &&
			(msg.length() > 0)) {
			// One Toast is reused, so a new message replaces the text of the one already shown
			// rather than queuing a second toast.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	// Common entry point for all player actions
	@Override
	public void onClick(final View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						Intent intent;
						// Play installs this activity's playlist in the service and starts its
						// selected index, 0 without a playlist, so pressing play after another
						// playlist was playing switches the service to this one.
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
						intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.TRACK_INDEX", ((playlist != null) ? playlist.getIndex() : 0));
						intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}

				break;
				case R.id.pause:
					if (audioService != null) {
						Intent intent;
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}

				break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent;
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}

				break;
				case R.id.prev:
// In case the service is already playing this playlist, let it handle the change;
// otherwise just move the selection in the list.
					if (isCurrentPlaylistPlaying()) {
						// The service handles previous and next itself when it is on this
						// playlist, including its shuffle and repeat rules.
						Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}

				break;
				case R.id.next:
// In case the service is already playing this playlist, let it handle the change;
// otherwise just move the selection in the list.
					if (isCurrentPlaylistPlaying()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceType.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}

				break;
				case R.id.indicator_shuffle:
					// Two-way toggle: sequential becomes shuffle, any other mode becomes
					// sequential, each with a confirming toast.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}

				break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode;
					repeatMode = getRepeatMode();
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
					// the new mode.
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
 						break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
						default:
						break;
					}

				break;
			}
		}
	}

	//
	// Lifecycle methods
	//
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Saves the track info dialog state, the scroll offset only while the dialog is shown, the
		// PlaylistManager flags and the title text; onCreate reads the same keys back.
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) &&
			(trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
// Save state of PlaylistManager
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
// Save the status
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		// For expandable playlists the manager's last status decides: EXPANDED asks for a fresh
		// expansion, SAVED reloads the saved file if it is at most a day old, and any other status
		// leaves the playlist as it is.
		super.onRestart();
		if (playlistIsExpandable) {
			AdLoader.reset();
			PlaylistStatus playlistStatus = Audioplayer_1620814067_239e86391e_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				startPlaylistExpansion();
			} else
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentActivityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private void loadPlaylist(long maxAgeMillisecs) {
		// Asks the manager service to load the saved playlist file within the given age; the
		// reply, PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, goes to PlaylistManagerReceiver.
		Intent playlistIntent = new Intent("com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814067_239e86391e.PlaylistManager.action.LOAD", null, this, Audioplayer_1620814067_239e86391e_PlaylistManager.class);
		playlistIntent.putExtra("com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		playlistIntent.putExtra("com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

		startService(playlistIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The broadcast manager is taken first because onStart, which follows onCreate, registers
		// the receivers through it.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

// Some activity setup
		setToolbarTitle(R.string.Audioplayer_1620814067_239e86391e_activity_title);

		// The controls layout is inflated into the stub; NO_ID keeps the id from the layout
		// itself.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated view's own id from the layout, R.id.music_controls, which
			// onToolbarSwatchReady looks up.
			musicControlsStub.setInflatedId(View.NO_ID);
			View controls = musicControlsStub.inflate();
			if (controls == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIcon;
		shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setOnClickListener(this);
		}
		ImageButton repeatIcon;
		repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the list's size, so the RecyclerView can skip relayout of its own
		// bounds.
		recyclerView.setHasFixedSize(true);

// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The default station is used only for share text when no track can be described.
		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultId(this);
		}

		boolean needTrackInfo;
		// A restored bundle brings back dialog state, the title and the PlaylistManager flags; a
		// pending info fetch counts as needing track info even if the dialog itself was not shown.
		if (savedInstanceState != null) {
			needTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = needTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				needTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
// Restore the status
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
// Restore state of PlaylistManager
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			needTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// An absent extra gives -1, meaning no auto-play.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		playFirstTrack = false;
		// While the manager is already loading or expanding no new request is made; its reply
		// reaches the receiver that onStart registers.
		if (!Audioplayer_1620814067_239e86391e_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1620814067_239e86391e_track_types, R.array.Audioplayer_1620814067_239e86391e_track_files);
			if (playlistIsExpandable) {
				// Expandable playlists keep the refresh menu item.
				needRefreshAction = true;
				// A max age of 0 accepts a saved playlist of any age when track info is being
				// shown or restored; otherwise only a saved copy up to one day old is used.
				loadPlaylist(((!showingTrackInfo) && (!needTrackInfo)) ? PLAYLIST_MAX_AGE : 0);
			} else {
				// A playlist that needs no expansion is built synchronously from the resource
				// arrays and shown at once, with the current shuffle and repeat modes.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistKey = "Audioplayer_1620814067_239e86391e/playlist_0";

				builder = builder.fromResources(this, R.array.Audioplayer_1620814067_239e86391e_track_files, R.array.Audioplayer_1620814067_239e86391e_track_titles,
					R.array.Audioplayer_1620814067_239e86391e_track_descriptions, R.array.Audioplayer_1620814067_239e86391e_track_types);
				builder.expansionMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else {
			// On a fresh start the flags are computed here; after recreation they were already
			// restored from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1620814067_239e86391e_track_types, R.array.Audioplayer_1620814067_239e86391e_track_files);
			}
			// If expansion is in progress, progress is shown now or, without a menu item yet, once
			// the menu is created.
			if (Audioplayer_1620814067_239e86391e_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation is recorded at creation.
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors derive colors from the toolbar theme; onToolbarSwatchReady
		// later calls it again with a real color.
		applyThemeColors(-1);
	}

	@Override
	public void onDestroy() {
		// A running info task is cancelled so its callback does not post dialogs to a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		// The list position is saved on every pause so restoreListIndex can scroll back after
		// recreation or a reload.
		super.onPause();
		saveViewState();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
// Inflate the menu; this adds items to the action bar if it is present
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share becomes an always-visible icon only when showShareAction is set; otherwise the
		// item is removed from the menu.
		if (showShareAction) {
			MenuItem shareItem;
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept for expandable playlists, and progress requested before the
		// menu existed starts now that the item is available.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem item;
		// The checked entries follow the current modes each time the menu opens, which is why the
		// selection handlers do not set check marks.
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu;
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemID = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off :
					R.id.shuffle_mode_on;
				subItem = subMenu.findItem(itemID);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu;
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem;
				int itemID = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
// Repeat this song
						itemID = R.id.repeat_mode_single;
					break;
					case ALL_TRACKS:
						itemID = R.id.repeat_mode_all;
					break;
					default:
					break;
				}
				subItem = subMenu.findItem(itemID);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The shuffle entries leave handled false, so super also receives them after the mode is
		// applied.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
// Let onPrepareOptionsMenu() update the checked item
			break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
// Let onPrepareOptionsMenu() update the checked item
			break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
// Let onPrepareOptionsMenu() update the checked item
			break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
// Let onPrepareOptionsMenu() update the checked item
			break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
// Let onPrepareOptionsMenu() update the checked item
			break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent;
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
			break;
			// Share text comes from the service's title and URL when it has a track; otherwise
			// from the playlist's selected item; otherwise from the station name.
			case R.id.share: {
// Compose text explaining what we're listening to
				String text = "";
				if ((audioService != null) &&
					(audioService.hasTrack())) {
					// The no-track placeholder is not worth sharing, so only a real title is used;
					// a URL item adds its URI after a space.
					String nowPlayingText = audioService.getTrackTitle();
					if ((nowPlayingText != null) &&
						(nowPlayingText.length() > 0) &&
						(!nowPlayingText.equals(getString(R.string.no_track)))) {
						text = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) &&
						(currentItem.isUrl())) {
						String uri = currentItem.uri;
						if (text.length() > 0) {
							text += " ";
						}
						text += uri;
					}
				} else
				if ((playlist != null) &&
					(playlist.getIndex() != -1)) {
// Use the description of the currently selected track
					AudioItem currentItem = playlist.getCurrentItem();
					text = describeTrack(currentItem);
				}
// If still not found, use the radio station name
				if (text.length() == 0) {
					text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}
				Intent intent;
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
			}
			break;
			case R.id.refresh:
				// The list position is saved first because the reload rebuilds the adapter, after
				// which restoreListIndex scrolls back.
				saveViewState();
				startPlaylistExpansion();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
			break;
		}

		return (handled) || (super.onOptionsItemSelected(item));
	}

	@Override
	protected void onToolbarSwatchReady(final int primaryColor, final int primaryDarkColor) {
		// -1 means no primary color was found, so the controls keep their background; theme colors
		// are still reapplied from primaryDarkColor.
		if (primaryColor != -1) {
			controlsBackgroundColor = primaryColor;
			LinearLayout musicControlsLayout;
			musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyThemeColors(primaryDarkColor);
	}

	@Override
	protected void onUserLeaveHint()
	{}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private void restoreListIndex() {
		// Scrolls to the row saved by saveViewState, or to the top when none was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int trackIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(trackIndex);
			}
		}
	}

	// Starts blinking the time display
	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	// Stops blinking the time display and leaves it visible
	private void stopTimeBlink() {
		if (timeBlinker != null) {
			// The blinker is stopped only once the time view is known, and the view is forced
			// visible because the last tick may have hidden it.
			if (currentTimeText != null) {
				timeBlinker.stop();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Creates the adapter on first use or hands the current playlist to the existing one, restores
	 * the scroll position, then runs a pending auto-play once the service is known. A track is
	 * started only when the service reports starting, or is paused on a different playlist, so a
	 * paused track of this playlist is not restarted.
	 */
	private void refreshPlaylistView() {
		RecyclerView listView;
		listView = recyclerView;
		if (listView == null) {
			return;
		}
		if (listView.getAdapter() == null) {
			TrackListAdapter adapter;
			adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1620814067_239e86391e);
			listView.setAdapter(adapter);
		} else {
			TrackListAdapter adapter;
			adapter = (TrackListAdapter) listView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListIndex();

		if ((playlist != null) &&
			(audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist;
				isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if ((audioService.isStarting()) ||
					((audioService.isPaused()) &&
					 (!isSamePlaylist))) {
					playTrackAt(autoPlayTrack);
				}
// Make sure a request to play a track doesn't happen more than once
				autoPlayTrack = -1;
			} else {
				// Without an intent index, track 0 starts only when playFirstTrack asks for it;
				// otherwise nothing more is done.
				if (!playFirstTrack) {
					return;
				}
				boolean isSamePlaylist;
				isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if ((audioService.isStarting()) ||
					((audioService.isPaused()) &&
					 (!isSamePlaylist))) {
					playTrackAt(0);
				}
			}
			playFirstTrack = false;
		}
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final int position) {
		// Item ids carry the row position and group ids pick the action: 6 track info, 1 to 3
		// system sounds, 4 share. onContextItemSelected decodes both. The ringtone entry also
		// requires a phone.
		if (playlist != null) {
			if (playlist.isValid(position)) {
				AudioItem playlistItem = playlist.getItem(position);
				if (playlistItem != null) {
					menu.setHeaderTitle(playlistItem.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if ((canSetRingtone) &&
					(isCellularDevice())) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (canSetNotificationSound) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (canSetAlarmSound) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (canShareTrack) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the row position and the group id the action; groups 11 to 19 cover
		// download and play, queue, dequeue, play, pause, stop, rewind and deleting a downloaded
		// file. Unknown groups and an id of -1 go to super.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			Intent intent = null;
			switch (item.getGroupId()) {
				case 1:
					// Without write-settings access the user is first sent to the settings page,
					// and onActivityResult resumes this request.
					if (canSetRingtone) {
						if (canWriteSettings()) {
							setTrackAsSound(1, trackIndex);
						} else {
							requestWriteSettings(1, trackIndex);
						}
					}
				break;
				case 2:
					if (canSetNotificationSound) {
						if (canWriteSettings()) {
							setTrackAsSound(2, trackIndex);
						} else {
							requestWriteSettings(2, trackIndex);
						}
					}
				break;
				case 3:
					if (canSetAlarmSound) {
						if (canWriteSettings()) {
							setTrackAsSound(3, trackIndex);
						} else {
							requestWriteSettings(3, trackIndex);
						}
					}
				break;
				case 4: {
// Share track via context menu
					if (canShareTrack) {
						String shareText = null;
						if (playlist != null) {
							AudioItem audioItem;
							audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								shareText = describeTrack(audioItem);
								// describeTrack gives an empty string for an item with neither
								// title nor URI, in which case the station name is used.
								if (shareText.length() == 0) {
// Fallback to radio station name
									shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
								}

								intent =
									new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
				}
				break;
				case 6: {
// Track info
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(trackIndex);
						if (playlistItem != null) {
							gettingTrackInfoItem = playlistItem;
							// Opens progress dialog 3; its onPrepareDialog starts the metadata
							// task for gettingTrackInfoItem.
							showDialog(3);
						}
					}
				}
				break;
				case 11: {
// Download, then play
					AudioItem playlistItem;
					if (playlist != null) {
						playlistItem = playlist.getItem(trackIndex);
						if ((playlistItem != null) &&
							(playlistItem.isCacheable()) &&
							(!playlistItem.source.isLiveStream())) {
// Create a pending intent to request the audio service to play the track
// when the download completes.
							int requestCode = RequestCodes.next();
							String name = playlistItem.title;
							Intent playIntent =
								new Intent("com.ralronix.djbabibumbumbum.offline.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.PLAYER_TYPE", 0);

							if (playlist != null) {
								playIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.PLAYLIST_ID", playlist.id);
							}

							playIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1620814067_239e86391e_PlaylistManager.getActionPrefix());

							if ((name != null) &&
								(!name.isEmpty())) {
								playIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.TITLE", name);
							}

							Intent loadIntent;
							loadIntent = Audioplayer_1620814067_239e86391e_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent pendingIntent;
							pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null) {
								// With the cache service bound it is called directly; otherwise
								// the DOWNLOAD action starts it with the same URI and autoplay
								// intent.
								if (audioCacheService != null) {
									audioCacheService.download(playlistItem.uri, false, true, pendingIntent);
								} else {
									intent = new Intent("com.ralronix.djbabibumbumbum.offline.AudioCache.action.DOWNLOAD",  null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.FROM_URI", playlistItem.uri);
									intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.AUTOPLAY", true);
									intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}

				break;
				case 12: {
// Queue item for download
					AudioItem playlistItem;
					if (playlist != null) {
						playlistItem = playlist.getItem(trackIndex);
						if ((playlistItem != null) &&
							(playlistItem.isCacheable()) &&
							(!playlistItem.source.isLiveStream())) {
							if (audioCacheService != null) {
								audioCacheService.downloadItem(playlistItem.uri);
							} else {
								intent = new Intent("com.ralronix.djbabibumbumbum.offline.AudioCache.action.DOWNLOAD",  null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.FROM_URI", playlistItem.uri);
								intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.AUTOPLAY", false);
								startService(intent);
							}
 						}
					}
				}

				break;
				case 13: {
// Dequeue item from download
					AudioItem playlistItem;
					if ((playlist != null) &&
						(audioCacheService != null)) {
						playlistItem = playlist.getItem(trackIndex);
						if (playlistItem != null) {
							audioCacheService.cancelDownload(playlistItem.uri);
						}
					}
				}

				break;
				case 14:
				case 15: {
// Play
					playTrackAt(trackIndex);

					getEventName();
					getActivityTitleForAnalytics();
				}

				break;
				case 16: {
// Pause
					if ((audioService != null) &&
						(playlist != null) &&
						(playlist.matches(audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(trackIndex))) {
						// Pause acts only when the row is the service's current track of this
						// playlist.
						audioService.trackIndex = 0;
						audioService.setResetPlayback(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}

				break;
				case 17: {
// Stop
					if ((audioService != null) &&
						(playlist != null) &&
						(playlist.matches(audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(trackIndex))) {
						audioService.trackIndex = 0;
						audioService.setResetPlayback(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}

				break;
				case 18: {
// Rewind to the start
					boolean refreshList;
					refreshList = false;
					// On the playing row it also seeks to the start; in both cases the cache
					// priority of the row's URI is reset to 0 and the list redrawn, but without a
					// cache service a non-playing row is left as is.
					if ((audioService != null) &&
						(playlist != null)) {
						if ((playlist.matches(audioService.getPlaylist())) &&
							(playlist.isCurrentIndex(trackIndex))) {
							audioService.trackIndex = 0;
							audioService.setResetPlayback(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemPriority(playlist.getUri(trackIndex), 0);
							}
							refreshList = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setItemPriority(playlist.getUri(trackIndex), 0);
								refreshList = true;
							}
						}
// Update the list
						if (refreshList) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}

				break;
				case 19: {
// Remove downloaded file
					AudioItem playlistItem;
					if (playlist != null) {
						playlistItem = playlist.getItem(trackIndex);
						if (playlistItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(playlistItem.uri);
							} else {
								intent = new Intent("com.ralronix.djbabibumbumbum.offline.AudioCache.action.DELETE",  null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.FROM_URI", playlistItem.uri);
								startService(intent);
							}
						}
					}
				}

				break;
				default:
					// Unhandled groups fall through to super.
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(final int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private void startPlaylistExpansion() {
// Expand the playlist into track URLs
		Intent intent;
		// Puts a playlist built with the same key, modes and class name into the manager as
		// current, then sends the resource array ids so the manager can expand the tracks and save
		// them to PLAYLIST_FILENAME. The reply is PLAYLIST_EXPANDED or ERROR, and progress runs
		// until then.
		intent = new Intent("com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814067_239e86391e.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1620814067_239e86391e_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistKey = "Audioplayer_1620814067_239e86391e/playlist_0";
		expander.expansionMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audioplayer_1620814067_239e86391e_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1620814067_239e86391e_track_files);
		intent.putExtra("com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1620814067_239e86391e_track_titles);
		intent.putExtra("com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1620814067_239e86391e_track_descriptions);
		intent.putExtra("com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1620814067_239e86391e_track_types);

		intent.putExtra("com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The saved preference wins; the playlist, then the service, then OFF are only fallbacks when
	 * preferences are unavailable. With nothing stored, the saved default OFF is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode;
		repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else
			if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			// Defaults to OFF when nothing was stored; valueOf throws IllegalArgumentException if
			// the stored string is not a RepeatMode name.
			String repeatModeStr = prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode;
		shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else
			if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			// Defaults to SEQUENTIAL when nothing was stored; valueOf throws if the stored string
			// is not a ShuffleMode name.
			String shuffleModeStr = prefs.getString(PREFS_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
		}
		return shuffleMode;
	}

	private SharedPreferences getPlayerPreferences() {
		// A named preferences file, unlike getPreferences in saveViewState, which is private to
		// this activity class.
		return getSharedPreferences("com.ralronix.djbabibumbumbum.offline.AudioActivity", Context.MODE_PRIVATE);
	}

	private void requestPlaylistSave() {
// Save the loaded playlist
		Intent intent;
		// The playlist reaches the manager through its static current-playlist slot rather than
		// the intent, so that slot must be set before the service runs; the manager writes
		// PLAYLIST_FILENAME and replies PLAYLIST_SAVED.
		intent = new Intent("com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814067_239e86391e.PlaylistManager.action.SAVE", null, this, Audioplayer_1620814067_239e86391e_PlaylistManager.class);
		intent.putExtra("com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audioplayer_1620814067_239e86391e_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is the track info dialog, whose view is kept in trackInfoView for
		// onPrepareDialog; dialog 3 is the indeterminate progress shown while fetching info.
		// Cancelling dialog 3 stops a running task and removes the dialog so the next
		// showDialog(3) builds and prepares it afresh.
		Dialog dialog = null;
		switch (id) {
			case 2: {
				AlertDialog.Builder builder;
				LayoutInflater inflater;
				inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, final int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
			}

			break;
			case 3: {
// Progress dialog box
				ProgressDialog progress;
				progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							Audioplayer_1620814067_239e86391e.this.removeDialog(3);
						}
					}
				});
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Filled only while showingTrackInfo is set; each of artist, album, year, stream
				// stats and description shows its heading, rule and text only when non-empty.
				if ((showingTrackInfo) &&
					(trackInfoView != null)) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty title shows the track_has_no_title string instead.
						titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) &&
						(trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) &&
						(trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) &&
						(trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) &&
						(trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) &&
						(trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after layout, when the description's
							// height is known.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
							// Returning here skips nothing else, as the description is the last
							// section.
							return;
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}

			break;
			case 3: {
				// Starts the metadata task for gettingTrackInfoItem: a Shoutcast query for a live
				// stream whose URL is new, asset info for bundled files with the playlist folder
				// prefixed, or local file info otherwise. Every callback goes to showTrackInfo,
				// which closes this dialog and opens dialog 2.
				final AudioItem item = this.gettingTrackInfoItem;
				if (item != null) {
					if (item.source.isLiveStream()) {
						// A live stream whose URI equals lastBad7Html goes straight to empty
						// metadata without a query.
						if (isNewUrl(item.uri)) {
							this.gettingTrackInfoItem = item;
							TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
								@Override
								public void onResult(final TrackMetadata metadata) {
									showTrackInfo(item, metadata);
								}
							};
							ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[] {item.uri});
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						this.gettingTrackInfoItem = item;
						TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
							@Override
							public void onResult(final TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};
						if (item.isAsset()) {
// Get info about the asset file
							AssetInfoTask task = new AssetInfoTask(callback);
							// The task is stored before openFd so a cancel during the call still
							// finds it.
							trackInfoTask = task;
							try {
								String uri = item.uri;
								// A dialog restored while the list still loads has no playlist yet.
								final String folder = (playlist != null) ? playlist.folder : null;
								if ((folder != null) &&
									(!"".equals(folder))) {
									uri = folder + "/" + uri;
								}
								task.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
							} catch (IOException ioex) {
								// An asset that cannot be opened still shows the info dialog, with
								// empty metadata, posted so it runs after this prepare call
								// returns.
								ioex.printStackTrace();
								trackInfoTask = null;
								this.gettingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, TrackMetadata.empty());
										}
									});
								}
							}
						} else {
							LocalInfoTask task = new LocalInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[] {item.uri});
						}
					}
				} else {
					// With no item the progress dialog is removed from a posted runnable, after
					// this prepare call has returned.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
			}

			break;
		}
	}

	private void startRefreshAnimation() {
		boolean startWhenReady;
		// Expanding the refresh item's action view shows progress; if the item does not exist yet,
		// the request is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		startProgressWhenActionReady = startWhenReady;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts, appends the URI for URL
	 * items, and uses the URI alone when there is no title. The result is wrapped in the
	 * listening_to string; an empty description gives an empty string, which callers check to fall
	 * back to the station name.
	 */
	private String describeTrack(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			String name = audioItem.title;
			if ((name != null) &&
				(name.length() > 0)) {
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;

				final boolean haveAlbum = (album == null) ? false : album.length() > 0;
				final boolean haveArtist = (artist == null) ? false : artist.length() > 0;
				final boolean haveYear = (year == null) ? false : year.length() > 0;
				// With title "Song", album "A", no artist and year "2000" this gives "Song (A,
				// 2000)"; the URI is appended for URL and stream items.
				description = name;
				if ((haveAlbum) ||
					(haveArtist) ||
					(haveYear)) {
// Show the name
					description = name + " (";
					if (haveAlbum) {
						description += album;
						if (haveArtist) {
							description += ", " + artist;
						}
						if (haveYear) {
							description += ", " + year;
						}
					} else
					if (haveArtist) {
						description += artist;
						if (haveYear) {
							description += ", " + year;
						}
					} else
					if (haveYear) {
						description += year;
					}
// Close the parenthesis
					description += ")";
				}
				if (audioItem.isUrl()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += audioItem.uri;
				}
			} else {
				// Without a title only the URI is used; with neither the result is empty.
				String uri = audioItem.uri;
				if ((uri != null) &&
					(uri.length() > 0)) {
 					description = audioItem.uri;
				}
			}
		}
		// Empty stays empty so callers can tell nothing was found.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * Stores the pending request, then asks the user; OK opens the system write-settings page for
	 * this package with request code 50, handled in onActivityResult, while Cancel or dismissal
	 * clears the pending pair.
	 */
	private void requestWriteSettings(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ralronix.djbabibumbumbum.offline"));
						startActivityForResult(intent, 50);
					break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	//
	// Theming methods
	//
	private void applyThemeColors(int toolbarThemeColor) {
		// With -1 the accent becomes the contrast color of the toolbar theme color, or stays
		// unchanged if the theme has none; any other value becomes the accent directly.
		if (toolbarThemeColor == -1) {
			final int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				int darkColor = ThemeUtils.getThemeColor(this, resId);
				toolbarThemeColor = ThemeUtils.getContrastColor(darkColor);
				accentColor = toolbarThemeColor;
			}
		} else {
			accentColor = toolbarThemeColor;
		}
		// The indicator color is the accent, tinted against the toolbar theme color when the theme
		// has one; shuffle and repeat use it, while play, pause, prev, next and the texts use the
		// accent.
		indicatorColor = accentColor;
		final int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			int darkColor = ThemeUtils.getThemeColor(this, resId);
			indicatorColor = ThemeUtils.getTintColor(darkColor, accentColor);
		}

// Set the icons to that theme color
		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(accentColor);
		}

		v = (ImageView) findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(accentColor);
		}
	}

	/**
	 * Called from task callbacks; task state is cleared at once, then on the handler's thread the
	 * progress dialog is removed, the info fields filled and dialog 2 shown.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
		trackInfoTask = null;
		this.gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcast;
					// Stats are built only for live streams whose metadata is not the
					// TrackMetadata.empty() instance, compared by reference.
					if ((trackMetadata != null) &&
						(trackMetadata != TrackMetadata.empty()) &&
						(item.source.isLiveStream())) {
						String lineSeparator = System.getProperty("line.separator");
// Append the song title reported by the stream, if any
						trackInfoTitle = (trackMetadata.getDescription().length() > 0) ?
							item.title + lineSeparator + lineSeparator + trackMetadata.getDescription() :
							item.title;

						// For a stream titled Radio whose metadata describes a song, the title
						// above becomes Radio, two line separators, then the song; the stats lines
						// below list online status, listeners, peak, maximum and bitrate.
						StringBuilder sb = new StringBuilder();
						sb.append(getString((trackMetadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_max_listeners, trackMetadata.maxListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_bitrate, trackMetadata.bitrate));

						shoutcast = sb.toString();
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared so those sections are hidden; the
					// description comes from the item itself.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// Each new item starts at the top of the dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * True for any non-null URI other than lastBad7Html; a null URI never counts as new.
	 */
	private boolean isNewUrl(String uri) {
		return (uri != null) &&
			(!uri.equals(lastBad7Html));
	}
}
