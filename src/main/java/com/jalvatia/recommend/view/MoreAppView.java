/*
 * Full-screen page with a green title bar, holding a back icon and a title, above a
 * CustomAppListView that fills the rest and is exposed through getListView. Only the two-argument
 * constructor builds this; the one-argument one leaves the view empty and mContext unset. The back
 * icon finishes mContext as an Activity, so the context must be one.
 */
package com.jalvatia.recommend.view;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatia.recommend.util.RecommendResources;
import com.jalvatia.recommend.util.RecommendUtils;

public class MoreAppView extends LinearLayout {

    Context mContext;
    private float mDensity;
    private CustomAppListView mListView;

    /**
     * Called by the two-argument constructor through this(context); on its own it creates no
     * children.
     */
    public MoreAppView(Context context) {
        super(context);
    }

    public MoreAppView(Context context, String title) {
        this(context);
        // mContext and mDensity must be set before addTitleView runs, because it reads both.
        mContext = context;

        setBackgroundColor(RecommendResources.COLOR_BACKGROUND);
        mDensity = getResources().getDisplayMetrics().density;
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        // The title is added first, so the vertical layout places the list below it.
        addTitleView(title);
        // With MATCH_PARENT height after the title, the list takes the remaining vertical space.
        mListView = new CustomAppListView(mContext);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        params.setMargins(0, 8, 0, 8);
        mListView.setLayoutParams(params);
        addView(mListView);
    }

    private void addTitleView(String title) {
        RelativeLayout titleLayout = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, (int) (RecommendResources.DIMEN_DEFAULT_TITLE_HEIGHT * mContext.getResources()
                        .getDisplayMetrics().density));
        titleLayout.setBackgroundColor(RecommendResources.COLOR_GREEN);
        titleLayout.setLayoutParams(titleParams);
        titleLayout.setId(titleLayout.hashCode());
        addView(titleLayout);
        ImageView icon = new ImageView(mContext);
        icon.setId(icon.hashCode());
        // Back icon size comes from getDensitySize with the back button width and height and the
        // density.
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                RecommendUtils.getDensitySize(RecommendResources.DIMEN_BACK_BTN_WIDTH, mDensity),
                RecommendUtils.getDensitySize(RecommendResources.DIMEN_BACK_BTN_HEIGHT, mDensity));
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconParams.setMargins(0, 0, 0, 0);
        icon.setImageDrawable(RecommendUtils.getSelectorDrawable(mContext,
                "jalvatia_rec_hdpi_back.png", "jalvatia_rec_hdpi_back_click.png"));
        icon.setClickable(true);
        // Casts mContext to Activity on tap, so the view must be built with an Activity context or
        // the cast throws ClassCastException.
        icon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((Activity)mContext).finish();
            }
        });
        icon.setLayoutParams(iconParams);
        titleLayout.addView(icon);
        // The title text is positioned right of the view this call returns, so that view needs an
        // id for the rule to apply.
        View backWord = RecommendUtils.addBackWord(titleLayout, icon);

        TextView txtTitle = new TextView(mContext);
        RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        txtTitle.setText(title);
        txtTitle.setGravity(Gravity.CENTER);
        txtTitle.setTextColor(RecommendResources.COLOR_WHITE);
        txtTitle.setTextSize(RecommendResources.FONT_TITLE_SIZE);
        txtParams.addRule(RelativeLayout.RIGHT_OF, backWord.getId());
        txtParams.addRule(RelativeLayout.CENTER_VERTICAL);
        txtTitle.setLayoutParams(txtParams);
        titleLayout.addView(txtTitle);
    }

    public CustomAppListView getListView() {
        return mListView;
    }

}
