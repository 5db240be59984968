/*
 * Static checks on user input: an email pattern, a password rule and a promo-code character set.
 */
package com.d2.d2comicslite;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputChecker {
	public static boolean isValidEmail(String inputStr) {
		boolean ret = true;
		String regex = "^[_a-z0-9-]+(.[_a-z0-9-]+)*@(?:\\w+\\.)+\\w+$";

		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(inputStr);

		if (!m.matches())
			ret = false;
		return ret;
	}

	public static boolean isValidPw(String inputStr) {
		boolean ret = true;

		// A valid password has 6 to 16 characters with at least one digit and one letter, so
		// "abc123" passes, while "abcdefg" (no digit) and "ab1" (too short) fail.
		if (inputStr.length() < 6 || inputStr.length() > 16)
			ret = false;
		else if (!inputStr.matches(".*[0-9].*"))
			ret = false;
		else if (!inputStr.matches(".*[a-zA-Z].*"))
			ret = false;
		return ret;
	}
	
	public static boolean isPromoCode(String inputStr) {
		boolean ret = true;
		// The * quantifier lets an empty string pass. Any character outside ASCII letters and
		// digits makes the check fail.
		boolean regex = Pattern.matches("^[a-zA-Z0-9]*$", inputStr);
		if( regex == false ) ret = false;
		
		return ret;
	}
	
}
