package com.d2.d2comicslite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

// 랭킹 화면의 상위 탭을 나타내는
// UI커스텀 LinearLayout
public class RankTab extends LinearLayout {

    // 탭이 선택된 상태의 이미지 리소스의 배열
    int[] res_on =
            {
                    R.drawable.sub_ranking_tab2_01_on,
                    R.drawable.sub_ranking_tab2_02_on,
                    R.drawable.sub_ranking_tab2_03_on,
                    R.drawable.sub_ranking_tab2_04_on,
                    R.drawable.sub_ranking_tab2_05_on,
                    R.drawable.sub_ranking_tab2_06_on,
                    R.drawable.sub_ranking_tab2_07_on,
                    R.drawable.sub_ranking_tab2_08_on,
            };

    // 탭이 선택되지 않은 상태의 이미지 리소스의 배열
    int[] res =
            {
                    R.drawable.sub_ranking_tab2_01,
                    R.drawable.sub_ranking_tab2_02,
                    R.drawable.sub_ranking_tab2_03,
                    R.drawable.sub_ranking_tab2_04,
                    R.drawable.sub_ranking_tab2_05,
                    R.drawable.sub_ranking_tab2_06,
                    R.drawable.sub_ranking_tab2_07,
                    R.drawable.sub_ranking_tab2_08,
            };

    // 탭이 선택되었을 때 사용자에게 알림해주는 이벤트를 받기 위한 콜백 인터페이스
    public interface TabClickListener {
        void onTabClick(int index);
    }

    // 탭 클릭 콜백을 받기 위한 콜백 클래스 포인터
    TabClickListener tabClickListener = null;
    
    // 현재 선택된 키 값
    int index;
    // 상위 탭들을 관리하기 위한 ImageView 리스트
    // 상위탭들은 모두 이미지 뷰로 구성됨
    private List<ImageView> tabList;

    public RankTab(Context context) {
        super(context);
    }

    public RankTab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RankTab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //--------------------------------------------------------------
    // 클래스 초기화

    // 탭 클릭 이벤트를 받기 위한 리스너 설정
    public void setTabClickListener(TabClickListener listener) {
        tabClickListener = listener;
    }

    /**
     * 탭 아이템 클릭 처리
     * 인자로 들어온 키값과 현재 키값이 다른 경우만 콜백을 호출함
     *
     * @param key
     */
    void itemSelected(int key) {
        // Re-tapping the tab that is already selected does nothing: images are not swapped and the
        // listener is not called.
        if (index != key) {
            // 선택이 해제될 아이템 설정
            ImageView v1 = tabList.get(index);
            // 대기 상태 이미지로 변경
            v1.setImageResource(res[index]);

            // 선택된 이미지뷰를 선택했을 때의 리소스로 변경
            ImageView v2 = tabList.get(key);
            v2.setImageResource(res_on[key]);

            // index is updated before the listener runs, so a listener that reads it sees the new
            // tab.
            index = key;

            // 탭 클릭 콜백이 등록된 경우
            // 콜백을 호출함
            if (tabClickListener != null)
                tabClickListener.onTabClick(key);
        }
    }

    /**
     * Moves the highlight without calling the listener. A key equal to the current index simply
     * resets that image and then sets it to its selected image again.
     */
    public void selectTab(int key) {
        // 콜백은 호출하지 않고, 그냥 눌러진 것처럼 보여야함
        ImageView v1 = tabList.get(index);
        // 대기 상태 이미지로 변경
        v1.setImageResource(res[index]);

        index = key;
        // 선택된 이미지뷰를 선택했을 때의 리소스로 변경
        ImageView v2 = tabList.get(index);
        v2.setImageResource(res_on[index]);
    }

    /**
     * 탭 이미지뷰들을 찾아 클릭 리스너를 설정하고 리스트에 담음
     */
    void init() {
        // 첫번째 탭을 선택하도록 설정함
        index = 0;

        // 탭 리스트 설정
        tabList = new ArrayList<ImageView>();

        ImageView v;

        //--------------------------------------------------------
        // 탭 클릭 이벤트 리스너 설정
        v = (ImageView) findViewById(R.id.tab01);
        // Each tab gets its own listener. A tab's position in tabList must match its position in
        // res and res_on and its case in onClick.
        v.setOnClickListener(new TabOnClickListener());

        tabList.add(v);

        v = (ImageView) findViewById(R.id.tab02);
        v.setOnClickListener(new TabOnClickListener());
        tabList.add(v);

        v = (ImageView) findViewById(R.id.tab03);
        v.setOnClickListener(new TabOnClickListener());
        tabList.add(v);

        v = (ImageView) findViewById(R.id.tab04);
        v.setOnClickListener(new TabOnClickListener());
        tabList.add(v);

        v = (ImageView) findViewById(R.id.tab05);
        v.setOnClickListener(new TabOnClickListener());
        tabList.add(v);

        v = (ImageView) findViewById(R.id.tab06);
        v.setOnClickListener(new TabOnClickListener());
        tabList.add(v);

        v = (ImageView) findViewById(R.id.tab07);
        v.setOnClickListener(new TabOnClickListener());
        tabList.add(v);

        v = (ImageView) findViewById(R.id.tab08);
        v.setOnClickListener(new TabOnClickListener());
        tabList.add(v);

        v = (ImageView) findViewById(R.id.tab08);
        tabList.add(v);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Children exist only after inflation, so init runs here rather than in the constructors.
        // tabList stays null until then, so itemSelected and selectTab must not be called before
        // this point.
        init();
    }

    private class TabOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Maps the view id to a zero-based position, from tab01 at 0 to tab08 at 7. Ids not
            // listed here are ignored.
            switch (v.getId()) {
                case R.id.tab01: // 1번
                    itemSelected(0);
                    break;
                case R.id.tab02: // 2번
                    itemSelected(1);
                    break;
                case R.id.tab03: // 3번
                    itemSelected(2);
                    break;
                case R.id.tab04: // 4번
                    itemSelected(3);
                    break;
                case R.id.tab05: // 5번
                    itemSelected(4);
                    break;
                case R.id.tab06: // 6번
                    itemSelected(5);
                    break;
                case R.id.tab07: // 7번
                    itemSelected(6);
                    break;
                case R.id.tab08: // 8번
                    itemSelected(7);
                    break;
            }
        }
    }
}
