/*
 * Provides an image button that calls RecommendUtils.loadOriginalRecommend with the publisher id
 * when tapped and draws a numbered badge in its top-right corner. Either constructor runs
 * initialize, which loads and scales the bundled button and badge images and decides from a stored
 * day of year whether the badge shows; setupButton then installs the default image unless the
 * layout supplied one. onClick reads the publisher id from the manifest if none was set, hides the
 * badge and records today, so the badge stays hidden until the day changes.
 */
package com.jalvatia.ads;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.jalvatia.exception.PBException;
import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.util.PBLog;
import com.jalvatia.util.PreferenceStore;
import com.jalvatia.util.StorageUtil;

import java.util.Calendar;

public class RecommendButton extends ImageButton
  implements View.OnClickListener
{
  private static final String logTag = RecommendButton.class.getSimpleName();
  /**
   * Shared by every instance of this class and separate from the offer wall button's copy: "-1"
   * means no digit has been chosen yet.
   */
  private static String badgeText = "-1";
  private Activity activity;
  private Drawable buttonDrawable;
  private Bitmap badgeIcon;
  private Rect badgeRect;
  private DisplayMetrics displayMetrics;
  /**
   * Set from the layout's android:src or any setImage call; setupButton skips the default image
   * when it is true.
   */
  private boolean hasCustomImage = false;
  private Paint paint;
  /**
   * Both paddings are replaced in initialize with half the scaled badge size.
   */
  private int paddingTop = 10;
  private int paddingRight = 10;
  private String placementId;
  private String publisherId;
  private boolean showBadge;
  private float scale = 0.9F;
  private int textSizeDp = 16;

  /**
   * The publisher id may be empty here, in which case the first click reads it from the manifest.
   */
  public RecommendButton(Activity activity, String publisherId, String placementId)
    throws PBException
  {
    super(activity);
    this.publisherId = publisherId;
    initialize(activity, placementId);
    setupButton();
  }

  public RecommendButton(Context context, AttributeSet attrs)
    throws Exception
  {
    this(context, attrs, 0);
  }

  /**
   * Layout constructor: requires an Activity (error 2008), and placementID stays null if reading
   * the attribute throws.
   */
  public RecommendButton(Context context, AttributeSet attrs, int defStyle)
    throws Exception
  {
    super(context, attrs, defStyle);
    if (!(context instanceof Activity))
      throw new PBException(2008, "context is not type of Activity.");
    String placementId = null;
    try
    {
      placementId = StorageUtil.getAttributeString("placementID", context, attrs, false);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    initialize((Activity)context, placementId);
    // Checked after initialize and before setupButton, so a layout image takes precedence over the
    // default one.
    this.hasCustomImage = hasSrcAttribute(attrs);
    setupButton();
  }

  /**
   * Truncates the scaled value; 16 dp at density 2.0 gives 32 px.
   */
  private int dpToPx(int dp)
  {
    return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.displayMetrics);
  }

  private Drawable scaleDrawable(Bitmap bitmap, int width, int height)
  {
    return resizeBitmap(bitmap, width, height);
  }

  private void setupButton()
  {
    if ((!this.hasCustomImage) && (this.buttonDrawable != null))
    {
      setScaleType(ImageView.ScaleType.FIT_CENTER);
      setImageDrawable(this.buttonDrawable);
    }
    setBackgroundColor(Color.TRANSPARENT);
  }

  /**
   * displayMetrics must be set before dpToPx runs, and the badge bitmap must exist before the
   * paddings are taken from it.
   */
  private void initialize(Activity activity, String placementId)
    throws PBException
  {
    this.activity = activity;
    this.paint = new Paint();
    this.displayMetrics = activity.getResources().getDisplayMetrics();
    this.placementId = placementId;
    this.buttonDrawable = StorageUtil.loadDrawable(activity, "jalvatia_recommended.png");
    // Assumes a BitmapDrawable and resizes it to 99 by 100 dp.
    this.buttonDrawable = scaleDrawable(((BitmapDrawable)this.buttonDrawable).getBitmap(), dpToPx(99), dpToPx(100));
    this.badgeIcon = ((BitmapDrawable)StorageUtil.loadDrawable(activity, "jalvatia_icon_new.png")).getBitmap();
    this.badgeIcon = ((BitmapDrawable)scaleDrawable(this.badgeIcon, dpToPx(20), dpToPx(20))).getBitmap();
    // The badge overhangs the image corner by half its size; a 40 px badge gives 20 px paddings.
    this.paddingRight = (this.badgeIcon.getWidth() / 2);
    this.paddingTop = (this.badgeIcon.getHeight() / 2);
    setPadding(0, this.paddingTop, this.paddingRight, 0);
    // Hidden when a click was already recorded for today's day of year.
    this.showBadge = !isShownToday();
    invalidate();
    setOnClickListener(this);
  }

  // Reads the publisher id from the application's manifest meta-data.
  private void loadPublisherId(Context context)
  {
    try
    {
      // A missing meta-data bundle throws and is caught below, but a missing key returns null and
      // leaves the id null.
      this.publisherId = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("chukong_publisherid");
      PBLog.d(logTag, "publisherid:" + this.publisherId);
    }
    catch (Exception e)
    {
      this.publisherId = "";
      PBLog.d(logTag, "get publisherID from AndroidManifest.xml failed:" + e.getMessage());
    }
  }

  // True when the layout sets its own android:src other than the default button drawables.
  private boolean hasSrcAttribute(AttributeSet attrs)
  {
    boolean hasSrc = false;
    if (attrs != null)
    {
      TypedArray typedArray = getResources().obtainAttributes(attrs, new int[] { android.R.attr.src });
      if (typedArray != null)
      {
        if (typedArray.length() == 0)
        {
          typedArray.recycle();
        }
        else
        {
          // An absent value falls back to btn_default, so it and btn_default_small both count as
          // no custom image.
          int resId = typedArray.getResourceId(0, android.R.drawable.btn_default);
          if ((resId == android.R.drawable.btn_default) || (resId == android.R.drawable.btn_default_small))
          {
            typedArray.recycle();
          }
          else
          {
            typedArray.recycle();
            hasSrc = true;
          }
        }
      }
    }
    return hasSrc;
  }

  /**
   * Each axis is scaled separately, so a 60 by 40 bitmap aimed at 30 by 30 px is scaled by 0.5 and
   * 0.75.
   */
  private static Drawable resizeBitmap(Bitmap bitmap, int width, int height)
  {
    int sourceWidth = bitmap.getWidth();
    int sourceHeight = bitmap.getHeight();
    Matrix matrix = new Matrix();
    matrix.postScale((float)width / sourceWidth, (float)height / sourceHeight);
    return new BitmapDrawable(Bitmap.createBitmap(bitmap, 0, 0, sourceWidth, sourceHeight, matrix, true));
  }

  // Compares the stored day of year with today.
  private boolean isShownToday()
  {
    int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    // Uses its own preference key, so this badge and the offer wall badge are cleared
    // independently.
    return new PreferenceStore(this.activity).getInt("today-recommend", 0) == today;
  }

  private void markShownToday()
  {
    int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    new PreferenceStore(this.activity).putInt("today-recommend", today);
  }

  @Override
  public void onClick(View view)
  {
    // An id given to the constructor or setPublisherID is kept; only a null or empty one triggers
    // the manifest lookup, which repeats on each click while it stays empty.
    if (TextUtils.isEmpty(this.publisherId))
      loadPublisherId(this.activity);
    RecommendUtils.loadOriginalRecommend(getContext(), this.publisherId, null);
    // The badge is cleared and today recorded right after the call, whatever it did.
    this.showBadge = false;
    badgeText = "-1";
    markShownToday();
    invalidate();
  }

  @Override
  public void onDetachedFromWindow()
  {
    PBLog.d(logTag, "onDetachFromWindow");
    // Nothing is released on detach; only the log entry is added.
    super.onDetachedFromWindow();
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    // 按钮只有图：自带的图上写字
    if (getDrawable() == this.buttonDrawable)
    {
      this.paint.setColor(Color.WHITE);
      this.paint.setTextAlign(Paint.Align.CENTER);
      this.paint.setTextSize(dpToPx(this.textSizeDp));
      this.paint.setAntiAlias(true);
      // Centred horizontally, with the baseline midway down the area below the top padding; 150 px
      // height and 15 px padding give 82.
      canvas.drawText("精品推荐", getWidth() / 2, (getHeight() + this.paddingTop) / 2, this.paint);
    }
    int width = getWidth();
    // Spans twice each padding from the top-right corner, about the badge's size, one pixel short
    // when the badge size is odd.
    this.badgeRect = new Rect(width - 2 * this.paddingRight, 0, width, 2 * this.paddingTop);
    if ((!this.showBadge) || (this.badgeIcon == null) || (this.badgeRect == null) || (canvas == null) || (this.badgeIcon.isRecycled()))
      return;
    Rect iconRect = new Rect(0, 0, this.badgeIcon.getWidth(), this.badgeIcon.getHeight());
    canvas.drawBitmap(this.badgeIcon, iconRect, this.badgeRect, this.paint);
    this.paint.setColor(Color.WHITE);
    this.paint.setTextAlign(Paint.Align.LEFT);
    this.paint.setTextSize(dpToPx(this.textSizeDp));
    this.paint.setAntiAlias(true);
    // Pick a random digit from 1 to 9 for the badge until it is reset by a click.
    if ("-1".equals(badgeText))
    {
      // Gives 0 to 9; 0 is turned into 1 below, so 1 has twice the chance of each other digit.
      int digit = (int)(10.0D * Math.random());
      badgeText = String.valueOf(digit);
      if (badgeText.equals("0"))
        badgeText = "1";
    }
    float[] widths = new float[1];
    this.paint.getTextWidths(badgeText, widths);
    // Centres the digit: left 120, a 30 px badge and a 10 px digit give x = 130.
    float x = this.badgeRect.left + this.badgeIcon.getWidth() / 2 - 0.5F * widths[0];
    float halfIconHeight = this.badgeIcon.getHeight() / 2;
    float halfTextWidth = 0.5F * widths[0];
    // Baseline at half the digit width plus half the badge height, 20 px for a 10 px digit on a 30
    // px badge.
    canvas.drawText(badgeText, x, halfTextWidth + halfIconHeight, this.paint);
  }

  @Override
  public void setImageBitmap(Bitmap bm)
  {
    super.setImageBitmap(bm);
    // Every setImage override sets the flag, including setupButton's own setImageDrawable call.
    this.hasCustomImage = true;
  }

  @Override
  public void setImageDrawable(Drawable drawable)
  {
    super.setImageDrawable(drawable);
    this.hasCustomImage = true;
  }

  @Override
  public void setImageResource(int resId)
  {
    super.setImageResource(resId);
    this.hasCustomImage = true;
  }

  @Override
  public void setImageState(int[] state, boolean merge)
  {
    super.setImageState(state, merge);
    this.hasCustomImage = true;
  }

  @Override
  public void setImageURI(Uri uri)
  {
    super.setImageURI(uri);
    this.hasCustomImage = true;
  }

  public void setPublisherID(String publisherId)
  {
    // Takes effect on the next click; an empty value makes that click read the manifest.
    this.publisherId = publisherId;
  }

  public void setScale(float scale)
    throws PBException
  {
    // Only values above 0.5 up to 1.0 pass: 0.5 throws error 2007, 1.0 is kept.
    if ((scale <= 0.5D) || (scale > 1.0D))
      throw new PBException(2007, "Parameter \"scale\" is out of bound,must between 0.5 and 1.0.");
    this.scale = scale;
  }
}
