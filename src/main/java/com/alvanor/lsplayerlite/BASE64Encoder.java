// Base64 of a string on one line, for the HTTP Basic auth header.
package com.alvanor.lsplayerlite;

import android.util.Base64;

public class BASE64Encoder {
	public String encode(String s) {
		// getBytes() uses the platform's default charset, so non-ASCII text depends on it.
		return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
	}
}
