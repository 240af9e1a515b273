/*
 * Tracks one in-app purchase through its steps by feeding each Android callback into a
 * TransactionManager and pushing the current transaction to the listener after each accepted
 * change. handleBuyIntent has to come first: it creates the transaction and stores the purchase
 * IntentSender when the buy bundle reports code 0, or records the failing code otherwise.
 * handleStartIntentSender then acts only on a sender that matches the stored one.
 * handleActivityResult applies only the first result whose request code matches the started
 * transaction.
 */
package com.dalrodex.iap_utils;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.dalrodex.utils.AndroidUtils;

public class PurchaseEventHandler implements IPurchaseEventHandler {

	private static final String TAG = PurchaseEventHandler.class.getSimpleName();

	private TransactionManager mTransactionManager = new TransactionManager();

	private IPurchaseEventListener mListener;
	
	/*
	(non-Javadoc)
	@see com.dalrodex.iap_utils.IPurchaseEventHandler#setIAPEventListener(com.dalrodex.iap_utils.IPurchaseEventHandler.IPurchaseEventListener)
	 */
	@Override
	public final void setIAPEventListener(IPurchaseEventListener listener) {
		mListener = listener;
	}

	/*
	(non-Javadoc)
	@see com.dalrodex.iap_utils.IPurchaseEventHandler#handleBuyIntent(android.os.Bundle, android.os.Bundle, java.lang.String)
	 */
	@Override
	public final void handleBuyIntent(Bundle buyIntentBundle, Bundle productDetails, String productId) {
		
		// If either bundle is null, the transaction is recorded with code -1 instead of a store
		// response code.
		if (buyIntentBundle != null && productDetails != null) {

			@SuppressWarnings("deprecation")
			int responseCode = Utils.getResponseCodeFromBundle(buyIntentBundle);
			
			// Only code 0 carries a purchase intent; the PendingIntent under BUY_INTENT supplies
			// the IntentSender that later starts are matched against.
			if (responseCode == 0) {
				PendingIntent pendingIntent = (PendingIntent)buyIntentBundle.getParcelable("BUY_INTENT");
				mTransactionManager.initTransaction(productId, productDetails, pendingIntent.getIntentSender());
			} else 
				mTransactionManager.initTransaction(productId, responseCode);
		} else 
			mTransactionManager.initTransaction(productId, -1);
		
		notifyListener();
		
	}

	/*
	(non-Javadoc)
	@see com.dalrodex.iap_utils.IPurchaseEventHandler#handleStartIntentSender(android.content.IntentSender, int)
	 */
	@Override
	public final void handleStartIntentSender(IntentSender intentSender, int requestCode) {
		
		// With no stored sender or a null argument, these defaults make the check below fail,
		// because an empty string never equals null, so the call is ignored without notifying.
		String actualPackageName = "";
		String newPackageName = null;
		boolean isCreatorEquals = false;
		
		if (mTransactionManager.getIntentSender() != null) {
			if (intentSender != null) {
				// An IntentSender's creator package and uid are available from API 17, so newer
				// devices compare both; older ones compare only target packages and treat the
				// creator as equal.
				if (AndroidUtils.hasJELLY_BEAN_MR1()) {
					newPackageName = intentSender.getCreatorPackage();
					actualPackageName = mTransactionManager.getIntentSender().getCreatorPackage();
					isCreatorEquals = mTransactionManager.getIntentSender().getCreatorUid() == intentSender.getCreatorUid();
				} else {
					actualPackageName = mTransactionManager.getIntentSender().getTargetPackage();
					newPackageName = intentSender.getTargetPackage();
					isCreatorEquals = true;
				}
			}
		}
		
		if (actualPackageName.equals(newPackageName) && isCreatorEquals) {
			
			// A negative request code marks the start as failed and records that code.
			if (requestCode >= 0) 
				mTransactionManager.startTransaction(requestCode);
			else 
				mTransactionManager.failTransaction(requestCode);
			
			notifyListener();
		}
		
	}

	/*
	(non-Javadoc)
	@see com.dalrodex.iap_utils.IPurchaseEventHandler#handleActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public final void handleActivityResult(int requestCode, int resultCode, Intent data) {
	
		// The inner if is the body of this one; once the transaction reports an update, later
		// results for the same request code are dropped, so only the first result is applied.
		if (mTransactionManager.getRequestCode() == requestCode) 
			if (!mTransactionManager.hasTransactionUpdated()) {
				mTransactionManager.updateActualTransaction(resultCode, data);
				notifyListener();
			}
	}
	
	/**
	 * With no listener set, changes are still recorded but no one is told.
	 */
	private void notifyListener() {
		if (mListener != null) 
			mListener.onIAPEventHandle(mTransactionManager.getActualTransaction());
		
	}
	
	
	
}
