/*
 * Static helpers for the recommend screens: dialogs, install and download checks, drawables built
 * from asset images, density-scaled sizes, and the ad-tracking strings sent with clicks and
 * downloads. The publisher id and app version sit in two static fields. init or
 * loadOriginalRecommend must fill them before genRecommendAdInfor, genRecommendDetailAdInfor or
 * sendClickLog run; until then those calls send empty values. A tap on a list item goes through
 * downloadClickProgress. It launches the app if installed, starts the installer if the file is
 * already on storage, and otherwise logs the click and asks JalvaTiaClient to download.
 */
package com.jalvatia.recommend.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatia.engine.JalvaTiaClient;
import com.jalvatia.engine.ServiceConstants;
import com.jalvatia.recommend.RecommendActivity;
import com.jalvatia.recommend.gsonobjects.RecommendAppItem;
import com.jalvatia.util.EnvironmentInfo;
import com.jalvatia.util.StatsReporter;
import com.jalvatia.util.StorageUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.List;

public class RecommendUtils {
    /**
     * Binary units: SIZE_MB is 1,048,576 and SIZE_GB is 1,073,741,824, which still fits in an int.
     */
    public static final int SIZE_KB = 1024;
    public static final int SIZE_MB = SIZE_KB * SIZE_KB;
    public static final int SIZE_GB = SIZE_MB * SIZE_KB;

    /**
     * Template ids are consecutive: custom is 1 and board is 2.
     */
    public static final int TEMPLETE_CUSTOM        = 1;
    public static final int TEMPLETE_BOARD         = TEMPLETE_CUSTOM + 1;

    /**
     * Key names shared as plain strings between callers; changing one changes the key every user
     * of it sees.
     */
    public static final String DATA_PROGRESS       = "progress";
    public static final String DATA_URL            = "url";
    public static final String DATA_SEQUENCE       = "seq";
    public static final String DATA_PACKAGE_NAME   = "package";
    public static final String DATA_COLUMN_NAME    = "column_name";

    public static final String DATA_HTTP_FLAG      = "http";
    
    public static final int    ERROR_NETWORK_TIMEOUT    = 2001;
    public static final int    ERROR_DATAERROR    		= 2002;

    /**
     * One fractional digit with no forced integer digit, so 1.5 formats as "1.5". getAppSize only
     * passes values of at least 1.0, so the missing leading zero never shows.
     */
    public static final DecimalFormat SIZE_FORMAT = new DecimalFormat("#.0");
    
    /**
     * Shared static state, written by init and loadOriginalRecommend and read by getPublisherID
     * and getAppVersion. It starts as empty strings.
     */
    private static String sPID = "";
	private static String sVersion = "";
	
    /**************************common******************************/
    /**
     * 关闭dialog
     * @param progressDialog
     * @return
     */
	public static ProgressDialog closeDialog(
			ProgressDialog progressDialog) {
		// Callers should assign the result back to their field. The method returns null in every
		// case, so a dismissed dialog is not kept around.
		if (progressDialog != null) {
			try {
				// dismiss can throw IllegalArgumentException when the dialog's window is no longer
				// attached; the exception is swallowed so closing never fails.
				progressDialog.dismiss();
			} catch (IllegalArgumentException ex) {}
			progressDialog = null;
		}
		
		return progressDialog;
	}
	
	/**
	 * 显示loading dialog
	 * @param progressDialog
	 * @param activity
	 */
	public static ProgressDialog showLoadingDialog(ProgressDialog progressDialog, Activity activity) {
		// Creates a dialog only when none exists, so repeated calls with the same field do not
		// stack dialogs; the caller must keep the returned instance.
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(activity, "", RecommendResources.STRING_LOADING);
			// Cancelable, so the back key can dismiss the loading dialog.
			progressDialog.setCancelable(true);
		}
		
		return progressDialog;
	}
	
	/**
	 * 判断是否安装成功
	 * @param context
	 * @param appPackageName
	 * @return
	 */
	public static Intent getStartIntent(Context context, String appPackageName){     
		// Returns a launch intent only when the package is installed and its launcher activity
		// resolves; an empty name gives null without touching the package manager.
		Intent intentResult = null;
		
		if (!TextUtils.isEmpty(appPackageName)) {
			Intent intent = context.getPackageManager()     
	                .getLaunchIntentForPackage(appPackageName);
			
			if(intent != null){
				// A launch intent can exist yet match no activity, so the app counts as launchable
				// only if at least one match is found.
				List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
				if(list != null && list.size() > 0){
					intentResult = intent;
				}
			}
		}
		
		return intentResult; 
	}    

	/**
	 * 判断是否已下载
	 * @param context
	 * @param url 
	 * @return
	 */
	public static boolean isDownloaded(Context context, String url) {     
		boolean result = false;
		// The directory is external storage plus ServiceConstants.downloadDirPath.
		// downloadClickProgress builds the same path for install, so the two must stay in step.
		File fileDir = new File(Environment.getExternalStorageDirectory() + File.separator + ServiceConstants.downloadDirPath);
		if (!TextUtils.isEmpty(url)) {		
			// The file name is the URL's last path segment with percent escapes undone, so a URL
			// ending in my%20app.apk looks for a file named my app.apk.
			File targetFile = new File(fileDir + File.separator + Uri.decode(Uri.parse(url).getLastPathSegment()));
			result = targetFile.exists();

		}
		
		return result; 
	}

	/**
	 * 判断当前是否为wifi网络
	 * @param context
	 * @return
	 */
	public static boolean isWIFINetwork(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean result;
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			// True only when there is an active network, it is connected, and its type is Wi-Fi;
			// no connectivity service also gives false.
			result = networkInfo != null && networkInfo.isConnected()
					&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
		} else {
			result = false;
		}
		
		return result;
	}

    /**
     * 直接启动安装程序
     * @param context
     * @param targetFile
     */
    public static void startInstallActivity(Context context, File targetFile){
		// Does nothing when the file is missing.
		if (targetFile.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);    
			intent.setDataAndType(Uri.fromFile(targetFile),    
			      "application/vnd.android.package-archive");    
			// FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the installer.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
    }

    /**
     * 对url中的文件名进行编码
     * @param url
     * @return
     */
    public static String encodeUrl(String url) {
    	if (url != null && url.length() > 0) {
    		// The file name is the text after the last separator. For example, a URL ending in
    		// /a/my app.apk gives "my app.apk".
    		String fileName = url.substring(url.lastIndexOf(File.separator) + 1);
    		// URLEncoder turns spaces into "+", which is then swapped for "%20": "my app.apk"
    		// becomes "my%20app.apk". A null or empty URL is returned as given.
    		url = url.replace(fileName, "") + URLEncoder.encode(fileName).replace("+", "%20").trim();
    	}
    	
    	return url;
    }

    /**
     * 获取导出应用的大小
     * @param bytes
     * @return
     */
    public static String getAppSize(int bytes){
    	StringBuilder result = new StringBuilder();
    	// Integer division picks the largest unit with at least one whole step. 512 bytes gives
    	// "512B", 1536 gives "1.5KB", and 1,610,612,736 gives "1.5GB".
    	if( bytes/SIZE_KB < 1 ){
    		result.append(bytes).append("B");
    	} else if ( bytes/SIZE_MB < 1){
    		result.append(SIZE_FORMAT.format((double)bytes/(double)SIZE_KB)).append("KB");
    	} else if ( bytes/SIZE_GB < 1){
    		result.append(SIZE_FORMAT.format((double)bytes/(double)SIZE_MB)).append("MB");
    	} else {
    		result.append(SIZE_FORMAT.format((double)bytes/(double)SIZE_GB)).append("GB");
    	}
    	return result.toString();
    }

    /**
     * 获取当前平台合适的三级字体大小
     * @param defaultSize
     * @return
     */
	public static int getThirdFontSize(int defaultSize) {
    	// Returns 10 for every input; defaultSize does not affect the result.
    	int result = 10;
    	
    	return result;
	}
	
	/**
	 * 创建dasheffect，虚线效果
	 * @param color
	 * @param height
	 * @param dashLength
	 * @param dashSpace
	 * @return
	 */
	public static Drawable genDashLine(int color, int height, float dashLength, float dashSpace) {
		GradientDrawable gd = new GradientDrawable();
		// A LINE shape draws a horizontal line centred in the bounds. Its dashes come from the
		// dashLength and dashSpace passed to setStroke.
		gd.setShape(GradientDrawable.LINE);
		// MATCH_PARENT is -1, used here as the intrinsic width so the drawable does not report a
		// fixed width.
		gd.setSize(ViewGroup.LayoutParams.MATCH_PARENT, height);
		gd.setColor(color);
		gd.setStroke(0, color, dashLength, dashSpace);
		
		return gd;
	}
	
	/**
	 * 获取密度比还原后的实际尺寸
	 * @param dimen 尺寸
	 * @param density 密度
	 * @return
	 */
	public static int getDensitySize(int dimen, float density) {
		// Scales a size by half the density: 100 at density 3.0 gives 150, and 17 at density 1.5
		// gives 12 after truncation.
		int result = (int) (dimen * density / 2);
		
		return result;
	}
    

    /**************************board style***************************/
    
    public static int getBtnHeight(Context context) {
    	// Converts the dp-style constant to pixels by multiplying by display density and
    	// truncating: 26 at density 2.75 gives 71.
    	int result = (int) (RecommendResources.DIMEN_HDPI_BUTTON_HEIGHT * context.getResources().getDisplayMetrics().density);
    	
    	return result;
    }    

    /**
     * Same conversion as getBtnHeight, for the button width: 60 at density 2.0 gives 120 pixels.
     */
    public static int getBtnWidth(Context context) {
    	int result = (int) (RecommendResources.DIMEN_HDPI_BUTTON_WIDTH * context.getResources().getDisplayMetrics().density);
    	
    	return result;
    }
    
    /**
     * 获取榜单下载按钮的高度
     * @param context
     * @return
     */
    public static int getBoardBtnHeight(Context context) {
    	int result = RecommendResources.DIMEN_BOARD_DOWNLOAD_BTN_HEIGHT;
    	// Truncation, not rounding: 24 at density 1.33 gives 31.
    	result = (int) (result * context.getResources().getDisplayMetrics().density);
    	
    	return result;
    }
    
    
    /**
     * 创建selector的drawable
     * @param normal 正常态图片
     * @param click 选中态图片
     * @return
     */
    public static Drawable getSelectorDrawable(Context context, String normal, String click) {
    	StateListDrawable stateListDrawable = new StateListDrawable();
    	// Either drawable may be null if its asset cannot be opened; the state list is built
    	// anyway.
    	Drawable normalDrawable = getDrawable(context, normal);
    	Drawable clickDrawable = getDrawable(context, click);
    	
        // StateListDrawable uses the first matching entry, and the empty state set matches
        // everything, so the pressed entry must be added first or it would never show.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, clickDrawable);
        stateListDrawable.addState(new int[]{}, normalDrawable);
    	
    	return stateListDrawable;
    }
    
    /**
     * 标题栏上只有图的返回按钮：在它右边加上“返回”二字
     * @return 加上的字，标题可排在它右边
     */
    public static View addBackWord(RelativeLayout titleLayout, View back) {
    	// Hands the label an id from its own hash code, so other views can refer to it with layout
    	// rules.
    	TextView word = new TextView(titleLayout.getContext());
    	word.setId(word.hashCode());
    	word.setText("返回");
    	word.setTextColor(RecommendResources.COLOR_WHITE);
    	word.setTextSize(RecommendResources.FONT_SECOND_SIZE);
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	// The back view must already have an id; RIGHT_OF is resolved against back.getId().
    	params.addRule(RelativeLayout.RIGHT_OF, back.getId());
    	params.addRule(RelativeLayout.CENTER_VERTICAL);
    	// 8 dp converted to pixels by the layout's density, for example 16 at density 2.0.
    	params.rightMargin = (int) (8 * titleLayout.getResources().getDisplayMetrics().density);
    	titleLayout.addView(word, params);
    	return word;
    }

    /**
     * 创建selector的9patchdrawable
     * @param normal 正常态图片
     * @param click 选中态图片
     * @return
     */
    public static Drawable getNinePatchSelectorDrawable(Context context, Drawable normal, Drawable click) {
    	StateListDrawable stateListDrawable = new StateListDrawable();
    	Drawable normalDrawable = normal;
    	Drawable clickDrawable = click;
    	
        // Same ordering rule as getSelectorDrawable: the pressed state goes before the catch-all
        // empty state.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, clickDrawable);
        stateListDrawable.addState(new int[]{}, normalDrawable);
    	
    	return stateListDrawable;
    }
    
    /**
     * 自定义进度条
     * @param context
     * @return
     */
	public static LayerDrawable getProgressLayerListDrawable(Context context) {
    	Drawable[] progressDrawables = new Drawable[3];
    	// Eight radii give an x and y value for each of the four corners, all 4 pixels here.
    	float[] outerR = new float[] { 4f, 4f, 4f, 4f, 4f, 4f, 4f, 4f };  
        RoundRectShape rr = new RoundRectShape(outerR, null, null);  
        ShapeDrawable shapeDrawable = new ShapeDrawable(rr);  
        shapeDrawable.getPaint().setColor(RecommendResources.COLOR_PROGRESS_BG);
        progressDrawables[0] = shapeDrawable;
        
        ShapeDrawable progressShape = new ShapeDrawable(new RoundRectShape(outerR, null, null));  
        progressShape.getPaint().setColor(RecommendResources.COLOR_PROGRESS_SECONDARY);
        // ClipDrawable shows a left-aligned share of its shape in proportion to its level, which a
        // ProgressBar sets from the progress value.
        progressDrawables[1] = new ClipDrawable(progressShape,Gravity.LEFT, ClipDrawable.HORIZONTAL);

        // Both clip layers wrap the same progressShape, so they draw in the same color and with
        // the same paint.
        progressDrawables[2] = new ClipDrawable(progressShape,Gravity.LEFT, ClipDrawable.HORIZONTAL);

        LayerDrawable drawable = new LayerDrawable(progressDrawables);
        // The ids let ProgressBar find its background, secondary and primary layers; without them
        // it would not update the clip levels.
        drawable.setId(0, android.R.id.background);
        drawable.setId(1, android.R.id.secondaryProgress);
        drawable.setId(2, android.R.id.progress);

        return drawable;
    }	
    
	/**
	 * Opens an asset by file name and decodes it. Any failure, such as a missing file, is
	 * swallowed and gives null.
	 */
	public static Drawable getDrawable(Context context, String resource) {
		Drawable result = null;

		AssetManager am = context.getAssets();
	    try{
	        InputStream is = am.open(resource);
	        result = BitmapDrawable.createFromStream(is, null);
	    } catch (Exception e){	    }		
			
		return result;
	}
	
	/**
	 * 根据文件名获取9patch drawable
	 * @param context
	 * @param resource
	 * @return
	 */
	public static NinePatchDrawable getNinePatchDrawable(Context context, String resource) {
		NinePatchDrawable result = null;
		AssetManager am = context.getAssets();
	    try{
	        InputStream is = am.open(resource);
	        // A bitmap that cannot be decoded gives null, and the next line's call then throws.
	        // The catch below turns that into a null result.
	        Bitmap bmp = BitmapFactory.decodeStream(is);

	        byte[] chunk = bmp.getNinePatchChunk();
	        // Only a bitmap carrying a compiled nine-patch chunk becomes a NinePatchDrawable; a
	        // plain PNG leaves the result null.
	        boolean isNinePatch = NinePatch.isNinePatchChunk(chunk);
	        if (isNinePatch) {
	        	// An empty Rect gives zero padding.
	        	result = new NinePatchDrawable( bmp, chunk, new Rect(), null);
	        }
	        
	    } catch (Exception e){	   e.printStackTrace(); }		
			
		return result;
	}
	
    /**************************custom style***************************/
    
    /**
     * 添加分割款
     * @param context
     * @param container
     * @param lastViewId
     */
    public static void addEmptyPaddingView(Context context, ViewGroup container, int lastViewId) {
    	//add divider
    	View view = new View(context);

    	// The height is used as raw pixels; the width wraps content.
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, RecommendResources.DIMEN_CUSTOM_LIST_FOOTER_HEIGHT);
    	// Passing -1 skips the BELOW rule, so the spacer goes at the top of a RelativeLayout.
    	if (lastViewId != -1) {
    		lp.addRule(RelativeLayout.BELOW, lastViewId);
    	}

    	view.setLayoutParams(lp);
    	container.addView(view);
    }
    
    /**
     * Returns false only when a new download was requested. Opening an installed app, starting the
     * installer for a downloaded file, or a null item all return true.
     */
    public static boolean downloadClickProgress(final Context context,
			final TextView downTxt, RecommendAppItem mAppItem) {
    	boolean result = true;
    	
    	if (mAppItem != null) {
			Intent intent = RecommendUtils.getStartIntent(context,
					mAppItem.getPackname());
			// An installed app is simply launched; no click log is sent in this branch.
			if (intent != null) {
				context.startActivity(intent);

			} else if (RecommendUtils.isDownloaded(context, mAppItem.getDownurl())) {
				RecommendUtils.sendClickLog(context, RecommendUtils.genRecommendAdInfor(mAppItem));
				// The file path repeats the one in isDownloaded, from the same URL's decoded last
				// segment.
				RecommendUtils.startInstallActivity(context, new File(Environment
						.getExternalStorageDirectory()
						+ File.separator
						+ ServiceConstants.downloadDirPath
						+ File.separator
						+ Uri.decode(Uri.parse(mAppItem.getDownurl())
								.getLastPathSegment())));

			} else {
				RecommendUtils.sendClickLog(context, RecommendUtils.genRecommendAdInfor(mAppItem));
				// The text flips to "0%" only if it still shows the download label, so text
				// already showing progress or another label is left alone.
				if (downTxt != null
						&& downTxt.getText().toString()
								.equals(RecommendResources.STRING_DOWNLOAD)) {
					downTxt.setText("0%");
				}
				// The URL sent carries the package name and version code appended by
				// genDownloadUrlInfor; the ad string is sent alongside it.
				JalvaTiaClient.getInstance(context, new RecommendLogic().getMainHandler()).requestDownload(
				RecommendUtils.genDownloadUrlInfor(mAppItem.getDownurl(),
						mAppItem.getPackname(), mAppItem.getVersionCode()),
						RecommendUtils.genRecommendAdInfor(mAppItem));
				
				result = false;
			}
		}
    	
    	return result;
    }
    
    /**
     * 生成下载链接
     * @param downUrl 正常下载链接
     * @param packageName 包名
     * @param versionCode 版本
     * @return
     */
    public static String genDownloadUrlInfor(String downUrl, String packageName, int versionCode) {
    	// With downUrl X, package com.a and version 3 this gives X#pkg=com.a&dlappv=3. The values
    	// are appended without encoding.
    	String url = downUrl + "#pkg=" + packageName + "&dlappv=" + versionCode;
    	
    	return url;
    }
    
    /**
     * 生成推荐广告数据
     * @param mAppItem 推荐应用
     * @return
     */
    public static String genRecommendAdInfor(RecommendAppItem mAppItem) {
    	StringBuilder adInfor = new StringBuilder();
    	
    	// Values are appended raw, without URL encoding. getStuffid must not be null: a stuff id
    	// of "0" gives adtype 100, and any other gives 8.
    	adInfor.append("sid").append("=").append(RecommendActivity.getSID())
    	.append("&").append("pid").append("=").append(RecommendUtils.getPublisherID())
    	.append("&").append("appv").append("=").append(RecommendUtils.getAppVersion())
    	.append("&").append("adtype").append("=").append(mAppItem.getStuffid().equals("0") ? ADTYPE_MARKET_REC_APP : ADTYPE_MARKET_REC_AD)
    	.append("&").append("adid").append("=").append(mAppItem.getStuffid())
    	.append("&").append("campid").append("=").append(mAppItem.getCampaignid())
    	.append("&").append("grpid").append("=").append(mAppItem.getAdgroupid())
    	.append("&").append("adowner").append("=").append(mAppItem.getAdowner());
    	
    	return adInfor.toString();
    }
    
    /**
     * 生成推荐详情数据
     * @param adId 广告id
     * @param campId 推广活动id
     * @param adgroupid 广告组id
     * @param owner 广告商
     * @return
     */
    public static String genRecommendDetailAdInfor(String adId, String campId, String adgroupid, String owner) {
    	StringBuilder adInfor = new StringBuilder();

    	// Same fields as genRecommendAdInfor but with adid second. adId must not be null, since it
    	// is compared with "0" to pick the adtype.
    	adInfor.append("sid").append("=").append(RecommendActivity.getSID())
    	.append("&").append("adid").append("=").append(adId)
    	.append("&").append("pid").append("=").append(RecommendUtils.getPublisherID())
    	.append("&").append("appv").append("=").append(RecommendUtils.getAppVersion())
    	.append("&").append("adtype").append("=").append(adId.equals("0") ? ADTYPE_MARKET_REC_APP : ADTYPE_MARKET_REC_AD)
    	.append("&").append("campid").append("=").append(campId)
    	.append("&").append("grpid").append("=").append(adgroupid)
    	.append("&").append("adowner").append("=").append(owner);
    	
    	return adInfor.toString();
    }
    public static void sendClickLog(Context context, String adInfo){
    	// The reporter is fetched as a single instance, and its publisher id and version are reset
    	// from the shared fields before every report.
    	StatsReporter mReporter = StatsReporter.getInstance(context);
 	    mReporter.setParams(RecommendUtils.getPublisherID(), RecommendUtils.getAppVersion(), "");
        // The event and click-type parameters are a fixed query fragment; adInfo carries the
        // per-item ad data.
        mReporter.reportClick(0L, "&evt=10&clicktype=1", adInfo);
    }
    
    /**
     * The two ad types are chosen by the "0" stuff id test in the ad string builders: 100 when the
     * id is "0", 8 otherwise.
     */
    public static final int ADTYPE_MARKET_REC_AD = 8;
    public static final int ADTYPE_MARKET_REC_APP = 100;

    /**
	 * 初始化信息
	 * 
	 * @param pid
	 * @param version
	 */
	public static void init(String pid, String version) {
		// Overwrites the shared values used by every ad string and click log built afterwards.
		RecommendUtils.sPID = pid;
		RecommendUtils.sVersion = version;
	}
	
	public static String getPublisherID() {
		return RecommendUtils.sPID;
	}
	
	public static String getAppVersion() {
		return RecommendUtils.sVersion;
	}
	
	/**
	 * Order matters. Without a network it only shows a toast and returns. Otherwise it initialises
	 * environment info, registers the download client, records the version and publisher id, and
	 * then opens the screen.
	 */
	public static void loadOriginalRecommend(Context context, String pid, Class<?> cls) {
		if(!StorageUtil.isNetworkAvailable(context)) {
			Toast.makeText(context, "当前网络不可用，请检查网络连接后重试", Toast.LENGTH_SHORT).show();
			return ;
		}
		
		EnvironmentInfo.init(context, "");
        JalvaTiaClient.getInstance(context, new RecommendLogic().getMainHandler()).registerConnection(context);
        try {
			// If the package cannot be found, the earlier version value is kept.
			RecommendUtils.sVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
        RecommendUtils.sPID = pid;
        
		Intent intent = null;
		// A null class falls back to RecommendActivity.
		if (cls != null) {
			intent = new Intent(context, cls);
		} else {
			intent = new Intent(context, RecommendActivity.class);
		}
		
		// NEW_TASK is needed when context is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
	}
}
