/*
 * Settings screen for the reading background, the font size and toolbar scrolling, each kept in
 * the "BIBLE" shared preferences. onCreate inflates the layout and calls one init method per
 * setting. Each init method restores the stored value into its widget before attaching a listener
 * that commits every later change at once.
 */
package com.jalbeza.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalbeza.bible.R;

public class FontColorSettingActivity extends AppCompatActivity {
	/**
	 * Checks the button for the stored background index and saves the index of any newly checked
	 * button. The id is looked up by name, so index 0 maps to "background1". If no view is found
	 * for that name, nothing is checked and no listener is attached.
	 */
	void initBackground() {
        SharedPreferences setting = getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        int index = setting.getInt("background", 0);
        int resId=this.getResources().getIdentifier("background"+(index+1), "id", this.getPackageName());
        RadioButton rb=(RadioButton)findViewById(resId);
        if(rb!=null) {
            rb.setChecked(true);
            
            final RadioGroup rd=(RadioGroup)findViewById(R.id.backgroundGroup);
            rd.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            	@Override
    			public void onCheckedChanged(RadioGroup group, int checkedId) {
            		// Buttons are named background1..backgroundN; the stored value is the zero-based index
            		for (int i = 0; i < rd.getChildCount(); i++) {
            			// Example: when "background3" is checked, the loop matches at i = 2 and
            			// stores 2. The loop runs once per child of the group, so a button can
            			// match only if its number is within the child count.
            			int id=getResources().getIdentifier("background"+(i+1), "id", getPackageName());
            			if(id==checkedId) {
                            SharedPreferences setting = FontColorSettingActivity.this.getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = setting.edit();
                            editor.putInt("background", i);
                            editor.commit();
            				break;
            			}
            		}
            	}
            });
        }
	}

	void initToolbarScroll() {
		// Final so the listener can reuse the same preferences object. A missing key means
		// scrolling is on.
		final SharedPreferences setting = getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        boolean toolbarScroll = setting.getBoolean("toolbar_scroll",true);

        CheckBox checkBox = (CheckBox)findViewById(R.id.toobar_scroll);
        checkBox.setChecked(toolbarScroll);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton btn,
                    boolean checked) {
                SharedPreferences.Editor editor = setting.edit();
                editor.putBoolean("toolbar_scroll", checked);
                editor.commit();
            }});
		
	}

    /**
     * Shows the stored font size (default 18) on the seek bar, in a sample text view and in a
     * label, and keeps all three and the preference in step as the bar moves.
     */
    void initFont() {
        final SharedPreferences setting = getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        int fontsize = setting.getInt("font_size", 18);
        SeekBar fontSeek = (SeekBar) this.findViewById(R.id.sb_font_size);
        // Seek bar progress is offset from the minimum font size of 10
        fontSeek.setProgress(fontsize - 10);
        final TextView tvFontSize = (TextView) this.findViewById(R.id.text_view_font_size);
        tvFontSize.setTextSize(fontsize);
        final TextView tvFontSizeLabel = (TextView) this.findViewById(R.id.tv_font_size_label);
        tvFontSizeLabel.setText("Font Size:" + fontsize);
        // Attached after setProgress above, so the initial position does not cause a write.
        fontSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                // Adding 10 undoes the offset, e.g. progress 8 stores and shows 18. This runs on
                // every progress change, so a drag commits each size it passes through.
                int p = seekbar.getProgress() + 10;
                SharedPreferences.Editor editor = setting.edit();
                editor.putInt("font_size", p);
                editor.commit();
                tvFontSize.setTextSize(p);
                tvFontSizeLabel.setText("Font Size:" + p);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekbar) { }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.font_color_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        this.initBackground();
        this.initFont();
        this.initToolbarScroll();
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
