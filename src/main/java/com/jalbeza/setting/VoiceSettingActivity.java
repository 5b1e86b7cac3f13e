/*
 * Audio settings screen for text-to-speech speed and pitch and for the recorded audio choices, all
 * stored in the "BIBLE" shared preferences. onCreate tries to load TTSSettingFragment by name. If
 * that works, the fragment takes over the TTS container; otherwise buildSpeed fills the
 * container's seek bars and buildRealAudio sets up the audio type and drama radio groups. Widgets
 * are set from stored values before listeners are attached, and each change is committed as it
 * happens.
 */
package com.jalbeza.setting;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalbeza.bible.R;
import com.jalbeza.util.Util;

public class VoiceSettingActivity extends AppCompatActivity {
	/**
	 * Takes a context and a parent view, so it works on any view that holds the speed and pitch
	 * bars and labels. Each value is read, shown on its bar and label, and written back on every
	 * progress change.
	 */
	public static void buildSpeed(final Context context,View parentView) {
        SharedPreferences setting = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        int tts_speed = setting.getInt("tts_speed", 0);
        int tts_pitch = setting.getInt("tts_pitch",0);
        // A stored 0 means unset; fall back to the middle value
        if(tts_speed==0)
        	tts_speed=50;
        SeekBar sb_tts_speed = (SeekBar) parentView.findViewById(R.id.sb_tts_speed);
        sb_tts_speed.setProgress(tts_speed);
        final TextView tv_tts_speed = (TextView) parentView.findViewById(R.id.tv_tts_speed);
        tv_tts_speed.setText(""+tts_speed);
        // Attached after setProgress, so the restored value is not written back.
        sb_tts_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                int p = seekbar.getProgress();
                SharedPreferences setting = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = setting.edit();
                editor.putInt("tts_speed", p);
                editor.commit();
                tv_tts_speed.setText(""+p);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekbar) { }
        });

        // Same rule as speed: a stored pitch of 0 shows as 50, so a pitch dragged to 0 appears as
        // 50 on the next visit.
        if(tts_pitch==0)
        	tts_pitch=50;
        SeekBar sb_tts_pitch = (SeekBar) parentView.findViewById(R.id.sb_tts_pitch);
        sb_tts_pitch.setProgress(tts_pitch);
        final TextView tv_tts_pitch = (TextView) parentView.findViewById(R.id.tv_tts_pitch);
        tv_tts_pitch.setText(""+tts_pitch);
        sb_tts_pitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                int p = seekbar.getProgress();
                SharedPreferences setting = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = setting.edit();
                editor.putInt("tts_pitch", p);
                editor.commit();
                tv_tts_pitch.setText(""+p);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekbar) { }
        });

	}
	
	/**
	 * Builds two optional radio groups from config flags. The real-versus-TTS group is shown only
	 * when HAS_AUDIO and HAS_TTS are both true, and the drama-versus-non-drama group is shown when
	 * DRAMA_OR_NOT is true. A hidden group gets no listener and its preference is left untouched.
	 */
	void buildRealAudio() {
        final SharedPreferences setting = getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
		boolean hasAudio=Util.getBoolConfigValue("HAS_AUDIO");
		boolean hasTTS=Util.getBoolConfigValue("HAS_TTS");
		boolean hasDrama=Util.getBoolConfigValue("DRAMA_OR_NOT");
		View v=findViewById(R.id.audioTypeLayout);
		if(!hasAudio || !hasTTS) {
			v.setVisibility(View.GONE);
		}else {
			v.setVisibility(View.VISIBLE);
			RadioButton typeReal = (RadioButton) findViewById(R.id.audioTypeReal);
			RadioButton typeTTS = (RadioButton) findViewById(R.id.audioTypeTTS);
	        
	        // A missing audio_type defaults to real audio, so the real button is checked on first
	        // use. Any other stored value checks TTS.
	        int audio_type = setting.getInt("audio_type", BibleConfig.AUDIO_TYPE_REAL);
	        if (audio_type==BibleConfig.AUDIO_TYPE_REAL) {
	            typeReal.setChecked(true);
	        } else {
	            typeTTS.setChecked(true);
	        }
	        
	        final RadioGroup rd=(RadioGroup)findViewById(R.id.audioTypeGroup);
	        rd.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(RadioGroup group, int checkedId) {
	                // Any button other than real is stored as TTS.
	                int type=BibleConfig.AUDIO_TYPE_TTS;
	                if(checkedId==R.id.audioTypeReal) 
	                	type=BibleConfig.AUDIO_TYPE_REAL;
	                
	                SharedPreferences setting = VoiceSettingActivity.this.getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
	                SharedPreferences.Editor editor = setting.edit();
	                editor.putInt("audio_type", type);
	                editor.commit();
	                
	            }
	        });
		}
		
        RadioButton realAudioDramaRadio = (RadioButton) findViewById(R.id.realAudioDramaRadio);
        RadioButton realAudioNonDramaRadio = (RadioButton) findViewById(R.id.realAudioNonDramaRadio);
        View layout=findViewById(R.id.realAudioLayout);
        if(!hasDrama) {
        	layout.setVisibility(View.GONE);
        }else {
        	layout.setVisibility(View.VISIBLE);

            // A missing real_audio defaults to drama. Any other stored value checks the non-drama
            // button.
            int real_audio = setting.getInt("real_audio", BibleConfig.REAL_AUDIO_DRAMA);
            if (real_audio==BibleConfig.REAL_AUDIO_DRAMA) {
            	realAudioDramaRadio.setChecked(true);
            } else {
            	realAudioNonDramaRadio.setChecked(true);
            }

	        RadioGroup realAudioGroup=(RadioGroup)findViewById(R.id.realAudioGroup);
	        realAudioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(RadioGroup group, int checkedId) {
	                // Any button other than non-drama is stored as drama.
	                int type=BibleConfig.REAL_AUDIO_DRAMA;
	                if(checkedId==R.id.realAudioNonDramaRadio) 
	                	type=BibleConfig.REAL_AUDIO_NONDRAMA;
	                
	                SharedPreferences setting = VoiceSettingActivity.this.getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
	                SharedPreferences.Editor editor = setting.edit();
	                editor.putInt("real_audio", type);
	                editor.commit();
	            }
	        });
        }
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        setTitle("Audio Setting");


        Class<?> clazz=null;
		// A failed lookup only leaves clazz null, which makes the screen fall back to its own
		// controls.
		try {
			clazz=Class.forName("com.jalbeza.setting.TTSSettingFragment");
		} catch (ClassNotFoundException e) {
		}
		
        LinearLayout  ttsContainerLayout =(LinearLayout)this.findViewById(R.id.ttsContainerLayout);
		if (clazz!=null) {
        	// The built-in controls are cleared first so that the fragment is the container's only
        	// content.
        	ttsContainerLayout.removeAllViews();
        	FragmentManager fm=this.getFragmentManager();
            Fragment fragment = fm.findFragmentByTag("TTSSettingFragmentTag");
            // A fragment restored under this tag after re-creation is reused rather than added
            // twice.
            if(fragment==null) {
            	fragment=(Fragment)Util.createNewObject("com.jalbeza.setting.TTSSettingFragment");
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.add(R.id.ttsContainerLayout, fragment, "TTSSettingFragmentTag");
                fragmentTransaction.commit();	
            }
		}else {
            // Only this branch builds the recorded audio groups. When the fragment is used,
            // buildRealAudio is never called.
            buildSpeed(this,ttsContainerLayout);
            buildRealAudio();		        
		}

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.back) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
