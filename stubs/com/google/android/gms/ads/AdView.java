// Stand-in for the ads SDK's AdView, which no registry here serves: it keeps its size and unit id,
// loads nothing and shows a plain solid block where the ad would be.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

	private AdSize adSize;
	private String adUnitId;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.DKGRAY);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/**
	 * Loads nothing, unlike the SDK's AdView, which requests and shows an ad.
	 */
	public void loadAd(AdRequest request) {
	}

}
