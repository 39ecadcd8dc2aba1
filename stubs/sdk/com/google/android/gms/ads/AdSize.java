// Stand-in for the Google Mobile Ads banner size: BANNER is 320 x 50 dp.
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(50);

	private final int heightDp;

	private AdSize(int heightDp) {
		this.heightDp = heightDp;
	}

	int getHeightDp() {
		return heightDp;
	}
}
