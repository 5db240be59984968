/*
 * Pairs a Purchase with a checked flag that starts out false.
 */
package com.d2.d2comicslite;

import com.d2.d2comicslite.util.Purchase;

public class PurchaseChecker {

	public boolean checked;
	public Purchase purchase;
	
	public PurchaseChecker(Purchase _purchase) {
		purchase = _purchase;
		checked = false;
	}	
}
