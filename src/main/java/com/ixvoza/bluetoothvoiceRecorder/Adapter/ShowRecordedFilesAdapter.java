/*
 * Binds a list of file paths to rows that show each file's name, upper-cased extension,
 * modification date and size, and handles the actions on those rows. Tapping a row opens a dialog
 * that plays the file in a VideoView, with a looping animation, a play/pause button and a seek bar
 * refreshed every 100 ms. The row's option menu deletes, renames or shares the file. Row taps and
 * delete or rename actions are counted, and at set counts an AdMob or AppLovin MAX interstitial is
 * tried first; when the ad came from a row tap, the player opens after it. The player dialog's
 * views, the play flag and the pending row index live in adapter fields, so each new dialog
 * replaces the previous one's references.
 */
package com.ixvoza.bluetoothvoiceRecorder.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixvoza.bluetoothvoiceRecorder.Fragment.ShowRecordedFilesFragment;
import com.ixvoza.bluetoothvoiceRecorder.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ShowRecordedFilesAdapter extends RecyclerView.Adapter<ShowRecordedFilesAdapter.MyViewHolder> {
    /**
     * Counts delete and rename confirmations. Being static, it is shared by every adapter
     * instance. When it has already reached 3, the next action resets it to 0 and an interstitial
     * is tried.
     */
    static int count=0;
    /**
     * True while playback is taken to be running. The play/pause button reads it to choose between
     * pause and start, and the prepare and completion listeners set it.
     */
    boolean clicked=true;
    ArrayList<String> file_list;
    /**
     * Overwritten at every bind, so it holds only the most recently bound row's path. The click
     * handlers read file_list by position instead.
     */
    String File_Path;
    Context context;
    TextView total,current,titleName;
    private Handler handler = new Handler();
    SeekBar mp3seekBar;
    /**
     * Position and duration in milliseconds as the VideoView reports them, stored as doubles and
     * cast back for the labels and the seek bar.
     */
    double total_duration,current_pos;
    /**
     * The player views below belong to the dialog opened most recently, because showDialog
     * reassigns all of them for each new dialog.
     */
    VideoView videoView;
    Button btnClose;
    LottieAnimationView anim;
    View dialogView;
    FloatingActionButton play_pauseButton;
    Activity activity;
    private MediaController mediaController;
    int i = 0;
    FrameLayout videoViewWrapper;
    ShowRecordedFilesFragment showRecordedFilesFragment;
    /**
     * The newest player dialog. The close button dismisses it, and setVideoProgress captures it to
     * end its polling loop.
     */
    AlertDialog alertDialog;
    private MediaPlayer mediaPlayer;
    /**
     * AdMob interstitial, set when a load succeeds and set to null when one fails. Non-null means
     * an ad is ready to show.
     */
    private InterstitialAd mInterstitialAds;
    /**
     * AppLovin MAX interstitial, recreated and reloaded whenever it is found not ready.
     */
    MaxInterstitialAd interstitialAd;
    /**
     * Row taps since the last ad attempt; the row tap handler compares it with 10.
     */
    int adCount = 0;
    /**
     * Row whose player opens when the AdMob ad is dismissed; -1 means no player should open.
     */
    int pos;
    /**
     * Starts loading both interstitials at once, so either may be ready by the time a counter
     * first reaches its limit.
     */
    public ShowRecordedFilesAdapter(ArrayList<String> file_list, Activity activity, ShowRecordedFilesFragment show_files_fragment) {
        this.file_list = file_list;
        this.activity = activity;
        this.context = activity;
        this.showRecordedFilesFragment = show_files_fragment;
        interstitialAd = new MaxInterstitialAd("YOUR_MAX_AD_UNIT_ID", activity);
        interstitialAd.loadAd();
        loadAdmobInterstital();


    }



    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflates one row from row_list without attaching it, since RecyclerView attaches it
        // itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_list, viewGroup, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        File_Path = file_list.get(position);
        // Keeps the text after the last slash. With no slash, lastIndexOf gives -1, so the whole
        // string is used.
        String filename = File_Path.substring((File_Path.lastIndexOf("/") + 1));

        holder.textView_title.setText(filename);

        // Keeps the text after the last dot and upper-cases it, so "memo.m4a" shows "M4A".
        String fileType = File_Path.substring((File_Path.lastIndexOf(".") + 1)).toUpperCase();
        holder.text_ext.setText(fileType);



        File file = new File(file_list.get(position));
        Date lastModDate = new Date(file.lastModified());
        // Day, abbreviated month name and four-digit year, joined by hyphens.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
        String dateModified = formatter.format(lastModDate);
        holder.text_date.setText(dateModified);
        // The long division leaves whole kilobytes before conversion to double. For example,
        // 3,500,000 bytes gives 3417 KB, which is over 1024, so it shows 3417/1024 as "3.34 MB";
        // 500,000 bytes shows "488 KB".
        double size = file.length() / 1024;
        if (size > 1024) {
            double newSize = (size / 1024);
            // "#0.##" keeps at least one integer digit and up to two decimals, and drops trailing
            // zeros.
            DecimalFormat df = new DecimalFormat("#0.##");
            String values = df.format(newSize);
            holder.txt_size.setText(values + " MB");

        } else {
            DecimalFormat df = new DecimalFormat("#0.##");
            String values = df.format(size);
            holder.txt_size.setText(values + " KB");
        }

        // Each listener captures the position this row was bound with.
        holder.Option_Menu_Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //creating a popup menu
                String file_path = file_list.get(position);
                Open_menu(holder, position, file_path);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        holder.thisOne.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                pos=position;
                Log.e("pos",""+pos);
                // Taps made while adCount is 0 through 9 open the player directly. The eleventh
                // tap after a reset takes the ad branch and sets the counter back to 0.
                if (adCount < 10) {
                    adCount++;
                    showDialog(position);

                } else {
                    adCount = 0;
                    // With an AdMob ad ready, the player opens from the ad's dismiss callback
                    // through pos, set above, and not here.
                    if (mInterstitialAds != null) {
                        mInterstitialAds.show(activity);
                    } else {
                        if (interstitialAd.isReady()) {
                            // The player opens once the MAX ad is closed, or at once if it can't
                            // show.
                            interstitialAd.setListener(new MaxAdListener() {
                                @Override
                                public void onAdLoaded(MaxAd ad) {
                                }

                                @Override
                                public void onAdDisplayed(MaxAd ad) {
                                }

                                @Override
                                public void onAdHidden(MaxAd ad) {
                                    showDialog(position);
                                }

                                @Override
                                public void onAdClicked(MaxAd ad) {
                                }

                                @Override
                                public void onAdLoadFailed(String adUnitId, MaxError error) {
                                }

                                @Override
                                public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                                    showDialog(position);
                                }
                            });
                            interstitialAd.showAd();
                        } else {
                            // With no MAX ad ready, the player opens at once and a fresh MAX ad is
                            // loaded for the next attempt.
                            showDialog(position);
                            interstitialAd = new MaxInterstitialAd("YOUR_MAX_AD_UNIT_ID", activity);
                            interstitialAd.loadAd();

                        }
                    }
                    // A new AdMob load starts after every ad attempt, whichever network was used,
                    // so mInterstitialAds may be replaced by a fresh ad.
                    loadAdmobInterstital();
                }
            }
        });

    }



    /**
     * Builds a new player dialog for the row at position and stores its views in the adapter
     * fields, so setVideoProgress and the listeners act on this dialog. The dialog is shown before
     * the file is set on the VideoView, and playback begins only in onPrepared.
     */
    private void showDialog(final int position) {

        dialogView = showRecordedFilesFragment.getLayoutInflater().inflate(R.layout.player_layout, null);
        alertDialog = new AlertDialog.Builder(activity).create();

        videoView =dialogView.findViewById(R.id.videoView);
        current = dialogView.findViewById(R.id.current);
        total = dialogView.findViewById(R.id.total);
        btnClose = dialogView.findViewById(R.id.btnClose);
        anim =dialogView.findViewById(R.id.anim);
        titleName = dialogView.findViewById(R.id.titleName);
        play_pauseButton = dialogView.findViewById(R.id.play_pauseButton);
        videoViewWrapper = dialogView.findViewById(R.id.videoViewWrapper);
        mp3seekBar = dialogView.findViewById(R.id.mp3seekBar);
        alertDialog.setView(dialogView);
        if (alertDialog != null) {
            alertDialog.show();

            // Hands the file path to the VideoView as a URI. Nothing plays until the prepared
            // listener below runs.
            videoView.setVideoURI(Uri.parse(file_list.get(position)));

            String filename = new File(file_list.get(position)).getName();
            titleName.setText(filename);


            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
                    {
                        @Override
                        public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
                        {

                        }
                    });

                    // Starts playback and the looping animation and marks the state as playing.
                    // The seek bar is set up only now, because getDuration is known once the file
                    // is prepared.
                    videoView.start();
                    clicked=true;
                    anim.playAnimation();
                    anim.loop(true);
                    //on preparation setting seek bar properties
                    setVideoProgress();

                }
            });

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {

                @Override
                public void onCompletion(MediaPlayer mp)
                {

                    // Stops the animation's looping and shows the play icon. Setting clicked to
                    // false makes the next button tap call start again.
                    anim.loop(false);
                    clicked=false;
                    play_pauseButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.white_play));

                }
            });
            play_pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // When clicked is true (playing), pauses and shows the play icon. Otherwise it
                    // resumes, shows the pause icon and loops the animation again.
                    if(clicked){

                        clicked=false;
                        play_pauseButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.white_play));
                        videoView.pause();
                        anim.pauseAnimation();

                    }else{
                        clicked=true;
                        play_pauseButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.white_pause));
                        anim.playAnimation();
                        anim.loop(true);
                        videoView.start();
                    }

                }
            });



            // Dismissing also ends this dialog's progress loop, because the loop checks isShowing
            // before it re-posts.
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });

        }
    }


    /**
     * Runs from onPrepared. It shows the duration and the start time, sets the seek bar range in
     * milliseconds, starts the polling loop and attaches the seek listener. For example, a 90,500
     * ms file gives a seek bar max of 90500 and a total label of "01:30".
     */
    public void setVideoProgress() {

        current_pos = videoView.getCurrentPosition();
        total_duration = videoView.getDuration();

        //display video duration
        total.setText(timeConversion((long) total_duration));
        current.setText(timeConversion((long) current_pos));
        mp3seekBar.setMax((int) total_duration);


        final Handler handler = new Handler();
        // The loop checks this captured dialog, not the field, so it stops when this dialog closes
        // even if alertDialog is later reassigned.
        final AlertDialog dialog = alertDialog;

        // Polls every 100 ms and re-posts itself after each update while its dialog is showing; the
        // loop also ends when getCurrentPosition throws IllegalStateException.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (videoView.isPlaying()) {
                        // do nothing
                    } else {
                        current_pos = 0;
                    }
                    // The position in milliseconds drives both the time label and the seek bar
                    // progress.
                    current_pos = videoView.getCurrentPosition();
                    current.setText(timeConversion((long) current_pos));
                    mp3seekBar.setProgress((int) current_pos);
                    if (dialog.isShowing()) handler.postDelayed(this, 100);
                } catch (IllegalStateException ed) {
                    ed.printStackTrace();

                }

            }
        }, 100);

        mp3seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the user lifts the thumb, so dragging alone does not move
                // playback.
                current_pos = seekBar.getProgress();
                videoView.seekTo((int) current_pos);
            }
        });
    }

    /**
     * Formats milliseconds as MM:SS, or as HH:MM:SS from one hour up. For example, 3,725,000 gives
     * hrs 1, mns 62 % 60 = 2 and scs 5, which is "01:02:05"; 65,000 gives "01:05".
     */
    public String timeConversion(long duration) {

        String songTime = "";
        int dur = (int) duration;
        int hrs = (dur / 3600000);
        int mns = (dur / 60000) % 60;
        int scs = dur % 60000 / 1000;

        if (hrs > 0) {
            songTime = String.format("%02d:%02d:%02d", hrs, mns, scs);
        } else {
            songTime = String.format("%02d:%02d", mns, scs);
        }
        return songTime;
    }
    /**
     * Shows the row's popup menu anchored to its menu button and sends delete, rename and share to
     * the handlers for the file at position.
     */
    private void Open_menu(MyViewHolder holder, final int position, final String file_path) {
        PopupMenu popupMenu = new PopupMenu(activity, holder.Option_Menu_Btn);
        popupMenu.inflate(R.menu.option_menu);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete:
                        Open_Dialog_For_Dlt(position);
                        break;


                    case R.id.rename:
                        Open_Dialog_For_Update(position);
                        break;

                    case R.id.share:

                        // Shares the file through the app's FileProvider as a content URI.
                        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(file_path));
                        final Intent intent = new Intent(Intent.ACTION_SEND);
                        // Marks the content as audio of any subtype and attaches the URI as the
                        // stream. The chooser lets the user pick the receiving app.
                        intent.setType("audio/*");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Share File");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        activity.startActivity(Intent.createChooser(intent, "share:"));
                        break;
                }
                return false;
            }

        });

        popupMenu.show();
    }

    /**
     * Asks for confirmation, then deletes the file at position if it still exists and tells the
     * fragment's shared instance to refresh that row. Both branches delete the file; the counter
     * only decides whether an interstitial is tried as well.
     */
    private void Open_Dialog_For_Dlt(int position) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setTitle("Delete");
        builder.setMessage(activity.getString(R.string.areYouSureDelete));
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                File file = new File(file_list.get(position));

                if (file.exists()) {
                    // The first three confirmations after a reset delete without an ad. The fourth
                    // resets count and tries an ad first.
                    if (count < 3) {
                        count++;
                        Log.e("count", "" + count);
                        file.delete();
                        ShowRecordedFilesFragment.instance.refresh(position);
                    } else {
                        count = 0;
                        Log.e("count", "" + count);
                       if(mInterstitialAds!=null){
                           // Setting pos to -1 stops the AdMob dismiss callback from opening the
                           // player.
                           pos = -1;
                           mInterstitialAds.show(activity);
                       }else {
                           // AdMob was not ready, so a new load starts while MAX is tried instead.
                           loadAdmobInterstital();
                           if (interstitialAd.isReady()) {
                               interstitialAd.showAd();
                           } else {
                               interstitialAd = new MaxInterstitialAd("YOUR_MAX_AD_UNIT_ID", activity);
                               interstitialAd.loadAd();
                           }
                       }
                        file.delete();

                        ShowRecordedFilesFragment.instance.refresh(position);

                    }
                    // The toast depends on the file being gone afterwards, not on the return value
                    // of delete.
                    if (!file.exists()) Toast.makeText(activity, activity.getString(R.string.deleted), Toast.LENGTH_SHORT).show();


                }
            }
        });

        builder.setNegativeButton("No", null);

        builder.show();
    }


    /**
     * Shows an edit box filled with the name minus its extension. On Update, it renames the file
     * inside its own folder to the typed title plus the old extension. For example,
     * "memo.final.mp3" is prefilled as "memo.final", and typing "talk" targets "talk.mp3". A name
     * whose only dot is at index 0, such as ".rec", is prefilled whole.
     */
    private void Open_Dialog_For_Update(final int position) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setTitle("Update?");
        builder.setMessage("Update title!");
        final EditText Title = new EditText(activity);
        Title.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        final String filPath = file_list.get(position);
        final String filename = new File(filPath).getName();

        String name_out;
        if (filename.indexOf(".") > 0) {
            name_out = filename.substring(0, filename.lastIndexOf("."));
        } else
            name_out = filename;

        final String fileEXT = filPath.substring(filPath.lastIndexOf(".") + 1);

        Title.setText(name_out);
        builder.setView(Title);
        builder.setCancelable(true);
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (count < 3) {
                    count++;
                    Log.e("count", "" + count);
                    String newTitle = Title.getText().toString().trim();
                    File file = new File(file_list.get(position));
                    // The target sits in the same folder as the file. The rename is tried only
                    // when nothing exists at that path, and the toast shows only when renameTo
                    // reports success. The row is refreshed whether or not the rename happened.
                    String newPath = file.getAbsoluteFile().getParent() + "/" + newTitle + "." + fileEXT;
                    if (!new File(newPath).exists() && file.renameTo(new File(newPath))) {
                        Toast.makeText(activity, activity.getString(R.string.nameUpdated), Toast.LENGTH_SHORT).show();
                    }

                    ShowRecordedFilesFragment.instance.refresh(position);

                } else {
                    // A rename made after three counted ones goes here: it renames as above, then
                    // tries an interstitial with pos set to -1 so no player opens.
                    count = 0;
                    Log.e("count", "" + count);
                    String newTitle = Title.getText().toString().trim();
                    File file = new File(file_list.get(position));
                    String newPath = file.getAbsoluteFile().getParent() + "/" + newTitle + "." + fileEXT;
                    if (!new File(newPath).exists() && file.renameTo(new File(newPath))) {
                        Toast.makeText(activity, activity.getString(R.string.nameUpdated), Toast.LENGTH_SHORT).show();
                    }

                    if (mInterstitialAds != null) {
                        pos = -1;
                        mInterstitialAds.show(activity);
                    } else {
                        loadAdmobInterstital();
                        if (interstitialAd.isReady()) {
                            interstitialAd.showAd();
                        } else {
                            interstitialAd = new MaxInterstitialAd("YOUR_MAX_AD_UNIT_ID", activity);
                            interstitialAd.loadAd();
                        }
                    }

                    ShowRecordedFilesFragment.instance.refresh(position);
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
        // The dialog's window exists once the dialog is shown, so its background is set to white
        // here.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.white);

    }

    @Override
    public int getItemCount() {
        return file_list.size();
    }


    /**
     * Looks up the row's views once per holder so every bind reuses them. thisOne is the area that
     * opens the player, and menu_btn opens the option menu.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView textView_title, text_ext, txt_size, text_date;
        ImageView imageView, btnplay;
        ImageView Option_Menu_Btn;
        RelativeLayout layout;
        LinearLayout thisOne;




        public MyViewHolder(View itemView) {
            super(itemView);
            thisOne=itemView.findViewById(R.id.thisOne);
            layout = itemView.findViewById(R.id.layout);
            btnplay = itemView.findViewById(R.id.btnplay);
            textView_title = itemView.findViewById(R.id.title);
            text_ext = itemView.findViewById(R.id.ext);
            txt_size = itemView.findViewById(R.id.size);
            text_date = itemView.findViewById(R.id.date);
            imageView = itemView.findViewById(R.id.image);
            Option_Menu_Btn = itemView.findViewById(R.id.menu_btn);
        }
    }
    /**
     * Requests an AdMob interstitial. On success it stores the ad with a callback that, on
     * dismissal, opens the pending row's player and loads the next ad. On failure it clears the
     * field so that callers fall back to MAX.
     */
    private void loadAdmobInterstital() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(activity, context.getString(R.string.intertitial_AD_ID), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        Log.e("adlog", "admobe_load");
                        mInterstitialAds = interstitialAd;
                        mInterstitialAds.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                // Opens the player for the tapped row when the ad came from a row
                                // tap; the delete and rename dialogs set pos to -1.
                                if (pos >= 0) showDialog(pos);
                                loadAdmobInterstital();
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
