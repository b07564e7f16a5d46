/*
 * Loads a playlist file, expands the current playlist with tracks from string-array resources, and
 * saves it, all on one worker thread in arrival order. Results go out as local broadcasts named
 * getActionPrefix() plus a suffix. The status is kept in a field and mirrored into
 * SharedPreferences for readStatus. The current playlist lives in a static field that LOAD and
 * EXPAND replace before broadcasting and that EXPAND and SAVE read as input. loadTask and
 * expandTask point at the work in progress, so CANCEL and onDestroy can mark it cancelled.
 */
package com.ralnodor.lyodratrending;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on a worker thread. CANCEL is acted on in
 * onStartCommand on the main thread, so it can reach a task that is already running.
 */
public class PlaylistManager extends IntentService
{
	/**
	 * Starts every action and broadcast name and also names the SharedPreferences file. Changing
	 * it leaves any previously stored status unread.
	 */
	private static final String PACKAGE_NAME = "com.ralnodor.lyodratrending.Audioplayer_1593192102_9fce97829f.PlaylistManager";
	
	static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
	static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
	static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
	static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";
	
	/**
	 * Suffixes only: getActionPrefix() is prepended when sending, giving PACKAGE_NAME +
	 * ".broadcast.PLAYLIST_LOADED" and so on.
	 */
	static final String ACTION_PRE_BROADCAST_LOADED = "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PRE_BROADCAST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PRE_BROADCAST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PRE_BROADCAST_SAVED = "broadcast.PLAYLIST_SAVED";
	static final String ACTION_PRE_BROADCAST_ERROR = "broadcast.ERROR";
	
	private static final String EXTRA_PREFIX = "com.ralnodor.lyodratrending.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Set in onCreate and used only on the worker thread to send results.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread. SAVE also runs through loadTask.
	 */
	private volatile Playlist.PlaylistFile loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	
	/**
	 * Only ever set to true, so once a CANCEL arrives it holds for every later intent this
	 * instance handles.
	 */
	private volatile boolean cancelled;
	

	public PlaylistManager()
	{
		super("PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
	    {
			final String action = intent.getAction();
		    // A CANCEL queued behind a running intent would only reach onHandleIntent after that
		    // work ends. Flagging the live tasks here stops them now.
		    if (ACTION_CANCEL.equals(action))
		    {
		    	this.cancelled = true;
		    		
		    	// Marks whatever tasks the fields still hold, even ones that already finished.
		    	if (this.loadTask != null)
		    		this.loadTask.state = Playlist.PlaylistFile.CacheState.CANCELLED;
		    		
		    	if (this.expandTask != null)
		    		this.expandTask.cancel();
		            
		    	// stopSelf() without a start id stops the service even with intents still queued,
		    	// and those are dropped when onDestroy quits the worker's looper.
		    	this.stopSelf(); 
		    }
	    }
	    
	    // The CANCEL intent is still queued, and onHandleIntent ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// Saving also runs through loadTask, so this check keeps a save in progress from being
		// marked cancelled when the service stops.
		if (this.status != PlaylistStatus.SAVING)
		{
			// Only PENDING or RUNNING tasks are marked, so a FINISHED or FAILED result is left as
			// it is.
			if ((this.loadTask != null) && ((this.loadTask.state == Playlist.PlaylistFile.CacheState.PENDING) || (this.loadTask.state == Playlist.PlaylistFile.CacheState.RUNNING)))
				this.loadTask.state = Playlist.PlaylistFile.CacheState.CANCELLED;
		}
		
		if ((this.expandTask != null) && ((this.expandTask.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || (this.expandTask.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)))
			this.expandTask.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// The persisted status switches to LOADING before the filename is checked, so
				// isLoadingOrExpanding reports true during the load.
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day. A value of 0 or less turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A null or empty name ends in ERROR_LOADING, and when the name is null the error
				// broadcast has no filename extra.
				if ((filename != null) && !"".equals(filename))
				{
					final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
					
					// A cancel that arrives during the load throws away even a playlist that
					// loaded in full.
					if (this.cancelled || ((loadTask != null) && this.loadTask.isCancelled()) || ((this.expandTask != null) && this.expandTask.isCancelled()))
					{
						// The check also includes expandTask, which can still hold an earlier
						// EXPAND's expander, so a cancel of that one counts here too.
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.sendErrorBroadcast(filename, null);
					}
					else
					{
						if (loadedPlaylist != null)
						{
							Intent loadedBroadcast = new Intent();
							loadedBroadcast.setAction(getActionPrefix() + ACTION_PRE_BROADCAST_LOADED);
							loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);	
		        	
							// Set before the broadcast so receivers that call
							// getCurrentPlaylist see the new playlist.
							PlaylistManager.currentPlaylist = loadedPlaylist;
						
				            loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
				            // The id may be null when the file had none.
				            loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					
				            broadcastManager.sendBroadcast(loadedBroadcast);
						}
						else
						{
							Intent notLoadedBroadcast = new Intent();
							
							notLoadedBroadcast.setAction(getActionPrefix() + ACTION_PRE_BROADCAST_NOT_LOADED);
							notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
							// The status tells receivers why nothing loaded: NOT_FOUND, STALE or
							// ERROR_LOADING, or LOADING if the load task could not be created.
							notLoadedBroadcast.putExtra(EXTRA_STATUS, this.status.name());
				            notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
				            
				            broadcastManager.sendBroadcast(notLoadedBroadcast);
						}
					}
            	}
            	else
            	{
            		this.setStatus(PlaylistStatus.ERROR_LOADING);
            		this.sendErrorBroadcast(filename, null);
            	}
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	this.setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist expandedPlaylist = null;
            	
            	// EXPAND works on whatever an earlier LOAD or setCurrentPlaylist left. With none,
            	// the result is ERROR_EXPANDING and a broadcast with no filename or id extras.
            	Playlist unexpandedPlaylist = PlaylistManager.currentPlaylist;
            	
            	if (unexpandedPlaylist != null)
            	{
	            	final String playlistId = unexpandedPlaylist.id;
					
					// A missing id stays 0, and getStringArray(0) throws
					// Resources.NotFoundException. All four array ids must be supplied.
					final int mediaFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so savePlaylist then reports ERROR_SAVING.
					final boolean savePlaylist = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Only the flag is checked here, since the expander does not exist yet.
					if (cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.sendErrorBroadcast(null, unexpandedPlaylist.id);
						return;
					}
					else
					{
						Resources resources = this.getResources();
						
						if (resources != null)
						{
							// Assigned before the resource arrays are read, so a CANCEL arriving
							// during those reads already marks this expander and addTracks adds
							// nothing.
							this.expandTask = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
							
							String[] mediaFilenames = resources.getStringArray(mediaFilesResId);
							String[] trackTitles = resources.getStringArray(titlesResId);
							String[] trackDescriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
						
							// The same JSONObject instances go into the expanded playlist, so a
							// change through either playlist shows in both.
							expandTask.attributes = unexpandedPlaylist.attributes;
							expandTask.options = unexpandedPlaylist.options;
							expandTask.metadata = unexpandedPlaylist.metadata;
							expandTask.extras = unexpandedPlaylist.extras;
							
							// Only the id, name and these four objects carry over. The unexpanded
							// playlist's own tracks are replaced by the resource tracks.
							expandedPlaylist = expandTask
									.addTracks(mediaFilenames, trackTitles, trackDescriptions, trackTypes)
									.build();
						}
					}
	            	
	            	
	            	// A cancel arriving after build still lands here, because cancel() overrides
	            	// FINISHED, and the finished playlist is dropped.
	            	if ((this.expandTask != null) && this.expandTask.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.sendErrorBroadcast(null, playlistId);
					}
	            	else if (expandedPlaylist != null)
	        		{
						// Set before AudioService is told and the broadcast is sent, so a receiver
						// calling readStatus sees EXPANDED.
						this.setStatus(PlaylistStatus.EXPANDED);
		        	
						// AudioService is told before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
					
						Intent playlistBroadcast = new Intent();
						playlistBroadcast.setAction(getActionPrefix() + ACTION_PRE_BROADCAST_EXPANDED);
						playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        	
						// Replaced before the broadcast so receivers read the expanded
						// playlist.
						PlaylistManager.currentPlaylist = expandedPlaylist;
					
						// Receivers get only the id and read the playlist itself through
						// getCurrentPlaylist.
						playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(playlistBroadcast);
						
						// Saving happens only after EXPANDED has been broadcast, so a failed save
						// does not undo the expansion.
						if (savePlaylist)
							this.savePlaylist(expandedPlaylist, filename);
	        		}
	        		else
	        		{
	        			// Reached only when getResources returned null.
	        			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		this.sendErrorBroadcast(null, playlistId);
	        		}
            	}
            	else
            	{
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		this.sendErrorBroadcast(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	this.setStatus(PlaylistStatus.SAVING);
            	
            	// Saves whatever playlist is current. If none is set, the result is ERROR_SAVING
            	// and an error broadcast.
            	final Playlist unsavedPlaylist = PlaylistManager.currentPlaylist;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	// savePlaylist sets SAVING again, then SAVED or ERROR_SAVING, and sends its own
            	// broadcast.
            	this.savePlaylist(unsavedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// Cancelling is handled in onStartCommand()
            }
		}
	}
	
	
	/**
	 * Returns null when the file is missing, stale, failed or cancelled, and leaves the matching
	 * status set. Only a fresh load sets FRESH and notifies AudioService.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist loadedPlaylist = null;
		
		// Each load gets a new PlaylistFile. A CANCEL that arrived before this assignment marked
		// only the old task, and load then sets RUNNING anyway. That load runs in full, and
		// onHandleIntent discards it through cancelled.
		this.loadTask = new Playlist.PlaylistFile();
		
		try
		{
			// The time is taken before the load, so age is measured from the request. With a
			// limit of 86,400,000 ms, a file saved 2 h earlier has an age of 7,200,000 ms and
			// is FRESH.
			final long now = System.currentTimeMillis();
			this.loadTask.load(this, filename);
			
			// Passing here means the load ended FINISHED. A load left CANCELLED sets no status, so
			// the status stays LOADING for onHandleIntent to report.
			if (!this.loadTask.isCancelled() && (this.loadTask.state != Playlist.PlaylistFile.CacheState.FAILED))
			{
				// A file saved 1,000 ms in the future gives an age of -1,000. It is STALE under a
				// one-day limit but FRESH when maxAgeMillisecs is 0.
				final long loadedFileAgeMillisec = now - this.loadTask.savedTimeMillis;
			
				// A negative age, meaning a save time after now, is treated as STALE unless
				// the age check is off.
				if ((maxAgeMillisecs <= 0) || ((loadedFileAgeMillisec >= 0) && (loadedFileAgeMillisec <= maxAgeMillisecs)))
				{
					loadedPlaylist = new Playlist(this.loadTask, this);
			
					this.setStatus(PlaylistStatus.FRESH);
			
					// AudioService gets the playlist here, before onHandleIntent stores it as
					// current and broadcasts LOADED.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
				else
					this.setStatus(PlaylistStatus.STALE);
			}
			else if (this.loadTask.state == Playlist.PlaylistFile.CacheState.FAILED)
				this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		catch (FileNotFoundException e)
		{
			// Thrown by openFileInput when the app has no file of that name. It is caught before
			// IOException, its superclass.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist unsavedPlaylist, String filename)
	{
		// Both SAVE and EXPAND with saving pass through here. A null playlist, or a null or empty
		// name, ends in ERROR_SAVING.
		if ((unsavedPlaylist != null) && (filename != null) && !"".equals(filename))
    	{
    		this.setStatus(PlaylistStatus.SAVING);
    		
    		// Kept in loadTask so that CANCEL and onDestroy see the task that is saving.
    		this.loadTask = new Playlist.PlaylistFile(unsavedPlaylist);
    		
    		try
    		{
    			// Runs synchronously on the worker thread. save never checks its state, so a
    			// CANCEL now does not stop the write, and save ends by setting FINISHED.
    			this.loadTask.save(this, filename);
    			
    			this.setStatus(PlaylistStatus.SAVED);
    			this.sendSavedBroadcast(filename);
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    			
    			this.setStatus(PlaylistStatus.ERROR_SAVING);
    			this.sendErrorBroadcast(filename, null);
    		}
    	}
    	else
    	{
    		this.setStatus(PlaylistStatus.ERROR_SAVING);
    		this.sendErrorBroadcast(filename, null);
    	}
	}
	
	/**
	 * Persisted so other components can read the state through readStatus without holding this
	 * instance.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first, and sendErrorBroadcast reads it, so a later error broadcast
		// carries the new value.
		this.status = status;
		this.saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(String preferenceName, PlaylistStatus status)
	{
		// The same file name that readStatus uses, PACKAGE_NAME, with MODE_PRIVATE.
		SharedPreferences prefs = this.getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
		
			if (editor != null)
			{
				editor.putString(preferenceName, status.name());
				// commit() writes synchronously, so a readStatus right after setStatus returns the
				// new value.
				editor.commit();
			}
		}
	}
	
	private void sendSavedBroadcast(String newFilename)
	{
		Intent savedBroadcast = new Intent();
		savedBroadcast.setAction(getActionPrefix() + ACTION_PRE_BROADCAST_SAVED);
		savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		savedBroadcast.putExtra(EXTRA_FILENAME, newFilename);
		
		broadcastManager.sendBroadcast(savedBroadcast);
	}
	
	/**
	 * filename and playlistId are optional, and a null one is simply left out of the broadcast.
	 */
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(getActionPrefix() + ACTION_PRE_BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Reads the status at send time, so callers set the status before calling this.
		errorBroadcast.putExtra(EXTRA_STATUS, this.status.name());
		
		if (filename != null)
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(errorBroadcast);
	}

	
	/**
	 * Broadcast actions are this prefix plus the suffix, for example PACKAGE_NAME +
	 * ".broadcast.ERROR".
	 */
	public static String getActionPrefix()
	{
		return PACKAGE_NAME + ".";
	}
	
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		// UNKNOWN when no status was ever stored. The stored value outlives the service and the
		// process, so it reflects the last status set, even by an earlier run.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = cw.getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * Each of these helpers reads the preference anew on every call.
	 */
	static boolean isExpanding(ContextWrapper serviceContextWrapper)
	{
		return	(readStatus(serviceContextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper serviceContextWrapper)
	{
		PlaylistStatus status = readStatus(serviceContextWrapper);
		
		return	(status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper serviceContextWrapper)
	{
		PlaylistStatus status = readStatus(serviceContextWrapper);
		
		return	(status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Replaces the playlist that the next EXPAND or SAVE uses. It is not saved, and
		// AudioService is not told.
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static Intent createLoadIntent(Context context, String playlistFilename)
    {
    	// An explicit intent aimed at this service, which the caller starts, for example with
    	// startService.
    	Intent intentLoad = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intentLoad.putExtra(EXTRA_FILENAME, playlistFilename);
		// 0 turns off the staleness check, so a file of any age loads.
		intentLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intentLoad;
    }

}
