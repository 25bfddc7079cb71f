/*
 * Runs each of six audio activities against one AudioService, created in setUp and returned by
 * bindService. A LocalServer answers the screens' .pls and .m3u URLs with listEntries entries
 * named stream1, stream2 and so on. Services the activity starts are not run automatically, so
 * drain takes each started intent and runs it. A playlist manager runs as a new service and
 * AudioService on the shared instance, with loopers idled after each step. Expected rows come from
 * the screen's own resource arrays, with every playlist entry counted as listEntries live streams.
 * The same assertions therefore fit screens with and without expandable lists.
 */
package com.galviLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// The audio screens through the real activity, bound to a real AudioService: the list, playback and its controls,
// the options menu, the row menu, the launch extras and the mistakes the screens report.
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ScreenTest {
    /**
     * Each class runs the whole suite once; its simple name picks its resource arrays and its
     * title string.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio475508.class}, {Audio476677.class}, {Audio476679.class},
            {Audio505714.class}, {Audio547475.class}, {Audio476383.class}});
    }

    private final Class<? extends Activity> screen;
    /**
     * Controllers of every activity opened; resources are read from the first, and tearDown winds
     * all of them down.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    /**
     * Service intents the activities started, kept after drain so nextStarted can look for one.
     */
    private final List<Intent> started = new ArrayList<>();
    private LocalServer server;
    private AudioService service;
    /**
     * How many entries each served list holds; raised before a refresh to check the list is
     * rebuilt from a new fetch.
     */
    private int listEntries = 2;

    public ScreenTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // the screens' .m3u and .pls URLs are http://localhost:8431/...
        server = new LocalServer("/", exchange -> {
            boolean pls = exchange.getRequestURI().getPath().endsWith(".pls");
            StringBuilder body = new StringBuilder(pls ? "[playlist]\n" : "#EXTM3U\n");
            for (int n = 1; n <= listEntries; n++)
                body.append(pls ? "File" + n + "=" : "").append("stream").append(n).append('\n');
            byte[] bytes = body.toString().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // Every data source reports a 10,000 ms duration with no preparation delay, so the seekbar
        // max is 10000 and the total time reads 0:10.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = Robolectric.buildService(AudioService.class).create().get();
        // bindService from any activity returns this service's binder, so the screen and the test
        // use the same instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> c : opened)
            c.pause().stop().destroy();
        server.stop();
    }

    private static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper())
                shadowOf(looper).idle();
        // The main looper goes last, so whatever the worker loopers posted is delivered in the
        // same pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the services the screen started, as the system would: its playlist manager and the player.
    private void drain() throws Exception {
        idle();
        Intent intent;
        // Started services are taken one at a time, and each may start more, so the loop runs
        // until none remain.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            started.add(intent);
            String name = intent.getComponent().getClassName();
            if (name.endsWith("_PlaylistManager"))
                Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
            else if (name.equals(AudioService.class.getName()))
                service.onStartCommand(intent, 0, 1);
            idle();
        }
    }

    private Activity open(Intent intent) throws Exception {
        // setup takes the activity through create, start and resume; drain then runs what it
        // started, such as its playlist manager, so the list is complete on return.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        drain();
        return c.get();
    }

    private String[] array(String kind) {
        // Resources come from the first opened activity, so open must run before array or
        // expectedRows.
        Activity a = opened.get(0).get();
        return a.getResources().getStringArray(
            a.getResources().getIdentifier(screen.getSimpleName() + "_track_" + kind, "array", a.getPackageName()));
    }

    // The rows the screen should show: its titles, each playlist file replaced by its entries (live streams).
    private List<String[]> expectedRows() {
        List<String[]> rows = new ArrayList<>();
        String[] titles = array("titles"), types = array("types");
        // Example with listEntries 2: titles [A, P, B] with types [asset, playlist, stream] give
        // rows A, P, P, B, and both P rows are typed stream.
        for (int i = 0; i < titles.length; i++)
            if (types[i].equals("playlist"))
                for (int n = 0; n < listEntries; n++)
                    rows.add(new String[] {titles[i], "stream"});
            else
                rows.add(new String[] {titles[i], types[i]});
        return rows;
    }

    /**
     * Callers rely on the screen having a live row; without one, get throws
     * IndexOutOfBoundsException.
     */
    private int liveRow() {
        int row = 0;
        while (!expectedRows().get(row)[1].equals("stream"))
            row++;
        return row;
    }

    private boolean expandable() {
        return Arrays.asList(array("types")).contains("playlist");
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recycler);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String sharedText(Activity a) {
        // getNextStartedActivity removes the intent it returns, so each share can be read only
        // once.
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static ContextMenuBuilder rowMenu(Activity a, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        list(a).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    private static MenuItem item(Menu menu, int group) {
        // Row menu actions are told apart by group id; null means the menu has no item in that
        // group.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    private static List<Integer> groups(Menu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    private Intent nextStarted(Class<?> cls) {
        for (Intent intent : started)
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                started.remove(intent);
                return intent;
            }
        return null;
    }

    @Test
    public void opensWithItsPlaylistTitleAndIdleControls() throws Exception {
        Activity a = open(new Intent());
        assertEquals(a.getString(a.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string",
            a.getPackageName())), a.getTitle().toString());
        List<String[]> rows = expectedRows();
        // The tall h1000dp configuration lets every row be laid out, so the child count can equal
        // the row count.
        assertEquals(rows.size(), list(a).getChildCount());
        for (int i = 0; i < rows.size(); i++)
            assertEquals(rows.get(i)[0], text(list(a).getChildAt(i), R.id.row_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        assertFalse(a.findViewById(R.id.seekbar).isEnabled());
        assertEquals(a.getString(R.string.no_track), text(a.getWindow().getDecorView(), R.id.track_title));
        // Before anything plays, the total time reads 0:00.
        assertEquals("0:00", text(a.getWindow().getDecorView(), R.id.time_total));
    }

    @Test
    public void tappedTrackPlaysThroughTheServiceAndTheControlsFollow() throws Exception {
        Activity a = open(new Intent());
        View screenView = a.getWindow().getDecorView();
        list(a).getChildAt(1).performClick();
        drain();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(expectedRows().get(1)[0], text(screenView, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        SeekBar bar = a.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(10000, bar.getMax());
        assertEquals("0:10", text(screenView, R.id.time_total));
        // Advancing the main looper's clock by 2500 ms drives the position update, and the label
        // reads 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", text(screenView, R.id.time_current));
        // fromUser is true, as a drag would report, so the screen seeks the service to 7000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7000, true);
        idle();
        assertEquals(7000, service.getCurrentPosition());
        assertEquals("0:07", text(screenView, R.id.time_current));

        // paused: the time blinks; playing again: it stays
        a.findViewById(R.id.pause).performClick();
        drain();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        View time = a.findViewById(R.id.time_current);
        Set<Integer> seen = new HashSet<>();
        // Four 500 ms steps over two seconds must show both VISIBLE and INVISIBLE while paused.
        for (int n = 0; n < 4; n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(time.getVisibility());
        }
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), seen);
        a.findViewById(R.id.play).performClick();
        drain();
        assertTrue(service.isPlaying());
        for (int n = 0; n < 4; n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }

        a.findViewById(R.id.next).performClick();
        drain();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        // Two presses from index 2 must end at index 0.
        a.findViewById(R.id.prev).performClick();
        a.findViewById(R.id.prev).performClick();
        drain();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(expectedRows().get(0)[0], text(screenView, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatChangeTheIndicatorsAndAreKept() throws Exception {
        Activity a = open(new Intent());
        ImageView shuffle = a.findViewById(R.id.indicator_shuffle), repeat = a.findViewById(R.id.indicator_repeat);
        // Both indicators start with the same filter, which is kept as the "off" value to tell on
        // from off.
        assertEquals(shuffle.getColorFilter(), repeat.getColorFilter());
        Object off = shuffle.getColorFilter();
        List<String> toasts = new ArrayList<>();
        // Five clicks cycle shuffle on and off, then repeat one, all and off, recording each
        // click's toast.
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_shuffle, R.id.indicator_repeat,
            R.id.indicator_repeat, R.id.indicator_repeat}) {
            a.findViewById(id).performClick();
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Arrays.asList(a.getString(R.string.audio_shuffle_is_on), a.getString(R.string.audio_shuffle_is_off),
            a.getString(R.string.repeating_current_song), a.getString(R.string.repeating_all_songs),
            a.getString(R.string.repeat_is_off)), toasts);
        // After the full cycles, shuffle is back to off.
        assertEquals(off, shuffle.getColorFilter());
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        assertNotEquals(off, shuffle.getColorFilter());
        assertEquals(shuffle.getColorFilter(), repeat.getColorFilter());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);

        // A second activity on the same service shows the modes chosen in the first: its menu
        // items are checked and its indicator filter is set.
        Activity again = open(new Intent());
        Menu menu = shadowOf(again).getOptionsMenu();
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(shuffle.getColorFilter(), ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void menuSharesRefreshesAndStops() throws Exception {
        Activity a = open(new Intent());
        shadowOf(a).clickMenuItem(R.id.share);
        // With nothing played, the share text names the app; once a track has played, it names
        // that track.
        assertEquals(a.getString(R.string.listening_to, a.getString(R.string.app_name)), sharedText(a));
        list(a).getChildAt(0).performClick();
        drain();
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals(a.getString(R.string.listening_to, expectedRows().get(0)[0]), sharedText(a));

        shadowOf(a).clickMenuItem(R.id.stop);
        drain();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());

        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        // Screens without a playlist entry have no refresh item, and the rest of the test only
        // applies where there is one.
        if (!expandable()) {
            assertNull(refresh);
            return;
        }
        listEntries = 3;
        shadowOf(a).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded until the manager has run, and collapses
        // after drain.
        assertTrue(refresh.isActionViewExpanded());
        drain();
        assertFalse(refresh.isActionViewExpanded());
        // With listEntries at 3, each playlist entry now becomes three rows.
        assertEquals(expectedRows().size(), list(a).getChildCount());
    }

    @Test
    public void rowMenuAsksForStoragePermissionBeforeSettingASoundAndShares() throws Exception {
        Activity a = open(new Intent());
        // The row menu's group order; group 1 disappears when the phone type is set to NONE below.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4), groups(rowMenu(a, 0)));
        a.onContextItemSelected(item(rowMenu(a, 0), 4));
        assertEquals(a.getString(R.string.listening_to, expectedRows().get(0)[0]), sharedText(a));

        // notification sound: the storage permission is asked for; given, the track goes to SetRingtoneService
        a.onContextItemSelected(item(rowMenu(a, 0), 2));
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        // Granting the permission lets the screen go on to start SetRingtoneService.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        drain();
        Intent set = nextStarted(SetRingtoneService.class);
        // 2 is RingtoneManager.TYPE_NOTIFICATION.
        assertEquals(2, set.getIntExtra("com.galviLin.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(array("files")[0],
            ((AudioItem) set.getParcelableExtra("com.galviLin.SetRingtoneService.AUDIO_ITEM")).uri);
        // run as the system would, it leaves the bundled track as the default notification sound in the media store
        Robolectric.buildService(SetRingtoneService.class, set).create().startCommand(0, 1);
        idle();
        // The default notification sound must read back byte for byte as the asset at AUDIO_FOLDER
        // plus the first track file.
        try (InputStream in = a.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(a, 2))) {
            assertArrayEquals(a.getAssets().open(set.getStringExtra("com.galviLin.SetRingtoneService.AUDIO_FOLDER")
                + "/" + array("files")[0]).readAllBytes(), in.readAllBytes());
        }

        // refused: nothing is set
        a = open(new Intent());
        a.onContextItemSelected(item(rowMenu(a, 0), 2));
        request = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED});
        drain();
        // A denied permission starts no service.
        assertNull(nextStarted(SetRingtoneService.class));

        // no phone: no ringtone item
        shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone, the menu loses group 1.
        assertEquals(Arrays.asList(6, 2, 3, 4), groups(rowMenu(a, 0)));
    }

    @Test
    public void rowMenuNeedsWriteSettingsAndRefusesALiveStream() throws Exception {
        Activity a = open(new Intent());
        // Storage permission is granted up front, so only the live-stream rule and the
        // write-settings check are in play.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int live = liveRow();
        // Group 3 on a live-stream row is refused with the alarm sound message and starts nothing.
        a.onContextItemSelected(item(rowMenu(a, live), 3));
        assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.alarm_sound)),
            ShadowToast.getTextOfLatestToast());
        drain();
        assertNull(nextStarted(SetRingtoneService.class));

        // MODE_ERRORED for OP_WRITE_SETTINGS makes the write-settings check fail, so setting a
        // sound first asks through a dialog.
        shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
            a.getPackageName(), AppOpsManager.MODE_ERRORED);
        a.onContextItemSelected(item(rowMenu(a, 0), 2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.write_settings_permission_request), shadowOf(dialog).getMessage().toString());
        // Confirming the dialog opens the system write-settings screen for this package.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.galviLin", settings.intent.getDataString());
        // refused: nothing is set
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        drain();
        assertNull(nextStarted(SetRingtoneService.class));
    }

    @Test
    public void launchExtraAutoPlaysATrackAndTheNotificationLeadsBack() throws Exception {
        // AutoPlayTrack 1 makes the screen start the second track without a tap.
        Activity a = open(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        // The foreground notification's PendingIntent is unwrapped to the intent it would launch.
        Intent back = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(screen.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("fromNotification", false));
        // Reopening through that intent finds the service still playing, and the title, pause
        // button and seekbar are restored.
        Activity returned = open(back);
        assertTrue(service.isPlaying());
        assertEquals(expectedRows().get(1)[0], text(returned.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, returned.findViewById(R.id.pause).getVisibility());
        assertTrue(returned.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void stoppedScreenKeepsThePlayerAndFindsItAgainOnRestart() throws Exception {
        Activity a = open(new Intent());
        list(a).getChildAt(1).performClick();
        drain();
        // Only pause and stop, not destroy; playback must carry on.
        opened.get(0).pause().stop();
        drain();
        assertTrue(service.isPlaying());
        // After restart and resume, the list and controls must reflect the playback still running.
        opened.get(0).restart().resume();
        drain();
        assertEquals(expectedRows().size(), list(a).getChildCount());
        assertEquals(expectedRows().get(1)[0], text(a.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        a.findViewById(R.id.pause).performClick();
        drain();
        assertTrue(service.isPaused());
    }

    @Test
    public void rotatedWhileFetchingAssetTrackInfoShowsItWhenTheListIsBack() throws Exception {
        // AsyncTasks run inline on the calling thread, so the info fetch finishes as soon as it
        // starts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity a = open(new Intent());
        a.onContextItemSelected(item(rowMenu(a, 0), 6));
        // Recreating the activity mid-fetch; the new instance must still show the result.
        ActivityController<? extends Activity> c = opened.get(0).recreate();
        // the system shows the saved progress dialog again, as showDialog does (Robolectric restores no managed dialog)
        c.get().showDialog(3);
        drain();
        // After drain, progress dialog 3 is gone and dialog 2 shows the row's title.
        assertNull(shadowOf(c.get()).getDialogById(3));
        TextView title = shadowOf(c.get()).getDialogById(2).findViewById(R.id.title_text);
        assertEquals(expectedRows().get(0)[0], title.getText().toString());
    }

    @Test
    public void harmlessMistakesShowTheirMessages() throws Exception {
        // Built without open, so nothing is drained and the playlist manager has not run yet.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).setup();
        opened.add(c);
        Activity a = c.get();
        idle();
        if (expandable()) {
            // the playlist is not there until its manager has run
            a.findViewById(R.id.next).performClick();
            assertEquals(a.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        }
        drain();
        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // a row menu left over from a longer list
        RoboMenuItem stale = new RoboMenuItem(expectedRows().size());
        // An item id equal to the row count is one past the last row; group 4 is the share action,
        // which must start nothing here.
        stale.setGroupId(4);
        a.onContextItemSelected(stale);
        assertEquals(a.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // a track the player cannot open: its message takes the title's place
        int live = liveRow();
        String uri = ((PlaylistAdapter) list(a).getAdapter()).getItem(live).uri;
        // An IOException registered for the live row's URI makes the player fail to open it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException());
        list(a).getChildAt(live).performClick();
        drain();
        assertEquals(a.getString(R.string.error_playing_track, expectedRows().get(live)[0]),
            text(a.getWindow().getDecorView(), R.id.track_title));
        // After the failure the play button is shown again.
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }
}
