/*
 * A handler takes a purchase through three steps in order: the buy intent, the start of the
 * purchase activity, and the activity result. After each change it passes the current transaction
 * to the one listener set on it.
 */
package com.dalrodex.iap_utils;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

/**
 * Follows one in-app purchase through the billing calls the app makes.
 */
public interface IPurchaseEventHandler {

	/**
	 * Receives the same TransactionManager.Transaction that the manager builds, so it can read the
	 * product id, the codes and the purchase data from it.
	 */
	public interface IPurchaseEventListener {

		/** Called with the transaction after each change of it. */
		public void onIAPEventHandle(TransactionManager.Transaction transaction);
	}

	public void setIAPEventListener(IPurchaseEventListener listener);

	/** The bundle that getBuyIntent returned, the product's details and its id. */
	public void handleBuyIntent(Bundle buyIntentBundle, Bundle productDetails, String productId);

	/** The sender and request code that the app starts the purchase with. */
	public void handleStartIntentSender(IntentSender intentSender, int requestCode);

	/** The activity result that the purchase flow returns. */
	public void handleActivityResult(int requestCode, int resultCode, Intent data);
}
