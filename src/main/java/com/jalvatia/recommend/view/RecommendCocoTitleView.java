/*
 * Builds a fixed title bar: a green strip with a back icon on the left that finishes the hosting
 * Activity, and a centred group made of a logo image followed by a fixed caption with a short
 * white bar before it. Everything is built in the constructor through addTitleView, which uses the
 * density to convert dp sizes and densityDpi to pick the logo image. No public method changes the
 * bar afterwards.
 */
package com.jalvatia.recommend.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatia.recommend.util.RecommendResources;
import com.jalvatia.recommend.util.RecommendUtils;

public class RecommendCocoTitleView extends LinearLayout {
    Context mContext;
    private float mDensity;
    /**
     * Screen densityDpi, read once to choose between the two logo images.
     */
    private int mDpi;
    private int mDefaultMargin;

    public RecommendCocoTitleView(Context context) {
        super(context);
        mContext = context;

        mDensity = getResources().getDisplayMetrics().density;
        mDpi = getResources().getDisplayMetrics().densityDpi;
        // 6 dp in pixels, truncated; at density 3.0 it is 18 px and becomes the back icon's left
        // margin.
        mDefaultMargin = (int) (6 * mDensity);
        setOrientation(VERTICAL);
        addTitleView();
    }

    /**
     * The bar's RelativeLayout is added to this vertical LinearLayout before its children are
     * built; its height is DIMEN_DEFAULT_TITLE_HEIGHT dp in pixels.
     */
    private void addTitleView() {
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
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                RecommendUtils.getDensitySize(RecommendResources.DIMEN_BACK_BTN_WIDTH, mDensity),
                RecommendUtils.getDensitySize(RecommendResources.DIMEN_BACK_BTN_HEIGHT, mDensity));
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconParams.setMargins(mDefaultMargin, 0, 0, 0);
        icon.setImageDrawable(RecommendUtils.getSelectorDrawable(mContext,
                "jalvatia_rec_hdpi_back.png", "jalvatia_rec_hdpi_back_click.png"));
        // CENTER_INSIDE keeps the selector image inside the icon's box without enlarging it.
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setClickable(true);
        // Casts mContext to Activity on tap, which works only when the view was built with an
        // Activity context.
        icon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((Activity)mContext).finish();
            }
        });
        icon.setLayoutParams(iconParams);
        titleLayout.addView(icon);
        // The returned view is not used here because nothing in this bar is positioned against it.
        RecommendUtils.addBackWord(titleLayout, icon);
        // This wrapper is centred in the whole bar, so the logo and caption sit in the middle as a
        // unit, independent of the back icon.
        RelativeLayout rm = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams compoutL = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        compoutL.addRule(RelativeLayout.CENTER_IN_PARENT);
        rm.setLayoutParams(compoutL);
        ImageView coco = new ImageView(mContext);
        coco.setId(coco.hashCode());
        RelativeLayout.LayoutParams imageL = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageL.addRule(RelativeLayout.CENTER_VERTICAL);
        coco.setLayoutParams(imageL);
        coco.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Above 240 dpi the first image is used, and at 240 or below the second; for example, 480
        // dpi picks the first and 240 dpi the second.
        if (mDpi > 240) {
            coco.setImageDrawable(RecommendUtils.getDrawable(mContext,
                    "jalvatia_rec_coco1.png"));
        } else {
            coco.setImageDrawable(RecommendUtils.getDrawable(mContext,
                    "jalvatia_rec_coco.png"));
        }
        rm.addView(coco);

        TextView txtTitle = new TextView(mContext);
        RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        txtTitle.setText("精品推荐");
        txtTitle.setGravity(Gravity.CENTER);
        txtTitle.setTextColor(RecommendResources.COLOR_WHITE);
        txtTitle.setTextSize(RecommendResources.FONT_TITLE_SIZE);
        ShapeDrawable view = new ShapeDrawable(new RectShape());
        // A white bar of 2 by 18 dp is drawn left of the caption; its bounds are needed because
        // setCompoundDrawables draws at them.
        view.setBounds(0, 0, (int) (2 * mDensity), (int) (18 * mDensity));
        view.getPaint().setColor(RecommendResources.COLOR_WHITE);
        txtTitle.setCompoundDrawablePadding(4);
        txtTitle.setCompoundDrawables(view, null, null, null);
        txtParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // Places the caption right of the logo, which relies on the id given to the logo above.
        txtParams.addRule(RelativeLayout.RIGHT_OF, coco.getId());
        txtParams.setMargins(4, 0, 0, 0);
        txtTitle.setLayoutParams(txtParams);
        rm.addView(txtTitle);
        titleLayout.addView(rm);
    }
}
