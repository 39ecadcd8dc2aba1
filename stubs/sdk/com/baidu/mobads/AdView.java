// Stand-in for the Baidu ad banner: a plain banner saying "广告" on a light background, 50dp high.
// No ad is fetched; the app id and secret are not used.
package com.baidu.mobads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context) {
		super(context);
		setText("广告");
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xFFEEEEEE);
		setHeight((int) (50 * getResources().getDisplayMetrics().density));
	}

	public static void setAppSid(Context context, String sid) {
	}

	public static void setAppSec(Context context, String sec) {
	}
}
