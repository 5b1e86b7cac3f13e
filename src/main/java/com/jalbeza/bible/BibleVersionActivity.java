/*
 * Shows bible versions grouped by language in an expandable list and mirrors download status onto
 * the adapter's current download button. The data comes from static lists in AudioLink, which are
 * copied into groupArray and childArray before the adapter is built. A local broadcast receiver is
 * registered in onStart and removed in onStop. While registered, it takes download status messages
 * and an "onSelectChapter" close signal. Leaving through the back item, or deleting the second
 * bible, sends that same signal so other listeners can react.
 */
package com.jalbeza.bible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bible.data.BibleVersion;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.audio.DownloadTask;

import java.util.ArrayList;
import java.util.List;

public class BibleVersionActivity extends BaseActivity {

    /**
     * The "index" extra from the launching intent; when it is 0 the delete menu item is removed.
     */
    private int bibleIndex;
    List<BibleVersion> groupArray = new ArrayList<BibleVersion>();
	List<List<BibleVersion>> childArray = new ArrayList<List<BibleVersion>>();
    /**
     * Forwards each matching local broadcast to handleBroadcast on the main thread, where the UI
     * can be touched.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleBroadcast(intent);
		}
	};
    /**
     * Listens for two actions: database download status and audio status. It is called from
     * onStart and paired with unregisterReceiver in onStop, so updates arrive only while the
     * screen is started.
     */
    void beginReceiveBroadcast(){
		LocalBroadcastManager localBroadCastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalbeza.database.download");
        intentFilter.addAction("com.jalbeza.audio");
        localBroadCastManager.registerReceiver(receiver, intentFilter);
	}

    /**
     * Removes the stored second-bible code with a synchronous commit, finishes, then broadcasts
     * "onSelectChapter" on the audio action. The receiver here is still registered until onStop,
     * so that broadcast can reach handleBroadcast as well, which only calls finish again.
     */
    void deleteSecondBible(){
		SharedPreferences.Editor sp = getSharedPreferences("BIBLE", MODE_PRIVATE).edit();
        sp.remove("second_bible_code");
        sp.commit();
        finish();
        Intent intent = new Intent();
        intent.setAction("com.jalbeza.audio");
        intent.putExtra("status", "onSelectChapter");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

    void handleBroadcast(Intent intent){
		// The close signal ends the screen before any payload is read.
		if( intent.getAction().equals("com.jalbeza.audio") && intent.getStringExtra("status").equals("onSelectChapter") ) { finish(); return; }
		// Every other message must carry an Object[] under "param" whose first element is a
		// DownloadTask status code. A message without it is ignored.
		Object[] arr = (Object[]) intent.getSerializableExtra("param"); if (arr == null) return;
        // arr[1] depends on the code: an Integer progress value for DOWNLOAD_PROGRESS and a
        // Throwable for DOWNLOAD_ERROR. Other codes do nothing.
        int what = (Integer) arr[0];
        // Status updates go to whichever button the adapter currently holds as
        // currentDownloadButton.
        ExpandableListView listView = (ExpandableListView) findViewById(R.id.bible_list);
        CatalogAdapter adapter = (CatalogAdapter) listView.getExpandableListAdapter();
        DownloadButton button = adapter.currentDownloadButton;
        switch (what) {
            // START puts the button into download mode and starts its spinner before any progress
            // value arrives.
            case DownloadTask.DOWNLOAD_START:
                button.startDownload();
                button.startSpin();
                break;
            case DownloadTask.DOWNLOAD_PROGRESS:
                button.setDownloadProgress((Integer) arr[1]);
                break;
            case DownloadTask.DOWNLOAD_ERROR:
                Toast.makeText(this, "Download Error:" + ((Throwable) arr[1]).getMessage(), Toast.LENGTH_SHORT).show();
                button.reset();
                break;
            case DownloadTask.DOWNLOAD_SUCCESS:
                // After success the data set is refreshed so the list rows redraw with their new
                // download state.
                button.setDownloadSuccess();
                adapter.notifyDataSetChanged();
                Toast.makeText(this, "Download success!", Toast.LENGTH_SHORT).show();
                break;
            // An existing file and a finished task both just stop the spinner; only the
            // existing-file case tells the user.
            case DownloadTask.DOWNLOAD_FILE_EXIST:
                button.stopSpin();
                Toast.makeText(this, "The file has been downloaded.", Toast.LENGTH_SHORT).show();
                break;
            case DownloadTask.DOWNLOAD_FINISH:
                button.stopSpin();
                break;
        }
	}

    /**
     * Appends references to the shared element objects into this activity's own lists. It is
     * called once from onCreate, while both lists are still empty.
     */
    void initBibleList(){
		groupArray.addAll(AudioLink.languageList);
		childArray.addAll(AudioLink.bibleList);
	}

    void initBibleListUI(){
		ExpandableListView bibleListView = (ExpandableListView) findViewById(R.id.bible_list);
		// Clearing the group indicator removes the default expand arrow from each language row.
		bibleListView.setGroupIndicator(null);
		CatalogAdapter adapter = new CatalogAdapter(this, groupArray, childArray);
		bibleListView.setAdapter(adapter);
	    Intent intent = getIntent();
        // The adapter gets the same "index" extra that onCreate stores in bibleIndex.
        adapter.bibleIndex = intent.getIntExtra("index", 0);

        for (int i = 0; i < groupArray.size(); i++) {
            // Only language groups marked expanded start so; the rest stay collapsed.
            if( groupArray.get(i).isExpanded() ) { bibleListView.expandGroup(i); }
        }
	}

	/**
	 * The order matters: the content view must be set before findViewById, and the lists must be
	 * filled before initBibleListUI builds the adapter from them.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bible_version);
        
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Select Bible Version");
        Intent intent = getIntent();
        bibleIndex = intent.getIntExtra("index", 0);

        initBibleList();
        initBibleListUI();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bible_version, menu);
        // For index 0 the screen offers no delete action.
        if (bibleIndex == 0) menu.removeItem(R.id.delete_bible);
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Back closes the screen and sends the same "onSelectChapter" signal as deleteSecondBible.
        if (id == R.id.back) {
        	finish();
            Intent intent = new Intent();
            intent.setAction("com.jalbeza.audio");
            intent.putExtra("status", "onSelectChapter");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        	return true;
        }else if (id == R.id.delete_bible) {
            // After deleting, control falls through to the superclass call instead of returning
            // true.
            deleteSecondBible();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override protected void onStart() {
    	super.onStart();
    	beginReceiveBroadcast();
    }

    @Override protected void onStop() {
    	// Unregistering before super.onStop matches the registration in onStart, so a stopped
    	// screen gets no download updates.
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    	super.onStop();
    }

}
