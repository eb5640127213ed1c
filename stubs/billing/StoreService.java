/*
 * Ownership sits in one static set that every instance reads, so setOwned affects all of them.
 */
package billing;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's billing service, which can't be had here. It owns no purchase and
 * answers every purchase as not paid; only a test's own call to setOwned marks a product owned.
 */
public final class StoreService {

	public interface PurchaseCallback {
		void onPurchaseResult(boolean owned);
	}

	private static final Set<String> owned = new HashSet<>();

	/** For tests only. */
	public static void setOwned(String product, boolean isOwned) {
		if (isOwned) {
			owned.add(product);
		} else {
			owned.remove(product);
		}
	}

	public boolean isOwned(String product) {
		return owned.contains(product);
	}

	/** The store's purchase flow: here it ends at once, unpaid unless already owned. */
	public void purchase(Activity activity, String product, PurchaseCallback callback) {
		callback.onPurchaseResult(isOwned(product));
	}
}
