/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a stored playlist, checks its age
 * and hands it to AudioService. An expand builds a fuller playlist from four string-array
 * resources and can optionally save it. Results pass through the static currentPlaylist, so an
 * expand or save only works on a playlist that a load or setCurrentPlaylist has already provided.
 * Each status change is also committed to SharedPreferences, so readStatus and the is... helpers
 * see the last state after this service has stopped.
 */
package com.ralronix.djbabibumbumbum.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1620814067_239e86391e_PlaylistManager extends IntentService
{
	private static final String PREFIX="com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814067_239e86391e.PlaylistManager.";
	private static final String PREFS_NAME="com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814067_239e86391e.PlaylistManager";
	/**
	 * Extra keys use EXTRA_PREFIX, which lacks the class segment, so extra names do not share the
	 * prefix of the action and broadcast names.
	 */
	private static final String EXTRA_PREFIX="com.ralronix.djbabibumbumbum.offline.PlaylistManager.";

	public static final String ACTION_LOAD=PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND=PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE=PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL=PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED=PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED=PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED=PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED=PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR=PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +"extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Sets the age limit to 0, which turns off the staleness check in loadPlaylist, so a playlist
	 * found on disk is always read.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent	intent;

		intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1620814067_239e86391e_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(intent);
	}

	private static final long ONE_DAY_MILLISECS=DateUtils.DAY_IN_MILLIS;

	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist					currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus			status;
	private android.support.v4.content.LocalBroadcastManager	broadcastManager;
	private volatile Playlist.PlaylistStore	playlistStorage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by ACTION_CANCEL and never cleared, so every later request to this instance stops
	 * at its cancellation check.
	 */
	private volatile boolean				cancelled;

	public Audioplayer_1620814067_239e86391e_PlaylistManager()
	{
		super("Audioplayer_1620814067_239e86391e_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	public void onDestroy()
	{
		// A store that is saving is left running so that a destroy in mid-save does not drop the
		// write; a load and a running expansion are cancelled here.
		if (status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isReading() || playlistStorage.isWriting()))
			playlistStorage.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		if (expander != null && (expander.isStarted() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a running store or
	 * expander at once instead of waiting behind the current job. The cancel intent is still
	 * queued and reaches onHandleIntent, which ignores it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (playlistStorage != null)
					playlistStorage.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return(super.onStartCommand(intent, flags, startId));
	}

	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; createLoadIntent always
				// sends 0 instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading returns, so a cancel during the load drops the result,
					// even though loadPlaylist has already passed a fresh playlist to
					// AudioService.
					if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,  null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent resultIntent = new Intent();
								resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								resultIntent.putExtra(EXTRA_FILENAME, filename);
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(resultIntent);
							}
						}
						else
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded, for example STALE
							// after an age check or NOT_FOUND when the file is missing.
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(resultIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename gives null, which is not equal to "", so save can be
					// true; savePlaylist then rejects the null name and reports ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,  playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.genre = playlist.genre;
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.category = playlist.category;
								expander.className = playlist.className;
								// The new playlist keeps the id, title, genre, description,
								// artwork, category and class name of the loaded one and takes its
								// tracks from the four resource arrays.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation wins over a built result, so a playlist finished just as a
					// cancel arrives is discarded and never replaces currentPlaylist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,  playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before currentPlaylist is
						// replaced and before the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
						// Saving follows the broadcast, so receivers hear EXPANDED first and then
						// SAVED or an ERROR.
						if (save)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,  playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds now; if no load or expand has set it,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null whenever the playlist is not read: missing file, I/O error, a cancelled or
	 * failed store, or a stale save time. The store is kept in playlistStorage so that
	 * onStartCommand and onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist	list;

		list = null;
		playlistStorage = new Playlist.PlaylistStore();
		if (playlistStorage != null)
		{
			try
			{
				long	now;

				now = System.currentTimeMillis();
				playlistStorage.open(this, filename);
				if (!playlistStorage.isCancelled() && !playlistStorage.isFailed())
				{
					long	age;

					// With a limit of one day (86,400,000 ms), a save time 90,000,000 ms ago gives
					// STALE; a save time later than now gives a negative age and is stale too. A
					// limit of 0 skips the check.
					age = now - playlistStorage.savedAtMillis;
					if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else
					{
						list = playlistStorage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(list);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// for a missing file to give NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(list);
	}

	/**
	 * Success is set only after write returns. A null playlist, a null or empty filename, or an
	 * IOException all end in ERROR_SAVING and an error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean	success;

		success = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistStore(playlist);
			if (playlistStorage != null)
			{
				try
				{
					playlistStorage.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					success = true;
					broadcastPlaylistSaved(filename);
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status is stored in the field before it is written to preferences, so broadcastError,
	 * which reads the field, sends the value just set.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent	intent;

		intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends status.name(), so each caller calls setStatus first to report the current failure and
	 * not an older state. Filename and id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent	intent;

		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}	

	/**
	 * commit writes synchronously on the calling thread, so a readStatus that runs afterwards sees
	 * the new value.
	 */
	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	public static String getActionPrefix()
	{
		return(PREFIX);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that names no
	 * PlaylistStatus constant would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus	status;
		SharedPreferences prefs;

		status = PlaylistStatus.UNKNOWN;
		prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return(status);
	}

	static Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Reads the stored status, so it can report EXPANDING even when no instance is running, for
	 * example after the service was destroyed mid-expansion.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus	status;

		status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * True for LOADING or EXPANDING as last committed to preferences, not from the live field of a
	 * running instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus	status;

		status = readStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * True for SAVING or EXPANDING; onDestroy does not cancel a store while the status is SAVING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus	status;

		status = readStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
