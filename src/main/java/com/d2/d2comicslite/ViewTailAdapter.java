/*
 * Shows a list of Comic entries as tiles and opens the detail screen when one is tapped.
 * onBindViewHolder fills each tile's title, age badge and premium tag, and starts the thumbnail
 * download. It stores the bound Comic as the tile's view tag, and the click listener set up once
 * in ViewHolder reads it back, so a recycled tile always opens the comic it currently shows.
 */
package com.d2.d2comicslite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ViewTailAdapter extends RecyclerView.Adapter<ViewTailAdapter.ViewHolder> {
    /**
     * The list is kept by reference, so the position passed to onBindViewHolder and getItemCount
     * both read this same list.
     */
    private List<Comic> items;
    public ViewTailAdapter(List<Comic> itemsData) {
        this.items = itemsData;
    }

    // 새로운 뷰 생성
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 새로운 view 생성
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_tail_item, null);
        ViewHolder viewHolder = new ViewHolder(itemLayoutView);
        return viewHolder;
    }

    // View의 콘텐츠 대체
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Comic item = items.get(position);
        // The click listener in ViewHolder reads this tag instead of holding its own Comic, so
        // rebinding a recycled holder is enough to retarget the click.
        viewHolder.itemView.setTag(item);
        viewHolder.txtViewTitle.setText(item.comicTitle);

        // Ages of 19 and up get the 19 badge, 15 to 18 the 15 badge, and anything lower hides it;
        // for example, age 17 shows tag_age15.
        if (item.age >= 15) {
            viewHolder.tag15.setVisibility(View.VISIBLE);

            //15/19 이미지 체크
            if(item.age >= 19) {
                viewHolder.tag15.setImageResource(R.drawable.tag_age19);
            } else {
                viewHolder.tag15.setImageResource(R.drawable.tag_age15);
            }

        } else {
            // The value 4 is View.INVISIBLE, which hides the badge but keeps its space. It must be
            // set in both branches because a recycled holder may still show the badge from an
            // earlier item.
            viewHolder.tag15.setVisibility(4);
        }

        if (item.worldFlag) {
            viewHolder.tagPremium.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tagPremium.setVisibility(4);
        }

        //request image
        Handler handler = new Handler();
        // The thumbnail is requested with the ImageView's current width and height, which can
        // still be 0 if the view has not been laid out yet.
        DownloadManager.doDownload2(handler, item.thumbnailB, viewHolder.imageView, viewHolder.imageView.getWidth(), viewHolder.imageView.getHeight(), true);
    }

    // item data size return
    @Override
    public int getItemCount() {
        return items.size();
    }

    // custom ViewHolder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtViewTitle;
        public ImageView imageView;
        public ImageView tagPremium;
        public ImageView tag15;

        public ViewHolder(View itemLayoutView) { // itemLayoutView == view_tail_item.xml 의 최상위 View 호출 링크
            super(itemLayoutView);
            txtViewTitle = (TextView) itemLayoutView.findViewById(R.id.item_title);
            imageView = (ImageView) itemLayoutView.findViewById(R.id.recommed_image);
            tagPremium  = (ImageView) itemLayoutView.findViewById(R.id.tagPremium);
            tag15  = (ImageView) itemLayoutView.findViewById(R.id.tag15);

            // The listener is attached once per holder, and the item is read from the tag at click
            // time.
            itemLayoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Comic comicItem = (Comic)v.getTag();
                    ((D2App)v.getContext().getApplicationContext()).contentId = comicItem.index;
                    Intent intent = new Intent(v.getContext(), DetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("contentId",  comicItem.index);
                    bundle.putInt("contentsType", comicItem.type);
                    intent.putExtras(bundle);
                    v.getContext().startActivity(intent);
                    // The cast needs the tile's context to be an Activity. The current activity is
                    // finished after the slide transition, so Back does not return to this list.
                    Activity activity = (Activity) v.getContext();
                    activity.overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
                    activity.finish();
                }
            });
        }


    }
}
