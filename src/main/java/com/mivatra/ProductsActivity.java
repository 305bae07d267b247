package com.mivatra;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.mivatra.adapter.ProductsAdapter;
import com.mivatra.constantvariable.ConstantVariable;
import com.mivatra.inapp.util.IabHelper;
import com.mivatra.inapp.util.IabResult;
import com.mivatra.inapp.util.Inventory;
import com.mivatra.object.ProductObject;
import com.mivatra.ultilities.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The store: the sessions for sale from the catalogue in resources, with their prices and whether
 * they are purchased. A product is purchased when the billing inventory holds it or the user took it
 * as a free session. btnRestore asks the inventory again and keeps only the downloaded sessions that
 * are purchased.
 */
public class ProductsActivity extends BaseActivity {
	ListView lvProduct;
	ProductsAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_products);
		settingCommon();
		// The store screen sets up its header in the same order as the about screen.
		txtHeaderText.setText(getString(R.string.store));

		availableSession = getCatalogue();
		purchasedSessions = new ArrayList<ProductObject>();
		mHelper = new IabHelper(this);
		lvProduct = (ListView) findViewById(R.id.lvProduct);
		adapter = new ProductsAdapter(this, availableSession, mHelper, this);
		lvProduct.setAdapter(adapter);

		// The inventory is asked only once billing setup succeeds. If setup fails, a product
		// counts as purchased only when it is a free session already taken.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});
		setAdd();
	}

	/**
	 * Names, product ids and prices come from the catalogue arrays; a price of FREE_PRICE makes a
	 * free session, shown as FREE_DES.
	 */
	private List<ProductObject> getCatalogue() {
		String[] names = getResources().getStringArray(R.array.product_names);
		String[] ids = getResources().getStringArray(R.array.product_ids);
		String[] prices = getResources().getStringArray(R.array.product_prices);
		// ProductsAdapter keeps the free sessions taken as one ";"-separated preference.
		List<String> freeSessions = Arrays.asList(PreferenceManager.getDefaultSharedPreferences(this)
				.getString(ConstantVariable.FREE_SESSION, "").split(";"));
		List<ProductObject> products = new ArrayList<ProductObject>();
		// names, ids and prices are read at the same index. ids and prices must each be at least
		// as long as names, or this throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < names.length; i++) {
			ProductObject product = new ProductObject();
			product.setProductName(names[i]);
			product.setProductId(ids[i]);
			product.setFreeSession(prices[i].equals(ConstantVariable.FREE_PRICE));
			product.setProductPrice(product.isFreeSession() ? ConstantVariable.FREE_DES : prices[i]);
			// Free sessions taken are matched by product name, not by product id.
			product.setPurchased(freeSessions.contains(names[i]));
			products.add(product);
		}
		return products;
	}

	/** Marks what the inventory holds as purchased and gathers the purchased products. */
	private void markPurchased(Inventory inventory) {
		// This is cleared first so that a second query, from restore, does not gather the same
		// products twice.
		purchasedSessions.clear();
		for (ProductObject product : availableSession) {
			// purchased is only ever set to true here, never back to false.
			if (inventory.hasPurchase(product.getProductId())) {
				product.setPurchased(true);
			}
			// This also gathers products marked purchased earlier, such as the free sessions
			// taken.
			if (product.isPurchased()) {
				purchasedSessions.add(product);
			}
		}
		// Redraws the rows so the new purchased marks show.
		adapter.notifyDataSetChanged();
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// When the query fails, nothing changes.
			if (result.isSuccess()) {
				markPurchased(inventory);
			}
		}
	};

	IabHelper.QueryInventoryFinishedListener mRestoreInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isSuccess()) {
				// This must run before deleteInvalidSession, which reads the purchasedSessions
				// list that markPurchased fills.
				markPurchased(inventory);
				Utilities.deleteInvalidSession(Utilities.getDownloadedSession(Environment.getExternalStorageDirectory()
						+ ConstantVariable.MIVATRA_FOLDER), purchasedSessions, ProductsActivity.this);
			}
		}
	};

	@Override
	public void onClick(View view) {
		// The base class handles every other button.
		super.onClick(view);
		if (view.getId() == R.id.btnRestore) {
			mHelper.queryInventoryAsync(mRestoreInventoryListener);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Purchase results go to the billing helper first.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
