/*
 * Plain data holder for a gift. The constructor sets the numbers to 0, the strings to empty and
 * worldFlag to false, so no string field starts out null.
 */
package com.d2.d2comicslite;

public class Gift {
	public int gift_type;
	public int amount;	// amount value
	public int age;
	
	public String desc1;
	public String desc2;
	public String desc3;
	public String desc4;
	public boolean worldFlag;
	
	public String thumbnail;
	
	public Gift() {
		gift_type = 0;
		thumbnail = "";
		amount = 0;
		desc1 = "";
		desc2 = "";
		desc3 = "";
		desc4 = "";
		age = 0;
		worldFlag = false;
	}
}
