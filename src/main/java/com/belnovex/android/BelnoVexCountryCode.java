package com.belnovex.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Country codes of ISO 3166-1 for SPUtility.getCountryCode: each entry has the alpha-2 code
 * ("cd_2"), the alpha-3 code ("cd_3") and the numeric code ("cd_num"), which is what the push
 * server is sent. A country not in the table gives -1 there.
 */
public class BelnoVexCountryCode {

	private static final Object[][] CODES = {
		{ "KR", "KOR", 410 },
		{ "US", "USA", 840 },
		{ "JP", "JPN", 392 },
		{ "CN", "CHN", 156 },
		{ "TW", "TWN", 158 },
		{ "HK", "HKG", 344 },
		{ "VN", "VNM", 704 },
		{ "TH", "THA", 764 },
		{ "PH", "PHL", 608 },
		{ "ID", "IDN", 360 },
		{ "MY", "MYS", 458 },
		{ "SG", "SGP", 702 },
		{ "IN", "IND", 356 },
		{ "AU", "AUS", 36 },
		{ "CA", "CAN", 124 },
		{ "GB", "GBR", 826 },
		{ "DE", "DEU", 276 },
		{ "FR", "FRA", 250 },
		{ "RU", "RUS", 643 },
		{ "BR", "BRA", 76 },
	};

	public static JSONArray getCountryCode() throws JSONException {
		JSONArray array = new JSONArray();
		for (Object[] code : CODES) {
			JSONObject obj = new JSONObject();
			obj.put("cd_2", code[0]);
			obj.put("cd_3", code[1]);
			obj.put("cd_num", code[2]);
			array.put(obj);
		}
		return array;
	}
}
