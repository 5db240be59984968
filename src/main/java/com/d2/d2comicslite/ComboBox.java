/*
 * Provides a drop-down selector built on RelativeLayout: a header row shows the current choice,
 * and a list container below it opens and closes. After XML inflation, init() finds the child
 * views and hides the list, and a tap on the header toggles it. setup() then fills the list and
 * sets the first shown text. Picking an item closes the list, updates the header text and reports
 * the choice to the listener. setup() must run after inflation, because it uses views that init()
 * looks up.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class ComboBox extends RelativeLayout {
    LinearLayout combo_box, list_container;
    NanumBarunGothicTextView cur_text;
    ListView listView;

    /**
     * Tracks whether list_container is showing; both the header tap and an item click keep it in
     * step with the container's visibility.
     */
    boolean show_list = false;

    private String listItems[];
    private ComboBoxItemClickListener conboboxItemClickListener = null;

    public ComboBox(Context context) {
        super(context);
    }

    public ComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComboBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * default_index must be a valid index into strs. For example, setup(1, {"A","B"}, l) shows "B"
     * in the header, and picking row 0 later reports (0, "A").
     */
    public void setup(int default_index, String[] strs, ComboBoxItemClickListener listener){
        cur_text.setText(strs[default_index]);

        conboboxItemClickListener = listener;

        listItems = strs;

        // ArrayAdapter with a single layout id needs combo_list_item to be a TextView, which it
        // fills with each string.
        ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.combo_list_item, listItems);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The flag is reset together with the visibility, so the next header tap opens the
                // list instead of trying to hide it again.
                show_list = false;
                list_container.setVisibility(INVISIBLE);
                cur_text.setText(listItems[position]);
                // The listener is optional; when it is null, an item click still updates the
                // header text.
                if(conboboxItemClickListener != null)
                    conboboxItemClickListener.onItemClick(position, listItems[position]);
            }
        });
    }

    /**
     * Each lookup tries the first id and falls back to its "2" variant, so at least one id from
     * each pair must exist in the inflated layout, or the calls below fail.
     */
    void init(){
        //시작
        combo_box = (LinearLayout)findViewById(R.id.combo_box);
        if(combo_box == null)
            combo_box = (LinearLayout)findViewById(R.id.combo_box2);

        list_container = (LinearLayout)findViewById(R.id.list_container);
        if(list_container == null)
            list_container = (LinearLayout)findViewById(R.id.list_container2);

        cur_text = (NanumBarunGothicTextView) findViewById(R.id.currentText);
        if(cur_text == null)
            cur_text = (NanumBarunGothicTextView) findViewById(R.id.currentText2);

        listView = (ListView) findViewById(R.id.combo_list);
        if(listView == null)
            listView = (ListView) findViewById(R.id.combo_list2);

        //기본 설정
        show_list = false;
        // INVISIBLE hides the list but keeps its space in the layout.
        list_container.setVisibility(INVISIBLE);

        //Event
        combo_box.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(show_list){
                    list_container.setVisibility(INVISIBLE);
                }else{
                    list_container.setVisibility(VISIBLE);
                }
                // The flag flips after the visibility change: a closed list (false) is shown and
                // the flag becomes true, and the next tap hides it again.
                show_list = !show_list;
            }
        });

    }

    /**
     * Child views only exist once inflation finishes, so init() runs here; a ComboBox created with
     * a constructor in code never calls init().
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    /**
     * Called after the list has closed and the header text has changed, with the row position and
     * its string.
     */
    public interface ComboBoxItemClickListener {
        public void onItemClick(int position, String name);
    }
}
