/*
 * Stand-in for the Google Mobile Ads request, which is not rebuilt here: plain, it carries nothing.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {

		/**
		 * The extras are dropped here; the real builder keeps them for the adapter class.
		 */
		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
			return this;
		}

		public Builder tagForChildDirectedTreatment(boolean tagForChildDirectedTreatment) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
