/*
 * A test screen for DownloadButton: the start, stop, progress and success buttons each call one of
 * its methods, and this activity is the click listener for all of them.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jalbeza.audio.DownloadButton;

public class TestActivity extends Activity implements View.OnClickListener {

	private int progress;

	@Override
	public void onClick(View v) {
		DownloadButton btn=(DownloadButton)this.findViewById(R.id.audioDownload);
		if(v.getId()==R.id.startButton){
			btn.startSpin();
		}
		else if(v.getId()==R.id.stopButton){
			btn.stopSpin();
		}
		else if(v.getId()==R.id.progressButton){
			// Each click adds 10 and wraps past 100 to 0, so the tenth click shows 100 and the
			// eleventh sends 0.
			progress+=10;
			if(progress>100) progress=0;
			btn.setDownloadProgress(progress);
		}
		else if(v.getId()==R.id.sucessButton){
			btn.setDownloadSuccess();
		}
		else if(v.getId()==R.id.audioDownload){
			
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.test_layout);
		// The DownloadButton is registered too, but its clicks reach an empty branch in onClick.
		DownloadButton btn=(DownloadButton)this.findViewById(R.id.audioDownload);
		btn.setOnClickListener(this);
		((Button)this.findViewById(R.id.startButton)).setOnClickListener(this);
		((Button)this.findViewById(R.id.stopButton)).setOnClickListener(this);
		((Button)this.findViewById(R.id.progressButton)).setOnClickListener(this);
		((Button)this.findViewById(R.id.sucessButton)).setOnClickListener(this);
	}

}
