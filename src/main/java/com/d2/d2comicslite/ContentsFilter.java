package com.d2.d2comicslite;

/**
 * Constants carry no data. Reordering changes their ordinal() values.
 */
public enum ContentsFilter {

    Featured, //추천
    Today, //업데이트 오늘 날짜
    Complete, //완결 작품
    Purchase, //내가 구매한 작품

}
