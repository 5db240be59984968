/*
 * Holds one comic's listing data in public mutable fields, with no behaviour of its own. Unset
 * text fields start with the Korean placeholders for title and writer, thumbnails start null,
 * counts start at 0, flags start false, and updown starts at 1.
 */
package com.d2.d2comicslite;

import java.util.Date;

public class Comic {
    public int index;
    public int type;
    public int age = 0;
    /**
     * These placeholder strings stay in place until the parser or caller assigns real values.
     */
    public String comicTitle = "작품명";
    public String writer = "작가명"; //기본값 - 작가명
    public String artist;
    public String contents;
    public String thumbnail = null;
    public String thumbnailB = null;
    public String thumbnailC = null;
    public String thumbnailD = null;
    public String thumbnailE = null;
    public String thumbnailRank1 = null;
    public String thumbnailRank = null;
    public int episodeCount = 0;
    /**
     * These int fields have no initializer, so each starts at 0.
     */
    public int update_date1, update_date2, update_date3, update_date4, update_date5, update_date6, update_date7, update_date10Color;
    public Date reg_date = null;
    public int alarm;
    public int event;
    public int category;
    public boolean complete = false;
    public boolean worldFlag = false;
    public int updown = 1;
    public int ticketTime = 0;
    public boolean isDiscountEvent = false;
    public boolean isPackageEvent = false;
    public boolean isCouponEvent = false;
    public boolean isPromotionEvent = false;
    public boolean isBorder = false; //경계선
    public boolean isComplete = false;
    public int readCount = 0;
    public int recommandCount = 0;
    public String thumbnailK = null;
    public int episodeCount2 = 0;
}
