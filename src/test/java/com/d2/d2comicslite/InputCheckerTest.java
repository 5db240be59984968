/*
 * Checks, with fixed examples, the e-mail, password and promotion-code rules of InputChecker that
 * the account screens use.
 */
package com.d2.d2comicslite;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The input rules the login, sign-up, password and promotion-code screens rest on. */
public class InputCheckerTest {
	@Test
	public void emailNeedsNameAtAndDottedDomain() {
		assertTrue(InputChecker.isValidEmail("user@example.com"));
		assertTrue(InputChecker.isValidEmail("first.last-1@mail.example.co.kr"));
		assertFalse(InputChecker.isValidEmail("user.example.com"));
		assertFalse(InputChecker.isValidEmail("user@localhost"));
		// An upper-case letter in the name part is rejected.
		assertFalse(InputChecker.isValidEmail("User@example.com"));
		assertFalse(InputChecker.isValidEmail(""));
	}

	@Test
	public void passwordIsSixToSixteenWithLetterAndDigit() {
		assertTrue(InputChecker.isValidPw("abc123"));
		// Exactly 16 characters is still accepted; the next cases fall below 6 and above 16.
		assertTrue(InputChecker.isValidPw("abcdefghijklmn16"));
		assertFalse(InputChecker.isValidPw("ab123"));
		assertFalse(InputChecker.isValidPw("abcdefghijklmn167"));
		// Letters alone and digits alone both fail, since a password needs at least one of each.
		assertFalse(InputChecker.isValidPw("abcdef"));
		assertFalse(InputChecker.isValidPw("123456"));
	}

	@Test
	public void promoCodeIsLettersAndDigitsOnly() {
		assertTrue(InputChecker.isPromoCode("ABC123xyz"));
		assertFalse(InputChecker.isPromoCode("ABC-123"));
		// Hangul counts as neither a letter nor a digit here.
		assertFalse(InputChecker.isPromoCode("코드"));
	}
}
