/*
 * Builds the app's main screen. It inflates the layout, asks for audio and storage permissions,
 * then gives a two-page ViewPager an adapter and ties the TabLayout to it. The adapter makes a new
 * recorder fragment for position 0 and a recordings fragment for any other position. Its page
 * titles become the tab labels.
 */
package com.ixvoza.bluetoothvoiceRecorder;

import android.Manifest;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixvoza.bluetoothvoiceRecorder.Fragment.RecorderFragment;
import com.ixvoza.bluetoothvoiceRecorder.Fragment.ShowRecordedFilesFragment;

/**
 * Shows the recorder and the recordings in two tabs. Only the selected page is resumed, so opening
 * the recordings tab runs its refresh.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the pager and tab views are looked up, or findViewById
        // returns null.
        setContentView(R.layout.activity_main);
        // RecorderFragment only checks RECORD_AUDIO, so it is asked for here.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);

        ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // getCount limits positions to 0 and 1, so any non-zero position here is the
                // recordings page.
                return position == 0 ? new RecorderFragment() : new ShowRecordedFilesFragment();
            }

            @Override
            public int getCount() {
                // A different count needs matching cases in getItem and getPageTitle, since both
                // treat every non-zero position alike.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "Recorder" : "Recordings";
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }
}
