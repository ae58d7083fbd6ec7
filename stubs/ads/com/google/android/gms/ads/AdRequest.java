/*
 * Stand-in for the ad network's request: ad services are not rebuilt here. The builder takes the
 * app's test devices and builds a request that the AdView stand-in ignores.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {

		/**
		 * Ignores the id in this stub; the ads SDK's builder adds it as a test device of the built
		 * request.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
