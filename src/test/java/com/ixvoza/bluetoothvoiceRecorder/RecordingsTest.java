/*
 * Robolectric tests for the recordings page. Each test writes files of chosen sizes into the
 * recording folder on shadow external storage, opens the second tab, and drives the list rows,
 * each row's popup menu, the dialogs it opens and the player dialog. Helpers lay the list out at a
 * fixed size so its rows exist as child views. They idle the main looper after each click so
 * dialogs, toasts and list refreshes are in place before assertions. The tests cover which files
 * are listed and how, the empty state, playback, ad slots, delete, rename and share.
 */
package com.ixvoza.bluetoothvoiceRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    private File folder;
    private MainActivity activity;
    private ViewPager pager;

    @Before
    public void folder() {
        // The first scan's background work runs where execute() is called; its result still
        // arrives through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        folder = new File(Environment.getExternalStorageDirectory(), "Bluetooth Mic Audio Recorder");
        // The sub folder lets tests place files one level down, to check that they are listed and
        // that a rename keeps them there.
        new File(folder, "sub").mkdirs();
    }

    /**
     * Creates the file, or resizes an existing one, to exactly the given byte count without
     * writing content, so the size text can be checked; e.g. 2048 bytes shows as "2 KB".
     */
    private File file(String name, long bytes) throws IOException {
        File f = new File(folder, name);
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
            out.setLength(bytes);
        }
        f.setLastModified(1772712000000L); // 05 Mar 2026, noon UTC
        return f;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the activity once. Every call then selects page 0 and then page 1, because the pager
     * resumes only the current page, and leaving and returning is what makes the recordings page
     * resume and rescan the folder.
     */
    private void openTab() {
        if (activity == null) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            pager = activity.findViewById(R.id.pager);
            idle();
        }
        pager.setCurrentItem(0);
        idle();
        pager.setCurrentItem(1);
        idle();
    }

    /**
     * A RecyclerView has no row views until it is measured and laid out; 480 × 2000 pixels is tall
     * enough for every row these tests create.
     */
    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        // Titles are compared sorted because the tests do not depend on the order in which the
        // page lists them.
        titles.sort(null);
        return titles;
    }

    private View row(String name) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(name)) {
                return row;
            }
        }
        // Throwing here instead of returning null makes a missing row show up as a clear assertion
        // error.
        throw new AssertionError("no row " + name);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Opens the row's menu, fires the chosen item through the popup's listener and returns the
     * latest alert dialog; the share test ignores the result.
     */
    private AlertDialog menu(String name, int item) {
        row(name).findViewById(R.id.menu_btn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Tapping a row's thisOne view opens the player, which is returned as the latest dialog.
     */
    private Dialog play(String name) {
        row(name).findViewById(R.id.thisOne).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reports which drawable resource the play/pause button shows, to tell the play icon from the
     * pause icon.
     */
    private int icon(Dialog player) {
        return shadowOf(((ImageView) player.findViewById(R.id.play_pauseButton)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsMp3FilesWithTypeDateAndSize() throws IOException {
        file("a.mp3", 2048);
        file("b.mp3", 1536000);
        // Only .mp3 files are listed, so notes.txt never appears, while c.mp3 in sub does.
        file("notes.txt", 10);
        file("sub/c.mp3", 1048576);
        openTab();

        assertEquals(List.of("a.mp3", "b.mp3", "c.mp3"), titles());
        View a = row("a.mp3");
        assertEquals("MP3", text(a, R.id.ext));
        assertEquals("05-Mar-2026", text(a, R.id.date));
        // 2048 bytes / 1024 = 2, shown in whole kilobytes.
        assertEquals("2 KB", text(a, R.id.size));
        // 1536000 / 1048576 ≈ 1.4648, shown with two decimals as 1.46 MB.
        assertEquals("1.46 MB", text(row("b.mp3"), R.id.size));
        // Exactly 1048576 bytes still shows as 1024 KB, so one mebibyte is not yet given in MB.
        assertEquals("1024 KB", text(row("c.mp3"), R.id.size));
        assertEquals(View.GONE, activity.findViewById(R.id.nofile).getVisibility());

        // A file added after the first scan appears only once openTab makes the page resume again.
        file("d.mp3", 10);
        openTab();
        assertEquals(List.of("a.mp3", "b.mp3", "c.mp3", "d.mp3"), titles());
    }

    @Test
    public void emptyFolderShowsNoFileUntilARecordingAppears() throws IOException {
        openTab();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nofile).getVisibility());
        // With no files, the list is made INVISIBLE rather than GONE and the nofile view is shown.
        assertEquals(View.INVISIBLE, list().getVisibility());

        file("a.mp3", 10);
        openTab();
        assertEquals(View.GONE, activity.findViewById(R.id.nofile).getVisibility());
        assertEquals(View.VISIBLE, list().getVisibility());

        press(menu("a.mp3", R.id.delete), DialogInterface.BUTTON_POSITIVE);
        // Deleting the last file brings the empty view back at once, without switching tabs.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nofile).getVisibility());
    }

    @Test
    public void rowOpensPlayerThatPausesResumesAndCloses() throws IOException {
        file("a.mp3", 10);
        openTab();
        Dialog player = play("a.mp3");
        assertTrue(player.isShowing());
        assertEquals("a.mp3", text(player.getWindow().getDecorView(), R.id.titleName));

        VideoView video = player.findViewById(R.id.videoView);
        ShadowVideoView shadowVideo = shadowOf(video);
        // 125000 ms is 2 min 5 s, hence "02:05" as the total once prepared; the seek bar's max is
        // the duration in milliseconds.
        shadowVideo.setDuration(125000);
        shadowVideo.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals("02:05", text(player.getWindow().getDecorView(), R.id.total));
        assertEquals("00:00", text(player.getWindow().getDecorView(), R.id.current));
        assertEquals(125000, ((SeekBar) player.findViewById(R.id.mp3seekBar)).getMax());
        video.seekTo(3000);
        // The current-time label updates within 200 ms of looper time, so progress is polled on
        // the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("00:03", text(player.getWindow().getDecorView(), R.id.current));

        // Each tap toggles between pause and start, and the icon shows the action the next tap
        // will take.
        player.findViewById(R.id.play_pauseButton).performClick();
        assertEquals(ShadowVideoView.PAUSE, shadowVideo.getCurrentVideoState());
        assertEquals(R.drawable.white_play, icon(player));
        player.findViewById(R.id.play_pauseButton).performClick();
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
        assertEquals(R.drawable.white_pause, icon(player));

        shadowVideo.getOnCompletionListener().onCompletion(new MediaPlayer());
        player.findViewById(R.id.btnClose).performClick();
        assertFalse(player.isShowing());
        // The progress poll ends with its dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        video.seekTo(5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The label still reads 00:03 although the video moved to 5 s, so no update ran after the
        // dialog closed.
        assertEquals("00:03", text(player.getWindow().getDecorView(), R.id.current));

        // The next player starts playing once prepared, so its first tap pauses it.
        Dialog next = play("a.mp3");
        shadowOf((VideoView) next.findViewById(R.id.videoView)).getOnPreparedListener().onPrepared(new MediaPlayer());
        next.findViewById(R.id.play_pauseButton).performClick();
        assertEquals(ShadowVideoView.PAUSE, shadowOf((VideoView) next.findViewById(R.id.videoView)).getCurrentVideoState());
    }

    @Test
    public void eleventhTapPassesTheAdSlotAndStillPlays() throws IOException {
        file("a.mp3", 10);
        openTab();
        // An ad that is always ready and whose showAd calls onAdHidden at once, as if the ad were
        // shown and closed straight away.
        MaxInterstitialAd readyMaxAd = new MaxInterstitialAd("", activity) {
            MaxAdListener listener;

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setListener(MaxAdListener listener) {
                this.listener = listener;
            }

            @Override
            public void showAd() {
                listener.onAdHidden(null);
            }
        };
        Dialog last = null;
        // 22 taps in all; from the 12th tap on, the adapter holds an ad that is ready.
        for (int i = 0; i < 22; i++) {
            // The first ad slot has no ad ready; at the second a MAX ad is, and the player opens once
            // it is closed.
            if (i == 11) ReflectionHelpers.setField(list().getAdapter(), "interstitialAd", readyMaxAd);
            Dialog player = play("a.mp3");
            // A new, showing dialog on every tap means playback goes ahead whether or not an ad
            // slot comes up.
            assertNotSame(last, player);
            assertTrue(player.isShowing());
            player.dismiss();
            last = player;
        }
    }

    @Test
    public void deleteAsksAndEveryDeleteDoesItsWork() throws IOException {
        File a = file("a.mp3", 10);
        file("b.mp3", 10);
        file("c.mp3", 10);
        file("d.mp3", 10);
        file("e.mp3", 10);
        openTab();

        // Cancelling the confirmation leaves the file in place.
        press(menu("a.mp3", R.id.delete), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.exists());

        // Four deletes in a row pass the shared ad counter's slot once.
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3", "d.mp3"}) {
            press(menu(name, R.id.delete), DialogInterface.BUTTON_POSITIVE);
            // Each confirmed delete removes the file from storage and shows a toast, and the list
            // refreshes so the next name's row can be found.
            assertFalse(new File(folder, name).exists());
            assertEquals("Recording deleted", ShadowToast.getTextOfLatestToast());
        }
        // Only the file that was never deleted is left in the list.
        assertEquals(List.of("e.mp3"), titles());
    }

    @Test
    public void renameKeepsFolderAndExtension() throws IOException {
        File c = file("sub/c.mp3", 10);
        openTab();

        AlertDialog dialog = menu("c.mp3", R.id.rename);
        // The rename dialog's view is the text field, prefilled with the name without its
        // extension.
        EditText title = (EditText) shadowOf(dialog).getView();
        assertEquals("c", title.getText().toString());
        title.setText("  talk  ");
        // Cancel ignores whatever was typed and keeps the file.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(c.exists());

        for (String name : new String[]{"c", "d", "e", "f"}) {
            dialog = menu(name + ".mp3", R.id.rename);
            ((EditText) shadowOf(dialog).getView()).setText(" " + (char) (name.charAt(0) + 1) + " ");
            press(dialog, DialogInterface.BUTTON_POSITIVE);
            assertTrue(new File(folder, "sub/" + (char) (name.charAt(0) + 1) + ".mp3").exists());
            assertEquals("Name updated", ShadowToast.getTextOfLatestToast());
        }
        // Four renames take c through d, e and f to g, leaving one file.
        assertEquals(List.of("g.mp3"), titles());
    }

    @Test
    public void shareSendsTheFileThroughAChooser() throws IOException {
        file("a.mp3", 10);
        openTab();
        menu("a.mp3", R.id.share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is passed as a content URI, and querying that URI returns the file's name and
        // its 10-byte size.
        assertEquals("content", uri.getScheme());
        try (Cursor file = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("a.mp3", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(10, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }
}
