/*
 * Keeps the current purchase in one mutable Transaction. An init call replaces it with a fresh
 * object, startTransaction or failTransaction records the request code, and
 * updateActualTransaction stores the activity result with the purchase data and signature read
 * from the result intent. Only this outer class writes Transaction's fields, and other code reads
 * them through the getters. Calls between two inits change the same object, so a Transaction taken
 * from getActualTransaction shows later updates until the next init replaces it.
 */
package com.dalrodex.iap_utils;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

/**
 * Holds the one purchase transaction in progress; each init starts a new one.
 */
public class TransactionManager {

	/**
	 * These are the extras keys read from the purchase result intent in updateActualTransaction.
	 */
	private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/** Request code of a transaction that was never started. */
	private static final int NO_REQUEST_CODE = -1;

	public static class Transaction {

		private String mProductId;
		private Bundle mProductDetails;
		private IntentSender mIntentSender;
		private int mRequestCode = NO_REQUEST_CODE;
		private int mResponseCode;
		private boolean mUpdated;
		private int mResultCode;
		private String mPurchaseData;
		private String mDataSignature;

		public String getProductId() {
			return mProductId;
		}

		public Bundle getProductDetails() {
			return mProductDetails;
		}

		public IntentSender getIntentSender() {
			return mIntentSender;
		}

		public int getRequestCode() {
			return mRequestCode;
		}

		/** The billing response code, or the request code the transaction failed with. */
		public int getResponseCode() {
			return mResponseCode;
		}

		public boolean isUpdated() {
			return mUpdated;
		}

		public int getResultCode() {
			return mResultCode;
		}

		public String getPurchaseData() {
			return mPurchaseData;
		}

		public String getDataSignature() {
			return mDataSignature;
		}
	}

	private Transaction mTransaction = new Transaction();

	/**
	 * A transaction built with an intent sender always starts with response code 0, the OK value
	 * of Utils.getResponseCodeFromBundle. The delegated init sets that code before the details and
	 * the sender are added.
	 */
	public void initTransaction(String productId, Bundle productDetails, IntentSender intentSender) {
		initTransaction(productId, 0);
		mTransaction.mProductDetails = productDetails;
		mTransaction.mIntentSender = intentSender;
	}

	public void initTransaction(String productId, int responseCode) {
		// Creating a new object, rather than clearing the old one, leaves any Transaction already
		// passed to a listener unchanged by the calls that follow.
		mTransaction = new Transaction();
		mTransaction.mProductId = productId;
		mTransaction.mResponseCode = responseCode;
	}

	public IntentSender getIntentSender() {
		return mTransaction.mIntentSender;
	}

	public int getRequestCode() {
		return mTransaction.mRequestCode;
	}

	public void startTransaction(int requestCode) {
		mTransaction.mRequestCode = requestCode;
	}

	/**
	 * The request code doubles as the response code, so failing with -3 gives both
	 * getRequestCode() and getResponseCode() the value -3.
	 */
	public void failTransaction(int requestCode) {
		mTransaction.mRequestCode = requestCode;
		mTransaction.mResponseCode = requestCode;
	}

	public boolean hasTransactionUpdated() {
		return mTransaction.mUpdated;
	}

	public void updateActualTransaction(int resultCode, Intent data) {
		// The flag is set even when data is null. In that case the purchase data and signature
		// keep their current values, which are null on a fresh transaction.
		mTransaction.mUpdated = true;
		mTransaction.mResultCode = resultCode;
		if (data != null) {
			mTransaction.mPurchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
			mTransaction.mDataSignature = data.getStringExtra(INAPP_DATA_SIGNATURE);
		}
	}

	public Transaction getActualTransaction() {
		return mTransaction;
	}
}
