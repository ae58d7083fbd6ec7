/*
 * Stand-in for the ad network's banner view: ad services are not rebuilt here. A plain View that
 * a layout can hold and the app can show and hide; loadAd shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Empty in this stub, so nothing is requested; the ads SDK's AdView fetches an ad over the
	 * network and shows it.
	 */
	public void loadAd(AdRequest adRequest) {
	}
}
