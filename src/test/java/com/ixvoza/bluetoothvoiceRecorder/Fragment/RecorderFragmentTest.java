/*
 * Robolectric tests that drive the recorder page of MainActivity through its views and check the
 * fragment's state, the audio manager and the toasts. Setup enables the shadow Bluetooth adapter,
 * builds the activity through resume and keeps the first fragment and the mic switch. The helpers
 * send SCO state broadcasts, click views and read the timer, idling the main looper after each so
 * receivers and posted work run before any assertion. Some tests set the fragment's fields
 * directly to swap in recorders that fail.
 */
package com.ixvoza.bluetoothvoiceRecorder.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Switch;
import android.widget.TextView;

import com.ixvoza.bluetoothvoiceRecorder.MainActivity;
import com.ixvoza.bluetoothvoiceRecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecorderFragmentTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecorderFragment fragment;
    private Switch mic;

    @Before
    public void start() {
        // Enabled before setup so the first resume already sees Bluetooth on, which
        // statusFollowsTheAdapterOnResume relies on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The cast assumes the first fragment added is the recorder page, which MainActivity puts
        // at position 0.
        fragment = (RecorderFragment) activity.getSupportFragmentManager().getFragments().get(0);
        mic = activity.findViewById(R.id.switch_mic);
    }

    /**
     * Broadcasts an SCO state change the way the system would; without the idle the fragment's
     * receiver would not have run by the time the caller asserts.
     */
    private void sco(int state) {
        activity.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the elapsed-time label in hours, minutes and seconds, e.g. "00:00:01" one second into
     * a recording.
     */
    private String timer() {
        return ((TextView) activity.findViewById(R.id.timeCountTV)).getText().toString();
    }

    @Test
    public void statusFollowsTheAdapterOnResume() {
        TextView status = activity.findViewById(R.id.txt_bluetooth_status);
        assertEquals("Bluetooth is ON", status.getText().toString());
        assertTrue(mic.isClickable());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Pausing and resuming re-runs the fragment's resume path, so the status text and the
        // switch's clickability follow the adapter, which is now off.
        controller.pause().resume();
        assertEquals("Bluetooth is OFF\nPlease turn on bluetooth and connect bluetooth MIC", status.getText().toString());
        assertFalse(mic.isClickable());
    }

    @Test
    public void switchRevertsOnlyAfterAReportedDisconnect() {
        tap(R.id.switch_mic);
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        // 1600 ms of looper time after a connect leaves the switch on, so a reported connection
        // schedules no revert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(mic.isChecked());

        tap(R.id.switch_mic);
        // Turning the switch off by hand sticks; no broadcast is needed for that.
        assertFalse(mic.isChecked());
        tap(R.id.switch_mic);
        sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        // Right after a disconnect is reported the switch is still on; the revert lands only after
        // 1500 ms of looper time, together with the hint toast.
        assertTrue(mic.isChecked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(mic.isChecked());
        assertEquals("Please connect bluetooth Mic", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scoBroadcastSetsTextAndRouting() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertEquals("Bluetooth Mic is Enabled", mic.getText().toString());
        assertTrue(audio.isBluetoothScoOn());

        // The mode is forced first so the MODE_NORMAL check below proves the disconnect resets it,
        // rather than the default simply showing through.
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        assertEquals("Bluetooth Mic is Disabled. Click->", mic.getText().toString());
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void scoReceiverLastsOnlyAsLongAsTheView() {
        // Recreation tears down the old view and builds a new one; exactly one SCO receiver
        // afterwards means the old receiver was unregistered rather than left alongside the new
        // one.
        controller.recreate();
        long receivers = shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)).count();
        assertEquals(1, receivers);
    }

    @Test
    public void bluetoothButtonOpensSettings() {
        tap(R.id.img_bluetooth);
        // The Bluetooth icon opens the system's Bluetooth settings screen rather than switching
        // the adapter itself.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void micTapRecordsAndCountsThenStops() throws InterruptedException {
        // A tap with no reported SCO connection only shows a hint, as micTapWithoutScoOnlyHints
        // shows, so the connection is reported first.
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        tap(R.id.lotti_mic);
        MediaRecorder recorder = fragment.myAudioRecorder;
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadow.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, shadow.getAudioEncoder());
        // The tap creates this folder on external storage if needed and records into it; the
        // recordings page lists the same folder.
        File folder = new File(Environment.getExternalStorageDirectory(), "Bluetooth Mic Audio Recorder");
        assertTrue(folder.isDirectory());
        assertEquals(folder.getAbsolutePath(), new File(shadow.getOutputPath()).getParent());
        assertEquals("Recording started...", ShadowToast.getTextOfLatestToast());

        // Waits in real time, up to 60 × 50 ms = 3 s, idling the looper each round so a posted
        // tick can reach the label, and stops as soon as the text changes.
        for (int i = 0; i < 60 && timer().equals("00:00:00"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The first change is exactly one second, so the label counts up in whole seconds from
        // zero.
        assertEquals("00:00:01", timer());

        tap(R.id.lotti_mic);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        // Stopping releases the recorder and clears the field, so the next start has to build a
        // new one.
        assertNull(fragment.myAudioRecorder);
        assertEquals("Audio record saved successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("00:00:00", timer());
    }

    @Test
    public void stopButtonStopsAndLetsTheNextTapRecordAgain() {
        // With nothing recording, the stop button only shows this hint.
        tap(R.id.img_record_stop);
        assertEquals("Tap recording first", ShadowToast.getTextOfLatestToast());

        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        tap(R.id.lotti_mic);
        MediaRecorder first = fragment.myAudioRecorder;
        tap(R.id.img_record_stop);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
        assertEquals("Audio record saved successfully", ShadowToast.getTextOfLatestToast());
        // A second stop right after a real one is handled the same as stopping while idle.
        tap(R.id.img_record_stop);
        assertEquals("Tap recording first", ShadowToast.getTextOfLatestToast());

        tap(R.id.lotti_mic);
        // A different recorder object shows the stopped one is not reused.
        assertNotEquals(first, fragment.myAudioRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(fragment.myAudioRecorder).getState());
    }

    @Test
    public void failedStartOrStopLeavesTheRecorderReadyForTheNextTap() throws Exception {
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        // A recorder whose prepare fails; placed in the fragment's field before the tap, it is the
        // one the tap tries to start.
        MediaRecorder unprepared = new MediaRecorder() {
            @Override
            public void prepare() throws IOException {
                throw new IOException("no output");
            }
        };
        fragment.myAudioRecorder = unprepared;
        tap(R.id.lotti_mic);
        // The failed start still releases the recorder, shows no start toast and leaves int_rec at
        // 0, so the page stays idle.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(unprepared).getState());
        assertNotEquals("Recording started...", ShadowToast.getTextOfLatestToast());
        assertEquals(0, fragment.int_rec);

        // A recorder that starts normally but throws on stop, as MediaRecorder does when no audio
        // was captured.
        MediaRecorder unstoppable = new MediaRecorder() {
            @Override
            public void stop() {
                throw new RuntimeException("no data");
            }
        };
        fragment.myAudioRecorder = unstoppable;
        tap(R.id.lotti_mic);
        assertEquals("Recording started...", ShadowToast.getTextOfLatestToast());
        tap(R.id.lotti_mic);
        // Even when stop throws, the recorder is released.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(unstoppable).getState());
        // 1100 ms is longer than one tick, so an unchanged label shows the counter stopped as
        // well.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:00:00", timer());

        tap(R.id.lotti_mic);
        // After both failures, the next tap still records with a new recorder.
        assertNotEquals(unstoppable, fragment.myAudioRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(fragment.myAudioRecorder).getState());
    }

    @Test
    public void micTapWithoutScoOnlyHints() {
        // Bluetooth is turned off after setup and no SCO broadcast is sent, so the tap finds no
        // Bluetooth microphone.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        tap(R.id.lotti_mic);
        // The recorder already exists before any tap, but here it is never configured or started.
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, shadowOf(fragment.myAudioRecorder).getState());
        assertEquals("Please connect bluetooth mic and enable switch", ShadowToast.getTextOfLatestToast());
        // The status text this tap writes joins its two sentences with ". ", while the resume path
        // uses a newline.
        assertEquals("Bluetooth is OFF. Please turn on bluetooth and connect bluetooth MIC",
                ((TextView) activity.findViewById(R.id.txt_bluetooth_status)).getText().toString());
    }
}
