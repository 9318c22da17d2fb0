package com.jalvatia.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
  private static String badgeText = "-1";
  private Activity activity;
  private Drawable buttonDrawable;
  private Bitmap badgeIcon;
  private Rect badgeRect;
  private DisplayMetrics displayMetrics;
  private boolean hasCustomImage = false;
  private Paint paint;
  private int paddingTop = 10;
  private int paddingRight = 10;
  private String placementId;
  private String publisherId;
  private boolean showBadge;
  private float scale = 0.9F;
  private int textSizeDp = 16;

  public RecommendButton(Activity paramActivity, String paramString1, String paramString2)
    throws PBException
  {
    super(paramActivity);
    this.publisherId = paramString1;
    initialize(paramActivity, paramString2);
    setupButton();
  }

  public RecommendButton(Context paramContext, AttributeSet paramAttributeSet)
    throws Exception
  {
    this(paramContext, paramAttributeSet, 0);
  }

  public RecommendButton(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
    throws Exception
  {
    super(paramContext, paramAttributeSet, paramInt);
    if (!(paramContext instanceof Activity))
      throw new PBException(2008, "context is not type of Activity.");
    String str = null;
    try
    {
      str = StorageUtil.getAttributeString("placementID", paramContext, paramAttributeSet, false);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    initialize((Activity)paramContext, str);
    this.hasCustomImage = hasSrcAttribute(paramAttributeSet);
    setupButton();
  }

  private int dpToPx(int paramInt)
  {
    return (int)TypedValue.applyDimension(1, paramInt, this.displayMetrics);
  }

  private Drawable scaleDrawable(Bitmap paramBitmap, int paramInt1, int paramInt2)
  {
    int i = getResources().getDisplayMetrics().densityDpi;
    return resizeBitmap(paramBitmap, paramInt1, paramInt2);
  }

  private void setupButton()
  {
    if ((!this.hasCustomImage) && (this.buttonDrawable != null))
    {
      setScaleType(ImageView.ScaleType.FIT_CENTER);
      setImageDrawable(this.buttonDrawable);
    }
    setBackgroundColor(0);
  }

  private void initialize(Activity paramActivity, String paramString)
    throws PBException
  {
    this.activity = paramActivity;
    this.paint = new Paint();
    this.displayMetrics = paramActivity.getResources().getDisplayMetrics();
    this.placementId = paramString;
    this.buttonDrawable = StorageUtil.loadDrawable(paramActivity, "jalvatia_recommended.png");
    this.buttonDrawable = scaleDrawable(((BitmapDrawable)this.buttonDrawable).getBitmap(), dpToPx(99), dpToPx(100));
    this.badgeIcon = ((BitmapDrawable)StorageUtil.loadDrawable(paramActivity, "jalvatia_icon_new.png")).getBitmap();
    this.badgeIcon = ((BitmapDrawable)scaleDrawable(this.badgeIcon, dpToPx(20), dpToPx(20))).getBitmap();
    this.paddingRight = (this.badgeIcon.getWidth() / 2);
    this.paddingTop = (this.badgeIcon.getHeight() / 2);
    setPadding(0, this.paddingTop, this.paddingRight, 0);
    boolean bool = !isShownToday();
    this.showBadge = bool;
    invalidate();
    setOnClickListener(this);
  }

  // Reads the publisher id from the application's manifest meta-data.
  private void loadPublisherId(Context paramContext)
  {
    try
    {
      this.publisherId = paramContext.getPackageManager().getApplicationInfo(paramContext.getPackageName(), 128).metaData.getString("chukong_publisherid");
      PBLog.d(logTag, "publisherid:" + this.publisherId);
    }
    catch (Exception localException)
    {
      this.publisherId = "";
      PBLog.d(logTag, "get publisherID from AndroidManifest.xml failed:" + localException.getMessage());
    }
  }

  // True when the layout sets its own android:src other than the default button drawables.
  private boolean hasSrcAttribute(AttributeSet paramAttributeSet)
  {
    boolean bool1 = false;
    if (paramAttributeSet != null)
    {
      TypedArray localTypedArray = getResources().obtainAttributes(paramAttributeSet, new int[] { android.R.attr.src });
      if (localTypedArray != null)
      {
        if (localTypedArray.length() == 0)
        {
          localTypedArray.recycle();
        }
        else
        {
          int i = localTypedArray.getResourceId(0, android.R.drawable.btn_default);
          if ((i == android.R.drawable.btn_default) || (i == android.R.drawable.btn_default_small))
          {
            localTypedArray.recycle();
          }
          else
          {
            localTypedArray.recycle();
            bool1 = true;
          }
        }
      }
    }
    return bool1;
  }

  private static Drawable resizeBitmap(Bitmap paramBitmap, int paramInt1, int paramInt2)
  {
    int i = paramBitmap.getWidth();
    int j = paramBitmap.getHeight();
    Matrix localMatrix = new Matrix();
    localMatrix.postScale((float)paramInt1 / i, (float)paramInt2 / j);
    Bitmap localBitmap = Bitmap.createBitmap(paramBitmap, 0, 0, i, j, localMatrix, true);
    return new BitmapDrawable(localBitmap);
  }

  // Compares the stored day of year with today.
  private boolean isShownToday()
  {
    int i = Calendar.getInstance().get(6);
    return new PreferenceStore(this.activity).getInt("today-recommend", 0) == i;
  }

  private void markShownToday()
  {
    int i = Calendar.getInstance().get(6);
    new PreferenceStore(this.activity).putInt("today-recommend", i);
  }

  @Override
  public void onClick(View paramView)
  {
    if (TextUtils.isEmpty(this.publisherId))
      loadPublisherId(this.activity);
    RecommendUtils.loadOriginalRecommend(getContext(), this.publisherId, null);
    this.showBadge = false;
    badgeText = "-1";
    markShownToday();
    invalidate();
  }

  @Override
  public void onDetachedFromWindow()
  {
    PBLog.d(logTag, "onDetachFromWindow");
    super.onDetachedFromWindow();
  }

  @Override
  protected void onDraw(Canvas paramCanvas)
  {
    super.onDraw(paramCanvas);
    int i = getWidth();
    this.badgeRect = new Rect(i - 2 * this.paddingRight, 0, i, 2 * this.paddingTop);
    if ((!this.showBadge) || (this.badgeIcon == null) || (this.badgeRect == null) || (paramCanvas == null) || (this.badgeIcon.isRecycled()))
      return;
    Rect localRect = new Rect(0, 0, this.badgeIcon.getWidth(), this.badgeIcon.getHeight());
    paramCanvas.drawBitmap(this.badgeIcon, localRect, this.badgeRect, this.paint);
    this.paint.setColor(-1);
    this.paint.setTextAlign(Paint.Align.LEFT);
    this.paint.setTextSize(dpToPx(this.textSizeDp));
    this.paint.setAntiAlias(true);
    int j;
    float f1;
    float f2;
    float f3;
    // Pick a random digit from 1 to 9 for the badge until it is reset by a click.
    if ("-1".equals(badgeText))
    {
      j = (int)(10.0D * Math.random());
      badgeText = String.valueOf(j);
      if (badgeText.equals("0"))
        badgeText = "1";
    }
    float[] arrayOfFloat = new float[1];
    this.paint.getTextWidths(badgeText, arrayOfFloat);
    String str = badgeText;
    f1 = this.badgeRect.left + this.badgeIcon.getWidth() / 2 - 0.5F * arrayOfFloat[0];
    f2 = this.badgeIcon.getHeight() / 2;
    f3 = 0.5F * arrayOfFloat[0];
    paramCanvas.drawText(str, f1, f3 + f2, this.paint);
  }

  @Override
  public void setImageBitmap(Bitmap paramBitmap)
  {
    super.setImageBitmap(paramBitmap);
    this.hasCustomImage = true;
  }

  @Override
  public void setImageDrawable(Drawable paramDrawable)
  {
    super.setImageDrawable(paramDrawable);
    this.hasCustomImage = true;
  }

  @Override
  public void setImageResource(int paramInt)
  {
    super.setImageResource(paramInt);
    this.hasCustomImage = true;
  }

  @Override
  public void setImageState(int[] paramArrayOfInt, boolean paramBoolean)
  {
    super.setImageState(paramArrayOfInt, paramBoolean);
    this.hasCustomImage = true;
  }

  @Override
  public void setImageURI(Uri paramUri)
  {
    super.setImageURI(paramUri);
    this.hasCustomImage = true;
  }

  public void setPublisherID(String paramString)
  {
    this.publisherId = paramString;
  }

  public void setScale(float paramFloat)
    throws PBException
  {
    if ((paramFloat <= 0.5D) || (paramFloat > 1.0D))
      throw new PBException(2007, "Parameter \"scale\" is out of bound,must between 0.5 and 1.0.");
    this.scale = paramFloat;
  }
}
