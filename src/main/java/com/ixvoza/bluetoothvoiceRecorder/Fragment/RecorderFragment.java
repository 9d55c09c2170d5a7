/*
 * Records audio from the microphone into a folder on external storage while a Bluetooth headset's
 * SCO link is up, and keeps the UI in step with Bluetooth and SCO state. The switch starts or
 * stops SCO, and the result arrives later through mBluetoothScoReceiver, which sets scoState. The
 * mic animation checks scoState and int_rec to start or stop a MediaRecorder session and a
 * one-second elapsed-time label. Each stop then shows an interstitial, preferring a loaded Google
 * Mobile Ads one over the AppLovin MAX one, and starts the next load. The receiver lives from
 * onViewCreated to onDestroyView.
 */
package com.ixvoza.bluetoothvoiceRecorder.Fragment;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ixvoza.bluetoothvoiceRecorder.R;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Records from the Bluetooth headset mic over SCO. scoState is 10 until the first SCO broadcast
 * arrives, then 1 when SCO is connected and 0 when it is disconnected. int_rec is 0 while idle and
 * 1 while recording.
 */
public class RecorderFragment extends Fragment {
    /**
     * Layered view raised above its siblings at setup and again after a stop through the mic
     * button.
     */
    FrameLayout myimg;
    Switch switch_mic;
    TextView txt_bluetooth_status,timeCountTV;

    BluetoothAdapter mBluetoothAdapter;
    AudioManager audio_manager = null;
    AudioRecord record = null;
    AudioTrack track = null;
    ImageView img_record_stop,img_bluetooth,img_mic;

    /**
     * Created in onViewCreated, and set to null after each stop or failed start;
     * startAudioRecording builds a new one when it finds null.
     */
    MediaRecorder myAudioRecorder;
    String outputFile;
    int int_rec = 0;
    Timer timer;
    /**
     * Elapsed-time counters bumped on the UI thread by the timer task and reset to zero only after
     * a successful stop; seconds and minute also go into the output file name.
     */
    int seconds,minute,hour;
    /**
     * Google Mobile Ads interstitial, non-null only between a successful load and the moment it is
     * shown, so non-null means ready to show.
     */
    private InterstitialAd mInterstitialAds;
    /**
     * AppLovin MAX interstitial, swapped for a fresh loading instance after it is hidden or when
     * it is found not ready.
     */
    MaxInterstitialAd interstitialAd;
    private LottieAnimationView lotti_mic;
    String path;
    int scoState=10;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.recorder_fragement, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        myimg=view.findViewById(R.id.myimg);
        switch_mic=view.findViewById(R.id.switch_mic);
        txt_bluetooth_status=view.findViewById(R.id.txt_bluetooth_status);
        timeCountTV=view.findViewById(R.id.timeCountTV);
        img_record_stop=view.findViewById(R.id.img_record_stop);
        lotti_mic=view.findViewById(R.id.lotti_mic);
        img_bluetooth=view.findViewById(R.id.img_bluetooth);
        img_mic=view.findViewById(R.id.img_mic);

        myimg.bringToFront();
        // Both providers start loading at view creation, so an ad can be ready by the first stop.
        loadAdmobInterstital();

        interstitialAd = new MaxInterstitialAd("YOUR_MAX_AD_UNIT_ID",getActivity());

        interstitialAd.loadAd();

        interstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {

            }

            @Override
            public void onAdHidden(MaxAd ad) {
                interstitialAd = new MaxInterstitialAd("YOUR_MAX_AD_UNIT_ID",getActivity());

                interstitialAd.loadAd();
            }

            @Override
            public void onAdClicked(MaxAd ad) {

            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {

            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {

            }
        });

        // getDefaultAdapter returns null on devices without Bluetooth, and each later use of the
        // adapter in this class checks for null first.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        audio_manager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        myAudioRecorder=new MediaRecorder();

        // Only a present and enabled adapter makes the switch usable; onResume runs the same test
        // again, so turning Bluetooth on in Settings and coming back unlocks it.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            switch_mic.setClickable(false); }
        else { switch_mic.setClickable(true); }

        // The receiver is registered on the context here and unregistered in onDestroyView, so SCO
        // state changes drive scoState while the view exists.
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        getContext().registerReceiver(mBluetoothScoReceiver, filter);

        // on switch checked / unChecked
        switch_mic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Log.e("tom 1","tom");
                    // startBluetoothSco does not report its result here; the outcome comes later
                    // as an ACTION_SCO_AUDIO_STATE_UPDATED broadcast to mBluetoothScoReceiver,
                    // which is why the check below is delayed.
                    audio_manager.startBluetoothSco();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After 1.5 s only a reported disconnect (scoState==0) turns the switch
                            // back off. If no broadcast has arrived yet, scoState is still 10 and the
                            // switch stays on.
                            if (scoState==0){
                            switch_mic.setChecked(false);
                            Toast.makeText(getContext(), "Please connect bluetooth Mic",Toast.LENGTH_LONG).show(); }
                        }
                    }, 1500);

                } else {
                    Log.e("tom 2","tom");
                    // The SCO teardown is reported through the receiver's disconnected branch,
                    // which sets scoState to 0 and restores normal audio mode.
                    audio_manager.stopBluetoothSco();
                }
            }
        });

        img_bluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system Bluetooth settings screen; onResume refreshes the status text
                // and switch on return.
                Intent Setting=new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(Setting);
            }
        });


        //file path
        path=Environment.getExternalStorageDirectory().getAbsolutePath()+"/Bluetooth Mic Audio Recorder";
        new File(path).mkdirs();
        // initRecordAndTrack ends with checkBluetooth, so the status text is first set here,
        // provided RECORD_AUDIO is granted.
        initRecordAndTrack();

        lotti_mic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recording can only start once SCO has reported connected (scoState==1). Otherwise the
                // status text is refreshed and a hint is shown.
                if (int_rec==0) {
                    if (scoState==1) {
                        // On a failed start the icon, animation and int_rec stay idle, so the next
                        // tap tries again from scratch.
                        if (!startAudioRecording()) return;
                        img_mic.setImageDrawable(getResources().getDrawable(R.drawable.btnon));
                        lotti_mic.setAnimation(R.raw.wave);
                        lotti_mic.loop(true);
                        lotti_mic.playAnimation();
                        int_rec=1;
                    }else {
                        checkBluetooth();
                        Toast.makeText(getContext(), "Please connect bluetooth mic and enable switch",Toast.LENGTH_SHORT).show();}
                }
                else {
                    img_mic.setImageDrawable(getResources().getDrawable(R.drawable.btnof));
                    stopAudioRecording();
                    myimg.bringToFront();
                    lotti_mic.setAnimation(R.raw.wave);
                    lotti_mic.loop(false);
                    int_rec=0;

                    // After a stop, a loaded Google ad is shown first. Otherwise MAX is shown if
                    // ready, a new MAX instance starts loading either way, and a Google load is
                    // tried again.
                    if (mInterstitialAds != null) {
                        mInterstitialAds.show(getActivity());
                    } else {
                        if(interstitialAd.isReady()){
                            interstitialAd.showAd();
                            interstitialAd = new MaxInterstitialAd("YOUR_MAX_AD_UNIT_ID",getActivity());
                            interstitialAd.loadAd();
                        }else{
                            interstitialAd = new MaxInterstitialAd("YOUR_MAX_AD_UNIT_ID",getActivity());
                            interstitialAd.loadAd();
                        }
                        loadAdmobInterstital();
                    }
                }
            }
        });

        img_record_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stop here works only while recording. Unlike the mic button, this path leaves
                // myimg where it is, and the MAX instance in place after showing it.
                if (int_rec==1){
                    img_mic.setImageDrawable(getResources().getDrawable(R.drawable.btnof));
                    stopAudioRecording();
                    int_rec=0;
                    lotti_mic.setAnimation(R.raw.wave);
                    lotti_mic.loop(false);
                    if (mInterstitialAds != null) {
                        mInterstitialAds.show(getActivity());
                    } else {
                        if(interstitialAd.isReady()){
                            interstitialAd.showAd();
                        }else{
                            interstitialAd = new MaxInterstitialAd("YOUR_MAX_AD_UNIT_ID",getActivity());
                            interstitialAd.loadAd();
                        }
                        loadAdmobInterstital();
                    }
                }
                else {
                    Toast.makeText(getContext(), "Tap recording first",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds an 8 kHz mono 16-bit PCM AudioRecord on the VOICE_COMMUNICATION source and a matching
     * streaming AudioTrack, each with the platform's minimum buffer size. Without RECORD_AUDIO it
     * returns early, leaving record and track null and skipping checkBluetooth, which is why
     * onDestroyView null-checks both.
     */
    private void initRecordAndTrack() {
        int RECORDER_SAMPLERATE = 8000;
        int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
        int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
        int bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,
                RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);

        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { return; }

        record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,RECORDER_SAMPLERATE,
                RECORDER_CHANNELS,RECORDER_AUDIO_ENCODING,bufferSize);

        AcousticEchoCanceler.isAvailable();
        int playbackBuffer = AudioTrack.getMinBufferSize(RECORDER_SAMPLERATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

        track = new AudioTrack(AudioManager.STREAM_MUSIC, RECORDER_SAMPLERATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                playbackBuffer, AudioTrack.MODE_STREAM);
        checkBluetooth();
    }

    /**
     * The recorder is released and set to null, so startAudioRecording must create a new one. If
     * stop() throws, the timer is still cancelled, but the counters and label stay as they were.
     */
    private void stopAudioRecording(){ //stopping recording method
        // Both callers run this only while int_rec is 1, which is set only after
        // startAudioRecording succeeded and started timerValueMethod, so timer is set by the time
        // it is cancelled.
        if(myAudioRecorder!=null){
            try {
                myAudioRecorder.stop();
                myAudioRecorder.release();
                myAudioRecorder=null;
                timeCountTV.setText("00:00:00");
                Toast.makeText(getContext(),"Audio record saved successfully",Toast.LENGTH_LONG).show();
                // Cancelling stops further ticks, and the counters reset after it so the next
                // recording counts up from 00:00:00.
                timer.cancel();
                seconds=0;
                minute=0;
                hour=0;
            }catch (RuntimeException e){
                Log.e("ben 1","tom");
                myAudioRecorder.release();
                myAudioRecorder=null;
                timer.cancel();
            }

        }
    }

    @Override
    public void onDestroy() {
        // Mode and SCO routing are reset here only if SCO was last reported connected; the
        // receiver's disconnected branch already does the same reset.
        if(scoState==1)
        {
            audio_manager.setMode(AudioManager.MODE_NORMAL);
            audio_manager.setBluetoothScoOn(false);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registerReceiver call in onViewCreated, so no SCO broadcast reaches the
        // view fields after the view is gone.
        getContext().unregisterReceiver(mBluetoothScoReceiver);
        if (record != null) record.release();
        if (track != null) track.release();
        if (myAudioRecorder != null) myAudioRecorder.release();
        super.onDestroyView();
    }


    /**
     * MediaRecorder needs this order: source, then output format, then encoder and file, then
     * prepare and start. If prepare or start fails, the recorder is released and false is returned,
     * with no timer and no "started" toast.
     */
    private boolean startAudioRecording(){ //start recording method
        if (myAudioRecorder == null) {
            myAudioRecorder = new MediaRecorder();
        }

        // The name joins the folder, the seconds and minute counters and the epoch milliseconds:
        // with seconds 0, minute 0 and a time of 123456 it is recording00123456.mp3. The
        // millisecond part keeps names from different recordings apart.
        outputFile=path+"/recording"+seconds+minute+System.currentTimeMillis()+".mp3";
        myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        myAudioRecorder.setOutputFile(outputFile);

        try {
            myAudioRecorder.prepare();
            myAudioRecorder.start();
            timerValueMethod();
            Toast.makeText(getContext(),"Recording started...",Toast.LENGTH_SHORT).show();
            return true;
        }catch (IllegalStateException ise){
            Log.e("ben 2","ss");
        }catch (IOException ioe){
            Log.e("ben 3 ","ss");
        }
        // Reached only when prepare or start threw. Releasing and nulling the recorder lets the
        // next call build a new one.
        myAudioRecorder.release();
        myAudioRecorder=null;
        return false;
    }


    /**
     * With no adapter the status text is left unchanged; otherwise exactly one of the two branches
     * runs.
     */
    private void checkBluetooth(){
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled()){
                txt_bluetooth_status.setText("Bluetooth is ON");
            }
            if(!mBluetoothAdapter.isEnabled()) {
                txt_bluetooth_status.setText("Bluetooth is OFF. Please turn on bluetooth and connect bluetooth MIC");
            }
        }
    }



    // bluetooth SCO audio state receiver
    private BroadcastReceiver mBluetoothScoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra gives -1, which matches neither branch, so scoState and the audio routing
            // stay unchanged.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);

            // Connected turns SCO routing on, sets scoState to 1 and makes the mic animation
            // clickable, which lets the next mic tap start recording.
            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED){

                audio_manager.setBluetoothScoOn(true);
                switch_mic.setText("Bluetooth Mic is Enabled");
                scoState=1;
                lotti_mic.setClickable(true);
                Log.e("tom 3 ","tom");
            }
            else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED){

                audio_manager.setBluetoothScoOn(false);
                audio_manager.setMode(AudioManager.MODE_NORMAL);
                switch_mic.setText("Bluetooth Mic is Disabled. Click->");
                scoState=0;
                Log.e("tom 4", "tom");
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so Bluetooth being switched on or off elsewhere is reflected in
        // the status text and the switch.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
            txt_bluetooth_status.setText("Bluetooth is ON");
            switch_mic.setClickable(true); }
        else {
            txt_bluetooth_status.setText("Bluetooth is OFF\nPlease turn on bluetooth and connect bluetooth MIC");
            switch_mic.setClickable(false); }
    }



    // timer
    private void timerValueMethod() {
        // Each recording gets a new daemon Timer, so its thread does not keep the process alive;
        // the previous one was cancelled on stop.
        timer = new Timer("hello", true);

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer thread, so the counter update and text change
                // are posted to the UI thread, and the counters are only touched there.
                timeCountTV.post(new Runnable() {
                    @Override
                    public void run() {
                        seconds=seconds+1;
                        // Rollover cascades in one tick: seconds reaching 60 becomes 0 and bumps
                        // minute, and if that makes 60 the same pass bumps hour. After 3661 ticks
                        // the label reads 01:01:01, with a leading 0 for each part below 10.
                        if (seconds==60){
                            seconds=0;
                            minute=minute+1;
                        }
                        if (minute==60){
                            minute=0;
                            hour=hour+1;
                        }
                        timeCountTV.setText(""+(hour>9?hour:"0"+hour)+":"+(minute>9?minute:"0"+minute)+":"+(seconds>9?seconds:"0"+seconds));
                    }
                });
            }
        }, 1000, 1000);
    }

    private void loadAdmobInterstital() {
        // Loading is asynchronous. Success stores the ad and attaches its callbacks, and failure
        // clears the field so the stop handlers fall back to MAX.
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(getActivity(), getString(R.string.intertitial_AD_ID), adRequest,new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        Log.e("tom","admobe_load");
                        mInterstitialAds = interstitialAd;
                        mInterstitialAds.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Dismissal starts the next load, so another ad may be ready for
                                // the next stop.
                                loadAdmobInterstital();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Cleared as soon as the ad shows, so it is not offered again and
                                // the stop handlers use MAX until the reload finishes.
                                mInterstitialAds = null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mInterstitialAds = null;
                    }
                });
    }
}
