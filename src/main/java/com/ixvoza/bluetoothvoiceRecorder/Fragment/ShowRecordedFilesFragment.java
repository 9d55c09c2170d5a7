/*
 * Lists the recordings found under the recorder's folder in a RecyclerView, or shows a no-file
 * message when there are none. Search_File walks the folder and its subfolders and collects the
 * paths of files whose names end in mp3. The first fill runs on a background task started from
 * onViewCreated. onResume calls refresh, which rescans on the calling thread and builds a new
 * ShowRecordedFilesAdapter, passing the fragment itself in. onViewCreated also stores the fragment
 * in the static instance field.
 */
package com.ixvoza.bluetoothvoiceRecorder.Fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvoza.bluetoothvoiceRecorder.Adapter.ShowRecordedFilesAdapter;
import com.ixvoza.bluetoothvoiceRecorder.R;

import java.io.File;
import java.util.ArrayList;

public class ShowRecordedFilesFragment extends Fragment {

    private ArrayList<String> arrayList = new ArrayList<>();
    private ShowRecordedFilesAdapter adapter;
    /**
     * Set again on each onViewCreated; getInstance returns this static whatever object it is
     * called on.
     */
    public static ShowRecordedFilesFragment instance;
    private RecyclerView recyclerView;
    private ProgressDialog progressDialog;
    private TextView  text_nofile;


    public ShowRecordedFilesFragment getInstance() {
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.show_recorded_fragement, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        instance = this;
        recyclerView=view.findViewById(R.id.recyclerview);
         text_nofile=view.findViewById(R.id.nofile);

        showList();

    }

    /**
     * Rescans into the shared arrayList and then replaces the layout manager and adapter rather
     * than updating the old adapter. The list shows only when it has entries, and the no-file text
     * shows only when it has none.
     */
    public void refresh(int position)
    {
        arrayList.clear();
        Search_File(new File(Environment.getExternalStorageDirectory()+"/Bluetooth Mic Audio Recorder/"), arrayList);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter = new ShowRecordedFilesAdapter(arrayList, getActivity(), ShowRecordedFilesFragment.this);
            recyclerView.setAdapter(adapter);
            recyclerView.scrollToPosition(position-1);
            recyclerView.setVisibility(arrayList.size()!=0 ? View.VISIBLE : View.INVISIBLE);
            text_nofile.setVisibility(arrayList.size()!=0 ? View.GONE : View.VISIBLE);

    }


        //start background thread
        private void showList() {

        // The first scan runs off the UI thread behind a progress dialog, into its own list that is
        // handed over on the UI thread. onResume also calls refresh, which fills arrayList
        // meanwhile, so the folder is scanned twice on first display.
        new AsyncTask<Void, Void, Void>() {
            // Filled only on the worker thread and read in onPostExecute after doInBackground has
            // finished, so this list is never being filled while the UI thread reads it.
            final ArrayList<String> found = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... voids) {
                Search_File(new File(Environment.getExternalStorageDirectory()+"/Bluetooth Mic Audio Recorder/"), found);
                return null;
            }

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog.dismiss();                    }
                });
                progressDialog.setCancelable(false);
                progressDialog.setTitle("Processing");
                progressDialog.setMessage("Please Wait...");
                progressDialog.show();
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                progressDialog.dismiss();
                arrayList = found;
                if(arrayList.size()!=0){
                    recyclerView.setVisibility(View.VISIBLE);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                    adapter = new ShowRecordedFilesAdapter(arrayList,getActivity(),ShowRecordedFilesFragment.this);
                    recyclerView.setAdapter(adapter);
                }

                else {
                    text_nofile.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                }
            }}.execute();
    }

    @Override
    public void onResume() {
        // Runs before super.onResume on every resume, so files added while the fragment was paused
        // show up on return.
        refresh(0);
        super.onResume();
    }


    /**
     * Depth-first walk that adds files in listFiles order, which is not guaranteed to be sorted. A
     * missing or unreadable folder makes listFiles return null and adds nothing. The test is a
     * case-sensitive name ending, so a.MP3 is skipped and a file named xmp3, with no dot, is kept.
     */
    public void Search_File (File folder, ArrayList<String> arrayList){

        File[] files = folder.listFiles();
        if (files != null) {

        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                Search_File(files[i], arrayList);
            } else {
                if (files[i].getName().endsWith("mp3")){
                    arrayList.add(files[i].getPath());
                }}}}
    }
}
