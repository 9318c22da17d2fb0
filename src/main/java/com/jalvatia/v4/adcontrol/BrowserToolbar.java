/*
 * Builds a row of five image buttons for back, forward, refresh, share and close, each with a text
 * label under it, on a 50 dp strip of semi-transparent black. The constructor runs initLayout
 * once. It reads the display metrics and writes density-specific icon names and a button size into
 * static fields. It then gives each button a background and icon state list, with images loaded
 * through StorageUtil and rescaled to that size. Back and forward start disabled, and the getters
 * hand out the buttons so their listeners and enabled state can be set elsewhere. Because the
 * density choice is static, every instance reads whatever the most recent construction wrote.
 */
package com.jalvatia.v4.adcontrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatia.util.StorageUtil;

public class BrowserToolbar extends LinearLayout
{
  /**
   * Toolbar height in dp; dpToPx turns it into pixels, e.g. 50 dp at density 2.0 gives 100 px.
   */
  private static int controllerHeight = 50;
  /**
   * Icon edge in dp, rewritten by selectIconsForDensity to 42 below 320 dpi or 60 otherwise.
   */
  private static int buttonSize = 42;
  /**
   * Asset names passed to StorageUtil.loadDrawable; the six icon names are replaced per density,
   * while the two background names stay fixed.
   */
  private static String backIcon = "jalvatia_browser_back_selected.png";
  private static String backDisabledIcon = "jalvatia_browser_back_disable.png";
  private static String forwardIcon = "jalvatia_browser_forward_selected.png";
  private static String forwardDisabledIcon = "jalvatia_browser_forward_disable.png";
  private static String refreshIcon = "jalvatia_browser_refresh_selected.png";
  private static String shareIcon = "jalvatia_browser_share_selected.png";
  private static String selectedBackground = "jalvatia_browser_button_background_selected.png";
  private static String unselectedBackground = "jalvatia_browser_button_background_unselected.png";
  private ImageButton backButton;
  private ImageButton forwardButton;
  private ImageButton refreshButton;
  private ImageButton shareButton;
  private ImageButton closeButton;
  /**
   * Assigned at the start of initLayout; dpToPx reads it, so any conversion before that point
   * would pass null metrics.
   */
  private DisplayMetrics displayMetrics = null;
  
  public BrowserToolbar(Context context)
  {
    super(context);
    initLayout(context);
  }
  
  /**
   * Multiplies dp by the display density and truncates toward zero, e.g. 42 dp at density 1.5
   * gives 63 px.
   */
  private int dpToPx(int dp)
  {
    return (int)TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, dp, this.displayMetrics);
  }

  /**
   * Draws the drawable into a new bitmap of its intrinsic size, using ARGB_8888 when it reports
   * any transparency and the smaller RGB_565 when opaque. Intrinsic width and height must be
   * positive, since Bitmap.createBitmap rejects zero or negative sizes.
   */
  static Bitmap toBitmap(Drawable drawable) { 
	  int w = drawable.getIntrinsicWidth(); 
	  int h = drawable.getIntrinsicHeight(); 
	  Bitmap.Config config = 
	  drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 
	  : Bitmap.Config.RGB_565; 
	  Bitmap bitmap = Bitmap.createBitmap(w, h, config); 
	  Canvas canvas = new Canvas(bitmap);
	  // A drawable's bounds start empty, so without this nothing would be drawn into the canvas.
	  drawable.setBounds(0, 0, w, h); 
	  drawable.draw(canvas); 
	  return bitmap; 
 }
	
	//根据指定size缩放大小
	static Drawable scaleDrawable(Drawable drawableIcon, int width, int height) { 
		// Scale factors are target over intrinsic size on each axis, e.g. a 90x90 icon sized to
		// 120x120 px gets 1.333 on both; a non-square icon is stretched, not letterboxed.
		int sourceWidth = drawableIcon.getIntrinsicWidth(); 
		int sourceHeight= drawableIcon.getIntrinsicHeight(); 
		Bitmap sourceBitmap = toBitmap(drawableIcon);

		Matrix matrix = new Matrix(); 
		matrix.postScale((float)width/sourceWidth, (float)height/sourceHeight); 
		// The whole source is passed with filtering on, so the resized pixels are smoothed rather
		// than sampled.
		Bitmap scaleBitmap = Bitmap.createBitmap(sourceBitmap, 
				0,0,sourceWidth,sourceHeight,matrix,true); 
		return new BitmapDrawable(scaleBitmap); 
	}

  /**
   * The first two steps must stay first, because dpToPx and every icon getter depend on the
   * metrics and on the density-selected names and size.
   */
  private void initLayout(Context context)
  {
	  
	this.displayMetrics = getResources().getDisplayMetrics();
	// e.g. 480 dpi picks the _h files at 60 dp, while 240 dpi picks the plain files at 42 dp.
	selectIconsForDensity(this.displayMetrics.densityDpi);
    setVisibility(View.VISIBLE);
    // Alpha 200 of 255 leaves the black strip slightly see-through.
    setBackgroundColor(Color.argb(200, 0, 0, 0));
    int contentHeight = dpToPx(controllerHeight);
    setLayoutParams(new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, 
      contentHeight));
    
    // Every button follows one recipe: fixed id, no padding so the icon fills the cell, its own
    // background state list, a per-state icon, and no focus.
    this.backButton = new ImageButton(context);
    // Ids 301 to 305 follow the left-to-right order in which the buttons are added.
    this.backButton.setId(301);
    this.backButton.setPadding(0, 0, 0, 0);
    this.backButton.setBackgroundDrawable(getBackgroundDrawable());
    this.backButton.setImageDrawable(getBackDrawable());// "jalvatia_browser_back_selected.png"
    this.backButton.setFocusable(false);
    
    // All five columns get full height and weight 1, so with equal weights the row's width is
    // split evenly between them.
    LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,contentHeight);
    params.weight = 1.0F;
    params.gravity= Gravity.CENTER;
    // labelled wraps the button in a column with its caption underneath; that column, not the
    // button itself, becomes the toolbar's child.
    addView(labelled(this.backButton, "后退"),params);
    // Disabled after setup, so the state list shows backDisabledIcon until the button is enabled
    // through getBackButton.
    this.backButton.setEnabled(false);
    
    this.forwardButton = new ImageButton(context);
    this.forwardButton.setId(302);
    this.forwardButton.setPadding(0, 0, 0, 0);
    this.forwardButton.setBackgroundDrawable(getBackgroundDrawable());
    this.forwardButton.setImageDrawable(getForwardDrawble()); //"jalvatia_browser_forward_selected.png"
    this.forwardButton.setFocusable(false);
    
    LinearLayout.LayoutParams params1=new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,contentHeight);
    params1.weight = 1.0F;
    params1.gravity= Gravity.CENTER;
    addView(labelled(this.forwardButton, "前进"),params1);
    // Starts disabled like back, showing forwardDisabledIcon.
    this.forwardButton.setEnabled(false);
    
    this.refreshButton = new ImageButton(context);
    this.refreshButton.setId(303);
    this.refreshButton.setPadding(0, 0, 0, 0);
    this.refreshButton.setBackgroundDrawable(getBackgroundDrawable());
    this.refreshButton.setImageDrawable(getRefreshDrawable()); //"jalvatia_browser_refresh_selected.png"
    this.refreshButton.setFocusable(false);
    
    LinearLayout.LayoutParams params2=new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,contentHeight);
    params2.weight = 1.0F;
    params2.gravity= Gravity.CENTER;
    // Refresh, share and close stay enabled; their state lists reuse the normal icon for the
    // disabled entry anyway.
    addView(labelled(this.refreshButton, "刷新"),params2);
    
    this.shareButton = new ImageButton(context);
    this.shareButton.setId(304);
    this.shareButton.setPadding(0, 0, 0, 0);
    this.shareButton.setBackgroundDrawable(getBackgroundDrawable());
    this.shareButton.setImageDrawable(getShareDrawable()); //"jalvatia_browser_share_selected.png"
    this.shareButton.setFocusable(false);
    
    LinearLayout.LayoutParams params3=new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,contentHeight);
    params3.weight = 1.0F;
    params3.gravity= Gravity.CENTER;
    addView(labelled(this.shareButton, "分享"),params3);
    
    this.closeButton = new ImageButton(context);
    this.closeButton.setId(305);
    this.closeButton.setPadding(0, 0, 0, 0);
    this.closeButton.setBackgroundDrawable(getBackgroundDrawable());
    // Close uses one fixed icon name at every density; only its pixel size follows buttonSize.
    this.closeButton.setImageDrawable(getCloseDrawable());//"jalvatia_browser_close_selected.png"
    this.closeButton.setFocusable(false);
    
    LinearLayout.LayoutParams params4=new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,contentHeight);
    params4.weight = 1.0F;
    params4.gravity= Gravity.CENTER;
    addView(labelled(this.closeButton, "关闭"),params4);
  }
  
  // 只有图的按钮下面加一行字
  private View labelled(ImageButton button, String word)
  {
    // Height 0 with weight 1 lets the button take whatever height is left once the label below it
    // has measured itself.
    LinearLayout column = new LinearLayout(getContext());
    column.setOrientation(LinearLayout.VERTICAL);
    column.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
    TextView label = new TextView(getContext());
    label.setText(word);
    label.setTextColor(Color.WHITE);
    // The value is in sp, the default unit of TextView.setTextSize.
    label.setTextSize(10);
    label.setGravity(Gravity.CENTER);
    column.addView(label);
    return column;
  }

  /**
   * 根据不同的DPI选择不同的图标
   * @param densityDpi
   */
  private void selectIconsForDensity(int densityDpi) {
	  // Both branches assign every density-dependent field, so a later instance on a screen of
	  // another density fully replaces the earlier choice.
	  if(densityDpi<320){
		  backIcon = "jalvatia_browser_back_selected.png";
		  backDisabledIcon = "jalvatia_browser_back_disable.png";
		  forwardIcon = "jalvatia_browser_forward_selected.png";
		  forwardDisabledIcon = "jalvatia_browser_forward_disable.png";
		  refreshIcon = "jalvatia_browser_refresh_selected.png";
		  shareIcon = "jalvatia_browser_share_selected.png";
		  buttonSize = 42;
	  }else{
		  backIcon = "jalvatia_browser_back_selected_h.png";
		  backDisabledIcon = "jalvatia_browser_back_disable_h.png";
		  forwardIcon = "jalvatia_browser_forward_selected_h.png";
		  forwardDisabledIcon = "jalvatia_browser_forward_disable_h.png";
		  refreshIcon = "jalvatia_browser_refresh_selected_h.png";
		  shareIcon = "jalvatia_browser_share_selected_h.png";
		  buttonSize = 60;
	  }
}

/**
 * StateListDrawable uses the first entry whose states all match, so the order matters. Pressed,
 * selected and focused win over disabled, and the empty set at the end matches anything and must
 * stay last. For example, a disabled button that is not pressed falls through to the fifth entry
 * and shows backDisabledIcon. Each entry loads and scales the icon again at buttonSize converted
 * to px.
 */
private Drawable getBackDrawable() {
    StateListDrawable drawable = new StateListDrawable();
    // The two pressed entries cover a press while the window has focus and a press while the
    // button itself is not focused.
    drawable.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_window_focused },
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), backIcon), dpToPx(buttonSize), dpToPx(buttonSize)));
    drawable.addState(new int[] { android.R.attr.state_pressed, -android.R.attr.state_focused },
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), backIcon), dpToPx(buttonSize), dpToPx(buttonSize)));
    drawable.addState(new int[] { android.R.attr.state_selected },
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), backIcon), dpToPx(buttonSize), dpToPx(buttonSize)));
    drawable.addState(new int[] { android.R.attr.state_focused },
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), backIcon), dpToPx(buttonSize), dpToPx(buttonSize)));
    drawable.addState(new int[] { -android.R.attr.state_enabled },
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), backDisabledIcon), dpToPx(buttonSize), dpToPx(buttonSize)));
    drawable.addState(new int[0],
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), backIcon), dpToPx(buttonSize), dpToPx(buttonSize)));
    return drawable;
  }
  
  /**
   * Same state order as getBackDrawable, but every entry uses one close icon, so enabled and
   * disabled look alike.
   */
  private Drawable getCloseDrawable() {
    StateListDrawable drawable = new StateListDrawable();
    String icon = "jalvatia_browser_close_selected.png";
    drawable.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_window_focused },
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), icon), dpToPx(buttonSize), dpToPx(buttonSize)));
    drawable.addState(new int[] { android.R.attr.state_pressed, -android.R.attr.state_focused },
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), icon), dpToPx(buttonSize), dpToPx(buttonSize)));
    drawable.addState(new int[] { android.R.attr.state_selected },
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), icon), dpToPx(buttonSize), dpToPx(buttonSize)));
    drawable.addState(new int[] { android.R.attr.state_focused },
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), icon), dpToPx(buttonSize), dpToPx(buttonSize)));
    drawable.addState(new int[] { -android.R.attr.state_enabled },
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), icon), dpToPx(buttonSize), dpToPx(buttonSize)));
    drawable.addState(new int[0],
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), icon), dpToPx(buttonSize), dpToPx(buttonSize)));
    return drawable;
  }
  
  /**
   * Mirrors getBackDrawable with the forward names; only the disabled entry switches to
   * forwardDisabledIcon.
   */
  private Drawable getForwardDrawble() {
    StateListDrawable drawable = new StateListDrawable();
    drawable.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_window_focused },
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), forwardIcon), dpToPx(buttonSize), dpToPx(buttonSize)));
    drawable.addState(new int[] { android.R.attr.state_pressed, -android.R.attr.state_focused },
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), forwardIcon), dpToPx(buttonSize), dpToPx(buttonSize)));
    drawable.addState(new int[] { android.R.attr.state_selected },
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), forwardIcon), dpToPx(buttonSize), dpToPx(buttonSize)));
    drawable.addState(new int[] { android.R.attr.state_focused },
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), forwardIcon), dpToPx(buttonSize), dpToPx(buttonSize)));
    drawable.addState(new int[] { -android.R.attr.state_enabled },
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), forwardDisabledIcon), dpToPx(buttonSize), dpToPx(buttonSize)));
    drawable.addState(new int[0],
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), forwardIcon), dpToPx(buttonSize), dpToPx(buttonSize)));
    return drawable;
  }
  
  /**
   * Same state order; the refresh icon fills every entry, disabled included.
   */
  private Drawable getRefreshDrawable() {
    StateListDrawable drawable = new StateListDrawable();
    drawable.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_window_focused },
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), refreshIcon), dpToPx(buttonSize), dpToPx(buttonSize)));
    drawable.addState(new int[] { android.R.attr.state_pressed, -android.R.attr.state_focused },
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), refreshIcon), dpToPx(buttonSize), dpToPx(buttonSize)));
    drawable.addState(new int[] { android.R.attr.state_selected },
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), refreshIcon), dpToPx(buttonSize), dpToPx(buttonSize)));
    drawable.addState(new int[] { android.R.attr.state_focused },
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), refreshIcon), dpToPx(buttonSize), dpToPx(buttonSize)));
    drawable.addState(new int[] { -android.R.attr.state_enabled },
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), refreshIcon), dpToPx(buttonSize), dpToPx(buttonSize)));
    drawable.addState(new int[0],
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), refreshIcon), dpToPx(buttonSize), dpToPx(buttonSize)));
    return drawable;
  }
  
  /**
   * Same as getRefreshDrawable, using shareIcon.
   */
  private Drawable getShareDrawable() {
    StateListDrawable drawable = new StateListDrawable();
    drawable.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_window_focused },
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), shareIcon), dpToPx(buttonSize), dpToPx(buttonSize)));
    drawable.addState(new int[] { android.R.attr.state_pressed, -android.R.attr.state_focused },
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), shareIcon), dpToPx(buttonSize), dpToPx(buttonSize)));
    drawable.addState(new int[] { android.R.attr.state_selected },
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), shareIcon), dpToPx(buttonSize), dpToPx(buttonSize)));
    drawable.addState(new int[] { android.R.attr.state_focused },
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), shareIcon), dpToPx(buttonSize), dpToPx(buttonSize)));
    drawable.addState(new int[] { -android.R.attr.state_enabled },
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), shareIcon), dpToPx(buttonSize), dpToPx(buttonSize)));
    drawable.addState(new int[0],
    		scaleDrawable(StorageUtil.loadDrawable(getContext(), shareIcon), dpToPx(buttonSize), dpToPx(buttonSize)));
    return drawable;
  }
  
  /**
   * Set during construction; exposed so click handling and the enabled state can be driven from
   * outside.
   */
  public ImageButton getBackButton()
  {
    return this.backButton;
  }
  
  /**
   * Builds a new state list on each call, so each button gets its own instance. Pressed or
   * selected shows the selected background; focused, disabled and default show the unselected one.
   * These images are not rescaled.
   */
  public Drawable getBackgroundDrawable()
  {
    StateListDrawable drawable = new StateListDrawable();
    drawable.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_window_focused }, 
    		StorageUtil.loadDrawable(getContext(), selectedBackground));
    drawable.addState(new int[] { android.R.attr.state_pressed, -android.R.attr.state_focused }, 
    		StorageUtil.loadDrawable(getContext(), selectedBackground));
    drawable.addState(new int[] { android.R.attr.state_selected }, 
    		StorageUtil.loadDrawable(getContext(), selectedBackground));
    drawable.addState(new int[] { android.R.attr.state_focused }, 
    		StorageUtil.loadDrawable(getContext(), unselectedBackground));
    drawable.addState(new int[] { -android.R.attr.state_enabled }, 
    		StorageUtil.loadDrawable(getContext(), unselectedBackground));
    drawable.addState(new int[0], 
    		StorageUtil.loadDrawable(getContext(), unselectedBackground));
    return drawable;
  }
  
  public ImageButton getCloseButton()
  {
    return this.closeButton;
  }
  
  /**
   * Recomputed from the same 50 dp constant, so it matches the height the toolbar gave itself,
   * e.g. 150 px at density 3.0.
   */
  public int getControllerViewHeight()
  {
    return dpToPx(controllerHeight);
  }
  
  public ImageButton getForwardButton()
  {
    return this.forwardButton;
  }
  
  public ImageButton getRefreshButton()
  {
    return this.refreshButton;
  }
  
  public ImageButton getShareButton()
  {
    return this.shareButton;
  }
}
