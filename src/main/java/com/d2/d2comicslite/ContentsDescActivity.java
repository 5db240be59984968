/*
 * Shows a details screen for the Content held in the static content field: title, author line,
 * genre, description, update-day tags and a completion tag. The caller assigns
 * ContentsDescActivity.content before starting the activity. onCreate closes at once if the image
 * cache or content is missing. onDestroy clears the field, and every finish slides the screen out
 * to the right.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ContentsDescActivity extends Activity {

    /**
     * A static handoff from the caller. It is cleared in onDestroy, so each launch needs a fresh
     * assignment before the activity starts.
     */
    public static Content content;

    @Override
    public void finish() {
        super.finish();
        // Runs on every close, including the back arrow and the early exits in onCreate, unless a
        // later overridePendingTransition call replaces it.
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        content = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(DownloadManager.getImageCache() == null){
            finish();
            // This call comes after finish(), so it replaces the slide animation finish() just
            // set, and the activity closes with no transition.
            overridePendingTransition(0, 0);
            return;
        }

        setContentView(R.layout.activity_contents_desc);

        // The layout is already set here, so this exit keeps the normal slide-out animation.
        if(content == null){
            finish();
            return;
        }

        //뒤로가기
        final ImageView back = (ImageView)findViewById(R.id.NaviBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //제목
        TextView Title = (TextView) findViewById(R.id.Title);
        Title.setText(content.contentTitle);

        //작가
        TextView Author = (TextView) findViewById(R.id.Author);

        // For example, writer "K" and artist "L" give "K / 그림 : L" when contentsType is 3, and "원작
        // K | 작화 L" otherwise; a null artist leaves only the writer part.
        if(content.contentsType == 3) {
            String _author = content.writer;

            if(content.artist != null){
                _author += " / 그림 : " + content.artist;
            }
            Author.setText(_author);
        }else{
            String _author = "원작 " + content.writer;
            if(content.artist != null){
                _author += " | 작화 " + content.artist;
            }
            Author.setText(_author);
        }
        //장르
        TextView category = (TextView) findViewById(R.id.category);
        // Indexed directly by content.category, so valid values are 0–16; entries 10 to 16 repeat
        // the first label.
        String[] categoryStr = {
                "액션",
                "환타지",
                "드라마",
                "학원물",
                "로맨스",
                "코믹",
                "히어로",
                "호러",
                "SF",
                "러브 코미디",
                "액션",
                "액션",
                "액션",
                "액션",
                "액션",
                "액션",
                "액션",
        };
        category.setText(categoryStr[content.category]);
        //설명
        TextView desc = (TextView) findViewById(R.id.desc);
        desc.setText(content.desc);

        // Slot 0 is a placeholder, so update_day values 1–7 index the array directly: 1 is Sunday
        // and 7 is Saturday.
        int[] update_day_icons = {
                0,
                R.drawable.tag_sun, //1
                R.drawable.tag_mon, //2
                R.drawable.tag_tue, //3
                R.drawable.tag_wed, //4
                R.drawable.tag_thu, //5
                R.drawable.tag_fri, //6
                R.drawable.tag_sat, //7
        };
        //아이콘

        LinearLayout day_container = (LinearLayout) findViewById(R.id.day_container);
        // Clears any children already in the container before the day tags are added.
        day_container.removeAllViews();

        // The first icon's params object is created here; the second day icon gets its own.
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The range check keeps the array index within 1..7; 0 and other values add no tag here.
        if(content.update_day1 > 0 && content.update_day1 < 8){
            ImageView iv;
            iv = new ImageView(this);
            iv.setImageResource(update_day_icons[content.update_day1]);
            layoutparams.setMargins(0, 0, 0, 0);
            iv.setLayoutParams(layoutparams);
            day_container.addView(iv);
        }
        // 99 adds the everyday tag instead. It can reuse the first params object, because
        // update_day1 cannot pass both this check and the 1..7 check.
        if(content.update_day1 == 99){
            ImageView iv;
            iv = new ImageView(this);
            iv.setImageResource(R.drawable.tagbg_everyday);
            layoutparams.setMargins(0, 0, 0, 0);
            iv.setLayoutParams(layoutparams);
            day_container.addView(iv);
        }
        if(content.update_day2 > 0 && content.update_day2 < 8){
            ImageView iv;
            iv = new ImageView(this);
            iv.setImageResource(update_day_icons[content.update_day2]);
            // The margin set on the next line would also move the first tag if the shared object
            // were reused, because both views would point to the same params.
            layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutparams.setMargins((int)D2Util.dipToPixels(this, 1.0f), 0, 0, 0);
            iv.setLayoutParams(layoutparams);
            day_container.addView(iv);
        }
        // INVISIBLE hides the completion tag but keeps its space, so the rest of the layout does
        // not shift.
        if(content.complete != true){
            ImageView iv;
            iv = (ImageView) findViewById(R.id.tag_complete);
            iv.setVisibility(View.INVISIBLE);
        }
    }
}
