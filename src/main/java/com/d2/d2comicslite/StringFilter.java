package com.d2.d2comicslite;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

/**
 * Input filters for the login fields. allowAlphanumeric keeps only ASCII letters and digits (what
 * InputChecker.isValidPw counts) and tells the user when other characters were dropped.
 */
public class StringFilter {
	Context context;

	public StringFilter(Context context) {
		this.context = context;
	}

	public InputFilter allowAlphanumeric = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			StringBuilder allowed = new StringBuilder();
			for (int i = start; i < end; i++) {
				char c = source.charAt(i);
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
					allowed.append(c);
			}

			// Everything typed is allowed: keep it as it is.
			if (allowed.length() == end - start)
				return null;

			Toast.makeText(context, R.string.input_error_alphanumeric, Toast.LENGTH_SHORT).show();
			return allowed.toString();
		}
	};
}
