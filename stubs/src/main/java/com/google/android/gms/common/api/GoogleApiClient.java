/*
 * Stand-in for Google Play services' GoogleApiClient. connect() calls back onConnected, or
 * onConnectionFailed when the services are not available, on the main thread; disconnect() of a
 * connected client calls back onConnectionSuspended.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GoogleApiClient {

	public interface ConnectionCallbacks {

		public static final int CAUSE_SERVICE_DISCONNECTED = 1;

		public void onConnected(Bundle connectionHint);

		public void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {

		public void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {

		private final Context mContext;
		private ConnectionCallbacks mCallbacks;
		private OnConnectionFailedListener mFailedListener;

		public Builder(Context context) {
			mContext = context;
		}

		/**
		 * The api is ignored, and build() accepts a builder that has none, while Play services
		 * throws in that case.
		 */
		public Builder addApi(Object api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			// Only the last callbacks object is kept, while the real builder keeps every one that
			// is added.
			mCallbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mFailedListener = listener;
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Builder mBuilder;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mConnected;

	private GoogleApiClient(Builder builder) {
		mBuilder = builder;
	}

	public Context getContext() {
		return mBuilder.mContext;
	}

	public void connect() {
		final int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mBuilder.mContext);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mConnected = result == ConnectionResult.SUCCESS;
				if (mConnected) {
					mBuilder.mCallbacks.onConnected(null);
				} else {
					mBuilder.mFailedListener.onConnectionFailed(new ConnectionResult(result));
				}
			}
		});
	}

	public void disconnect() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mConnected) {
					mConnected = false;
					mBuilder.mCallbacks.onConnectionSuspended(ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED);
				}
			}
		});
	}
}
