// Stand-in for the ad module, which is not rebuilt here: a placeholder banner and a placeholder
// interstitial dialog. It loads no ads and earns nothing.
package com.jalbeza.adsmodule;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView banner = new TextView(getActivity());
		banner.setText("Ad banner placeholder");
		banner.setGravity(Gravity.CENTER);
		banner.setBackgroundColor(Color.LTGRAY);
		banner.setTextColor(Color.BLACK);
		banner.setPadding(0, 12, 0, 12);
		return banner;
	}

	public static void showInterstitial(Context context, Boolean show) {
		new AlertDialog.Builder(context).setTitle("Ad").setMessage("Interstitial ad placeholder")
				.setPositiveButton("Close", null).show();
	}

	public static void showInterstitial(Activity activity, Boolean show) {
		showInterstitial((Context) activity, show);
	}
}
