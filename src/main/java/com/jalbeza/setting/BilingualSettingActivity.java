/*
 * Settings screen for choosing which Bible texts appear side by side, which English version to use
 * and which KJV audio style to play, with each choice kept in the "BIBLE" shared preferences.
 * onCreate reads config flags through Util and then runs initVersion for the show/hide checkboxes.
 * When needed it runs initEnglishVersion, which also calls initKJV and initESV, and it adds
 * SettingFragment when that class can be loaded. Each init method sets its widgets from stored
 * values before attaching listeners, so opening the screen writes nothing, and every later change
 * is committed at once.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioUtil;
import com.jalbeza.bible.R;
import com.jalbeza.util.Util;

public class BilingualSettingActivity extends AppCompatActivity {
	/**
	 * Loaded from show_local, show_english and show_pinyin by initVersion to seed the checkboxes.
	 * The listeners reread the preferences instead of these fields.
	 */
	boolean showLocal;
	boolean showPinyin;
	boolean showEnglish;
    String oldEnglishVersion;

    /**
     * Hides the ESV button, sets up the KJV audio choice and the ESV audio row, checks the button
     * for the stored English version and saves later choices. Example: a stored "kjv" has no
     * underscore, so it becomes "verse_kjv", is written back and checks the KJV button.
     * "verse_niv" and "verse_web" check their own buttons, and any other value leaves the ESV id
     * as the one checked.
     */
    void initEnglishVersion() {
    	int defaultId=R.id.bible_version_esv;
    	RadioButton rb=(RadioButton)findViewById(R.id.bible_version_esv);
    	rb.setVisibility(View.GONE);
    	initKJV();
		initESV();
    	
        SharedPreferences setting = getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        oldEnglishVersion = setting.getString("english_version", "verse_kjv");
        int index = oldEnglishVersion.indexOf("_");
        // Older versions stored the code without the "verse_" prefix
        if(index<0) {
        	oldEnglishVersion="verse_"+oldEnglishVersion;
            SharedPreferences.Editor editor = setting.edit();
            editor.putString("english_version", oldEnglishVersion);
            editor.commit();
            
        }
        if(oldEnglishVersion.equals("verse_kjv"))
        	defaultId=R.id.bible_version_kjv;
        else if(oldEnglishVersion.equals("verse_niv"))
        	defaultId=R.id.bible_version_niv;
        else if(oldEnglishVersion.equals("verse_web"))
        	defaultId=R.id.bible_version_web;
        // Checked before the group listener below is attached, so restoring the stored choice does
        // not write it again.
        rb=(RadioButton)findViewById(defaultId);
        rb.setChecked(true);
 
        
		RadioGroup rd=(RadioGroup)findViewById(R.id.englishVersionGroup);
		rd.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any id other than KJV, NIV or WEB is saved as ESV. Both keys are written in one
				// commit so they stay paired, e.g. WEB gives "verse_web" and "WEB".
				String version="verse_esv";
				String secondBibleCode="ESV";
				if(checkedId== R.id.bible_version_kjv) {
					version="verse_kjv";
					secondBibleCode="KJV";
				}else if(checkedId== R.id.bible_version_niv) {
					version="verse_niv";
					secondBibleCode="NIV";
				}else if(checkedId== R.id.bible_version_web) {
					version="verse_web";
					secondBibleCode="WEB";
				}
                
                SharedPreferences setting = (BilingualSettingActivity.this).getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = setting.edit();
                editor.putString("english_version", version);
                editor.putString("second_bible_code",secondBibleCode);
                editor.commit();
			}
		});
	}

	/**
	 * Only hides the ESV audio row; nothing is read or stored for it.
	 */
	void initESV() {
		findViewById(R.id.esv_audio_layout).setVisibility(View.GONE);
	}

    /**
     * Fills the three show checkboxes and their labels, and attaches listeners that refuse to turn
     * off both the local and the English text. The pinyin box is visible only when NEED_PINYIN is
     * true. The local label uses the version name of the AudioLink.bibleMap entry for
     * first_bible_code. The English label keeps its existing text unless the reflective
     * getSecondLabel call returns non-null.
     */
    void initVersion() {
        SharedPreferences setting = getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        showLocal = setting.getBoolean("show_local", true);
        showEnglish = setting.getBoolean("show_english", true);
        showPinyin = setting.getBoolean("show_pinyin", true);
        CheckBox localCheck = (CheckBox) findViewById(R.id.bible_local);
        CheckBox englishCheck = (CheckBox) findViewById(R.id.bible_english);
        CheckBox pinyinCheck = (CheckBox) findViewById(R.id.bible_pinyin);
        if(Util.getBoolConfigValue("NEED_PINYIN")) {
        	pinyinCheck.setVisibility(View.VISIBLE);
        }else {
        	pinyinCheck.setVisibility(View.GONE);
        }
        
        String firstBibleCode=setting.getString("first_bible_code", null);
        localCheck.setText("Show "+AudioLink.bibleMap.get(firstBibleCode).getVersionName());
        // Set before the listeners are attached, so these calls store nothing.
        localCheck.setChecked(showLocal);
        pinyinCheck.setChecked(showPinyin);
        englishCheck.setChecked(showEnglish);
        
        Object secondLabel=Util.invokeStaticMethod("getSecondLabel",AudioUtil.class, new Class[]{Context.class},new Object[]{this});
        if(secondLabel!=null) {
        	englishCheck.setText("Show "+secondLabel);
        }
        localCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton btn, boolean checked) {
                // The English flag is read from preferences rather than from the checkbox, so the
                // check uses the last stored value. show_local and show_english may not both
                // become false. When a change is refused, the toast appears and the box is checked
                // again, which stores the true it had.
                SharedPreferences setting = getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                boolean englishShow =  setting.getBoolean("show_english", true);
                if (!checked && !englishShow) {

                    Toast.makeText(getApplicationContext(),
                            "You can't disable both languages", Toast.LENGTH_SHORT).show();
                    btn.setChecked(true);
                } else {
                    SharedPreferences.Editor editor = setting.edit();
                    editor.putBoolean("show_local", checked);
                    editor.commit();
                }

            }
        });
        
        pinyinCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton btn, boolean checked) {
                SharedPreferences setting = getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                boolean localShow =  setting.getBoolean("show_local", true);
                // Turning pinyin on while show_local is false only shows the toast: show_pinyin is
                // left as it was and the box is not reset.
                if ( checked && !localShow) {
                    Toast.makeText(getApplicationContext(),
                            "You can't disable Chinese", Toast.LENGTH_SHORT).show();
                } else {
                    SharedPreferences.Editor editor = setting.edit();
                    editor.putBoolean("show_pinyin", checked);
                    editor.commit();
                }

            }
        });

        englishCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton btn, boolean checked) {
                SharedPreferences setting = getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                boolean localShow =  setting.getBoolean("show_local", true);
                // Mirrors the local box. A refusal resets the box to checked, which re-enters this
                // listener with true and stores show_english as true.
                if (!checked && !localShow) {
                    Toast.makeText(getApplicationContext(),
                            "You can't disable both languages", Toast.LENGTH_SHORT).show();
                    btn.setChecked(true);
                } else {
                    SharedPreferences.Editor editor = setting.edit();
                    editor.putBoolean("show_english", checked);
                    editor.commit();
                }

            }
        });
    }

    /**
     * Checks the sync button when kjv_audio_type is 0 (also the default when the key is missing)
     * and the drama button for any other value, then saves later choices.
     */
    void initKJV() {
		SharedPreferences setting = getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
		int audioType=setting.getInt("kjv_audio_type", 0);
		int resId=R.id.kjv_audio_type_sync;
		if(audioType!=0)
			resId=R.id.kjv_audio_type_drama;
		RadioButton initRb=(RadioButton)findViewById(resId);
        initRb.setChecked(true);
		
		RadioGroup rd=(RadioGroup)findViewById(R.id.kjvAudioTypeGroup);
		rd.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any button other than sync counts as drama. The numeric type and the path string
				// are saved together, e.g. drama gives 1 and "KJVDrama".
				String audioPath="KJVSync";
				int type=0;
				if(checkedId!= R.id.kjv_audio_type_sync) {
					audioPath="KJVDrama";
					type=1;
				}
                
                SharedPreferences setting = getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = setting.edit();
                editor.putInt("kjv_audio_type", type);
                editor.putString("audio_type_KJV", audioPath);
                editor.commit();
			}
		});
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the init methods, which look up views in this layout.
        setContentView(R.layout.bilingual_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        setTitle("Bible Setting");
        // With NEED_ENGLISH off, the bilingual block is hidden and initVersion never runs.
        boolean hasEnglish=Util.getBoolConfigValue("NEED_ENGLISH");
        if(hasEnglish) {
        	this.initVersion();
        }else {
        	View englishVersionLayout=findViewById(R.id.bilingualVersionLayout);
        	englishVersionLayout.setVisibility(View.GONE);
        }

        Class<?> clazz=null;
		// A failed lookup only leaves clazz null, so the screen still works when SettingFragment
		// cannot be loaded.
		try {
			clazz=Class.forName("com.jalbeza.setting.SettingFragment");
		} catch (ClassNotFoundException e) {
		}
        
        // The English version section is set up when there is no SettingFragment or English is
        // needed. In the one remaining case, fragment present and English not needed, it is hidden
        // below.
        if(clazz==null || hasEnglish) initEnglishVersion();
        
        if(clazz!=null && !hasEnglish) {
        	View englishVersionLayout=findViewById(R.id.englishVersionLayout);
        	englishVersionLayout.setVisibility(View.GONE);
        }
        
        if(clazz!=null) {
        	FragmentManager fm=this.getFragmentManager();
            // The tag lookup finds a fragment that the FragmentManager restored after re-creation,
            // so a second copy is not added.
            Fragment fragment = fm.findFragmentByTag("SettingFragmentTag");
            if(fragment==null) {
            	fragment=(Fragment)Util.createNewObject("com.jalbeza.setting.SettingFragment");
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.add(R.id.bilingual_setting, fragment, "SettingFragmentTag");
                fragmentTransaction.commit();	
            }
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
            // Sets result code 1 for the caller before finishing.
            setResult(1);  
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
