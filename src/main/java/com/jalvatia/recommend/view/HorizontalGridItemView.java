/*
 * Builds one card for a recommended app as a RelativeLayout whose children are stacked top to
 * bottom by BELOW rules: icon, a dashed divider, the name, a row with size and download count, the
 * download button and a bottom spacer. The constructor only sets the card's size, background and
 * clickability. init must run before the child views exist, and each setter below does nothing
 * until then because it checks its child for null. The download button passes its clicks, together
 * with the card's item, to RecommendUtils.downloadClickProgress, while clicks on the card itself
 * go to whatever listener the parent installs.
 */
package com.jalvatia.recommend.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatia.recommend.gsonobjects.RecommendAppItem;
import com.jalvatia.recommend.util.RecommendDownloadViewUtil;
import com.jalvatia.recommend.util.RecommendResources;
import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.recommend.util.VolleyRequestQueue;

public class HorizontalGridItemView extends RelativeLayout {

    /**
     * Item currently shown; set by init or setItemInfor and read by the download click listener
     * and by getItemInfor.
     */
    RecommendAppItem mItemInfor;
    Context mContext;
    /**
     * Intent built by RecommendUtils.getStartIntent for the item's package and handed to
     * initdownloadText when the button's first label is chosen.
     */
    private Intent mStartIntent;
    /**
     * Text size derived once from the screen densityDpi and applied to the size and count labels.
     */
    private int mThirdFontSize;
    private NetworkImageView mIcon;
    private TextView mName;
    private TextView mSize;
    private TextView mDlCount;
    private TextView mDownload;
    /**
     * Display density used to turn dp values into pixels; for example, 8 dp at density 2.0 becomes
     * 16 px.
     */
    private float mDensity;
    /**
     * Only ever attached to mDownload, so the view it receives is always that TextView and the
     * cast holds.
     */
    private OnClickListener mDownloadClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            RecommendUtils.downloadClickProgress(mContext, (TextView) v,
                    mItemInfor);
        }
    };

    public HorizontalGridItemView(Context context) {
        super(context);
        mContext = context;
        mThirdFontSize = RecommendUtils.getThirdFontSize(getResources()
                .getDisplayMetrics().densityDpi);
        mDensity = getResources().getDisplayMetrics().density;
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        setBackgroundDrawable(RecommendUtils.getNinePatchDrawable(mContext,
                "jalvatia_rec_card_bg.9.png"));
        // Screens at 400 dpi or more get the 400 dpi normal image, lower ones the regular card
        // image, and both use the same pressed image; for example, 480 dpi takes the first branch
        // and 320 dpi the second.
        if (getResources().getDisplayMetrics().densityDpi >= 400) {
            setBackgroundDrawable(RecommendUtils
                    .getNinePatchSelectorDrawable(
                            mContext,
                            RecommendUtils.getNinePatchDrawable(mContext,
                                    "jalvatia_rec_card_bg_400dpi.9.png"),
                            RecommendUtils
                                    .getNinePatchDrawable(
                                            mContext,
                                            "jalvatia_rec_card_bg_400dpi_click.9.png")));
        } else {
            setBackgroundDrawable(RecommendUtils
                    .getNinePatchSelectorDrawable(
                            mContext,
                            RecommendUtils.getNinePatchDrawable(mContext,
                                    "jalvatia_rec_card_bg.9.png"),
                            RecommendUtils
                                    .getNinePatchDrawable(
                                            mContext,
                                            "jalvatia_rec_card_bg_400dpi_click.9.png")));
        }

        // Makes the whole card pressable, so the selector background can show its pressed state
        // and the parent's click listener fires.
        setClickable(true);
    }

    /**
     * Lets the parent read the button's current label, for example to parse a percentage progress
     * from it.
     */
    public TextView getDownloadText() {
        return mDownload;
    }

    public RecommendAppItem getItemInfor() {
        return mItemInfor;
    }

    /**
     * Replaces only the item reference; the labels, icon and button tag keep the values that init
     * wrote.
     */
    public void setItemInfor(RecommendAppItem appItem) {
        mItemInfor = appItem;
    }

    /**
     * Creates every child from appItem and adds it in layout order; each call adds a new set of
     * children alongside any already present.
     */
    public void init(RecommendAppItem appItem) {
        // ------------appicon-----------------
        mItemInfor = appItem;
        mIcon = new NetworkImageView(mContext);
        // RelativeLayout rules refer to siblings by id, so each view that another is positioned
        // against gets an id, here taken from its hash code.
        mIcon.setId(mIcon.hashCode());
        // Square icon whose side is DIMEN_APP_ICON_SIZE dp converted to pixels and truncated to an
        // int.
        LayoutParams layoutParams = new LayoutParams((int) (RecommendResources.DIMEN_APP_ICON_SIZE * mDensity),
                (int) (RecommendResources.DIMEN_APP_ICON_SIZE * mDensity));
        // Default image set before the URL is passed to setImageUrl with the shared Volley image
        // loader.
        mIcon.setImageDrawable(RecommendUtils.getDrawable(mContext,
                "jalvatia_rec_icon_default.png"));
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.setMargins(0, (int) (8 * mDensity), 0, 0);
        mIcon.setLayoutParams(layoutParams);
        mIcon.setImageUrl(appItem.getIcon(),
                VolleyRequestQueue.getImageLoader(mContext));
        addView(mIcon);
        // ------------dash line-----------------
        View dashLineFirst = new View(mContext);
        dashLineFirst.setId(dashLineFirst.hashCode());
        LayoutParams iconParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, 1);
        // One-pixel-high divider whose drawable comes from RecommendUtils.genDashLine in light
        // grey; it sits 8 dp below the icon.
        dashLineFirst.setBackgroundDrawable(RecommendUtils.genDashLine(
                0xffd8d8d8, 1, 6, 3));
        iconParams.addRule(RelativeLayout.BELOW, mIcon.getId());
        iconParams.setMargins(0, (int) (8 * mDensity), 0, 0);
        dashLineFirst.setLayoutParams(iconParams);
        addView(dashLineFirst);
        // ------------app name-----------------
        mName = new TextView(mContext);
        mName.setId(mName.hashCode());
        LayoutParams nameParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mName.setText(appItem.getName());
        mName.setTextColor(RecommendResources.COLOR_TEXT_TOP);
        mName.setTextSize(14);
        nameParams.addRule(RelativeLayout.BELOW, dashLineFirst.getId());
        nameParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        nameParams.setMargins(0, 8, 0, 0);
        mName.setLayoutParams(nameParams);
        // A single line with an end ellipsis keeps long names from widening the card or adding
        // lines.
        mName.setSingleLine();
        mName.setEllipsize(TextUtils.TruncateAt.END);
        addView(mName);
        // ------------app size & count-----------------
        RelativeLayout linearLayout = new RelativeLayout(mContext);
        linearLayout.setId(linearLayout.hashCode());
        LayoutParams linearParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        linearParams.addRule(RelativeLayout.BELOW, mName.getId());
        linearLayout.setLayoutParams(linearParams);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        mSize = new TextView(mContext);
        mSize.setId(mSize.hashCode());
        LayoutParams sizeParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mSize.setText(RecommendUtils.getAppSize(appItem.getSize()));
        mSize.setTextColor(RecommendResources.COLOR_TEXT_SECOND);
        mSize.setTextSize(mThirdFontSize);
        // A bar 2 px wide and 12 dp high, drawn right of the size text, separates it from the
        // count.
        ShapeDrawable view = new ShapeDrawable(new RectShape());
        // setCompoundDrawables draws at the drawable's own bounds, so they must be set before it
        // is attached or the bar has zero size.
        view.setBounds(0, 0, 2, (int) (12 * mDensity));
        view.getPaint().setColor(0xffd8d8d8);

        sizeParams.setMargins(4, 0, 0, 0);
        mSize.setLayoutParams(sizeParams);
        mSize.setCompoundDrawablePadding(4);
        mSize.setCompoundDrawables(null, null, view, null);
        linearLayout.addView(mSize);

        mDlCount = new TextView(mContext);
        mDlCount.setId(mDlCount.hashCode());
        LayoutParams countParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Count text is the item's number followed by a fixed suffix; setCount rebuilds it the
        // same way.
        mDlCount.setText(appItem.getNum() + "次下载");
        mDlCount.setTextColor(RecommendResources.COLOR_TEXT_SECOND);
        mDlCount.setTextSize(mThirdFontSize);
        // Placed right of the size label and aligned to its top, so the two read as one line.
        countParams.addRule(RelativeLayout.RIGHT_OF, mSize.getId());
        countParams.addRule(RelativeLayout.ALIGN_TOP, mSize.getId());
        countParams.setMargins(4, 0, 4, 0);
        mDlCount.setLayoutParams(countParams);
        mDlCount.setSingleLine(true);
        mDlCount.setEllipsize(TextUtils.TruncateAt.END);
        linearLayout.addView(mDlCount);
        addView(linearLayout);
        // ----------- download button -----------
        mDownload = new TextView(mContext);
        mDownload.setId(mDownload.hashCode());
        // The button's size comes from RecommendUtils.getBtnWidth and getBtnHeight rather than
        // from its text.
        LayoutParams btnLayout = new LayoutParams(
                RecommendUtils.getBtnWidth(mContext),
                RecommendUtils.getBtnHeight(mContext));
        mDownload.setBackgroundDrawable(RecommendUtils.getSelectorDrawable(
                mContext, "jalvatia_rec_download.9.png",
                "jalvatia_rec_download_click.9.png"));
        mDownload.setText("下载");
        mDownload.setGravity(Gravity.CENTER);

        mDownload.setTextColor(RecommendResources.COLOR_WHITE);
        mDownload.setTextSize(14);
        btnLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        btnLayout.addRule(RelativeLayout.BELOW, linearLayout.getId());
        btnLayout.setMargins(0, 0, 0, 0);
        mDownload.setLayoutParams(btnLayout);
        mDownload.setClickable(true);
        mDownload.setTag(appItem.getPackname());

        mStartIntent = RecommendUtils.getStartIntent(mContext,
                appItem.getPackname());
        // Runs after the fixed label is set, so any label initdownloadText writes from the start
        // intent and download URL replaces it.
        RecommendDownloadViewUtil.initdownloadText(mContext, mStartIntent,
                mDownload, appItem.getDownurl());
        mDownload.setOnClickListener(mDownloadClickListener);
        addView(mDownload);
        // ------------bottom spacer-----------------
        View dashLineSecond = new View(mContext);
        LayoutParams spacerParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, 1);
        spacerParams.addRule(RelativeLayout.BELOW, mDownload.getId());
        spacerParams.setMargins(0, (int) (8 * mDensity), 0, 0);
        dashLineSecond.setLayoutParams(spacerParams);
        addView(dashLineSecond);

    }

    /**
     * Like the other setters, does nothing before init has created the label.
     */
    public void setCount(String count) {
        if (mDlCount != null) {
            mDlCount.setText(count + "次下载");
        }
    }

    public void setDownloadText(String downText) {
        if (mDownload != null) {
            mDownload.setText(downText);
        }
    }

    public void setIcon(String imagePath) {
        if (mIcon != null) {
            mIcon.setImageUrl(imagePath,
                    VolleyRequestQueue.getImageLoader(mContext));
        }
    }

    public void setName(String name) {
        if (mName != null) {
            mName.setText(name);
        }
    }

    /**
     * Formats the size with RecommendUtils.getAppSize, the same way init does.
     */
    public void setSize(int Size) {
        if (mSize != null) {
            mSize.setText(RecommendUtils.getAppSize(Size));
        }
    }
}
