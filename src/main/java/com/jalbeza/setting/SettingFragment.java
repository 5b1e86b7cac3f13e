/*
 * Fragment with two checkboxes for extra English and French JPS texts, mapping the pair onto the
 * second_bible_code and third_bible_code preferences. initVersion sets both boxes from the stored
 * codes before attaching listeners. Each listener then passes its own new state and the other
 * box's current state to updateBibleCode.
 */
package com.jalbeza.setting;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.jalbeza.bible.R;

public class SettingFragment extends Fragment {

	void initVersion(View view) {
		final SharedPreferences pref = getActivity().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
		String secondBibleCode=pref.getString("second_bible_code", null);
		String thirdBibleCode=pref.getString("third_bible_code", null);

		final CheckBox cbEn = (CheckBox) view.findViewById(R.id.cb_english);
		final CheckBox cbFr = (CheckBox) view.findViewById(R.id.cb_french);
		// English counts as on only in the second slot, while French counts as on in either slot,
		// matching where updateBibleCode places each code.
		if(secondBibleCode!=null && secondBibleCode.equalsIgnoreCase("JPS_ENGLISH")) {
			cbEn.setChecked(true);
		}else {
			cbEn.setChecked(false);
		}

		if("JPS_FRENCH".equalsIgnoreCase(secondBibleCode) || "JPS_FRENCH".equalsIgnoreCase(thirdBibleCode)) {
			cbFr.setChecked(true);
		}else {
			cbFr.setChecked(false);
		}

		cbEn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton btn, boolean checked) {
				// Only the changed box's state arrives as an argument, so the other box is read
				// directly.
				boolean checkFr=cbFr.isChecked();
				updateBibleCode(pref, checked, checkFr);
			}
		});

		cbFr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton btn, boolean checked) {
				boolean checkEn=cbEn.isChecked();
				updateBibleCode(pref, checkEn, checked);
			}
		});

	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view= inflater.inflate(R.layout.hebrew_setting, null);
    	initVersion(view);
    	return view;
    }

	/**
	 * Fills the slots in order, English before French, so French is third only when English is
	 * also chosen. Example: English off and French on stores second = "JPS_FRENCH" and removes
	 * third, and both off removes both keys.
	 */
	void updateBibleCode(SharedPreferences pref, boolean checkedEn,
			boolean checkedFr) {
		SharedPreferences.Editor editor = pref.edit();
		if(checkedEn && checkedFr) {
			editor.putString("second_bible_code", "JPS_ENGLISH");
			editor.putString("third_bible_code", "JPS_FRENCH");
		}else if(!checkedEn && !checkedFr) {
			editor.remove("second_bible_code");
			editor.remove("third_bible_code");
		}else if(!checkedEn && checkedFr) {
			editor.putString("second_bible_code", "JPS_FRENCH");
			editor.remove("third_bible_code");
		}else if(checkedEn && !checkedFr) {
			editor.putString("second_bible_code", "JPS_ENGLISH");
			editor.remove("third_bible_code");
		}

		editor.commit();

	}

}
