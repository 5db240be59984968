/*
 * Single-method callback that passes an int day value to its implementer.
 */
package com.d2.d2comicslite;

public interface MainStateListener {
	void setupDay(int dayweek);
}
