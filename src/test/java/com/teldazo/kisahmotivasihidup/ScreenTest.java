/*
 * Drives the main audio screen through Robolectric as a user would. Each test opens it with
 * open(), which builds the activity and then waits in ready() until the three-row playlist is on
 * screen. Helpers reach the toolbar overflow, the row context menu dialog and the intents the
 * screen starts, calling Host.run() after each action before anything is asserted. Shuffle and
 * repeat are checked in three places at once: the screen's shared preferences, the AudioService
 * playlist and the menu checkmarks. The last tests measure AspectRatioImageView on its own with a
 * 200x100 drawable, so every expected size follows from its 2:1 ratio.
 */
package com.teldazo.kisahmotivasihidup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The screen shell: opening, modes, sharing, go to current track, recreation, AspectRatioImageView. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Set by each open(); a test must destroy the old activity before opening a second one, as the
     * modes test does.
     */
    private ActivityController<Audio485667> controller;
    /**
     * The activity the controller holds now; ready() reads it again, because after recreate() the
     * controller holds a new instance.
     */
    private Audio485667 screen;

    @Before
    public void host() {
        // Every media source reports a duration of 60000 ms and no preparation delay, so tracks
        // can play without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Both services are registered with the intent actions the screen sends, before any test
        // builds the activity.
        Host.bindable(AudioService.class, "com.teldazo.kisahmotivasihidup.audio.action.START",
                "com.teldazo.kisahmotivasihidup.audio.action.PLAY");
        Host.bindable(AudioCacheService.class, "com.teldazo.kisahmotivasihidup.AudioCache.action.START");
    }

    private void open() {
        // setup() takes the activity through create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(Audio485667.class).setup();
        ready();
    }

    // waits until the playlist is loaded into the list
    private void ready() {
        screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The condition needs an adapter, exactly three items and at least one laid-out child, so
        // it never holds for a playlist of any other size.
        Host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3
                && list.getChildCount() > 0);
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // position must be on screen; the short-screen test therefore uses row(0) before it
        // scrolls.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    // opens the overflow as a user does, which lets the screen set the checkmarks
    private Menu menu() {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        toolbar.showOverflowMenu();
        // Runs pending work before the menu is read, so the checkmarks reflect the opened
        // overflow.
        Host.run();
        return toolbar.getMenu();
    }

    private void choose(int id) {
        // Goes through menu() first, so the item acted on has fresh checkmarks; flag 0 asks for no
        // extra behaviour.
        menu().performIdentifierAction(id, 0);
        Host.run();
    }

    private AlertDialog contextMenu(int position) {
        // performLongClick returns true only when a listener handled it, so a row without a
        // context menu fails here rather than in the cast below.
        assertTrue(row(position).performLongClick());
        Host.run();
        // Takes the newest dialog to be the menu; any other dialog type there throws
        // ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String entries(AlertDialog menu) {
        ListAdapter items = menu.getListView().getAdapter();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < items.getCount(); i++) {
            // Produces "a|b|c" with no bar before the first entry; pick() splits on the same bar,
            // so an entry's text must not itself contain "|".
            all.append(i > 0 ? "|" : "").append(items.getItem(i));
        }
        return all.toString();
    }

    private void pick(AlertDialog menu, int titleId) {
        String[] all = entries(menu).split("\\|");
        for (int i = 0; i < all.length; i++) {
            // Compares against the resolved string of titleId, so the match follows whatever
            // resources are loaded.
            if (all[i].equals(screen.getString(titleId))) {
                shadowOf(menu).clickOnItem(i);
                Host.run();
                return;
            }
        }
        // Lists the entries that were seen, so a missing or renamed entry shows up in the failure
        // message.
        throw new AssertionError("no entry " + screen.getString(titleId) + " in " + entries(menu));
    }

    private String shared() {
        // getNextStartedActivity removes the intent it returns, so each call consumes exactly one
        // share and successive shares must be read in order.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String listeningTo(String what) {
        // Fills the listening_to format with the given name; this is the exact text a share
        // carries.
        return screen.getString(R.string.listening_to, what);
    }

    private SharedPreferences modes() {
        // The preference file in which the screen keeps shuffle and repeat, read directly to see
        // what a new screen will find.
        return screen.getSharedPreferences("com.teldazo.kisahmotivasihidup.AudioActivity", Context.MODE_PRIVATE);
    }

    private AudioService player() {
        return Host.service(AudioService.class);
    }

    @Test
    public void opensWithTitleRowsAndIdleMusicBar() {
        open();
        ActionBar bar = screen.getSupportActionBar();
        assertEquals(screen.getString(R.string.Audio485667_activity_title), bar.getTitle());
        // none of the parent screens exists in this app: no up arrow
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // Each row is a TextView that holds the bundled title at the same index in the array.
        String[] titles = screen.getResources().getStringArray(R.array.Audio485667_track_titles);
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) row(i)).getText().toString());
        }
        // Idle music bar before anything plays: placeholder title, both times at 0:00, play shown,
        // pause gone and the seek bar disabled.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        // the music bar takes the toolbar's colour, its title the toolbar theme's text colour
        int toolbarColor = ((ColorDrawable) screen.findViewById(R.id.toolbar).getBackground()).getColor();
        assertEquals(toolbarColor, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertNotEquals(toolbarColor, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptWithCheckmarks() {
        open();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The indicator's tint before the tap, compared afterwards to prove it changed.
        Object offTint = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Stored as the enum name under PLAYLIST_MODE.
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
        // shuffleOrder holds one entry per track, three for this playlist.
        assertEquals(3, player().getPlaylist().shuffleOrder.size());
        assertNotEquals(offTint, shuffle.getColorFilter());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());

        // each tap moves repeat one step: off, one track, all tracks, off
        View repeat = screen.findViewById(R.id.indicator_repeat);
        String[] steps = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        // Starting from OFF, three taps return to OFF; each step must reach both the preferences
        // and the service.
        for (String step : steps) {
            repeat.performClick();
            assertEquals(step, modes().getString("REPEAT_MODE", null));
            assertEquals(Playlist.RepeatMode.valueOf(step), player().getRepeatMode());
        }
        assertTrue(menu().findItem(R.id.repeat_mode_off).isChecked());

        // The menu sets the modes too, and its choices are stored just like taps on the
        // indicators.
        choose(R.id.repeat_mode_single);
        choose(R.id.shuffle_mode_off);
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getPlaylist().repeatMode);

        // a new screen reads the kept modes
        controller.pause().stop().destroy();
        // The first screen is already destroyed, so this one can learn the modes only from the
        // preferences.
        open();
        // The overflow is opened again because checkmarks are set when it opens.
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        // The repeat items exclude each other: with single checked, all stays unchecked.
        assertFalse(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesAppThenRowThenPlayingTrack() {
        open();
        String[] titles = screen.getResources().getStringArray(R.array.Audio485667_track_titles);
        // nothing played and no current row: the app's name
        choose(R.id.share);
        assertEquals(listeningTo(screen.getString(R.string.app_name)), shared());

        // A row's share names that row's title even though nothing is playing.
        pick(contextMenu(1), R.string.audio_context_menu_share);
        assertEquals(listeningTo(titles[1]), shared());

        // Playing row 2 makes it the current track, so the toolbar share now names it instead of
        // the app.
        row(2).performClick();
        Host.await(() -> player().isPlaying());
        assertEquals(titles[2], text(R.id.track_title));
        choose(R.id.share);
        assertEquals(listeningTo(titles[2]), shared());
    }

    @Test
    public void rowContextMenuHasTitleAndRingtoneOnlyWithPhoneRadio() {
        open();
        String[] titles = screen.getResources().getStringArray(R.array.Audio485667_track_titles);
        String ringtone = screen.getString(R.string.audio_context_menu_ringtone);
        AlertDialog menu = contextMenu(0);
        // The menu's title is the long-clicked row's title.
        assertEquals(titles[0], shadowOf(menu).getTitle().toString());
        // With a phone radio there are five entries, in this order: info, ringtone, notification,
        // alarm, share.
        assertEquals(String.join("|", screen.getString(R.string.audio_context_menu_track_info), ringtone,
                screen.getString(R.string.audio_context_menu_notification_sound),
                screen.getString(R.string.audio_context_menu_alarm_sound),
                screen.getString(R.string.audio_context_menu_share)), entries(menu));
        // Dismissed so that the next long click's dialog is the latest one.
        menu.dismiss();

        TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        // After the phone type is set to none, a fresh long click's menu must lack the ringtone
        // entry.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(entries(contextMenu(0)).contains(ringtone));
    }

    @Test
    public void gotoCurrentTrackTellsThereIsNone() {
        open();
        choose(R.id.goto_current_track);
        // With nothing played there is no current track, and a toast reports that.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    // a short screen: a row and a half fit, so the list scrolls
    @Test
    @Config(qualifiers = "w320dp-h264dp")
    public void recreationKeepsStatusTrackInfoAndListPosition() {
        open();
        // Opens track info for row 0 and waits until the info dialog has its artist field, so it
        // is filled before the screen is recreated.
        pick(contextMenu(0), R.string.audio_context_menu_track_info);
        Host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        row(0).performClick();
        Host.await(() -> player().isPlaying());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // About one and a half rows fit, so scrolling to the last row leaves row 2 as the first
        // fully visible one.
        list.scrollToPosition(2);
        Host.run();
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        assertEquals(2, layout.findFirstCompletelyVisibleItemPosition());
        String status = text(R.id.track_title);

        // recreate() destroys this activity and builds a new one in the same controller; ready()
        // then picks up the new instance.
        controller.recreate();
        ready();
        assertEquals(status, text(R.id.track_title));
        // The info dialog must be showing again, with row 0's title and artist.
        android.app.Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Kisah Semut dan Belalang", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Pencerita", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        // Looked up again from the new activity; the earlier reference belongs to the destroyed
        // one.
        list = screen.findViewById(R.id.recycler);
        layout = (LinearLayoutManager) list.getLayoutManager();
        // The scroll position survives recreation as well.
        assertEquals(2, layout.findFirstCompletelyVisibleItemPosition());
    }

    // a 200x100 picture in an AspectRatioImageView built from XML attributes
    private static int[] measure(String adjust, String widthRatio, int width, int height) {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        // Either attribute may be null, in which case it is left out and the view's default
        // applies.
        if (adjust != null) {
            attrs.addAttribute(R.attr.adjust, adjust);
        }
        if (widthRatio != null) {
            // referenceView names the FrameLayout below, which is given that id, so the ancestor
            // exists.
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.referenceView, "@android:id/content");
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        ShapeDrawable picture = new ShapeDrawable();
        picture.setIntrinsicWidth(200);
        picture.setIntrinsicHeight(100);
        view.setImageDrawable(picture);
        // A 400x400 parent with the referenced id; the 0.5 and 0.9 ratios are taken against its
        // width of 400.
        FrameLayout reference = new FrameLayout(context);
        reference.setId(android.R.id.content);
        reference.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        reference.addView(view);
        // The width is fixed exactly, while the height is only an upper bound, leaving the view
        // free to pick it.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewSizesFromXmlAttributes() {
        // Width 300 is fixed, and the 2:1 drawable gives a height of 300 / 2 = 150.
        assertEquals("300x150", size(measure("width", null, 300, 1000)));
        // Only the height is capped, at 90, so the width follows as 90 * 2 = 180.
        assertEquals("180x90", size(measure("height", null, 300, 90)));
        assertEquals("300x150", size(measure("width|height", null, 300, 300)));
        // without an adjust setting the parent's measures stand
        assertEquals("300x40", size(measure(null, null, 300, 40)));
        // the reference ancestor, 400 wide, caps the base width at 400 * 0.5
        assertEquals("300x100", size(measure("width", "0.5", 300, 1000)));
        // With both adjusted, the capped base of 200 sets the width and the ratio gives 100 for
        // the height.
        assertEquals("200x100", size(measure("width|height", "0.5", 300, 300)));
        // a ratio that leaves the cap above the base changes nothing
        assertEquals("300x150", size(measure("width", "0.9", 300, 1000)));
    }

    @Test
    public void aspectRatioImageViewWithNoSuchAncestorInTheWindow() {
        open();
        // @id/play names a view on the screen that is not an ancestor of this view, which is added
        // straight to the content.
        AspectRatioImageView view = new AspectRatioImageView(screen, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.referenceView, "@id/play").build());
        screen.addContentView(view, new FrameLayout.LayoutParams(100, 100));
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(90, MeasureSpec.EXACTLY));
        assertEquals(300, view.getMeasuredWidth()); // measured, no crash at the window's root
    }

    /**
     * Formats a measurement as "WxH"; for example, {300, 150} gives "300x150".
     */
    private static String size(int[] measured) {
        return measured[0] + "x" + measured[1];
    }
}
