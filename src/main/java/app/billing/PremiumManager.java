/*
 * Tracks whether the "remove_ads" product is owned by copying the store's answer into a boolean
 * preference, and calls the listener whenever that stored value flips. restorePurchases asks the
 * store directly and stores its answer either way. purchaseRemoveAds starts a store purchase whose
 * callback can only turn the flag on. getState reads the same key, so code without an instance can
 * check ownership from the preferences alone.
 */
package app.billing;

import android.app.Activity;
import android.content.SharedPreferences;

import billing.StoreService;

/**
 * Keeps whether the remove-ads purchase is owned, as the store tells it.
 */
public class PremiumManager {

	public interface PremiumListener {
		void onPremiumChanged();
	}

	static final String PRODUCT_REMOVE_ADS = "remove_ads";
	private static final String KEY_PREMIUM = "premium";

	private final Activity activity;
	private final SharedPreferences prefs;
	private final PremiumListener listener;
	private final StoreService store = new StoreService();

	public PremiumManager(Activity activity, SharedPreferences prefs, PremiumListener listener) {
		this.activity = activity;
		this.prefs = prefs;
		this.listener = listener;
	}

	/** True when the remove-ads purchase is owned. */
	public static boolean getState(SharedPreferences prefs) {
		return prefs.getBoolean(KEY_PREMIUM, false);
	}

	/** Asks the store what is owned and keeps that. */
	public void restorePurchases(Activity activity) {
		setPremium(store.isOwned(PRODUCT_REMOVE_ADS));
	}

	public void purchaseRemoveAds() {
		store.purchase(activity, PRODUCT_REMOVE_ADS, new StoreService.PurchaseCallback() {
			@Override
			public void onPurchaseResult(boolean owned) {
				// Only an owned result is stored; a failed or cancelled purchase leaves the flag
				// as it was.
				if (owned) {
					setPremium(true);
				}
			}
		});
	}

	private void setPremium(boolean premium) {
		// Comparing with the stored value first makes the listener fire only on a real change, so
		// a restore that finds nothing new writes nothing.
		if (premium != getState(prefs)) {
			prefs.edit().putBoolean(KEY_PREMIUM, premium).apply();
			listener.onPremiumChanged();
		}
	}
}
