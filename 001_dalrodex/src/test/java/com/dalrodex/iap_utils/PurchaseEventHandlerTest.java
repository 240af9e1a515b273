/*
 * Drives PurchaseEventHandler through the buy intent, the start of the purchase and the activity
 * result, collecting every Transaction its listener receives. A real PendingIntent from the
 * Robolectric application supplies the IntentSender, and createdBy sets the package that a sender
 * reports as its creator. The tests expect one listener call for each accepted step and none for a
 * sender from another package, a null sender or a result with another request code. Only the first
 * matching result may be taken.
 */
package com.dalrodex.iap_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.dalrodex.iap_utils.IPurchaseEventHandler.IPurchaseEventListener;
import com.dalrodex.iap_utils.TransactionManager.Transaction;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PurchaseEventHandlerTest {

	private final PurchaseEventHandler handler = new PurchaseEventHandler();
	private final List<Transaction> events = new ArrayList<Transaction>();
	private final Bundle details = new Bundle();
	private PendingIntent buyIntent;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		// Android asks for a mutability flag when a PendingIntent is created on recent API levels.
		buyIntent = PendingIntent.getActivity(context, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE);
		handler.setIAPEventListener(new IPurchaseEventListener() {
			@Override
			public void onIAPEventHandle(Transaction transaction) {
				events.add(transaction);
			}
		});
	}

	/** Stands in for the device's activity manager, which tells who created a sender. */
	private static IntentSender createdBy(IntentSender sender, String creatorPackage) {
		// Writes a PendingIntentInfo naming creatorPackage, uid 10001 and an activity sender into
		// the private field mCachedInfo by reflection, so the sender's creator package reads as
		// creatorPackage.
		ReflectionHelpers.setField(sender, "mCachedInfo", new ActivityManager.PendingIntentInfo(
				creatorPackage, 10001, true, ActivityManager.INTENT_SENDER_ACTIVITY));
		return sender;
	}

	private IntentSender storedSender() {
		// Only valid after a buy intent has produced the first event; that event's sender is
		// marked as created by the app.
		return createdBy(events.get(0).getIntentSender(), "com.dalrodex");
	}

	/**
	 * null leaves RESPONSE_CODE out, which is read as 0. A Long goes in through putLong, and
	 * anything else is cast to Integer, so each branch of Utils.getResponseCodeFromBundle can be
	 * reached.
	 */
	private Bundle buyIntentBundle(Object responseCode) {
		Bundle bundle = new Bundle();
		if (responseCode instanceof Long) {
			bundle.putLong("RESPONSE_CODE", (Long) responseCode);
		} else if (responseCode != null) {
			bundle.putInt("RESPONSE_CODE", (Integer) responseCode);
		}
		bundle.putParcelable("BUY_INTENT", buyIntent);
		return bundle;
	}

	@Test
	public void purchaseIsFollowedFromBuyIntentToTheFirstResult() {
		// With no response code the first event has response 0 and holds the very same details
		// bundle.
		handler.handleBuyIntent(buyIntentBundle(null), details, "gems");
		Transaction started = events.get(0);
		assertEquals("gems", started.getProductId());
		assertSame(details, started.getProductDetails());
		assertEquals(0, started.getResponseCode());

		storedSender();
		// A fresh IntentSender from the same PendingIntent, marked as the app's, is accepted, and
		// the second event carries request code 1001.
		handler.handleStartIntentSender(createdBy(buyIntent.getIntentSender(), "com.dalrodex"), 1001);
		assertEquals(1001, events.get(1).getRequestCode());

		// Request code 1002 does not match 1001, so this result is dropped. The CANCELED result
		// after the accepted OK one is dropped as well, which leaves three events.
		handler.handleActivityResult(1002, Activity.RESULT_OK, new Intent());
		Intent result = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"1\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "sig");
		handler.handleActivityResult(1001, Activity.RESULT_OK, result);
		handler.handleActivityResult(1001, Activity.RESULT_CANCELED, null);

		assertEquals(3, events.size());
		Transaction done = events.get(2);
		// The third event has the updated flag, the result code and both extras, as
		// updateActualTransaction copies them.
		assertTrue(done.isUpdated());
		assertEquals(Activity.RESULT_OK, done.getResultCode());
		assertEquals("{\"orderId\":\"1\"}", done.getPurchaseData());
		assertEquals("sig", done.getDataSignature());
	}

	@Test
	public void refusedBuyIntentIsRecordedAndItsSenderCallsIgnored() {
		// Response 7, stored as a Long, is recorded without an intent sender. A null bundle
		// records the product with response -1. The start call that follows adds no third event.
		handler.handleBuyIntent(buyIntentBundle(7L), details, "gems");
		handler.handleBuyIntent(null, details, "coins");
		handler.handleStartIntentSender(buyIntent.getIntentSender(), 1);

		assertEquals(2, events.size());
		assertEquals(7, events.get(0).getResponseCode());
		assertNull(events.get(0).getIntentSender());
		assertEquals("coins", events.get(1).getProductId());
		assertEquals(-1, events.get(1).getResponseCode());
	}

	@Test
	public void negativeRequestCodeFailsAndForeignSenderIsIgnored() {
		// Response 0 given as an Integer behaves like a missing code.
		handler.handleBuyIntent(buyIntentBundle(0), details, "gems");
		storedSender();
		// A sender from another package and a null sender both leave the count at one event.
		handler.handleStartIntentSender(createdBy(buyIntent.getIntentSender(), "com.other.app"), 5);
		handler.handleStartIntentSender(null, 5);
		assertEquals(1, events.size());

		// A negative request code from the app's own sender fails the transaction, so the event
		// shows -3 as both codes, just as failTransaction stores them.
		handler.handleStartIntentSender(createdBy(buyIntent.getIntentSender(), "com.dalrodex"), -3);
		assertEquals(-3, events.get(1).getRequestCode());
		assertEquals(-3, events.get(1).getResponseCode());
	}
}
