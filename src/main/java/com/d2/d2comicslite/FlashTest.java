/*
 * Holds only a private string field and defines no methods.
 */
package com.d2.d2comicslite;

public class FlashTest {
	
	private String test = "FlashTest";

}
