// Stand-in for the Google Mobile Ads banner: a plain banner saying "广告" on a light background,
// as high as its AdSize (50dp until one is set). No ad is fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context) {
		super(context);
		setText("广告");
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xFFEEEEEE);
		setAdSize(AdSize.BANNER);
	}

	public void setAdSize(AdSize size) {
		setHeight((int) (size.getHeightDp() * getResources().getDisplayMetrics().density));
	}

	/**
	 * The id is ignored; the real SDK needs one before loadAd.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}
}
