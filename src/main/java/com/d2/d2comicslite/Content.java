/*
 * Holds one content item's display data in public mutable fields. ContentsDescActivity reads its
 * title, writer, artist, desc, category, contentsType, update_day1, update_day2 and complete
 * fields.
 */
package com.d2.d2comicslite;

public class Content {
    public int index = -1;
    /**
     * A value of 3 makes ContentsDescActivity use the "writer / 그림 : artist" author format; any
     * other value uses the "원작 | 작화" format.
     */
    public int contentsType = 1;
    /**
     * ContentsDescActivity treats 1–7 as Sunday to Saturday, and treats 99 in update_day1 as the
     * everyday tag; 0 shows no tag.
     */
    public int update_day1 = 0, update_day2 = 0, update_day3 = 0, update_day4 = 0,
            update_day5 = 0, update_day6 = 0, update_day7 = 0;
    public int age = -1;
    public String movie_url = null;
    public String thumbnail = null;
    public String thumbnailB = null;
    public String thumbnailC = null;
    public String thumbnailD = null;
    public String artist = null;
    public String writer = null;
    public String desc = null;
    public String short_desc = null;
    public String contentTitle = null;
    public int alarm = 0;
    public int event = 0;
    /**
     * Used directly as an index into the genre array in ContentsDescActivity, so it must be 0–16.
     */
    public int category = 0;
    public String direction = "LtoR";
    public boolean push_alarm = false;
    public boolean complete = false;
    public boolean worldFlag = false;
    public int world_link = -1;
    public int relatedComicIdx_allVersion = -1;
    public int relatedComicIdx_15Version = -1;
    public int relatedComicIdx_19Version = -1;
    public boolean isRead = true;
}
