/*
 * Keeps an in-memory download cache for one named cache file, starts worker services that
 * download, save, load and update cache files, and turns their local broadcasts into its own
 * AudioCache broadcasts. Callers bind (the binder wraps the service) or send start commands;
 * onCreate must run first, as it creates the broadcaster, the notification channel and the four
 * receivers that onDestroy unregisters. Shared state is cacheMap with currentFile, a static
 * registry of maps by file name, a pending-URI set and a counter that hold the foreground
 * notification, and change and save timestamps that decide whether to save. savingFile and
 * loadingFile block a repeat save or load of one file until its worker answers.
 */
package com.teldazo.kisahmotivasihidup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound callers get a ServiceBinder around this instance, so the public AudioCacheApi methods
 * below act directly on this service's cacheMap and counters.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the cache file whose entries cacheMap holds. startDownload stamps it into each
     * download intent, and FileDownloaderReceiver compares the stamp with it to tell whether a
     * result belongs to this file.
     */
    String currentFile = "";
    /**
     * Raised each time startDownload starts a download. Lowered when one of this instance's
     * downloads ends in any way.
     */
    private int activeDownloads;
    /**
     * URIs whose download started here or was reported as downloading, and has not yet finished.
     * The set is created on first add and set back to null when its last entry is removed, so
     * every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Stamped by statusListener on every status change and by the loader receiver after a load;
     * hasChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED, and then to saveStartTime rather than the time of the
     * report.
     */
    private long lastSaveTime;
    /**
     * Wall-clock time at which startSave launched the current save.
     */
    private long saveStartTime;
    /**
     * File name of the save in flight, or empty once the saver has answered; startSave refuses to
     * start a second save with the same name while it is set.
     */
    private String savingFile;
    /**
     * File name of the load in flight, or empty once the loader has answered; load refuses a
     * second load of the same name while it is set.
     */
    private String loadingFile;
    /**
     * File name to load once the running save ends; every saver result handled by
     * AudioCacheSaverReceiver starts it if it is non-empty, and load clears it when it starts that
     * file.
     */
    private String queuedLoad = "";

    /**
     * Null until the first putCacheMap call creates it. Because it is static, a map registered
     * here stays reachable by file name after this service instance sets its own cacheMap to null.
     */
    private static Map<String, AudioCacheMap> cacheMaps; // caches kept across service instances, keyed by file name
    /**
     * Created once by getNotificationBuilder and reused, so each progress update changes the same
     * builder and posts under the same notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * Attached to every map this service adopts; a failed deletion reported by the map becomes an
     * ERROR broadcast carrying the file name in its message.
     */
    private AudioCacheMap.CacheEventListener cacheListener = new AudioCacheMap.CacheEventListener() {
        @Override
        public void onFileDeleted(String key, String filename, boolean result) {
            if (result) {
                broadcastDeleted(key, filename);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * Created at field initialisation without a status callback; onCreate attaches statusListener,
     * and setCurrentFile replaces this map when another file becomes current.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);

    /**
     * Runs on each status change of the current map: stamping lastChangeTime makes hasChanges
     * true, so the next saveIfChanged writes the map; the change is then broadcast and forwarded
     * to callback when one is set.
     */
    private StatusCallback statusListener = new StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, status);
            if (callback!=null) {
                callback.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Extra receiver of status changes, called after the STATUS_CHANGE broadcast when non-null.
     */
    private StatusCallback callback;

    /**
     * A null or empty file name is ignored; a null map removes the registered entry instead of
     * storing it. The registry is created here on first use.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Reads the flag that markNotFound writes to the private "AudioCacheService" preferences under
     * "notfound_" plus the file name; an empty name or a missing flag gives false.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Sets the not-found flag read by isNotFound; apply writes the preference asynchronously. A
     * null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under currentFile only when a change was stamped after the last
     * completed save.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSave(currentFile, cacheMap);
        }
    }
    /**
     * Example: a change at 1000 after a save stamped 900 gives true; once a save started at 1200
     * reports SAVED, lastSaveTime is 1200 and this gives false until the next change.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder posts to the "audio_cache" channel that onCreate creates on Android O and later;
     * it is ongoing and alerts only once, so repeated progress updates replace the notification
     * without alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * ArraySet keeps one copy of each URI, so adding a URI that is already pending changes
     * nothing.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }
    /**
     * Handles a null set or a null URI by returning false.
     */
    final boolean isPending(String uri) {
        return pendingDownloads!=null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * With no map registered under the name, a fresh map is created, registered and then filled by
     * a load whose result arrives in AudioCacheLoaderReceiver; the previous map is not merged in
     * that case. Otherwise the registered map is adopted, its listeners are pointed at this
     * service, and with merge true it takes over the entries of the map that was current until
     * now. currentFile is set last, in both cases.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(cacheListener);
            cacheMap.statusCallback = statusListener;
            putCacheMap(filename, cacheMap);
            load(filename);
        } else {
            map.eventListener = cacheListener;
            map.statusCallback = statusListener;
            if (merge && cacheMap!=null && map != cacheMap) {
                map.mergeFrom(cacheMap);  // carry over entries from the previous map
            }
            cacheMap = map;
        }
        currentFile = filename;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFile.
     */
    final void save(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Skips a null or empty name, a null map, and a name whose save is still running. The map is
     * registered under the name before the saver starts, because the intent carries only the file
     * name; saveStartTime is kept for the SAVED handler.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {

            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.teldazo.kisahmotivasihidup.extra.FILENAME", filename);
            ContextCompat.startForegroundService(this, intent);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();

        }
    }

    /**
     * Starts AudioCacheLoader with only the file name; its answer comes back through
     * AudioCacheLoaderReceiver, which clears loadingFile. A null or empty name, or one already
     * loading, is ignored.
     */
    final void load(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.teldazo.kisahmotivasihidup.extra.FILENAME", filename);
            startService(intent);
            loadingFile = filename;
            if (filename.equals(queuedLoad)) {
                queuedLoad = ""; //clear when load starts
            }
        }
    }

    /**
     * Returns true when the URI is already pending, already on disk, or its download was started.
     * Returns false for an empty URI, no map, or no network. The counter increment and
     * startForeground happen only when the download is started.
     */
    public final boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already in flight returns true at once, without a second download and without
        // raising activeDownloads again.
        if (isPending(fromURI)) {
            return true;
        }

        if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
            // Without overwrite, an entry marked downloaded whose file still exists is reported as
            // READY and ALREADY_IN_CACHE; if the file has vanished, the code falls through and
            // downloads it again.
            if (!overwrite) {
                if (cacheMap.isDownloaded(fromURI)) {
                    String toPath = cacheMap.getPath(fromURI);
                    if (new File(toPath).exists()) {
                        cacheMap.setStatus(fromURI, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromURI, toPath);
                        return true;
                    }
                }
            }

            // With no network nothing changes and the method returns false.
            if (NetworkUtils.isAvailable()) {
                // The entry is marked QUEUED and given a fresh path inside the map's directory;
                // mkdirs makes sure that directory exists before the downloader writes there.
                cacheMap.setStatus(fromURI, CacheItem.Status.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                String toPath = cacheMap.createPath(fromURI);
                cacheMap.setPath(fromURI, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.teldazo.kisahmotivasihidup.extra.FROM_URI", fromURI);
                intent.putExtra("com.teldazo.kisahmotivasihidup.extra.TO_PATH", cacheMap.getPath(fromURI));
                intent.putExtra("com.teldazo.kisahmotivasihidup.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.teldazo.kisahmotivasihidup.extra.AUTOPLAY", autoplay);
                // Tags the request with the cache file current now, so a result arriving after
                // currentFile changed is routed to AudioCacheUpdater instead of this map.
                intent.putExtra("com.teldazo.kisahmotivasihidup.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.teldazo.kisahmotivasihidup.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.teldazo.kisahmotivasihidup.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.teldazo.kisahmotivasihidup.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.teldazo.kisahmotivasihidup.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // The counter is raised before startForeground, and each finish path lowers it and
                // leaves the foreground at zero. Example: two downloads give 2; the first finish
                // leaves 1 and keeps the notification, the second reaches 0, saves and removes it.
                Notification notification = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);

                // Marking the URI pending tells the receivers that this instance started it, so
                // its finish lowers activeDownloads.
                addPending(fromURI);
                return true;
            }
        }

        return false;
    }

    /**
     * Shorthand for startDownload with no overwrite and no autoplay.
     */
    public final boolean download(String fromURI) {
        boolean overwrite = false;
        boolean autoplay = false;
        PendingIntent autoplayIntent = null;
        return startDownload(fromURI, overwrite, autoplay, autoplayIntent);
    }

    /**
     * Returns false when there is no map, the URI is null or empty, there is no network, or the
     * entry is not marked downloaded. An empty stored path returns true without changing anything.
     * An existing file is removed by FileDeleteTask, and the result is handled by the callback; a
     * missing file only has its entry corrected.
     */
    public final boolean delete(final String fromURI) {
        if (cacheMap != null && fromURI != null && fromURI.length() > 0
                && NetworkUtils.isAvailable()
                && cacheMap.isDownloaded(fromURI)) {
            final String toPath = cacheMap.getPath(fromURI);
            if (toPath!=null && toPath.length() > 0) {
                File f = new File(toPath);
                if (f.exists()) {
                    // The callback updates the map current when the request was made, which stays
                    // registered even if the service is destroyed before the deletion finishes.
                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean result) {
                            if (result) {
                                map.setCached(fromURI, false);
                                map.setStatus(fromURI, CacheItem.Status.READY);
                                broadcastDeleted(fromURI, toPath);
                            } else {
                                broadcastError(fromURI, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    };
                    // The deletion runs outside this call, so true here means the deletion was
                    // started, not that it succeeded; success or failure is reported by a later
                    // DELETED or ERROR broadcast.
                    FileDeleteTask task = new FileDeleteTask(callback);
                    task.execute(new String[] {toPath});

                    return true;
                } else {
                    // The file is already gone, so the entry is marked uncached and READY at once
                    // and no DELETED broadcast is sent.
                    cacheMap.setCached(fromURI, false);
                    cacheMap.setStatus(fromURI, CacheItem.Status.READY);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Like the accessors below, this does nothing once onDestroy has set cacheMap to null.
     */
    public final void setCached(String key, boolean cached) {
        if (cacheMap!=null) {
            cacheMap.setCached(key, cached);
        }
    }

    /**
     * After onDestroy, returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap!=null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }
    public final boolean hasItem(String key) {
        if (cacheMap!=null) {
            return cacheMap.hasItem(key);
        } else {
            return false;
        }
    }
    public final boolean isDownloaded(String key) {
        if (cacheMap!=null) {
            return cacheMap.isDownloaded(key);
        } else {
            return false;
        }
    }
    /**
     * After onDestroy, returns an empty string rather than null.
     */
    public final String getPath(String key) {
        if (cacheMap!=null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public final void setProgress(String key, int value) {
        if (cacheMap!=null) {
            cacheMap.setProgress(key, value);
        }
    }
    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap!=null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Each bind gets a new binder wrapping this same service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);

    }

    /**
     * The broadcaster is obtained first, because the receivers registered below and every
     * broadcast method use it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this); // lets NetworkUtils ask the system's connectivity
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; the channel is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared AudioCacheMap.EMPTY is replaced by a real map, so
        // statusListener is never attached to the shared EMPTY map.
        if (cacheMap==null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheListener);
        }
        cacheMap.statusCallback = statusListener;

        // Each receiver is registered only when its field is null, and onDestroy sets the field
        // back to null after unregistering it.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.teldazo.kisahmotivasihidup.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.teldazo.kisahmotivasihidup.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.teldazo.kisahmotivasihidup.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.teldazo.kisahmotivasihidup.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.teldazo.kisahmotivasihidup.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver!=null) {
                broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.teldazo.kisahmotivasihidup.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.teldazo.kisahmotivasihidup.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.teldazo.kisahmotivasihidup.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver!=null) {
                broadcaster.registerReceiver(saverReceiver, saverFilter);
                // No save can be awaited by this new receiver, so the guard that blocks repeat
                // saves is reset.
                savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.teldazo.kisahmotivasihidup.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.teldazo.kisahmotivasihidup.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.teldazo.kisahmotivasihidup.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.teldazo.kisahmotivasihidup.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null) {
                broadcaster.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise, no load is awaited yet, so the guard that blocks repeat loads is
                // reset.
                loadingFile = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.teldazo.kisahmotivasihidup.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.teldazo.kisahmotivasihidup.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.teldazo.kisahmotivasihidup.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null) {
                broadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }

    }

    /**
     * The receivers are unregistered first, so this instance handles no worker results during
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (this.loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (this.updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // A pending change is written before cacheMap is dropped; startSave registers the map by
        // file name, so it stays reachable in the static registry.
        saveIfChanged();

        // The map may live on in the static registry, so its callbacks are detached to stop it
        // calling into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.eventListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Commands are dispatched by action: START and SET_ITEM only start the service; SAVE_CACHE and
     * LOAD_CACHE fall back to currentFile when no file name is given; DOWNLOAD and DELETE pass
     * their extras to startDownload and delete. START_NOT_STICKY means the system does not
     * recreate the service for these commands after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals("com.teldazo.kisahmotivasihidup.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.teldazo.kisahmotivasihidup.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.FILENAME");
            if ((fileName == null || fileName.length()==0)
                    && currentFile != null && currentFile.length()>0) {
                fileName = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.teldazo.kisahmotivasihidup.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                save(fileName);
            }
        } else if (action.equals("com.teldazo.kisahmotivasihidup.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.FILENAME");
            if ((fileName == null || fileName.length()==0)
                    && currentFile != null && currentFile.length()>0) {
                fileName = currentFile;
            }
            load(fileName);
        } else if (action.equals("com.teldazo.kisahmotivasihidup.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.teldazo.kisahmotivasihidup.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.teldazo.kisahmotivasihidup.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.teldazo.kisahmotivasihidup.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.teldazo.kisahmotivasihidup.extra.AUTOPLAY_INTENT");
            startDownload(fromURI, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.teldazo.kisahmotivasihidup.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.FROM_URI");
            delete(fromURI);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Set in onCreate; every broadcast helper below sends through it, so they must not run before
     * onCreate.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Like all helpers here, sends a local broadcast in this app's process with CATEGORY_DEFAULT.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.teldazo.kisahmotivasihidup.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldazo.kisahmotivasihidup.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.teldazo.kisahmotivasihidup.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldazo.kisahmotivasihidup.extra.FROM_URI", fromURI);
        intent.putExtra("com.teldazo.kisahmotivasihidup.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.teldazo.kisahmotivasihidup.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldazo.kisahmotivasihidup.extra.FROM_URI", fromURI);
        intent.putExtra("com.teldazo.kisahmotivasihidup.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.teldazo.kisahmotivasihidup.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldazo.kisahmotivasihidup.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message; used when the failing item has no
     * message to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.teldazo.kisahmotivasihidup.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldazo.kisahmotivasihidup.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with the failing key in FILE and the readable message in ERROR_MESSAGE.
     */
    final void broadcastError(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.teldazo.kisahmotivasihidup.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldazo.kisahmotivasihidup.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.teldazo.kisahmotivasihidup.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.teldazo.kisahmotivasihidup.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldazo.kisahmotivasihidup.extra.FROM_URI", key);
        intent.putExtra("com.teldazo.kisahmotivasihidup.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status travels as the enum constant's name.
     */
    private void broadcastStatusChanged(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.teldazo.kisahmotivasihidup.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldazo.kisahmotivasihidup.extra.STATUS", status.name());
        intent.putExtra("com.teldazo.kisahmotivasihidup.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Each branch acts only when the result is tagged with currentFile or its URI has an entry in
     * the current map. The autoSave test (tagged with currentFile or pending here) decides whether
     * the finish lowers activeDownloads and may end the foreground state.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String intentFileName = intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = intentFileName!=null && intentFileName.equals(currentFile);

            // The URI is added to pending whether or not this instance started it, so its later
            // finish is counted here as well.
            if ("com.teldazo.kisahmotivasihidup.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromURI)) {
                        String toPath = intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.TO_PATH");

                        cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
                        addPending(fromURI);
                        broadcastDownloading(fromURI, toPath);
                    }
                }
            }

            // The entry is marked cached and DOWNLOADED before autoplay fires. A cancelled
            // PendingIntent is ignored, so the download still counts as finished.
            if ("com.teldazo.kisahmotivasihidup.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromURI)) {

                        String toPath = intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.TO_PATH");

                        cacheMap.setCached(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.teldazo.kisahmotivasihidup.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.teldazo.kisahmotivasihidup.extra.AUTOPLAY_INTENT");
                            if (pendingIntent!=null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }
                        // autoSave is computed before the URI is removed from pending, because
                        // removal would make isPending false.
                        boolean autoSave = isCurrentFile || isPending(fromURI);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromURI, toPath);
                        if (autoSave) {
                            activeDownloads = activeDownloads - 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for another cache file goes to AudioCacheUpdater with all the
                    // downloader's extras plus file name, key and path. This runs even when the
                    // branch above handled the URI, and that branch already removed it from
                    // pending, so the updater's SAVED result only rebroadcasts DOWNLOADED.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.TO_PATH");
                        if (intentFileName != null && !intentFileName.isEmpty()
                                && fromURI != null && !fromURI.isEmpty()
                                && toPath != null && !toPath.isEmpty()
                                ) {

                            // the download belongs to another cache file; let the updater record it there
                            Intent updateIntent = new Intent("com.teldazo.kisahmotivasihidup.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.teldazo.kisahmotivasihidup.extra.AUDIO_CACHE_FILENAME", intentFileName);
                            updateIntent.putExtra("com.teldazo.kisahmotivasihidup.extra.KEY", fromURI);
                            updateIntent.putExtra("com.teldazo.kisahmotivasihidup.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);

                        }
                    }
                }
            }

            // Only the notification changes here; the cache status stays as it was.
            if ("com.teldazo.kisahmotivasihidup.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromURI)) {
                        long progressBytes = intent.getLongExtra("com.teldazo.kisahmotivasihidup.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.teldazo.kisahmotivasihidup.extra.TOTAL_BYTES", 0);
                        String fileName = intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.TO_PATH");
                        if (fileName == null) {
                            fileName = "";
                        } else {
                            // Keeps the last path segment for display, accepting either separator.
                            // Example: "/data/app/files/cache/a1.mp3" gives "a1.mp3"; a name with
                            // no separator is kept as it is.
                            int i = fileName.lastIndexOf('/');
                            if (i<0) {
                                i = fileName.lastIndexOf('\\');
                            }
                            if (i>=0) {
                                fileName = fileName.substring(i+1);
                            }
                        }
                        // Byte counts are narrowed to int for setProgress; a missing total is read
                        // as 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // The entry becomes CANCELLED; pending and counter bookkeeping happen only when
            // autoSave holds, as in the DOWNLOADED branch.
            if ("com.teldazo.kisahmotivasihidup.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromURI)) {
                        cacheMap.setStatus(fromURI, CacheItem.Status.CANCELLED);
                        boolean autoSave = isCurrentFile || isPending(fromURI);
                        if (autoSave) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads = activeDownloads - 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // The entry becomes ERROR. A downloader message is forwarded in the FILE extra of the
            // ERROR broadcast; with no message, broadcastError sends an empty FILE instead.
            if ("com.teldazo.kisahmotivasihidup.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromURI)) {
                        cacheMap.setStatus(fromURI, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.teldazo.kisahmotivasihidup.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.teldazo.kisahmotivasihidup.extra.FILE", errorMessage);
                            broadcaster.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Same bookkeeping as for a cancelled download: drop the URI from pending,
                        // lower the counter, and at zero save and leave the foreground.
                        boolean autoSave = isCurrentFile || isPending(fromURI);
                        if (autoSave) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads = activeDownloads - 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private void broadcastDownloading(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.teldazo.kisahmotivasihidup.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldazo.kisahmotivasihidup.extra.FROM_URI", fromURI);
        intent.putExtra("com.teldazo.kisahmotivasihidup.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Only results whose file name matches savingFile are handled; any other saver result is
     * ignored. Each handled result clears savingFile, so the next save of that file can start, and
     * then starts queuedLoad if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action!=null) {
                if ("com.teldazo.kisahmotivasihidup.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                    String fileNameString = intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.FILENAME");

                    if (fileNameString!=null && fileNameString.equals(savingFile)) {

                        // Stamped with the time the save started, so a change stamped while the
                        // save was running still counts as unsaved by hasChanges.
                        lastSaveTime = saveStartTime;
                        broadcastSaved(fileNameString);
                        savingFile = "";
                        if (queuedLoad!=null && queuedLoad.length() > 0) {
                            load(queuedLoad);
                            queuedLoad = ""; //cleared as well on start
                        }
                    }
                }

                // lastSaveTime is not moved on cancellation, so hasChanges stays true and the next
                // saveIfChanged tries again.
                if ("com.teldazo.kisahmotivasihidup.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                    String fileNameString = intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.FILENAME");

                    if (fileNameString!=null && fileNameString.equals(savingFile)) {
                        broadcastCancelled(fileNameString);
                        savingFile = "";
                        if (queuedLoad!=null && queuedLoad.length() > 0) {
                            load(queuedLoad);
                            queuedLoad = ""; //cleared as well on start
                        }
                    }
                }

                // As with cancellation, the save time is not updated, so the changes still count
                // as unsaved.
                if ("com.teldazo.kisahmotivasihidup.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                    String fileNameString = intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.FILENAME");

                    if (fileNameString!=null && fileNameString.equals(savingFile)) {

                        broadcastError();
                        savingFile = "";
                        if (queuedLoad!=null && queuedLoad.length() > 0) {
                            load(queuedLoad);
                            queuedLoad = ""; //cleared as well on start
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns loader results into a new current map. A plain load is used only if it is for
     * currentFile. A merge load folds the current entries into the loaded map, registers that map
     * under currentFile, then deletes the loaded file and its registry entry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action!=null) {
                if ("com.teldazo.kisahmotivasihidup.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                    String fileNameString = intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.FILENAME");
                    if (fileNameString!=null && fileNameString.length() > 0) {
                        // loadingFile is cleared for any matching file, even when the branches
                        // below leave the result unused.
                        if (fileNameString.equals(loadingFile)) {
                            loadingFile = "";
                        }
                        boolean merge = intent.getBooleanExtra("com.teldazo.kisahmotivasihidup.extra.MERGE_AND_DELETE", false);
                        if (merge) {
                            // Merging into the current file itself is skipped, and so is a loaded
                            // file for which no map is registered.
                            if (fileNameString != null && fileNameString.length() > 0 && !fileNameString.equals(currentFile)) {
                                AudioCacheMap map = getCacheMap(fileNameString);
                                if (map != null) {
                                    map.eventListener = cacheListener;
                                    map.statusCallback = statusListener;
                                    if (map != cacheMap && cacheMap!=null) {
                                        map.mergeFrom(cacheMap);  // carry over entries from the previous map
                                    }
                                    cacheMap = map;
                                    // The merged map is registered under currentFile; if
                                    // currentFile is empty, putCacheMap ignores the call.
                                    putCacheMap(currentFile, cacheMap);

                                    // getFileStreamPath resolves the name inside this app's
                                    // private files directory, so only that copy of the loaded
                                    // file is deleted.
                                    File file = getFileStreamPath(fileNameString);
                                    final String deletePath = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onDeleteResult(boolean result) {
                                                // nothing to do after deleting the merged file
                                            }
                                        };
                                        FileDeleteTask task = new FileDeleteTask(callback);
                                        task.execute(new String[] {deletePath});
                                    }
                                    // Afterwards isNotFound reports true for the merged file's
                                    // name.
                                    markNotFound(AudioCacheService.this, fileNameString);

                                    if (fileNameString != null && fileNameString.length() > 0 && cacheMaps != null) {
                                        cacheMaps.remove(fileNameString);
                                    }
                                    // Stamping a change makes hasChanges true, so the next
                                    // saveIfChanged writes the merged map under currentFile.
                                    lastChangeTime = System.currentTimeMillis();
                                    broadcastLoaded(fileNameString);
                                }
                            }
                        } else {
                            // setCurrentFile adopts the map registered under this name and merges
                            // the entries held until now into it; with none registered it creates
                            // a new map and starts another load.
                            if (fileNameString.equals(currentFile)) {
                                setCurrentFile(fileNameString, true);
                                if (fileNameString.equals(queuedLoad)) {
                                    queuedLoad = ""; //cleared as well on start
                                }

                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileNameString);

                                loadingFile = "";
                            }
                        }
                    }
                }

                // Only a cancellation of the load being awaited is rebroadcast.
                if ("com.teldazo.kisahmotivasihidup.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                    String fileNameString = intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.FILENAME");
                    if (fileNameString!=null && fileNameString.equals(loadingFile)) {
                        broadcastCancelled(fileNameString);
                        loadingFile = "";
                    }
                }

                // For a merge load a missing file is only flagged as not found, without an error
                // broadcast; a plain load of the awaited file reports an error and clears
                // loadingFile.
                if ("com.teldazo.kisahmotivasihidup.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                    String fileNameString = intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.FILENAME");
                    boolean merge = intent.getBooleanExtra("com.teldazo.kisahmotivasihidup.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        markNotFound(AudioCacheService.this, fileNameString);
                    } else {
                        if (fileNameString != null && fileNameString.equals(loadingFile)) {

                            broadcastError();
                            loadingFile = "";
                        }
                    }
                }

                // Merge-load errors are ignored; only an error for the awaited plain load is
                // broadcast.
                if ("com.teldazo.kisahmotivasihidup.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                    String fileNameString = intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.FILENAME");
                    boolean merge = intent.getBooleanExtra("com.teldazo.kisahmotivasihidup.extra.MERGE_AND_DELETE", false);
                    if (!merge && fileNameString != null && fileNameString.equals(loadingFile)) {

                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    private void broadcastSaved(String fileNameString) {
        Intent intent = new Intent();
        intent.setAction("com.teldazo.kisahmotivasihidup.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldazo.kisahmotivasihidup.extra.FILENAME", fileNameString);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheUpdater results for downloads that FileDownloaderReceiver forwarded for
     * another cache file. Only keys still pending here lower activeDownloads, which may end the
     * foreground state.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action!=null) {
                if ("com.teldazo.kisahmotivasihidup.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                    String key = intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.KEY");

                    if (key != null && key.length() > 0) {

                        String path = intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.PATH");

                        // Autoplay fires before the pending check, so it runs whether or not this
                        // instance started the download.
                        boolean autoplay = intent.getBooleanExtra("com.teldazo.kisahmotivasihidup.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.teldazo.kisahmotivasihidup.extra.AUTOPLAY_INTENT");
                            if (pendingIntent!=null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }

                        // A key not pending here is only rebroadcast as DOWNLOADED, and the early
                        // return leaves the counter untouched.
                        boolean autoSave = isPending(key);
                        if (!autoSave) {
                            broadcastDownloaded(key, path);
                            return;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast before the counter drops, so a save started at
                        // zero follows the broadcast.
                        broadcastDownloaded(key, path);
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A cancelled update sends no broadcast; only pending keys are removed and counted
                // down.
                if ("com.teldazo.kisahmotivasihidup.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                    String key = intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.KEY");
                    if (key != null && key.length() > 0) {
                        boolean autoSave = isPending(key);
                        if (autoSave) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads = activeDownloads - 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

                // An update error is not broadcast either; a pending key still counts as a
                // finished download here.
                if ("com.teldazo.kisahmotivasihidup.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                    String key = intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.KEY");

                    if (key != null && key.length() > 0) {
                        boolean autoSave = isPending(key);
                        if (autoSave) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads = activeDownloads - 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

}
