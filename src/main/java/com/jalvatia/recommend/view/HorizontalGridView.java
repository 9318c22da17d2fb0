/*
 * Lays out a vertical section of recommended apps. addTitleView appends a header row with the
 * column name, a divider and a clickable "more" label, and addGridView appends a row in which each
 * item becomes an equal-width HorizontalGridItemView card. Children appear in the order these
 * methods are called. Tapping a card opens RecommendAppDetailActivity with the item's package, URL
 * and any download percentage read from the card's button. Tapping the more label opens
 * RecommendMoreActivity with the title and the URL last passed to addGridView.
 */
package com.jalvatia.recommend.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatia.recommend.RecommendAppDetailActivity;
import com.jalvatia.recommend.RecommendMoreActivity;
import com.jalvatia.recommend.gsonobjects.RecommendAppItem;
import com.jalvatia.recommend.util.RecommendResources;
import com.jalvatia.recommend.util.RecommendUtils;

import java.util.List;

public class HorizontalGridView extends LinearLayout {

    Context mContext;
    private int mDefaultMargin;
    /**
     * Last URL given to addGridView; the more-label listener reads it at click time, so a later
     * addGridView call changes where an earlier header leads.
     */
    String mUrl;
    private float mDensity;
    /**
     * Shared by every card; its cast to HorizontalGridItemView holds because it is attached only
     * in addGridView.
     */
    private OnClickListener mDetailListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            RecommendAppItem appitem = ((HorizontalGridItemView) v)
                    .getItemInfor();
            // A card whose item is null opens nothing.
            if (appitem != null) {
                Intent intent = new Intent(mContext,
                        RecommendAppDetailActivity.class);
                intent.putExtra("package", appitem.getPackname());
                intent.putExtra("url", appitem.getUrl());
                // Button text "45%" gives progress 45, while text not ending in '%', a lone "%"
                // (an empty number) or a non-numeric prefix gives -1.
                String progress = ((HorizontalGridItemView) v).getDownloadText()
                        .getText().toString();
                int progressValue;
                if (progress.endsWith("%")) {
                    try {
                        progressValue = Integer.valueOf(progress.substring(0,
                                progress.length() - 1));
                    } catch (Exception e) {
                        progressValue = -1;
                    }
                } else {
                    progressValue = -1;
                }
                intent.putExtra("progress", progressValue);
                mContext.startActivity(intent);
            }
        }
    };

    public HorizontalGridView(Context context) {
        super(context);
        mContext = context;
        setOrientation(LinearLayout.VERTICAL);
        mDensity = mContext.getResources().getDisplayMetrics().density;
        // 6 dp in pixels, truncated; at density 1.5 it is 9 px. It serves as side and top padding
        // here and as the header margins.
        mDefaultMargin = (int) (6 * mDensity);
        setPadding(mDefaultMargin, mDefaultMargin, mDefaultMargin, 0);
    }

    /**
     * datas must not be null; an empty list adds an empty row, and each call puts all of its items
     * on one row.
     */
    public void addGridView(String url, List<RecommendAppItem> datas) {
        mUrl = url;
        LinearLayout linear = new LinearLayout(mContext);
        LayoutParams linearParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        linear.setLayoutParams(linearParams);
        linear.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < datas.size(); i++) {
            RecommendAppItem appItem = datas.get(i);
            LinearLayout item = new LinearLayout(mContext);
            // A width of 0 with weight 1 shares the row's space left after the 3 px side margins
            // equally, so four items each take a quarter of it.
            LayoutParams itemLayout = new LayoutParams(0,
                    LayoutParams.WRAP_CONTENT);
            itemLayout.weight = 1;
            itemLayout.setMargins(3, 0, 3, 0);
            item.setLayoutParams(itemLayout);
            HorizontalGridItemView v = new HorizontalGridItemView(mContext);
            v.setClickable(true);
            v.setOnClickListener(mDetailListener);
            v.init(appItem);
            item.addView(v);
            linear.addView(item);
        }
        addView(linear);

    }

    /**
     * titleName is final because the more-label listener captures it.
     */
    public void addTitleView(final String titleName) {
        RelativeLayout layout = new RelativeLayout(mContext);
        // The header height is DIMEN_DEFAULT_SUBTITLE_HEIGHT dp in pixels; the title gets the same
        // height so its vertically centred text sits in the row's middle.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, (int) (RecommendResources.DIMEN_DEFAULT_SUBTITLE_HEIGHT * mContext.getResources()
                        .getDisplayMetrics().density));
        layout.setLayoutParams(layoutParams);
        TextView mTitle = new TextView(mContext);
        mTitle.setId(mTitle.hashCode());
        LayoutParams titelLayout = new LayoutParams(
                LayoutParams.WRAP_CONTENT, (int) (RecommendResources.DIMEN_DEFAULT_SUBTITLE_HEIGHT * mContext.getResources()
                        .getDisplayMetrics().density));
        mTitle.setGravity(Gravity.CENTER_VERTICAL);
        mTitle.setText(titleName);
        mTitle.setTextSize(16);
        mTitle.setTextColor(RecommendResources.COLOR_TEXT_TOP);
        ShapeDrawable view = new ShapeDrawable(new RectShape());
        // A green bar of 4 by 16 dp is drawn left of the title; its bounds must be set because
        // setCompoundDrawables draws at them.
        view.setBounds(0, 0, (int) (4 * mDensity), (int) (16 * mDensity));
        view.getPaint().setColor(RecommendResources.COLOR_GREEN);
        mTitle.setCompoundDrawablePadding(4);
        mTitle.setCompoundDrawables(view, null, null, null);
        mTitle.setLayoutParams(titelLayout);
        layout.addView(mTitle);

        TextView mMore = new TextView(mContext);
        mMore.setId(mMore.hashCode());
        RelativeLayout.LayoutParams moreLayout = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mMore.setGravity(Gravity.CENTER_VERTICAL);
        mMore.setText("更多");
        mMore.setTextSize(14);
        mMore.setTextColor(RecommendResources.COLOR_TEXT_SECOND);
        Drawable arraw;
        // Screens under 240 dpi get one arrow image and 240 dpi and above the other; both are
        // sized to DIMEN_RIGHT_ARROW_WIDTH by DIMEN_RIGHT_ARROW_HEIGHT dp.
        if (getResources().getDisplayMetrics().densityDpi < 240) {
            arraw = RecommendUtils.getDrawable(mContext,
                    "jalvatia_rec_dpi_arrow.png");
        } else {
            arraw = RecommendUtils.getDrawable(mContext,
                    "jalvatia_rec_hdpi_arrow.png");
        }
        arraw.setBounds(0, 0, (int) (RecommendResources.DIMEN_RIGHT_ARROW_WIDTH * mDensity), (int) (RecommendResources.DIMEN_RIGHT_ARROW_HEIGHT * mDensity));
        mMore.setCompoundDrawablePadding(4);
        mMore.setCompoundDrawables(null, null, arraw, null);
        moreLayout.addRule(RelativeLayout.CENTER_VERTICAL);
        moreLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        moreLayout.setMargins(0, 0, mDefaultMargin, 0);
        mMore.setLayoutParams(moreLayout);
        mMore.setClickable(true);
        mMore.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, RecommendMoreActivity.class);
                intent.putExtra("url", mUrl);
                intent.putExtra("column_name", titleName);
                // NEW_TASK lets startActivity succeed when mContext is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });
        layout.addView(mMore);

        View dashLine = new View(mContext);
        RelativeLayout.LayoutParams dashLineParam = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 1);
        dashLine.setBackgroundColor(0xffd8d8d8);
        dashLineParam.addRule(RelativeLayout.CENTER_VERTICAL);
        // The divider is placed right of the title and left of the more label, so its MATCH_PARENT
        // width fills the gap between them; both labels need ids for these rules.
        dashLineParam.addRule(RelativeLayout.RIGHT_OF, mTitle.getId());
        dashLineParam.addRule(RelativeLayout.LEFT_OF, mMore.getId());
        dashLineParam.setMargins(mDefaultMargin, 0, mDefaultMargin, 0);
        dashLine.setLayoutParams(dashLineParam);
        layout.addView(dashLine);
        addView(layout);
    }
}
