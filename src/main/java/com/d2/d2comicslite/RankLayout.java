/*
 * Fills a ten-row ranking panel from a list of Comic objects and reports row taps to a listener.
 * Inflation ends in onFinishInflate, which calls init to look up every row's views once, put them
 * into index-aligned lists, and attach ten click handlers. setRankOnClickListener then stores the
 * listener and a rank index from 1 to 8, which picks the panel's title image and the drawable used
 * for an unchanged rank. setup() blanks all rows, and setup(Handler, List, Context, Picasso)
 * writes titles, authors, number badges, movement arrows, age and type tags, and starts thumbnail
 * downloads for up to ten comics. Both setup methods rely on init having filled every list with
 * ten entries.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * LinearLayout whose child views come from inflated XML; init must run before any setup call,
 * because the setup methods index the view lists directly.
 */
public class RankLayout extends LinearLayout {
    /**
     * Callback for row taps; rankIndex is the value passed to setRankOnClickListener and index is
     * the zero-based row, 0 to 9.
     */
    public interface RankOnClickListener {
        public void onClickRankLayout(int rankIndex, int index);
    }
    /**
     * Thumbnail views, one per row, filled by init; each carries an ImageViewTag that setup later
     * reads back with a cast.
     */
    List<ImageView> imageViews = new ArrayList<ImageView>();
    /**
     * Rank-number badges by row; setup(Handler, List, Context, Picasso) reads entries 1 to 9 and
     * uses R.id.no01 directly for row 0.
     */
    List<ImageView> nos = new ArrayList<ImageView>();
    List<ImageView> ageTags = new ArrayList<ImageView>();
    /**
     * Up/same/down arrow views by row; only rows 1 to 9 are updated by setup(Handler, List,
     * Context, Picasso).
     */
    List<ImageView> updowns = new ArrayList<ImageView>();
    List<TextView> titles = new ArrayList<TextView>();
    List<TextView> authors = new ArrayList<TextView>();
    /**
     * Tag views shown only for comics whose type is 3.
     */
    List<ImageView> novels = new ArrayList<ImageView>();

    /**
     * Set by setRankOnClickListener; read at tap time by the click handlers and by setup to choose
     * the number badge set. Before that call it is 0, which selects the res_new_no default.
     */
    int rank_index;

    /**
     * Indexed directly by Comic.updown, which must be 0, 1 or 2. Slot 1 is replaced per rank index
     * in setRankOnClickListener, so the unchanged-rank drawable depends on which ranking this
     * panel shows.
     */
    int[] res_updown = {R.drawable.ranking_up, R.drawable.ranking_same_01, R.drawable.ranking_down};
    /**
     * Each of these badge tables has exactly ten drawables, one per row; setup picks one table by
     * rank_index and indexes it with the row number 0 to 9.
     */
    int[] res_new_no = {R.drawable.new_no_01, R.drawable.new_no_02, R.drawable.new_no_03, R.drawable.new_no_04, R.drawable.new_no_05,
            R.drawable.new_no_06, R.drawable.new_no_07, R.drawable.new_no_08, R.drawable.new_no_09, R.drawable.new_no_10};
    int[] res_best_no = {R.drawable.best_no_01, R.drawable.best_no_02, R.drawable.best_no_03, R.drawable.best_no_04, R.drawable.best_no_05,
            R.drawable.best_no_06, R.drawable.best_no_07, R.drawable.best_no_08, R.drawable.best_no_09, R.drawable.best_no_10};
    int[] res_recomm_no = {R.drawable.recomm_no_01, R.drawable.recomm_no_02, R.drawable.recomm_no_03, R.drawable.recomm_no_04, R.drawable.recomm_no_05,
            R.drawable.recomm_no_06, R.drawable.recomm_no_07, R.drawable.recomm_no_08, R.drawable.recomm_no_09, R.drawable.recomm_no_10};
    int[] res_novel_no = {R.drawable.novel_no_01, R.drawable.novel_no_02, R.drawable.novel_no_03, R.drawable.novel_no_04, R.drawable.novel_no_05,
            R.drawable.novel_no_06, R.drawable.novel_no_07, R.drawable.novel_no_08, R.drawable.novel_no_09, R.drawable.novel_no_10};
    int[] res_action_no = {R.drawable.action_no1, R.drawable.action_no2, R.drawable.action_no3, R.drawable.action_no4, R.drawable.action_no5,
        R.drawable.action_no6, R.drawable.action_no7, R.drawable.action_no8, R.drawable.action_no9, R.drawable.action_no10};
    int[] res_romance_no = {R.drawable.romance_no1, R.drawable.romance_no2, R.drawable.romance_no3, R.drawable.romance_no4, R.drawable.romance_no5,
            R.drawable.romance_no6, R.drawable.romance_no7, R.drawable.romance_no8, R.drawable.romance_no9, R.drawable.romance_no10};
    int[] res_humor_no = {R.drawable.humor_no1, R.drawable.humor_no2, R.drawable.humor_no3, R.drawable.humor_no4, R.drawable.humor_no5,
            R.drawable.humor_no6, R.drawable.humor_no7, R.drawable.humor_no8, R.drawable.humor_no9, R.drawable.humor_no10};
    int[] res_complete_no = {R.drawable.complete_no1, R.drawable.complete_no2, R.drawable.complete_no3, R.drawable.complete_no4, R.drawable.complete_no5,
            R.drawable.complete_no6, R.drawable.complete_no7, R.drawable.complete_no8, R.drawable.complete_no9, R.drawable.complete_no10};

    /**
     * The three constructors only pass through to LinearLayout; views are looked up later, in
     * onFinishInflate.
     */
    public RankLayout(Context context) {
        super(context);
    }
    public RankLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public RankLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Checked for null at tap time, so taps before a listener is set do nothing.
     */
    RankOnClickListener listener = null;
    /**
     * Stores the listener and rank index, then applies index-specific images right away. Call it
     * after inflation, since the title view is looked up here, and before setup(Handler, List,
     * Context, Picasso), which reads rank_index to choose the badge table.
     */
    public void setRankOnClickListener(RankOnClickListener l, int index) {
        this.listener = l;
        this.rank_index = index;

        // Any index outside 1 to 8 matches no branch below, leaving both the title image and
        // res_updown[1] as they were, which at first is ranking_same_01.
        ImageView rankTitleImage = (ImageView)findViewById(R.id.rank_title_image);
        if (index == 1) {
            rankTitleImage.setImageResource(R.drawable.ranking_title_01);
            // Only the middle updown entry changes; for example, index 3 makes a comic with updown
            // 1 show ranking_same_03, while up and down keep ranking_up and ranking_down.
            res_updown[1] = R.drawable.ranking_same_01;
        } else if (index == 2) {
            rankTitleImage.setImageResource(R.drawable.ranking_title_02);
            res_updown[1] = R.drawable.ranking_same_02;
        } else if (index == 3) {
            rankTitleImage.setImageResource(R.drawable.ranking_title_0301);
            res_updown[1] = R.drawable.ranking_same_03;
        } else if (index == 4) {
            rankTitleImage.setImageResource(R.drawable.ranking_title_04);
            res_updown[1] = R.drawable.ranking_same_04;
        } else if (index == 5) {
            rankTitleImage.setImageResource(R.drawable.ranking_title_05);
            res_updown[1] = R.drawable.ranking_same_05;
        } else if (index == 6) {
            rankTitleImage.setImageResource(R.drawable.ranking_title_06);
            res_updown[1] = R.drawable.ranking_same_06;
        } else if (index == 7) {
            rankTitleImage.setImageResource(R.drawable.ranking_title_07);
            res_updown[1] = R.drawable.ranking_same_07;
        } else if (index == 8) {
            rankTitleImage.setImageResource(R.drawable.ranking_title_08);
            res_updown[1] = R.drawable.ranking_same_08;
        }
    }

    /**
     * Resets all ten rows to empty: tags, badges, arrows and type tags hidden, text cleared. The
     * data setup only writes rows that have a comic, so calling this first keeps a shorter list
     * from leaving rows from an earlier fill.
     */
    void setup() {
        // Assumes init has filled each list with ten views; get throws IndexOutOfBoundsException
        // otherwise.
        for (int i = 0; i < 10; ++i) {
            ImageView imageView = ageTags.get(i);
            imageView.setVisibility(View.INVISIBLE);
            imageView = nos.get(i);
            imageView.setVisibility(View.INVISIBLE);
            imageView = updowns.get(i);
            imageView.setVisibility(View.INVISIBLE);

            ImageView novel = novels.get(i);
            novel.setVisibility(View.INVISIBLE);

            TextView textView = titles.get(i);
            textView.setText("");
            textView = authors.get(i);
            textView.setText("");
        }
    }

    /**
     * Writes up to ten comics into their rows in list order. The context and picasso parameters
     * are not read here; images start through DownloadManager using the handler. Rows past the end
     * of the list, or past a null entry, are left as they were.
     */
    public void setup(Handler handler, List<Comic> comics, Context context, Picasso picasso) {
        ImageView imageView;
        ImageViewTag tag;
        TextView textView;
        // Default badge table for rank_index 0 or any value outside 1 to 8.
        int[] res_no = res_new_no;

        if (rank_index == 1) {
            res_no = res_new_no;
        } else if (rank_index == 2) {
            res_no = res_best_no;
        } else if (rank_index == 3) {
            res_no = res_recomm_no;
        } else if (rank_index == 4) {
            res_no = res_novel_no;
        } else if (rank_index == 5) {
            res_no = res_action_no;
        } else if (rank_index == 6) {
            res_no = res_romance_no;
        } else if (rank_index == 7) {
            res_no = res_humor_no;
        } else if (rank_index == 8) {
            res_no = res_complete_no;
        }

        // Stops at whichever comes first, the list end or row 9; a list of 3 fills rows 0 to 2,
        // and a list of 15 fills rows 0 to 9.
        for (int i = 0; i < comics.size() && i <= 9; ++i) {
            Comic comic = comics.get(i);

            // A null entry ends filling entirely instead of skipping one row, so later comics are
            // not shown.
            if (comic == null)
                break;

            textView = titles.get(i);
            textView.setText(comic.comicTitle);
            textView = authors.get(i);
            // Author line is the writer alone, or writer and artist joined by " | " when artist is
            // not null; writer "A" with artist "B" gives "A | B".
            String author = comic.writer;
            if (comic.artist != null) {
                author = author + " | " + comic.artist;
            }
            textView.setText(author);

            ImageView novel = novels.get(i);
            // Type 3 shows this row's extra tag; any other type hides it, so reused rows do not
            // keep a stale tag.
            if (comic.type == 3) {
                novel.setVisibility(View.VISIBLE);
            } else {
                novel.setVisibility(View.INVISIBLE);
            }

            // Row 0 is laid out differently: its badge comes from R.id.no01 rather than the nos
            // list, it has no movement arrow, it uses the larger age tags without the s suffix,
            // and it takes thumbnailRank1 instead of thumbnailRank.
            if (i == 0) {
                // The badge image is set, but its visibility is not changed here.
                imageView = (ImageView) findViewById(R.id.no01);
                imageView.setImageResource(res_no[i]);

                // age
                imageView = ageTags.get(i);
                // Age tags: under 15 is hidden, 15 to 18 shows the 15 tag, 19 or more shows the 19
                // tag; for example, age 17 shows tag_15_2.
                if (comic.age >= 15) {
                    imageView.setVisibility(View.VISIBLE);
                    if (comic.age >= 19) {
                        imageView.setImageResource(R.drawable.tag_19_2);
                    } else {
                        imageView.setImageResource(R.drawable.tag_15_2);
                    }
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }

                // With no thumbnail URL, the image view is left untouched and may still show an
                // earlier image.
                if (comic.thumbnailRank1 != null) {
                    imageView = imageViews.get(i);
                    String url = comic.thumbnailRank1;
                    // The cast requires the ImageViewTag that init put on each thumbnail view; a
                    // view tagged elsewhere would throw ClassCastException here.
                    tag = (ImageViewTag)imageView.getTag();
                    tag.setLoadUrl(url);
                    // getWidth and getHeight give the current laid-out size, which is 0 if layout
                    // has not happened yet.
                    tag.width = imageView.getWidth();
                    tag.height = imageView.getHeight();
                    // Hidden and made fully transparent before the download starts, so whatever
                    // shows the image must also restore visibility and alpha.
                    imageView.setVisibility(View.INVISIBLE);
                    imageView.setAlpha(((float)0.0));
                    // The target view is passed along with the handler and URL; the URL is also
                    // stored in the view's tag.
                    DownloadManager.doDownload(handler, url, imageView, true);
                }
            } else {
                // Rows 1 to 9 show their badge from the chosen table, so row 4 gets res_no[4], the
                // fifth drawable.
                imageView = nos.get(i);
                imageView.setImageResource(res_no[i]);
                imageView.setVisibility(View.VISIBLE);

                // updown
                imageView = updowns.get(i);
                // Values outside 0 to 2 hide the arrow instead of indexing res_updown, which would
                // otherwise throw ArrayIndexOutOfBoundsException.
                if (comic.updown >= 0 && comic.updown <= 2) {
                    imageView.setVisibility(View.VISIBLE);
                    // 0 maps to ranking_up, 2 to ranking_down, and 1 to the same-rank drawable
                    // chosen by setRankOnClickListener.
                    imageView.setImageResource(res_updown[comic.updown]);
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }

                // age
                imageView = ageTags.get(i);
                if (comic.age >= 15) {
                    imageView.setVisibility(View.VISIBLE);
                    if (comic.age >= 19) {
                        imageView.setImageResource(R.drawable.tag_19_2s);
                    } else {
                        imageView.setImageResource(R.drawable.tag_15_2s);
                    }
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }

                // Rows after the first use thumbnailRank, with the same tag, size, hide and
                // download steps as row 0.
                if (comic.thumbnailRank != null) {
                    imageView = imageViews.get(i);
                    String url = comic.thumbnailRank;
                    tag = (ImageViewTag)imageView.getTag();
                    tag.setLoadUrl(url);
                    tag.width = imageView.getWidth();
                    tag.height = imageView.getHeight();
                    imageView.setVisibility(View.INVISIBLE);
                    imageView.setAlpha(((float)0.0));
                    DownloadManager.doDownload(handler, url, imageView, true);
                }
            }
        }
    }

    /**
     * Runs once from onFinishInflate. It builds seven lists of ten views each, where list position
     * equals row number, then wires each row container to report its zero-based row. Calling it
     * again would append a further ten views to every list.
     */
    void init() {
        ImageView imageView = (ImageView)findViewById(R.id.a_rank_img01);
        // A fresh tag per thumbnail view, so URL and size stored by setup stay separate for each
        // row.
        ImageViewTag tag = new ImageViewTag();
        imageView.setTag(tag);
        imageViews.add(imageView);

        imageView = (ImageView)findViewById(R.id.a_rank_img02);
        tag = new ImageViewTag();
        imageView.setTag(tag);
        imageViews.add(imageView);
        imageView = (ImageView)findViewById(R.id.a_rank_img03);
        tag = new ImageViewTag();
        imageView.setTag(tag);
        imageViews.add(imageView);
        imageView = (ImageView)findViewById(R.id.a_rank_img04);
        tag = new ImageViewTag();
        imageView.setTag(tag);
        imageViews.add(imageView);
        imageView = (ImageView)findViewById(R.id.a_rank_img05);
        tag = new ImageViewTag();
        imageView.setTag(tag);
        imageViews.add(imageView);
        imageView = (ImageView)findViewById(R.id.a_rank_img06);
        tag = new ImageViewTag();
        imageView.setTag(tag);
        imageViews.add(imageView);
        imageView = (ImageView)findViewById(R.id.a_rank_img07);
        tag = new ImageViewTag();
        imageView.setTag(tag);
        imageViews.add(imageView);
        imageView = (ImageView)findViewById(R.id.a_rank_img08);
        tag = new ImageViewTag();
        imageView.setTag(tag);
        imageViews.add(imageView);
        imageView = (ImageView)findViewById(R.id.a_rank_img09);
        tag = new ImageViewTag();
        imageView.setTag(tag);
        imageViews.add(imageView);
        imageView = (ImageView)findViewById(R.id.a_rank_img10);
        tag = new ImageViewTag();
        imageView.setTag(tag);
        imageViews.add(imageView);

        // Entry 0 of nos is filled with no02 as well, so the list still has ten entries and entry
        // i matches row i; setup never reads entry 0, because row 0 uses no01.
        ImageView no = (ImageView)findViewById(R.id.no02);
        nos.add(no);
        no = (ImageView)findViewById(R.id.no02);
        nos.add(no);
        no = (ImageView)findViewById(R.id.no03);
        nos.add(no);
        no = (ImageView)findViewById(R.id.no04);
        nos.add(no);
        no = (ImageView)findViewById(R.id.no05);
        nos.add(no);
        no = (ImageView)findViewById(R.id.no06);
        nos.add(no);
        no = (ImageView)findViewById(R.id.no07);
        nos.add(no);
        no = (ImageView)findViewById(R.id.no08);
        nos.add(no);
        no = (ImageView)findViewById(R.id.no09);
        nos.add(no);
        no = (ImageView)findViewById(R.id.no10);
        nos.add(no);

        ImageView tag_age = (ImageView)findViewById(R.id.tag_age01);
        ageTags.add(tag_age);
        tag_age = (ImageView)findViewById(R.id.tag_age02);
        ageTags.add(tag_age);
        tag_age = (ImageView)findViewById(R.id.tag_age03);
        ageTags.add(tag_age);
        tag_age = (ImageView)findViewById(R.id.tag_age04);
        ageTags.add(tag_age);
        tag_age = (ImageView)findViewById(R.id.tag_age05);
        ageTags.add(tag_age);
        tag_age = (ImageView)findViewById(R.id.tag_age06);
        ageTags.add(tag_age);
        tag_age = (ImageView)findViewById(R.id.tag_age07);
        ageTags.add(tag_age);
        tag_age = (ImageView)findViewById(R.id.tag_age08);
        ageTags.add(tag_age);
        tag_age = (ImageView)findViewById(R.id.tag_age09);
        ageTags.add(tag_age);
        tag_age = (ImageView)findViewById(R.id.tag_age10);
        ageTags.add(tag_age);

        // Entry 0 is filled with a_rank_updown02 here too, keeping ten entries; setup(Handler,
        // List, Context, Picasso) does not touch updowns for row 0, but setup() hides entry 0,
        // which is the same view as entry 1.
        ImageView updown = (ImageView)findViewById(R.id.a_rank_updown02);
        updowns.add(updown);
        updown = (ImageView)findViewById(R.id.a_rank_updown02);
        updowns.add(updown);
        updown = (ImageView)findViewById(R.id.a_rank_updown03);
        updowns.add(updown);
        updown = (ImageView)findViewById(R.id.a_rank_updown04);
        updowns.add(updown);
        updown = (ImageView)findViewById(R.id.a_rank_updown05);
        updowns.add(updown);
        updown = (ImageView)findViewById(R.id.a_rank_updown06);
        updowns.add(updown);
        updown = (ImageView)findViewById(R.id.a_rank_updown07);
        updowns.add(updown);
        updown = (ImageView)findViewById(R.id.a_rank_updown08);
        updowns.add(updown);
        updown = (ImageView)findViewById(R.id.a_rank_updown09);
        updowns.add(updown);
        updown = (ImageView)findViewById(R.id.a_rank_updown10);
        updowns.add(updown);

        ImageView novel = (ImageView)findViewById(R.id.tag_novel01);
        novels.add(novel);
        novel = (ImageView)findViewById(R.id.tag_novel02);
        novels.add(novel);
        novel = (ImageView)findViewById(R.id.tag_novel03);
        novels.add(novel);
        novel = (ImageView)findViewById(R.id.tag_novel04);
        novels.add(novel);
        novel = (ImageView)findViewById(R.id.tag_novel05);
        novels.add(novel);
        novel = (ImageView)findViewById(R.id.tag_novel06);
        novels.add(novel);
        novel = (ImageView)findViewById(R.id.tag_novel07);
        novels.add(novel);
        novel = (ImageView)findViewById(R.id.tag_novel08);
        novels.add(novel);
        novel = (ImageView)findViewById(R.id.tag_novel09);
        novels.add(novel);
        novel = (ImageView)findViewById(R.id.tag_novel10);
        novels.add(novel);

        // Title and author lists use ids 01 to 10 in order, so every row has its own text view.
        TextView textView = (TextView)findViewById(R.id.a_rank_title01);
        titles.add(textView);
        textView = (TextView)findViewById(R.id.a_rank_title02);
        titles.add(textView);
        textView = (TextView)findViewById(R.id.a_rank_title03);
        titles.add(textView);
        textView = (TextView)findViewById(R.id.a_rank_title04);
        titles.add(textView);
        textView = (TextView)findViewById(R.id.a_rank_title05);
        titles.add(textView);
        textView = (TextView)findViewById(R.id.a_rank_title06);
        titles.add(textView);
        textView = (TextView)findViewById(R.id.a_rank_title07);
        titles.add(textView);
        textView = (TextView)findViewById(R.id.a_rank_title08);
        titles.add(textView);
        textView = (TextView)findViewById(R.id.a_rank_title09);
        titles.add(textView);
        textView = (TextView)findViewById(R.id.a_rank_title10);
        titles.add(textView);

        textView = (TextView)findViewById(R.id.a_rank_author01);
        authors.add(textView);
        textView = (TextView)findViewById(R.id.a_rank_author02);
        authors.add(textView);
        textView = (TextView)findViewById(R.id.a_rank_author03);
        authors.add(textView);
        textView = (TextView)findViewById(R.id.a_rank_author04);
        authors.add(textView);
        textView = (TextView)findViewById(R.id.a_rank_author05);
        authors.add(textView);
        textView = (TextView)findViewById(R.id.a_rank_author06);
        authors.add(textView);
        textView = (TextView)findViewById(R.id.a_rank_author07);
        authors.add(textView);
        textView = (TextView)findViewById(R.id.a_rank_author08);
        authors.add(textView);
        textView = (TextView)findViewById(R.id.a_rank_author09);
        authors.add(textView);
        textView = (TextView)findViewById(R.id.a_rank_author10);
        authors.add(textView);

        // Each row container passes its own fixed row number, 0 for rank01 through 9 for rank10,
        // together with rank_index.
        View view = findViewById(R.id.rank01);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener and rank_index are read when the tap happens, so setting them after
                // init still takes effect.
                if (listener != null) {
                    listener.onClickRankLayout(rank_index, 0);
                }
            }
        });

        view = findViewById(R.id.rank02);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickRankLayout(rank_index, 1);
                }
            }
        });

        view = findViewById(R.id.rank03);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickRankLayout(rank_index, 2);
                }
            }
        });

        view = findViewById(R.id.rank04);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickRankLayout(rank_index, 3);
                }
            }
        });

        view = findViewById(R.id.rank05);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickRankLayout(rank_index, 4);
                }
            }
        });

        view = findViewById(R.id.rank06);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickRankLayout(rank_index, 5);
                }
            }
        });

        view = findViewById(R.id.rank07);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickRankLayout(rank_index, 6);
                }
            }
        });

        view = findViewById(R.id.rank08);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickRankLayout(rank_index, 7);
                }
            }
        });

        view = findViewById(R.id.rank09);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickRankLayout(rank_index, 8);
                }
            }
        });

        view = findViewById(R.id.rank10);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickRankLayout(rank_index, 9);
                }
            }
        });
    }

    /**
     * Views can only be found after inflation has added the children, which is why the view lookup
     * runs here and not in the constructors.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // The super call comes first, as the View contract for onFinishInflate requires.
        init();
    }
}
