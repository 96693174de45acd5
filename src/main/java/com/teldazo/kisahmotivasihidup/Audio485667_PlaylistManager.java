/*
 * Loads, expands and saves a Playlist on an IntentService worker thread and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the action. LOAD reads a file through
 * Playlist.Loader and checks its age, EXPAND rebuilds the static loadedPlaylist with tracks from
 * string-array resources through Playlist.Expander, and SAVE writes loadedPlaylist to a private
 * file. Each step records its status through setStatus, both in a field and in SharedPreferences,
 * so the static is* helpers can read it without a service instance. CANCEL takes effect in
 * onStartCommand by setting volatile state that the worker checks between steps.
 */
package com.teldazo.kisahmotivasihidup;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio485667_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every result and error is sent through it, so broadcasts stay within the
     * app process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Also used as the SharedPreferences file name by setStatus and readStatus; ACTION_PREFIX adds
     * a dot for building action names.
     */
    private static final String PREFS_ACTION_PREFIX = "com.teldazo.kisahmotivasihidup.Audio485667.PlaylistManager";
    public static final String ACTION_PREFIX = PREFS_ACTION_PREFIX + ".";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * Extra keys use a different prefix from the action and broadcast names, so senders must use
     * these constants rather than build keys from ACTION_PREFIX.
     */
    public static final String EXTRA_STATUS = "com.teldazo.kisahmotivasihidup.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.teldazo.kisahmotivasihidup.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.teldazo.kisahmotivasihidup.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.teldazo.kisahmotivasihidup.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.teldazo.kisahmotivasihidup.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldazo.kisahmotivasihidup.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldazo.kisahmotivasihidup.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.teldazo.kisahmotivasihidup.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldazo.kisahmotivasihidup.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * 86,400,000 ms, used as the maximum age when a LOAD intent carries no max-age extra.
     */
    public static final long EXPIRY_PERIOD_MILLISECONDS = 1000L * 60L * 60L * 24L; // 24 hours
    
    /**
     * Volatile because onStartCommand and onDestroy read and change these objects while the worker
     * thread is using them. loader is replaced on every load and every save.
     */
    private volatile Playlist.Loader loader = null;
    private volatile Playlist.Expander expander = null;
    
    /**
     * Set only by a CANCEL and never reset to false in this class, so later LOAD and EXPAND
     * intents handled by the same instance report cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * Last value given to setStatus; it is copied into NOT_LOADED and ERROR broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /*
     * In lieu of passing Playlist to/from this service as an Intent extra,
     * we read and write it from/to a static field.
     */
    private static Playlist loadedPlaylist = null;
    
    public Audio485667_PlaylistManager() {
        super("Audio485667_PlaylistManager");
    }
    
    /*
     * Convenience method to create the load intent for the given playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept the file whatever its age.
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio485667_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        
        return intent;
    }

    /**
     * Returns a Playlist only when the loader neither failed nor was cancelled and the file is
     * within the age limit. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING,
     * or leaves the caller's LOADING status when the loader failed or was cancelled without
     * throwing.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist result = null;
        loader = new Playlist.Loader();
        if(null == loader) {
            return result;
        }
        
        try {
            /*
             * Loading also reads the playlist's timestamp,
             * which we use to check whether the file is more than the specified
             * number of milliseconds old.
             */
            long currentTimestamp = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && Playlist.Loader.State.FAILED != loader.state) {
                long ageInMilliseconds = currentTimestamp - loader.timestamp;
                // A max age of 0 or less accepts any age, and a negative age (a file timestamp
                // ahead of the clock) is rejected. For example, a current time of 100,000,000 and
                // a timestamp of 20,000,000 give an age of 80,000,000, which is within 86,400,000,
                // so the playlist is fresh.
                if(maxAgeMilliseconds <= 0L || (0L <= ageInMilliseconds && ageInMilliseconds <= maxAgeMilliseconds)) {
                    result = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent broadcasts the result
                    // and stores it in loadedPlaylist.
                    AudioService.onPlaylistLoaded(result);
                }
                else {
                    /*
                     * The playlist is stale, as it's more than maxAgeMilliseconds milliseconds
                     * old.
                     */
                    setStatus(PlaylistStatus.STALE);
                    result = null;
                }
            }
        } catch(FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return result;
    }

	/**
	 * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws if the stored string
	 * names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_ACTION_PREFIX, Context.MODE_PRIVATE);
        if(null != sharedPref && sharedPref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
        }
        
        return status;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;}

	@Override
    public void onCreate() {
        super.onCreate();
    
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader used by savePlaylist is left alone while saving; only a pending or running load
        // is marked cancelled. The expander is cancelled in either case.
        if(PlaylistStatus.SAVING != status) {
            if(null != loader && (Playlist.Loader.State.PENDING == loader.state || Playlist.Loader.State.RUNNING == loader.state)) {
                loader.state = Playlist.Loader.State.CANCELLED;
            }
        }
        if(null != expander) {
            if(Playlist.Expander.State.PENDING == expander.state || Playlist.Expander.State.RUNNING == expander.state) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Intent broadcast;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than EXPIRY_PERIOD_MILLISECONDS are treated as
                // stale.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, EXPIRY_PERIOD_MILLISECONDS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    // Load the playlist
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // The expander is checked as well because the field can still hold one from an
                    // earlier EXPAND on this instance.
                    if(cancelled
                            || ((null != loader) && loader.isCancelled())
                            || ((null != expander) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    // A null or empty filename fails at once with ERROR_LOADING and no loading
                    // attempt.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(playlist != null) {
                    // Playlist retrieved; broadcast the good news
                    broadcast = toBroadcastForPlaylistLoadedResult(playlist, filename, BROADCAST_PLAYLIST_LOADED);
                    if(broadcast != null) {
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // Playlist not retrieved; broadcast the bad news
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // The static field is read once into a local, so the whole expansion works on one
                // playlist even if the field changes meanwhile.
                Playlist playlist = loadedPlaylist;
                Playlist expanded = null;
                if(null != playlist) {
                    final String playlistId = playlist.id;
                    // Each id names a string-array resource that supplies one kind of track data
                    // for the expander.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because the equals call is on the literal;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = 
                            !("".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // A cancel that arrived before this point stops the step before any resources
                    // are read.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        // The playlist has been retrieved
                        if(playlist != null) {
                            // Let's expand it
                            Resources resources = getResources();
                            if(null != resources) {
                                // Stored in the field so that onStartCommand and onDestroy can
                                // cancel it while build runs.
                                expander = new Playlist.Expander(playlist.id, playlist.name);
                                if(null != expander) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Metadata is copied from the loaded playlist, while the
                                    // tracks come only from the resource arrays.
                                    expander.description = playlist.description;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.category = playlist.category;
                                    expander.extras =  playlist.extras;
                                    expanded = expander
                                            .withTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // A cancel during build wins even when build returned a playlist.
                    if((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if(expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Tell the AudioService that its old playlist is being replaced
                        AudioService.onPlaylistReplaced(playlist);
                        
                        // Expanded succeeded; broadcast the good news and update the Playlist
                        broadcast = toBroadcastForPlaylistLoadedResult(expanded, null, BROADCAST_PLAYLIST_EXPANDED);
                        if(broadcast != null) {
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving happens only after the expanded broadcast has been sent, so
                        // receivers may get EXPANDED before SAVED or an error.
                        if(saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        // Playlist expansion failed; broadcast the bad news
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null loadedPlaylist or an empty filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand()
            }
        }
    }
    
    /*
     * Handle ACTION_CANCEL on the calling thread, so that it runs concurrently
     * with the service's worker thread
     * and can set cancelled to true while a load or expansion is in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set first so the worker sees the cancel even if it reaches a check
                // before the loader or expander is marked.
                cancelled = true;
                if(null != loader) {
                    // Mark the loader as cancelled
                    loader.state = Playlist.Loader.State.CANCELLED;
                }
                if(null != expander) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // is ignored.
        return super.onStartCommand(intent, flags, startId);
    }
    
    // Sets the field loadedPlaylist
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    // Gets the field loadedPlaylist
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * Writes the playlist through a Loader that wraps it. openFileOutput with MODE_PRIVATE
     * replaces any existing file of that name in app storage. Success ends with SAVED and a SAVED
     * broadcast; every other path falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a concurrent CANCEL marks this write loader, while
            // onDestroy skips it because status is SAVING.
            loader = new Playlist.Loader(playlist);
            if(null == loader) {
                return;
            }
            try {
                loader.state = Playlist.Loader.State.RUNNING;
                DataOutputStream out = null;
                try {
                    out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    loader.write(out);
                    loader.state = Playlist.Loader.State.FINISHED;
                } catch (IOException e) {
                    // The state is set to FAILED before rethrowing, so the outer catch turns the
                    // failure into ERROR_SAVING.
                    loader.state = Playlist.Loader.State.FAILED;
                    throw e;
                } finally {
                    if(out != null) {
                        // The stream is closed even when flush throws; an exception from flush or
                        // close also reaches the outer catch.
                        try {
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }
                
                // Reached only after the write, flush and close have all succeeded.
                setStatus(PlaylistStatus.SAVED);
                
                // Playlist saved; broadcast the news
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private Intent toBroadcastForPlaylistLoadedResult(Playlist playlist, String filename, String action) {
        Intent broadcast = null;
        
        // Returns null for any action other than LOADED or EXPANDED; the playlist is not stored in
        // that case.
        if(!(BROADCAST_PLAYLIST_LOADED.equals(action) || BROADCAST_PLAYLIST_EXPANDED.equals(action))) {
            return broadcast;
        }
        
        // Playlist retrieved; broadcast the good news
        broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Storing the playlist here means loadedPlaylist changes at the point a success broadcast
        // is built.
        setLoadedPlaylist(playlist);
        if(filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        
        return broadcast;
    }
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Save status to SharedPreferences so that other components can read it
        SharedPreferences sharedPref = getSharedPreferences(PREFS_ACTION_PREFIX, Context.MODE_PRIVATE);
        if(null != sharedPref) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if(null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status so receivers can tell cancellation apart from failure.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }
    
    /**
     * These helpers read the persisted status rather than a service field, so they work from any
     * component with a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

}
