package com.teldazo.kisahmotivasihidup;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control bar buttons, and PlaylistAdapter calls
 * back into it when a row is tapped or its context menu is built.
 */
public class Audio485667 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
	// dialog IDs
	static final int TRACK_INFO_DIALOG= 2;
	static final int TRACK_INFO_PROGRESS_DIALOG= 3;
	// activity request codes
	private static final int WRITE_SETTINGS_REQUEST_CODE= 50;
	// context menu group IDs, also used as permission request codes
	private static final int RINGTONE_MENU_ITEM_INDEX= 1;
	private static final int NOTIFICATION_MENU_ITEM_INDEX= 2;
	private static final int ALARM_MENU_ITEM_INDEX= 3;
	private static final int SHARE_MENU_ITEM_INDEX= 4;
	private static final int TRACK_INFO_MENU_ITEM_INDEX= 6;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker= new AndromoActivity.ParentChecker();
	/**
	 * Yields "audio_event", the lower-cased screen type plus a suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Replaced in onStart with the value read from PodcastPreferences, so the initial value only
	 * holds before the first start.
	 */
	private PlayerType playerType= PlayerType.STREAM;
	private int toolbarColor;
	/**
	 * True while the track info dialog is meant to be on screen; saved in the instance state,
	 * cleared by the dialog's OK button or cancel, and checked by onPrepareDialog before it fills
	 * any view.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo strings hold the text shown by the info dialog; fillTrackInfo and the loader
	 * callbacks write them, onPrepareDialog reads them, and each is saved and restored through the
	 * Bundle so a recreated activity shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose details are being fetched; set from the context menu before the progress
	 * dialog opens, read by onPrepareDialog to start the matching loader, and saved as a
	 * Parcelable so a recreated activity restarts the fetch.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running loader; loader callbacks act only while it is non-null, so clearing it (on
	 * cancel or destroy) makes late results be ignored.
	 */
	PendingLoadTask pendingTask;
	/**
	 * URL of the last live stream whose metadata arrived; written inside a loader callback, and
	 * volatile so the write is seen by other threads; isNewMetadataSource compares against it to
	 * skip fetching the same stream again.
	 */
	volatile String lastMetadataUrl;
	/**
	 * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog; reset to 0 whenever fresh details are loaded.
	 */
	int trackInfoScrollY;
	/**
	 * Mirror of the text last passed to setTrackTitle, kept even when the title view is missing;
	 * several paths compare it with the no_track string before replacing it.
	 */
	private String statusText;
	/**
	 * -1 means the label resource has not been looked up yet; onCreate fills it from AppInfo and
	 * the share fallbacks pass it to AppInfo.getName.
	 */
	int appLabelResId= -1;
	/**
	 * Together with pendingTrackIndex this records which sound type and which track to apply while
	 * a permission dialog or the system settings screen is open; -1 in either means nothing is
	 * pending, and every deny, cancel or completion path resets both to -1.
	 */
	private int permissionRequestCode= -1;
	private int pendingTrackIndex= -1;
	/**
	 * A single Toast reused by showToast, whose text is replaced so a new message takes the place
	 * of the previous one instead of queueing behind it.
	 */
	private Toast toast= null; // replaceable toast
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBinding is set as soon as
	 * bindService is called, so onStart does not start a second bind while the first is still in
	 * flight; onStop clears both.
	 */
	private boolean serviceBound; // only valid between bind/unbind
	private boolean serviceBinding; // only true between bind/unbind
	/**
	 * Taken from the binder's serviceRef in onServiceConnected; it can be null before the first
	 * connection and after onDestroy, so callers test it first.
	 */
	private AudioService audioService;
	/**
	 * cacheBound and audioCacheService follow the same pattern for the cache service; several
	 * context-menu actions fall back to sending intents when audioCacheService is null.
	 */
	private boolean cacheBound; // only valid between bind/unbind
	private AudioCacheService audioCacheService;
	// theme colors
	private int themeColor= -536870913;
	private int iconTintColor= -536870913;
	// whether to show context menus
	private boolean showRingtoneMenu= true;
	private boolean showNotificationMenu= true;
	private boolean showAlarmMenu= true;
	private boolean showShareMenu= true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar with its
	 * icon or removed from the menu.
	 */
	private boolean showShareButton= true;
	// playlist
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and left null when the item is
	 * removed; start and stop of the refresh animation test it.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenActionReady;
	/**
	 * Whether the options menu keeps the refresh item; set true only for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * The playlist this screen shows; after a service connection or a load broadcast it may be the
	 * very object the service plays, so changes to its index or modes can affect playback.
	 */
	private Playlist playlist;
	private AudioCacheApi pendingPlaylistTask;
	/**
	 * True when the playlist comes from the playlist manager rather than the resource arrays; it
	 * enables saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Held so onStop can cancel a sync that is still scanning the playlist.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The three receivers are non-null only between their registration in onStart and their
	 * unregistration in onStop, which is how onStart avoids registering a second time.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * View references are looked up lazily; onStop and playTrack clear some of them so the next
	 * update finds the current views again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	/**
	 * Flipped by each blink tick to alternate the current-time text between visible and invisible.
	 */
	private boolean blinkVisible= false;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread; loader callbacks use it to touch dialogs.
	 */
	private final Handler handler= new Handler();
	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation= -1;
	/**
	 * autoPlayIndex comes from the launching intent's AutoPlayTrack extra on a fresh start (-1
	 * when absent); whichever of onServiceConnected or refreshPlaylistAdapter first has both a
	 * playlist and a service consumes it once and resets it.
	 */
	private boolean autoPlayPending;
	private int autoPlayIndex= -1;
	/**
	 * Connection for the playback service; on connect it decides whose playlist wins, starts any
	 * pending autoplay and refreshes the UI.
	 */
	private ServiceConnection playerConnection= new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				audioService= (AudioService)((ServiceBinder)service).serviceRef.get();
				serviceBound= true;
				// Refreshed first so the seek bar, times and buttons match the service before any
				// playlist is handed over.
				updatePlaybackUi();
				// A paused service is shown by blinking the current time, as the Paused broadcast
				// does.
				if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getState() == AudioService.State.Paused)
				{
					startBlinking();
				}
				if (playlist != null && audioService != null)
				{
					Playlist servicePlaylist= audioService.getPlaylist();
					// A service with no playlist, or an empty one, simply takes this activity's
					// playlist and starts from index 0 without restarting from the beginning.
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex= 0;
						audioService.setFromStart(false);
					}
					else if (playlist.matches(servicePlaylist))
					{
						playlist= servicePlaylist;
						audioService.startIndex= 0;
						audioService.setFromStart(false);
						PlaylistAdapter adapter= (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
					// An explicit autoplay index wins over the pending flag; both are cleared here
					// so refreshPlaylistAdapter does not start the same track again.
					if (autoPlayIndex >= 0)
					{
						playTrack(autoPlayIndex);
						autoPlayIndex= -1;
						autoPlayPending= false;
					}
					else if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending= false;
					}
				}
				updateModeIndicators();
			}
			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				// Only the flag is cleared; audioService keeps its last reference until onDestroy.
				serviceBound= false;
			}
		};
	/**
	 * Connection for the cache service; on connect it switches the service to the shared cache
	 * file, merges this screen's own cache file into it, and starts a CacheSyncTask.
	 */
	private ServiceConnection cacheConnection= new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				audioCacheService= (AudioCacheService)((ServiceBinder)service).serviceRef.get();
				cacheBound= true;
				// switch the service to the shared cache file, saving the one in use
				AudioCacheService cacheService= audioCacheService;
				String cacheName= "audio_cache.dat";
				if (cacheName.length() > 0)
				{
					// When the service has a cache map loaded and its current file differs: with
					// no current file it simply switches, otherwise it saves the current file,
					// drops that file's map from the static registry with putCacheMap(name, null),
					// and then switches. With no map loaded it switches straight away; the boolean
					// argument differs between these calls as shown.
					if (cacheService.cacheMap != null)
					{
						if (!cacheName.equals(cacheService.currentFile))
						{
							if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0)
							{
								cacheService.setCurrentFile(cacheName, true);
							}
							else
							{
								cacheService.save(cacheService.currentFile);
								AudioCacheService.putCacheMap(cacheService.currentFile, null);
								cacheService.setCurrentFile(cacheName, false);
							}
						}
					}
					else
					{
						cacheService.setCurrentFile(cacheName, false);
					}
				}
				// merge this activity's cache file into the shared one
				String activityCacheName= "Audio485667_cache.dat";
				// The merge runs only when this screen's cache file is not already loaded and is
				// not itself the current file; AudioCacheLoader is started with a flag to merge
				// and then delete it.
				if (activityCacheName.length() > 0 && AudioCacheService.getCacheMap(activityCacheName) == null
						&& !activityCacheName.equals(cacheService.currentFile))
				{
					Intent merge= new Intent(cacheService, AudioCacheLoader.class);
					merge.putExtra("com.teldazo.kisahmotivasihidup.extra.FILENAME", activityCacheName);
					merge.putExtra("com.teldazo.kisahmotivasihidup.extra.MERGE_AND_DELETE", true);
					cacheService.startService(merge);
				}
				// bring the cache entries of this playlist in line with the files
				CacheSyncTask task= new CacheSyncTask();
				task.activity= Audio485667.this;
				cacheSyncTask= task;
				task.execute();
			}
			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				// pendingPlaylistTask is dropped with the connection.
				cacheBound= false;
				pendingPlaylistTask= null;
			}
		};
	/**
	 * Each tick of the Blinker flips the current-time text between visible and hidden;
	 * startBlinking and stopBlinking post and remove this task on the Blinker's handler.
	 */
	private Blinker blinker= new Blinker(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					if (blinkVisible)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					blinkVisible= !blinkVisible;
				}
			}
		});
	/**
	 * Polls the service once a second while it plays: writes the position to the seek bar and time
	 * text, and schedules itself again only if the service is still playing, so the chain ends on
	 * pause or stop.
	 */
	private Runnable progressUpdater= new Runnable()
		{
			@Override
			public void run()
			{
				if (audioService != null && seekBar != null)
				{
					int position= audioService.getPosition();
					// -1 means the service has no position yet; the text then shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		};

	/**
	 * Builds the share text for a track. With no title it uses the URI alone, or empty text when
	 * there is none; with a title it appends the non-empty artist, album and year in brackets, and
	 * for streams the URI after a space. Example: title "Song", artist "A", no album, year "2001"
	 * gives "Song (A, 2001)". The result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item)
	{
		String trackInfo= "";
		if (item != null)
		{
			String title= item.title;
			if (title == null || title.length() == 0)
			{
				if (item.uri != null && item.uri.length() > 0)
					trackInfo= item.uri;
			}
			else
			{
				String artist= item.artist;
				String album= item.album;
				String year= item.year;
				boolean hasArtist= (artist != null && artist.length() > 0);
				boolean hasAlbum= (album != null && album.length() > 0);
				boolean hasYear= (year != null && year.length() > 0);
				String info= title;
				// The nested branches add a comma only between parts that are present, so "(Album,
				// 2001)" or "(2001)" come out without a leading comma.
				if (hasArtist || hasAlbum || hasYear)
				{
					info+=" (";
					if (hasArtist)
					{
						info+= artist;
						if (hasAlbum)
							info+= ", " + album;
						if (hasYear)
							info+= ", " + year;
					}
					else if (hasAlbum)
					{
						info+= album;
						if (hasYear)
							info+= ", " + year;
					}
					else if (hasYear)
						info+= year;
					info+= ")";
				}
				// Streams get their URI appended so the recipient can open the stream; a space
				// separates it from the title.
				if (item.isStream())
				{
					if (info.length() > 0)
						info+= " ";
					info+= item.uri;
				}
				trackInfo= info;
			}
		}
		return getString(R.string.listening_to, trackInfo);
	}
	/**
	 * Stores the request code and track first so the asynchronous permission result can finish the
	 * job. Without storage permission it either explains the reason in a confirm dialog or
	 * requests directly, using the menu group as request code; with permission it sets the sound
	 * now for groups 1 to 3, ignores other codes, and clears the pending state.
	 */
	private void applyWithPermission(int permissionRequestCode, int trackIndex)
	{
		this.permissionRequestCode= permissionRequestCode;
		this.pendingTrackIndex= trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener= new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The positive button requests the permission using the stored code; the
						// negative button, like cancelling below, forgets the pending assignment.
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio485667.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Audio485667.this.permissionRequestCode);
								break;
							default:
								Audio485667.this.permissionRequestCode= -1;
								Audio485667.this.pendingTrackIndex= -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener= new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Audio485667.this.permissionRequestCode= -1;
						Audio485667.this.pendingTrackIndex= -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);
			}
		}
		else
		{
			// Only the three sound groups have an action; any other code falls through to the
			// reset below.
			switch (permissionRequestCode)
			{
				case RINGTONE_MENU_ITEM_INDEX:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_MENU_ITEM_INDEX:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_MENU_ITEM_INDEX:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.permissionRequestCode= -1;
			this.pendingTrackIndex= -1;
		}
	}
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
	 * along; onCreate passes 0 when it is restoring track info, and the result comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent load= new Intent("com.teldazo.kisahmotivasihidup.Audio485667.PlaylistManager.action.LOAD",
				null, this, Audio485667_PlaylistManager.class);
		load.putExtra("com.teldazo.kisahmotivasihidup.PlaylistManager.extra.FILENAME", "Audio485667_playlist.json");
		load.putExtra("com.teldazo.kisahmotivasihidup.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(load);
	}
	/**
	 * Fills the dialog fields from an item and optional stream metadata. A null or the
	 * TrackInfo.empty() sentinel (compared by identity) gives the plain title and no metadata
	 * section; otherwise the stream name is added under the title after a blank line and a
	 * five-line summary of online status, listeners, peak, maximum and bitrate is built. Artist,
	 * album and year are always cleared, so callers that know them must set them afterwards.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo trackInfo)
	{
		if (trackInfo == null || trackInfo == TrackInfo.empty())
		{
			trackInfoTitle= item.title;
			trackInfoShoutcast= "";
		}
		else
		{
			String newline= System.getProperty("line.separator");
			String title= item.title;
			String streamTitle= trackInfo.getName();
			if (streamTitle.length() > 0)
				title= title + newline + newline + streamTitle;
			trackInfoTitle= title;
			// Any non-zero onlineStatus counts as online.
			String shoutcast= getString(trackInfo.onlineStatus != 0?
					R.string.metadata_status_online:R.string.metadata_status_offline) + newline;
			shoutcast+= getString(R.string.metadata_current_listeners,
					trackInfo.currentListeners, trackInfo.uniqueListeners) + newline;
			shoutcast+= getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline;
			shoutcast+= getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline;
			shoutcast+= getString(R.string.metadata_bitrate, trackInfo.bitrate);
			trackInfoShoutcast= shoutcast;
		}
		trackInfoArtist= "";
		trackInfoAlbum= "";
		trackInfoYear= "";
		trackInfoDescription= item.description;
	}
	/**
	 * Called when a live stream's metadata arrives: clears the pending state at once, then on the
	 * UI thread swaps the progress dialog for the info dialog with a reset scroll position.
	 */
	void onTrackInfoLoaded(final AudioItem item, final TrackInfo trackInfo)
	{
		pendingTask= null;
		pendingTrackItem= null;
		if (handler != null)
		{
			handler.post(new Runnable() // from UI thread
				{
					@Override
					public void run()
					{
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						fillTrackInfo(item, trackInfo);
						trackInfoScrollY= 0;
						showingTrackInfo= true;
						showDialog(TRACK_INFO_DIALOG);
					}
				});
		}
	}
	/**
	 * Sequential mode shows the shuffle icon in the icon tint and shuffle mode tints it with the
	 * theme color; any other mode resets icon and tint and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button= findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color= iconTintColor;
					break;
				case SHUFFLE:
					color= themeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist, saves it
	 * under PLAYLIST_MODE, where getShuffleMode reads it, and shows the optional message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode= mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist= (audioService != null?audioService.getPlaylist():null);
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode= mode;
			// The service playlist takes a copy of the activity's shuffle order when the service
			// has no items or the order has exactly as many entries; otherwise it shuffles on its
			// own. Example: an order of 5 with 5 service items is copied, while 6 service items
			// trigger a fresh shuffle.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// reuse this playlist's shuffle order when it fits the service playlist
				boolean orderCopied= false;
				if (playlist != null && playlist.shuffleOrder != null && (servicePlaylist.items == null ||
						servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size()))
				{
					// A new list, so a later shuffle of either playlist does not reorder the
					// other.
					servicePlaylist.shuffleOrder= new ArrayList<>(playlist.shuffleOrder);
					orderCopied= true;
				}
				if (!orderCopied)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs= getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed= prefs.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the mode is stored before any later read of the
				// preferences.
				ed.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	/**
	 * OFF shows the plain repeat icon in the icon tint; ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both ending in the theme color through the filter set after the
	 * switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view= findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int color;
			switch (mode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color= iconTintColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color= themeColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
					color= themeColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Applies a repeat mode to the service and the activity's playlist, refreshes the indicator,
	 * stores it under REPEAT_MODE for getRepeatMode, and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode= mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs= getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed= prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	/**
	 * Both buttons share clickListener, so it must tell them apart by the which argument; back or
	 * a touch outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// show the dialog
		new AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * The pause button only shows while the service is playing this screen's playlist; exactly one
	 * of the two buttons is visible once both are found.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing= playing && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton= findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton= findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	/**
	 * A null source is never new; the same URL as the last successful fetch returns false, and the
	 * caller then shows the dialog without a new fetch.
	 */
	private boolean isNewMetadataSource(String source)
	{
		return (source != null && !source.equals(lastMetadataUrl));
	}
	/**
	 * Records the pending sound assignment and asks the user, in a confirm dialog, to open the
	 * system screen that grants this app write access to system settings; onActivityResult picks
	 * the flow up again through WRITE_SETTINGS_REQUEST_CODE.
	 */
	private void requestWriteSettingsPermission(int permissionRequestCode, int trackIndex)
	{
		this.permissionRequestCode= permissionRequestCode;
		this.pendingTrackIndex= trackIndex;
		DialogInterface.OnClickListener clickListener= new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent grantPermission= new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						grantPermission.setData(Uri.parse("package:com.teldazo.kisahmotivasihidup"));
						startActivityForResult(grantPermission, WRITE_SETTINGS_REQUEST_CODE);
						break;
					default:
						Audio485667.this.permissionRequestCode= -1;
						Audio485667.this.pendingTrackIndex= -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener= new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				Audio485667.this.permissionRequestCode= -1;
				Audio485667.this.pendingTrackIndex= -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}
	/**
	 * Hands a newly loaded playlist to the service while keeping the service's current track
	 * selected in it. With no service playlist it is handed over directly; when the two differ in
	 * any compared field and the service's playlist does not match the new one, it returns without
	 * handing it over.
	 */
	private void moveToSelected(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist= audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkConsistency();
				boolean unchanged= true;
				// When the activity already uses the service's own object nothing can differ;
				// otherwise every stored field is compared, and a missing activity playlist counts
				// as changed.
				if (playlist != servicePlaylist)
				{
					if (playlist != null)
					{
						unchanged= ObjectUtils.equal(servicePlaylist.id, playlist.id)
								&& ObjectUtils.equal(servicePlaylist.ownerClassName, playlist.ownerClassName)
								&& ObjectUtils.equal(servicePlaylist.origin, playlist.origin)
								&& ObjectUtils.equal(servicePlaylist.audioFolder, playlist.audioFolder)
								&& ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
								&& ObjectUtils.equal(servicePlaylist.createdAt, playlist.createdAt)
								&& ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)
								&& ObjectUtils.equal(servicePlaylist.position, playlist.position)
								&& ObjectUtils.equal(servicePlaylist.items, playlist.items)
								&& ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder);
					}
					else
						unchanged= false;
				}
				if (!unchanged)
				{
					if (!servicePlaylist.matches(newPlaylist))
						return;
					// The service playlist's current index is trusted only if it points at the
					// item the service is actually playing; otherwise the new playlist is
					// searched, first by item equality and then by a case-insensitive URI match.
					int index= servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.sameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						// find the service's current track in the new playlist
						AudioItem current= audioService.getCurrentItem();
						index= -1;
						if (current != null)
						{
							if (newPlaylist.items != null)
							{
								int size= newPlaylist.items.size();
								for (int i= 0; i < size; i++)
								{
									if (current.equals(newPlaylist.items.get(i)))
									{
										index= i;
										break;
									}
								}
							}
							if (index == -1)
							{
								String uri= current.uri;
								if (newPlaylist.items != null && uri != null)
								{
									int size= newPlaylist.items.size();
									for (int i= 0; i < size; i++)
									{
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
										{
											index= i;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1 (track not found) leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist records the service's current player state before the service
				// takes it.
				newPlaylist.playerState= audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex= 0;
		}
	}
	/**
	 * Null or empty messages are dropped; otherwise the one Toast gets the new text and is shown
	 * again.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast= Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * Colors the control bar. A primaryColor of -1 means derive themeColor from the toolbar
	 * theme's primary text color, keeping the previous value when no toolbar theme is set. The
	 * icon tint is then derived from themeColor through that theme. Buttons and time texts take
	 * themeColor, the shuffle and repeat indicators the icon tint, which their update methods may
	 * recolor per mode.
	 */
	private void applyThemeColors(int primaryColor)
	{
		if (primaryColor == -1)
		{
			int toolbarTheme= ThemeHelper.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				themeColor= ThemeHelper.getPrimaryTextColor(ThemeHelper.getThemeOf(this, toolbarTheme));
			}
		}
		else
			themeColor= primaryColor;

		iconTintColor= themeColor;
		int toolbarTheme= ThemeHelper.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			iconTintColor= ThemeHelper.deriveColor(ThemeHelper.getThemeOf(this, toolbarTheme), themeColor);
		}
		ImageView iv;
		iv= findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		iv= findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView tv= findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(themeColor);
		tv= findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(themeColor);
		iv= findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		iv= findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		iv= findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
		iv= findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
		tv= findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(themeColor);
	}
	/**
	 * Starts SetRingtoneService for a track after checking that external storage is mounted, a
	 * playlist exists, the index is valid and the track is not a live stream; ringtones are
	 * refused on devices without a phone radio while notification and alarm sounds are not. Each
	 * failure shows a long toast.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		// make sure there is a storage medium
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem selectedItem= (playlist.isValidIndex(trackIndex)?playlist.getItem(trackIndex):null);
				if (selectedItem != null)
				{
					// A live stream has no file to copy, so the message names the sound type that
					// could not be set.
					if (selectedItem.type.isLive())
					{
						String msg= getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
					else if (isPhone() || type != RingtoneManager.TYPE_RINGTONE)
					{
						Intent setRingtone= new Intent(this, SetRingtoneService.class);
						setRingtone.putExtra("com.teldazo.kisahmotivasihidup.SetRingtoneService.AUDIO_ITEM", selectedItem);
						setRingtone.putExtra("com.teldazo.kisahmotivasihidup.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						setRingtone.putExtra("com.teldazo.kisahmotivasihidup.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtone);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String msg= getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Looks the view up only on first use and quietly does nothing while it is missing.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView= findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	/**
	 * Selects a track in the activity's playlist and, once the adapter's playlist has that track
	 * and the service is known, hands the playlist to the service and sends it a play intent with
	 * the index. Without a service only the selection changes. If the service is not bound yet the
	 * same intent is used to bind, and the UI refreshes in onServiceConnected.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem selected= null;
		PlaylistAdapter adapter= (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			selected= (adapter.playlist != null?adapter.playlist.getItem(trackIndex):null);
		if (selected != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex= 0;
			audioService.setFromStart(false);
			Intent play= new Intent(audioService.playAction(), null, this, audioService.getClass());
			play.putExtra("com.teldazo.kisahmotivasihidup.extra.TRACK_INDEX", trackIndex);
			startService(play);
			// Forces setTrackTitle to look the title view up again.
			trackTitleView= null;
			if (!serviceBound)
			{
				serviceBinding= true;
				bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView= findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	/**
	 * Only the three RingtoneManager types have a label; any other value throws
	 * IllegalArgumentException, so callers must pass one of them.
	 */
	private String getRingtoneTypeLabel(int type)
	{
		int labelId= 0;
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId= R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId= R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				labelId= R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelId);
	}
	/**
	 * statusText is updated even when the view is missing, so later comparisons with no_track see
	 * the latest text.
	 */
	private void setTrackTitle(String title)
	{
		statusText= title;
		if (trackTitleView == null)
			trackTitleView= findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
	/**
	 * Rebuilds the playlist from the four resource arrays inside the playlist manager: an empty
	 * template with id, modes and owner goes into the manager's static slot, the EXPAND intent
	 * carries the array resource IDs and asks for a save afterwards, and the refresh animation
	 * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist()
	{
		Intent expand= new Intent("com.teldazo.kisahmotivasihidup.Audio485667.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio485667_PlaylistManager.class);
		Playlist.Builder builder= new Playlist.Builder(this);
		builder.id= "Audio485667/playlist_917314_715268_485667";
		builder.origin= Playlist.Origin.AUTOMATIC;
		builder.shuffleMode= getShuffleMode();
		builder.repeatMode= getRepeatMode();
		builder.ownerClassName= getClass().getName();
		Audio485667_PlaylistManager.setLoadedPlaylist(builder.build());
		expand.putExtra("com.teldazo.kisahmotivasihidup.PlaylistManager.extra.FILES_RES_ID", R.array.Audio485667_track_files);
		expand.putExtra("com.teldazo.kisahmotivasihidup.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio485667_track_titles);
		expand.putExtra("com.teldazo.kisahmotivasihidup.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio485667_track_descriptions);
		expand.putExtra("com.teldazo.kisahmotivasihidup.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio485667_track_types);
		expand.putExtra("com.teldazo.kisahmotivasihidup.PlaylistManager.extra.FILENAME", "Audio485667_playlist.json");
		expand.putExtra("com.teldazo.kisahmotivasihidup.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		startRefreshAnimation();
	}
	/**
	 * Creates the adapter on first call and otherwise points it at the current playlist, then
	 * scrolls to the row saved by savePlaybackState.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		}
		else
		{
			PlaylistAdapter adapter= (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// This is the activity's own preferences file, separate from the named file used for the
		// modes.
		SharedPreferences prefs= getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			final int listIndex= prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		// Autoplay only starts here when the service is preparing or is paused on another
		// playlist; the index is consumed either way. With neither autoplay request the method
		// returns early, so the shared reset below only runs after one of the two branches.
		if (playlist != null && audioService != null)
		{
			if (autoPlayIndex >= 0)
			{
				Playlist servicePlaylist= audioService.getPlaylist();
				boolean isServicePlaylist= playlist.matches(servicePlaylist);
				if (audioService.isPreparing() || (audioService.isPaused() && !isServicePlaylist))
				{
					playTrack(autoPlayIndex);
				}
				autoPlayIndex= -1;
			}
			else if (autoPlayPending)
			{
				Playlist servicePlaylist= audioService.getPlaylist();
				boolean isServicePlaylist= playlist.matches(servicePlaylist);
				if (audioService.isPreparing() || (audioService.isPaused() && !isServicePlaylist))
				{
					playTrack(0);
				}
			}
			else
				return;
			autoPlayPending= false;
		}
	}
	/**
	 * Shuffle and repeat modes live in this named preferences file.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.teldazo.kisahmotivasihidup.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * Returns the saved repeat mode, defaulting to OFF, so the fallbacks below only apply when no
	 * preferences object is returned. valueOf throws IllegalArgumentException if the stored name
	 * is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode= null;
		SharedPreferences prefs= getPrefs();
		if (prefs != null)
		{
			String modeName= prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode= Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode= playlist.repeatMode;
			}
			else if (audioService != null)
				mode= audioService.getRepeatMode();
			else
				mode= Playlist.RepeatMode.OFF;
		}
		return mode;
	}
	/**
	 * Same lookup for the shuffle mode, defaulting to SEQUENTIAL, with the same valueOf rule.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode= null;
		SharedPreferences prefs= getPrefs();
		if (prefs != null)
		{
			String modeName= prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode= Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode= playlist.shuffleMode;
			}
			else if (audioService != null)
				mode= audioService.getShuffleMode();
			else
				mode= Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	/**
	 * Saves the first fully visible row, or row 0 when no row is fully visible, plus the player
	 * state name and current track of the playlist; nothing is saved until the layout manager
	 * exists. Called from onPause and before a refresh.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex= layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex= 0;
			SharedPreferences prefs= getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed= prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}
	/**
	 * True only when the service is known and its playlist matches this screen's; most UI updates
	 * and all service broadcasts are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}
	/**
	 * Write-settings access is granted at install below API 23; Settings.System.canWrite only
	 * exists from API 23, which the TargetApi annotation marks.
	 */
	@TargetApi(23)
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this));
	}
	// true unless the device reports that it has no phone radio
	private boolean isPhone()
	{
		TelephonyManager telephonyService= (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyService == null ||
				telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	/**
	 * startProgressWhenActionReady remembers a request made before onCreateOptionsMenu set
	 * refreshMenuItem. It is also saved across recreation.
	 */
	private void startRefreshAnimation()
	{
		// With the menu item known, its action view is expanded now; otherwise the request is
		// remembered.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenActionReady= false;
		}
		else
			startProgressWhenActionReady= true; // start once the menu item is available
	}
	/**
	 * Clearing the flag keeps onCreateOptionsMenu from restarting an animation whose work is
	 * already finished.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenActionReady= false;
	}
	/**
	 * Looks the seek bar up again on each call. When the service plays this playlist it enables
	 * the bar, sets its range and position, fills title and times, starts the once-a-second
	 * updater while playing and attaches the seek listener. Otherwise it resets the bar, times and
	 * title to their empty state, stops blinking and redraws the list.
	 */
	private void updatePlaybackUi()
	{
		seekBar= findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			boolean isService= (audioService != null && isPlayingCurrentPlaylist());
			if (isService)
			{
				// enable the seekbar
				seekBar.setEnabled(true);
				// set the seekbar range
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// update the current position
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTrackTitle());
					}
					int position= audioService.getPosition();
					// The service reports -1 for an unknown position or duration; both then show
					// as 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration= audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// Only user drags seek the service; programmatic setProgress calls
							// from the updater report fromUser false and so cause no feedback
							// loop.
							if (fromUser && audioService != null)
							{
								if (isPlayingCurrentPlaylist())
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) { }
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) { }
					});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// disable the seekbar
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter= recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * The playlist goes into the manager's static slot before the SAVE intent, since the manager
	 * reads it from there.
	 */
	private void savePlaylist()
	{
		Intent save= new Intent("com.teldazo.kisahmotivasihidup.Audio485667.PlaylistManager.action.SAVE",
				null, this, Audio485667_PlaylistManager.class);
		save.putExtra("com.teldazo.kisahmotivasihidup.PlaylistManager.extra.FILENAME", "Audio485667_playlist.json");
		Audio485667_PlaylistManager.setLoadedPlaylist(playlist);
		startService(save);
	}
	private void startBlinking()
	{
		if (blinker != null)
		{
			// The running flag keeps repeated calls from stacking several blink posts.
			if (!blinker.running)
			{
				blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
				blinker.running= true;
			}
		}
	}
	private void stopBlinking()
	{
		// Nothing happens while the time view is missing; otherwise the view is made visible again
		// so it is not left hidden mid-blink.
		if (blinker != null && currentTimeView != null)
		{
			blinker.handler.removeCallbacks(blinker.task);
			blinker.running= false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	// PlaylistAdapter.OnTrackSelectedListener implementation
	@Override
	public final void onTrackSelected(int position)
	{
		if (position < 0)
			return;
		playTrack(position);
		String key= getEventName();
		String category= getActivityTitleForAnalytics();
	}
	// PlaylistAdapter.OnTrackContextMenuListener implementation
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item= playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_MENU_ITEM_INDEX, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu && isPhone())
			{
				menu.add(RINGTONE_MENU_ITEM_INDEX, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu)
			{
				menu.add(NOTIFICATION_MENU_ITEM_INDEX, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu)
			{
				menu.add(ALARM_MENU_ITEM_INDEX, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu)
			{
				menu.add(SHARE_MENU_ITEM_INDEX, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		String title= getString(R.string.Audio485667_activity_title);
		return title;
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	/**
	 * The possible parent screens come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	protected boolean isParentReachable()
	{
		// The checker is asked with the "material" argument as shown.
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS_REQUEST_CODE:
				// Once the user grants write access, the stored assignment goes on to the storage
				// permission check; a refusal drops it. The result is passed to super in every
				// case.
				if (canWriteSettings()) // check the user's response
				{
					if (permissionRequestCode != -1 && pendingTrackIndex != -1)
						applyWithPermission(permissionRequestCode, pendingTrackIndex);
				}
				else
				{
					permissionRequestCode= -1;
					pendingTrackIndex= -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		int id= view.getId();
		// Play hands the playlist to the service and starts it at the playlist's current index, or
		// 0 with no playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex= 0;
				Intent play= new Intent(audioService.playAction(), null, this, audioService.getClass());
				play.putExtra("com.teldazo.kisahmotivasihidup.extra.TRACK_INDEX",
						playlist != null?playlist.getCurrentIndex():0);
				play.putExtra("com.teldazo.kisahmotivasihidup.extra.PLAYER_TYPE", 0);
				startService(play);
				String key= getEventName();
				String category= getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// While the service plays this playlist, previous and next are sent to it; otherwise
			// only the local selection moves and the list is redrawn.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.previousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter= recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.nextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter= recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between the two modes using the stored mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for each step.
			switch (getRepeatMode())
			{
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
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item ID is the track index; an ID of -1 and any unknown group are left to super.
		int trackIndex= item.getItemId();
		boolean handled= false;
		if (trackIndex != -1)
		{
			handled= true;
			switch (item.getGroupId())
			{
				case RINGTONE_MENU_ITEM_INDEX:
					// make sure the system settings allow writing
					if (showRingtoneMenu)
					{
						if (canWriteSettings())
						{
							applyWithPermission(RINGTONE_MENU_ITEM_INDEX, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(RINGTONE_MENU_ITEM_INDEX, trackIndex);
						}
					}
					break;
				case NOTIFICATION_MENU_ITEM_INDEX:
					// make sure the system settings allow writing
					if (showNotificationMenu)
					{
						if (canWriteSettings())
						{
							applyWithPermission(NOTIFICATION_MENU_ITEM_INDEX, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(NOTIFICATION_MENU_ITEM_INDEX, trackIndex);
						}
					}
					break;
				case ALARM_MENU_ITEM_INDEX:
					// make sure the system settings allow writing
					if (showAlarmMenu)
					{
						if (canWriteSettings())
						{
							applyWithPermission(ALARM_MENU_ITEM_INDEX, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(ALARM_MENU_ITEM_INDEX, trackIndex);
						}
					}
					break;
				case SHARE_MENU_ITEM_INDEX:
					// share a description of the track
					if (showShareMenu)
					{
						String text= "";
						Intent share= null;
						if (playlist != null)
						{
							AudioItem selected= playlist.getItem(trackIndex);
							if (selected != null)
							{
								// When the description comes out empty the app's name is shared
								// instead.
								text= describeTrack(selected);
								if (text.length() == 0)
									text= getString(R.string.listening_to, AppInfo.getName(this, appLabelResId));
								share= new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (share != null)
						{
							startActivity(share);
						}
					}
					break;
				case TRACK_INFO_MENU_ITEM_INDEX:
					if (playlist != null)
					{
						AudioItem selected= playlist.getItem(trackIndex);
						if (selected != null)
						{
							// Only the item is stored here; onPrepareDialog for the progress
							// dialog starts the matching loader.
							pendingTrackItem= selected;
							showDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
					break;
				case 11:
					// download the track and play it when done
					if (playlist != null)
					{
						AudioItem selected= playlist.getItem(trackIndex);
						if (selected != null && selected.isDownloadable() && !selected.type.isLive())
						{
							// The play intent is wrapped in a PendingIntent that the cache service
							// fires after the download. Each PendingIntent gets a fresh request
							// code from RequestCodes.next(), so a new one does not match one
							// already created for the same target.
							int requestCode= RequestCodes.next();
							Playlist currentPlaylist= playlist;
							String title= selected.title;
							Intent autoPlayIntent= new Intent("com.teldazo.kisahmotivasihidup.audio.action.PLAY", null, this, AudioService.class);
							autoPlayIntent.putExtra("com.teldazo.kisahmotivasihidup.extra.TRACK_INDEX", trackIndex);
							autoPlayIntent.putExtra("com.teldazo.kisahmotivasihidup.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null)
								autoPlayIntent.putExtra("com.teldazo.kisahmotivasihidup.extra.PLAYLIST_ID", currentPlaylist.ownerClassName);
							autoPlayIntent.putExtra("com.teldazo.kisahmotivasihidup.extra.PLAYLIST_MANAGER_PREFIX", Audio485667_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								autoPlayIntent.putExtra("com.teldazo.kisahmotivasihidup.extra.TITLE", title);
							Intent loadIntent= Audio485667_PlaylistManager.createLoadIntent(this, "Audio485667_playlist.json");
							PendingIntent loadPendingIntent= PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
							autoPlayIntent.putExtra("com.teldazo.kisahmotivasihidup.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							PendingIntent pendingIntent= PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
							if (pendingIntent != null)
							{
								// The bound cache service is called directly; without it a
								// DOWNLOAD intent with the autoplay flag and intent is sent
								// instead.
								if (audioCacheService != null)
									audioCacheService.startDownload(selected.uri, false, true, pendingIntent);
								else
								{
									Intent downloadIntent= new Intent("com.teldazo.kisahmotivasihidup.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.teldazo.kisahmotivasihidup.extra.FROM_URI", selected.uri);
									downloadIntent.putExtra("com.teldazo.kisahmotivasihidup.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.teldazo.kisahmotivasihidup.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
								String key= getEventName();
								String category= getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					// download the track
					if (playlist != null)
					{
						AudioItem selected= playlist.getItem(trackIndex);
						if (selected != null && selected.isDownloadable() && !selected.type.isLive())
						{
							// Downloads without autoplay, directly or through a DOWNLOAD intent
							// when the cache service is not bound.
							if (audioCacheService != null)
								audioCacheService.download(selected.uri);
							else
							{
								Intent getFile= new Intent("com.teldazo.kisahmotivasihidup.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								getFile.putExtra("com.teldazo.kisahmotivasihidup.extra.FROM_URI", selected.uri);
								getFile.putExtra("com.teldazo.kisahmotivasihidup.extra.AUTOPLAY", false);
								startService(getFile);
							}
						}
					}
					break;
				case 13:
					// cancel a queued or running download
					if (playlist != null && audioCacheService != null)
					{
						AudioItem selected= playlist.getItem(trackIndex);
						if (selected != null)
						{
							AudioCacheService cacheService= audioCacheService;
							String uri= selected.uri;
							if (cacheService.cacheMap != null && uri != null && uri.length() > 0)
							{
								CacheItem.Status state= cacheService.cacheMap.getItem(uri).state;
								if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING)
								{
									Intent cancel= new Intent("com.teldazo.kisahmotivasihidup.FileDownloader.action.CANCEL",
											null, cacheService.getApplicationContext(), FileDownloader.class);
									cancel.putExtra("com.teldazo.kisahmotivasihidup.extra.FROM_URI", uri);
									cancel.putExtra("com.teldazo.kisahmotivasihidup.extra.TIMESTAMP", System.currentTimeMillis());
									cancel.putExtra("com.teldazo.kisahmotivasihidup.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
									cacheService.startService(cancel);
								}
							}
						}
					}
					break;
				case 16:
					// pause the track at the current position
					if (audioService != null && playlist != null)
					{
						boolean samePlaylist= playlist.matches(audioService.getPlaylist());
						// Pause and stop act only when the track is the current one of the
						// playlist the service is playing; other tracks are left alone.
						if (samePlaylist && playlist.isCurrentTrack(trackIndex))
						{
							audioService.startIndex= 0;
							audioService.setFromStart(false);
							Intent pause= new Intent(audioService.pauseAction(), null, this, audioService.getClass());
							startService(pause);
						}
					}
					break;
				case 17:
					// stop the track
					if (audioService != null && playlist != null)
					{
						boolean samePlaylist= playlist.matches(audioService.getPlaylist());
						if (samePlaylist && playlist.isCurrentTrack(trackIndex))
						{
							audioService.startIndex= 0;
							audioService.setFromStart(false);
							Intent stop= new Intent(audioService.stopAction(), null, this, audioService.getClass());
							startService(stop);
						}
					}
					break;
				case 18:
					// set the track start position to 0
					if (audioService != null && playlist != null)
					{
						// The saved progress is reset for any track when the cache service is
						// bound; if it is also the service's current track the player seeks to 0
						// first. The list is redrawn only when something changed.
						boolean changed= false;
						boolean samePlaylist= playlist.matches(audioService.getPlaylist());
						if (samePlaylist && playlist.isCurrentTrack(trackIndex))
						{
							audioService.startIndex= 0;
							audioService.setFromStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
							changed= true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
							changed= true;
						}
						if (changed)
						{
							RecyclerView.Adapter adapter= recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case 19:
					if (playlist != null)
					{
						AudioItem selected= playlist.getItem(trackIndex);
						if (selected != null)
						{
							// Deletes the cached copy directly, or through a DELETE intent when
							// the cache service is not bound.
							if (audioCacheService != null)
								audioCacheService.delete(selected.uri);
							else
							{
								Intent deleteCache= new Intent(
										"com.teldazo.kisahmotivasihidup.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteCache.putExtra("com.teldazo.kisahmotivasihidup.extra.FROM_URI", selected.uri);
								startService(deleteCache);
							}
						}
					}
					break;
				case 14:
				case 15:
					playTrack(trackIndex);
					String key= getEventName();
					String category= getActivityTitleForAnalytics();
					break;
				default:
					handled= false;
					break;
			}
		}
		if (!handled)
			return super.onContextItemSelected(item);
		else
			return true;
	}
	/**
	 * Inflates the music controls, wires the buttons and list, restores saved state, reads the
	 * autoplay request on a fresh start, then obtains the playlist in one of three ways before
	 * setting the volume stream, loading ads, reading the rotation and applying theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager= LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio485667_activity_title);
		{
			ViewStub musicBarViewStub= findViewById(R.id.music_controls);
			if (musicBarViewStub != null)
			{
				musicBarViewStub.setLayoutResource(R.layout.music_controls);
				// NO_ID lets the inflated layout keep the id given in its own layout file instead
				// of taking a new one.
				musicBarViewStub.setInflatedId(View.NO_ID);
				View musicBarInflated= musicBarViewStub.inflate();
				if (musicBarInflated == null)
					musicBarViewStub.setVisibility(View.GONE);
			}
		}
		{
			if (playButton == null)
				playButton= findViewById(R.id.play);
			if (playButton != null)
				playButton.setOnClickListener(this);
		}
		{
			if (pauseButton == null)
				pauseButton= findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setOnClickListener(this);
		}
		{
			ImageButton button= findViewById(R.id.prev);
			if (button != null)
				button.setOnClickListener(this);
		}
		{
			ImageButton button= findViewById(R.id.next);
			if (button != null)
				button.setOnClickListener(this);
		}
		{
			ImageButton button= findViewById(R.id.indicator_shuffle);
			if (button != null)
				button.setOnClickListener(this);
		}
		{
			ImageButton button= findViewById(R.id.indicator_repeat);
			if (button != null)
				button.setOnClickListener(this);
		}
		recyclerView= findViewById(R.id.recycler);
		// the list's size does not depend on its contents
		recyclerView.setHasFixedSize(true);
		// create and attach the layout manager
		layoutManager= new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLabelResId == -1)
			appLabelResId= AppInfo.getLabelResId(this);
		// restore state
		boolean restoringTrackInfo= false;
		if (savedInstanceState != null)
		{
			// Restoring the info dialog or a fetch still in progress makes the playlist load below
			// pass 0 as its maximum age instead of the expiry period.
			restoringTrackInfo= savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo= restoringTrackInfo;
			lastMetadataUrl= savedInstanceState.getString("LastBad7Html");
			pendingTrackItem= savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				restoringTrackInfo= true;
			trackInfoTitle= savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum= savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist= savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear= savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast= savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription= savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY= savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText= savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenActionReady= savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction= savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable= savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// check the intent for parameters, which a recreated screen has used already
		Intent intent= getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// Only a fresh start reads the autoplay extra, so a recreated screen does not play the
			// track a second time.
			autoPlayIndex= intent.getIntExtra("AutoPlayTrack", -1);
		}
		{
			autoPlayPending= false;
			// load the playlist
			if (!Audio485667_PlaylistManager.isLoadingOrExpanding(this))
			{
				playlistExpandable= Playlist.isExpandable(this);
				if (playlistExpandable)
				{
					needRefreshAction= true;
					long maxAgeMillis= (!showingTrackInfo && !restoringTrackInfo?Audio485667_PlaylistManager.EXPIRY_PERIOD_MILLISECONDS:0L);
					startPlaylistLoad(maxAgeMillis);
				}
				else
				{
					Playlist.Builder builder= new Playlist.Builder(this);
					builder.id= "Audio485667/playlist_917314_715268_485667";
					builder.state= Playlist.Builder.State.INITIAL;
					Resources res= getResources();
					String[] files= res.getStringArray(R.array.Audio485667_track_files);
					String[] titles= res.getStringArray(R.array.Audio485667_track_titles);
					String[] descriptions= res.getStringArray(R.array.Audio485667_track_descriptions);
					String[] typeNames= res.getStringArray(R.array.Audio485667_track_types);
					builder.items= null;
					builder.state= Playlist.Builder.State.INITIAL;
					loadItems:
					{
						// The four arrays must all exist and have the same length; otherwise items
						// stays null and the playlist is still marked complete, with no tracks.
						// Example: 3 files with 2 titles gives no items.
						if (files != null && titles != null && descriptions != null && typeNames != null
								&& files.length == titles.length && files.length == descriptions.length
								&& files.length == typeNames.length)
						{
							builder.items= new ArrayList<>(files.length);
							int i, count= files.length;
							for (i= 0; i < count; i++)
							{
								// a cancelled build is left incomplete
								if (builder.state == Playlist.Builder.State.CANCELLED)
									break loadItems;
								// valueOf throws IllegalArgumentException for a type name that is
								// not an AudioItem.Type constant.
								AudioItem.Type type= AudioItem.Type.valueOf(typeNames[i]);
								AudioItem.Builder itemBuilder= new AudioItem.Builder();
								itemBuilder.uri= files[i];
								itemBuilder.title= titles[i];
								itemBuilder.description= descriptions[i];
								itemBuilder.type= type;
								builder.items.add(itemBuilder.build());
							}
						}
						builder.createdAt= System.currentTimeMillis();
						builder.state= Playlist.Builder.State.COMPLETE;
					}
					builder.origin= Playlist.Origin.AUTOMATIC;
					builder.shuffleMode= getShuffleMode();
					builder.repeatMode= getRepeatMode();
					builder.ownerClassName= getClass().getName();
					playlist= builder.build();
					refreshPlaylistAdapter();
				}
			}
			else
			{
				// The manager is already busy: a fresh start works out the expandable state again,
				// a running expansion shows the refresh animation, and the broadcasts finish the
				// job.
				if (savedInstanceState == null)
					needRefreshAction= playlistExpandable= Playlist.isExpandable(this);
				if (Audio485667_PlaylistManager.isExpanding(this))
					startRefreshAnimation();
				// otherwise broadcasts will handle the load, save, expand
			}
		}
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
		// handle display rotation
		Display display= ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation= display.getRotation();
		}
		applyThemeColors(-1);
	}
	/**
	 * The info dialog inflates a new view on each creation and keeps it in trackInfoView for
	 * onPrepareDialog to fill; its OK button and cancel clear showingTrackInfo. Cancelling the
	 * indeterminate progress dialog cancels the running loader and forgets the pending track.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog= null;
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				{
					LayoutInflater inflater= LayoutInflater.from(this);
					trackInfoView= inflater.inflate(R.layout.audio_track_info, null);
					// build the dialog
					DialogInterface.OnClickListener clickListener= new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo= false;
						}
					};
					DialogInterface.OnCancelListener cancelListener= new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo= false;
						}
					};
					AlertDialog.Builder builder= new AlertDialog.Builder(this)
							.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener);

					dialog= builder.create();
				}
				break;
			case TRACK_INFO_PROGRESS_DIALOG:
				{
					ProgressDialog progressDialog= new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(
							new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									if (pendingTask != null)
									{
										pendingTask.cancel(true);
										pendingTask= null;
										pendingTrackItem= null;
										removeDialog(TRACK_INFO_PROGRESS_DIALOG);
									}
								}
							});
					dialog= progressDialog;
				}
				break;
			default:
				dialog= super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater= getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareButton)
		{
			// When shown, share is pinned as an always-visible action with its icon.
			MenuItem item= menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only while the playlist can be refreshed; otherwise it is removed
		// and refreshMenuItem is cleared.
		if (needRefreshAction)
		{
			refreshMenuItem= menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady)
				startRefreshAnimation(); // in case response comes before refreshMenuItem assigned
		}
		else
		{
			refreshMenuItem= null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
	}
	@Override
	protected void onDestroy()
	{
		// The loader is cancelled with interruption allowed, and the references are dropped so
		// late callbacks find nothing pending.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask= null;
		}
		pendingTrackItem= null;
		audioService= null;
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled= false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// This entry always answers with the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled= true;
				break;
			case R.id.refresh:
				// The list position is saved before the playlist is rebuilt.
				savePlaybackState();
				expandPlaylist();
				String key= getEventName();
				String category= getActivityTitleForAnalytics();
				handled= true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled= true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled= true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled= true;
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stop= new Intent(audioService.stopAction(), null, this, audioService.getClass());
					startService(stop);
				}
				handled= true;
				break;
			case R.id.share:
				String shareText= "";
				// Sharing prefers the service's track title, unless it is the no_track
				// placeholder, plus the stream URI; failing that the playlist's current track is
				// described, and an empty result falls back to the app name.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle= audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track)))
					{
						shareText= getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem= audioService.getCurrentItem();
					if (currentItem != null && currentItem.isStream())
					{
						if (shareText.length() > 0)
							shareText+= " ";
						shareText+= currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem= playlist.getCurrentItem();
					shareText= describeTrack(currentItem);
				}
				if (shareText.length() == 0)
				{
					String appName= AppInfo.getName(this, appLabelResId);
					shareText= getString(R.string.listening_to, appName);
				}
				Intent share= new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(share);
				handled= true;
				break;
		}
		// Anything not marked handled, including the shuffle entries, is offered to super.
		if (!handled)
		{
			if (!super.onOptionsItemSelected(item))
				return false;
		}
		return true;
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and track are saved each time the screen loses focus.
		savePlaybackState();
		retainingInstance= false;
	}
	/**
	 * For the info dialog it shows each section only when its text is non-empty and restores the
	 * scroll after layout. For the progress dialog it starts a loader chosen by the pending item's
	 * kind: live streams use UrlInfoLoader, bundled assets AssetInfoLoader, others
	 * StreamInfoLoader. With no pending item it swaps straight to the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView= null;
				TextView titleText= trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0?
							trackInfoTitle:getString(R.string.track_has_no_title));
				View heading= trackInfoView.findViewById(R.id.artist_heading);
				View line= trackInfoView.findViewById(R.id.artist_line);
				textView= trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider line and text toggle together, so an absent
				// value leaves no empty heading.
				if (trackInfoArtist == null || trackInfoArtist.length() == 0)
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading= trackInfoView.findViewById(R.id.album_heading);
				line= trackInfoView.findViewById(R.id.album_line);
				textView= trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading= trackInfoView.findViewById(R.id.year_heading);
				line= trackInfoView.findViewById(R.id.year_line);
				textView= trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0)
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading= trackInfoView.findViewById(R.id.shoutcast_heading);
				line= trackInfoView.findViewById(R.id.shoutcast_line);
				textView= trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading= trackInfoView.findViewById(R.id.description_heading);
				line= trackInfoView.findViewById(R.id.description_line);
				textView= trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0)
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView= trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll applies after the dialog has laid out its
							// content; scrolling earlier would have no content height to scroll
							// within.
							scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				}
			}
		}
		else if (id == TRACK_INFO_PROGRESS_DIALOG)
		{
			final AudioItem item= pendingTrackItem; // final copy for the listeners below
			if (item != null)
			{
				if (item.type.isLive())
				{
					// A live stream already fetched last time is not fetched again; the dialog
					// then opens with the empty sentinel, so its metadata section is hidden.
					if (isNewMetadataSource(item.uri))
					{
						pendingTrackItem= item;
						UrlInfoLoader.OnLoadListener listener= new UrlInfoLoader.OnLoadListener()
						{
							@Override
							public void onLoadTrackInfo(TrackInfo trackInfo)
							{
								// A result after cancellation finds pendingTask null and is
								// dropped; lastMetadataUrl is only recorded for results that are
								// used.
								if (pendingTask != null)
								{
									lastMetadataUrl= item.uri;
									onTrackInfoLoaded(item, trackInfo == null?TrackInfo.empty():trackInfo);
								}
							}
						};
						UrlInfoLoader loader= new UrlInfoLoader(listener);
						pendingTask= loader;
						loader.execute(new String[] {item.uri});
					}
					else
					{
						onTrackInfoLoaded(item, TrackInfo.empty());
					}
					return;
				}
				pendingTrackItem= item;
				StreamInfoLoader.OnLoadListener listener= new StreamInfoLoader.OnLoadListener()
				{
					@Override
					public void onLoadAudioInfo(AudioInfo audioInfo)
					{
						// Fields are set after fillTrackInfo because that call clears artist,
						// album and year.
						if (pendingTask != null)
						{
							pendingTask= null;
							pendingTrackItem= null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							// The other branch of the dialog flow uses the empty sentinel for the
							// metadata, then adds whatever artist, album and year the loader
							// found.
							fillTrackInfo(item, TrackInfo.empty());
							if (audioInfo != null)
							{
								trackInfoArtist= audioInfo.getArtist();
								trackInfoAlbum= audioInfo.getAlbum();
								trackInfoYear= audioInfo.getYear();
							}
							trackInfoScrollY= 0;
							showingTrackInfo= true;
							showDialog(TRACK_INFO_DIALOG);
						}
					}
				};
				if (item.isLocalAsset())
				{
					AssetInfoLoader loader= new AssetInfoLoader(listener);
					pendingTask= loader;
					try
					{
						String audioFolder= playlist.audioFolder;
						// The asset path is the playlist's audio folder joined to the URI when a
						// folder is set. Example: folder "audio" and URI "a.mp3" give
						// "audio/a.mp3"; no folder gives "a.mp3".
						String filePath= (audioFolder != null && !"".equals(audioFolder)?
								audioFolder + "/" + item.uri:item.uri);
						loader.execute(new AssetFileDescriptor[] {getAssets().openFd(filePath)});
					}
					catch (IOException e)
					{
						e.printStackTrace();
						pendingTask= null;
						pendingTrackItem= null;
						if (handler != null)
						{
							handler.post(new Runnable() // from UI thread
								{
									@Override
									public void run()
									{
										removeDialog(TRACK_INFO_PROGRESS_DIALOG);
										fillTrackInfo(item, TrackInfo.empty());
										showingTrackInfo= true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
						}
					}
					return;
				}
				StreamInfoLoader loader= new StreamInfoLoader(listener);
				pendingTask= loader;
				loader.execute(new String[] {item.uri});
				return;
			}
			if (handler != null)
				handler.post(new Runnable() // from UI thread
				{
					@Override
					public void run()
					{
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						showDialog(TRACK_INFO_DIALOG);
					}
				});
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// set the active shuffle mode and repeat mode options
		MenuItem item= menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu= item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode mode= getShuffleMode();
				// The submenu items matching the stored modes are checked so the menu shows the
				// active ones.
				item= subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL?
						R.id.shuffle_mode_off:R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		item= menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu= item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode= getRepeatMode();
				int id= R.id.repeat_mode_off;
				switch(mode)
				{
					case ONE_TRACK:
						id= R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id= R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item= subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// A granted permission completes the stored assignment; an empty results array means
			// the request was cancelled.
			case RINGTONE_MENU_ITEM_INDEX:
				// if request is cancelled, the results array is empty
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_MENU_ITEM_INDEX:
				// if request is cancelled, the results array is empty
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_MENU_ITEM_INDEX:
				// if request is cancelled, the results array is empty
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending state is cleared after every result, including codes handed to super.
		permissionRequestCode= -1;
		this.pendingTrackIndex= -1;
	}
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return to an expandable screen the manager's status decides: an EXPANDED playlist is
		// rebuilt, a SAVED one reloaded with the normal expiry period, and any other status left
		// alone.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status= Audio485667_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(Audio485667_PlaylistManager.EXPIRY_PERIOD_MILLISECONDS);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flags that the activity is being recreated for a configuration change; onPause resets
		// it.
		retainingInstance= true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastMetadataUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is shown; otherwise
		// the previous value is not written to the Bundle. The keys written here must match those
		// read in onCreate.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView= trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY= scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	/**
	 * Reads the player type, binds the player and cache services unless already bound, registers
	 * the three local receivers if absent, then updates the control bar whether or not the service
	 * has connected yet.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType= PodcastPreferences.getPlayerType(this);
		// bind to audio service
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding= true;
			// The bind uses a START action with player type 0; the service arrives later in
			// onServiceConnected.
			Intent bindIntent= new Intent("com.teldazo.kisahmotivasihidup.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.teldazo.kisahmotivasihidup.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// bind to audio cache service
		if (!cacheBound)
			bindService(new Intent("com.teldazo.kisahmotivasihidup.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// register to receive broadcasts from audio service
		if (audioServiceReceiver == null)
		{
			IntentFilter filter= new IntentFilter("com.teldazo.kisahmotivasihidup.broadcast.STATE_CHANGED");
			filter.addAction("com.teldazo.kisahmotivasihidup.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.teldazo.kisahmotivasihidup.broadcast.POSITION_CHANGED");
			filter.addAction("com.teldazo.kisahmotivasihidup.broadcast.TRACK_CHANGED");
			filter.addAction("com.teldazo.kisahmotivasihidup.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver= new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		// register to receive broadcasts from set ringtone service
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter= new IntentFilter("com.teldazo.kisahmotivasihidup.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.teldazo.kisahmotivasihidup.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver= new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		// register to receive broadcasts from playlist manager
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter= new IntentFilter("com.teldazo.kisahmotivasihidup.Audio485667.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.teldazo.kisahmotivasihidup.Audio485667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.teldazo.kisahmotivasihidup.Audio485667.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.teldazo.kisahmotivasihidup.Audio485667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.teldazo.kisahmotivasihidup.Audio485667.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver= new PlaylistManagerReceiver();
			if (playlistManagerReceiver!= null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// set button and title states based on whether selected playlist is also the service playlist
		updatePlaybackUi();
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		// save the playlist
		if (playlistExpandable && !Audio485667_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask= null;
		}
		// unbind from audio service
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound= false;
			serviceBinding= false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound= false;
		}
		// unregister from local broadcasts
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver= null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver= null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver= null;
		}
		// Dropping these references makes the next update look the views up again.
		trackTitleView= null;
		seekBar= null;
		stopRefreshAnimation();
	}
	@Override
	protected void onToolbarSwatchReady(int color, int screenContentTintColor)
	{
		// A color of -1 leaves the control bar background unchanged; the content tint is applied
		// in either case.
		if (color != -1)
		{
			toolbarColor= color;
			LinearLayout musicControls= findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(screenContentTintColor);
	}
	@Override
	protected void onUserLeaveHint() { }
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	/**
	 * Registered in onStart for the ringtone service's result and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver() { }
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action= intent.getAction();
			if ("com.teldazo.kisahmotivasihidup.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.teldazo.kisahmotivasihidup.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	/**
	 * Handles playlist manager results. A loaded or expanded playlist becomes this screen's
	 * playlist with the stored modes, goes to the service through moveToSelected, refreshes the
	 * list and indicators, and is handed to the service again if the service had no playlist or a
	 * matching one. A failed load falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver() { }
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action= intent.getAction();
			if ("com.teldazo.kisahmotivasihidup.Audio485667.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, since afterwards it would compare
				// against the new one.
				boolean isServicePlaylist= (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode= getRepeatMode();
				Playlist.ShuffleMode shuffleMode= getShuffleMode();
				Playlist loadedPlaylist= Audio485667_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist= loadedPlaylist;
					playlist.repeatMode= repeatMode;
					playlist.shuffleMode= shuffleMode;
					moveToSelected(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					// Only a loaded playlist is saved here; an expanded one is saved by the
					// manager, since the expand intent asks for saving after expanding.
					savePlaylist();
					if (isServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex= 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.State.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.teldazo.kisahmotivasihidup.Audio485667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.teldazo.kisahmotivasihidup.Audio485667.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isServicePlaylist= (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode= getRepeatMode();
				Playlist.ShuffleMode shuffleMode= getShuffleMode();
				Playlist loadedPlaylist= Audio485667_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist= loadedPlaylist;
					playlist.repeatMode= repeatMode;
					playlist.shuffleMode= shuffleMode;
					moveToSelected(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					if (isServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex= 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.teldazo.kisahmotivasihidup.Audio485667.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.teldazo.kisahmotivasihidup.Audio485667.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusRead= intent.getStringExtra("com.teldazo.kisahmotivasihidup.PlaylistManager.extra.STATUS");
				if (statusRead != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant; only an expansion error needs UI work, stopping the
					// refresh animation.
					PlaylistStatus status= PlaylistStatus.valueOf(statusRead);
					switch (status)
					{
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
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
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver() { }
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	/**
	 * Mirrors the service's broadcasts in the control bar, but only while the service plays this
	 * screen's playlist; broadcasts about other playlists are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver() { }
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action= intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.teldazo.kisahmotivasihidup.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName= intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.STATE");
				int receivedPlayerType= intent.getIntExtra("com.teldazo.kisahmotivasihidup.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a State constant name; valueOf throws otherwise.
				AudioService.State state= AudioService.State.valueOf(stateName);
				switch (state)
				{
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null)
							seekBar= findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is cleared unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter= recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.teldazo.kisahmotivasihidup.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition= intent.getIntExtra("com.teldazo.kisahmotivasihidup.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.teldazo.kisahmotivasihidup.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText= intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the placeholder; with a stopped service any other text is
				// blanked unless the placeholder is already shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText= getString(R.string.no_track);
				else if (audioService != null &&
						audioService.getState() == AudioService.State.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText= "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.teldazo.kisahmotivasihidup.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.teldazo.kisahmotivasihidup.broadcast.ERROR".equals(action))
			{
				String errorMessage= intent.getStringExtra("com.teldazo.kisahmotivasihidup.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
	/**
	 * Runs off the UI thread once the cache service connects, reading the activity's fields
	 * through its activity reference. For each playlist track with a cache entry: a kept entry
	 * whose file is gone is marked not cached, a downloaded entry is marked cached or reset to
	 * READY depending on whether its file exists, and a queued downloadable, non-live track starts
	 * downloading on an unmetered network. Playing or streaming marks on tracks other than the
	 * service's current one become STOPPED, and that track gets STREAMING, PLAYING or PAUSED from
	 * the player. Without a service only the first two rules apply.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Long, Object>
	{
		Audio485667 activity;
		@Override
		protected final Object doInBackground(Void... unused)
		{
			boolean cacheChanged= false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				String state= Environment.getExternalStorageState();
				// A read-only mount counts as available because the task only checks whether files
				// exist.
				boolean extStorageAvailable= (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ||
						Environment.MEDIA_MOUNTED.equals(state));
				boolean isUnmetered= NetworkUtils.isUnmetered();
				if (activity.audioService != null)
				{
					boolean isServicePlaylist= activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem serviceItem= (isServicePlaylist?activity.audioService.getCurrentItem():AudioItem.empty());
					int i, size= activity.playlist.size();
					for (i= 0; i < size; i++)
					{
						// Cancellation from onStop is checked before each track, so a cancelled
						// sync stops between tracks.
						if (isCancelled())
							break;
						AudioItem item= activity.playlist.getItem(i);
						if (item != null)
						{
							String uri= item.uri;
							boolean isServiceTrack= false;
							// use normalizeUrl for string match
							if (serviceItem != null && item.uri != null && serviceItem.uri != null)
								isServiceTrack= (AudioItem.normalizeUrl(item.uri).
										equalsIgnoreCase(AudioItem.normalizeUrl(serviceItem.uri)));
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem= activity.audioCacheService.getItem(uri);
								if (cacheItem.keep)
								{
									if (!(extStorageAvailable && activity.audioCacheService != null &&
											cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
											new File(cacheItem.filePath).exists()))
									{
										activity.audioCacheService.setCached(uri, false);
										cacheChanged= true;
									}
								}
								else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
								{
									if (extStorageAvailable && activity.audioCacheService != null &&
											cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
											new File(cacheItem.filePath).exists())
									{
										activity.audioCacheService.setCached(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.Status.READY);
									}
									cacheChanged= true;
								}
								CacheItem.Status cacheState= cacheItem.state;
								if (isUnmetered && cacheState == CacheItem.Status.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLive())
										activity.audioCacheService.download(item.uri);
								}
								else if (cacheState == CacheItem.Status.PLAYING ||
										cacheState == CacheItem.Status.STREAMING)
								{
									if (!isServicePlaylist || !isServiceTrack)
									{
										cacheChanged= true;
										activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									}
								}
							}
							if (isServicePlaylist && isServiceTrack)
							{
								// update the state if it changed
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										cacheChanged= true;
										activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
									}
									else
									{
										cacheChanged= true;
										activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
									}
								}
								else if (activity.audioService.isPaused())
								{
									cacheChanged= true;
									activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
								}
							}
						}
					}
				}
				else
				{
					int i, size= activity.playlist.size();
					for (i= 0; i < size; i++)
					{
						if (isCancelled())
							break;
						AudioItem item= activity.playlist.getItem(i);
						if (item != null)
						{
							String uri= item.uri;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem= activity.audioCacheService.getItem(uri);
								if (cacheItem.keep)
								{
									if (!(extStorageAvailable && activity.audioCacheService != null &&
											cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
											new File(cacheItem.filePath).exists()))
									{
										activity.audioCacheService.setCached(uri, false);
										cacheChanged= true;
									}
								}
								else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
								{
									if (extStorageAvailable && activity.audioCacheService != null &&
											cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
											new File(cacheItem.filePath).exists())
									{
										cacheChanged= true;
										activity.audioCacheService.setCached(uri, true);
									}
									else
									{
										cacheChanged= true;
										activity.audioCacheService.setStatus(uri, CacheItem.Status.READY);
									}
								}
							}
						}
					}
				}
			}
			// Returns a boxed flag that onPostExecute unboxes to decide whether the list needs
			// redrawing.
			return new Boolean(cacheChanged);
		}
		@Override
		protected final void onCancelled() { }
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean cacheChanged= (Boolean)result;
			// A cancelled task leaves the list alone; otherwise the list is redrawn only if some
			// cache entry changed.
			if (!isCancelled() && cacheChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter= activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
