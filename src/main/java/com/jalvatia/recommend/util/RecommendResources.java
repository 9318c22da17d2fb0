/*
 * Holds every fixed value the recommend screens use to build their views in code: layout sizes,
 * font sizes, ARGB colors, Chinese display strings and asset image file names. No Android resource
 * XML is involved. RecommendUtils reads many of these. Some sizes are scaled by display density
 * there, and others are used as raw pixels. Colors feed the drawables it builds, and image names
 * are file names opened from the assets folder. The class holds only public static constants and
 * has no behavior, so a changed value takes effect wherever it is read.
 */
package com.jalvatia.recommend.util;

import android.graphics.Color;

public class RecommendResources {
	//dimensions
	public static final int DIMEN_CUSTOM_LIST_FOOTER_PADDING                   = 8;
	/**
	 * Used as a raw pixel height by RecommendUtils.addEmptyPaddingView, with no density scaling,
	 * unlike the button sizes further down.
	 */
	public static final int DIMEN_CUSTOM_LIST_FOOTER_HEIGHT                    = 32;
	public static final int DIMEN_RIGHT_ARROW_WIDTH 						   = 10;
	public static final int DIMEN_RIGHT_ARROW_HEIGHT 						   = 17;
	public static final int DIMEN_BACK_BTN_WIDTH 						       = 90;
	public static final int DIMEN_BACK_BTN_HEIGHT 						       = 73;
	public static final int DIMEN_REFRESH_BTN_WIDTH 						   = 100;
	public static final int DIMEN_REFRESH_BTN_HEIGHT 						   = 32;
	public static final int DIMEN_NODATA_IMAGE_WIDTH 						   = 119;
	public static final int DIMEN_NODATA_IMAGE_HEIGHT 						   = 84;
	public static final int DIMEN_SUB_TITLE_IMAGE_WIDTH 					   = 4;
	public static final int DIMEN_SUB_TITLE_IMAGE_HEIGHT					   = 16;
	/**
	 * Separator sizes are plain ints. Nothing in this class says whether a reader scales them by
	 * density.
	 */
	public static final int DIMEN_SEPERATOR_WIDTH 					   		   = 2;
	public static final int DIMEN_SEPERATOR_HEIGHT 					   		   = 12;
	public static final int DIMEN_SEPERATOR_TEXT_MARGIN 					   = 4;
	public static final int DIMEN_THUMB_WIDTH 					   			   = 114;
	public static final int DIMEN_THUMB_HEIGHT 					   			   = 162;
	/**
	 * Pad thumbnail sizes are exactly twice the phone ones: 114x162 becomes 228x324.
	 */
	public static final int DIMEN_THUMB_WIDTH_PAD 					   		   = 228;
	public static final int DIMEN_THUMB_HEIGHT_PAD 					   		   = 324;
	public static final int DIMEN_COCO_LOGO_WIDTH 					   		   = 84;
	public static final int DIMEN_COCO_LOGO_HEIGHT 					   		   = 28;
	/**
	 * Icon size and its vertical padding are separate constants, so a row's total height is the
	 * icon size plus twice the padding if both are applied, for example 80 + 2 * 8 = 96.
	 */
	public static final int DIMEN_APP_ICON_SIZE 						       = 80;
	public static final int DIMEN_APP_ICON_VERTICAL_PADDING 					   = 8;
	public static final int DIMEN_DOWNLOAD_ICON_SIZE 						       = 42;
	public static final int DIMEN_DEFAULT_SUBTITLE_HEIGHT                    = 32;
	public static final int DIMEN_DEFAULT_TITLE_HEIGHT						   = 48;
	/**
	 * RecommendUtils.getBtnWidth and getBtnHeight multiply the two HDPI button sizes by display
	 * density, so at density 2.0 the button is 120x52 pixels.
	 */
	public static final int DIMEN_HDPI_BUTTON_WIDTH                          = 60;
	public static final int DIMEN_HDPI_BUTTON_HEIGHT                         = 26;
	public static final int DIMEN_BOARD_APP_ICON_SIZE						   = 64;
	/**
	 * RecommendUtils.getBoardBtnHeight multiplies this by density, so 24 at density 1.5 gives 36
	 * pixels.
	 */
	public static final int DIMEN_BOARD_DOWNLOAD_BTN_HEIGHT				   = 24;
	public static final int DIMEN_BORAR_ITEM_HEIGHT							   = 80;
	public static final int DIMEN_BOARD_NOBG_WIDTH 					   		   = 53;
	public static final int DIMEN_BOARD_NOBG_HEIGHT 					   		   = 52;
	public static final int DIMEN_PRAISE_HEIGHT                              = 48;
	public static final int DIMEN_HSVIEW_LAYOUT_HEIGHT                       = 170;
	/**
	 * The horizontal scroll view's height and margin are separate values; the margin is not
	 * subtracted from the height here.
	 */
	public static final int DIMEN_HSVIEW_MARGIN                              = 4;
	public static final int DIMEN_DEFAULT_HORIZONTAL_PADDING                 = 6;
	
	//fonts
	public static final int FONT_TITLE_SIZE                                  = 18;
	public static final int FONT_TOP_SIZE                                    = 16;
	/**
	 * RecommendUtils.addBackWord passes this size to TextView.setTextSize(float), which treats the
	 * number as scaled pixels (sp), so the text follows the user's font scale.
	 */
	public static final int FONT_SECOND_SIZE                                 = 14;
	public static final int FONT_THIRD_SIZE                                  = 12;
	
	//colors
	public static final int COLOR_BACKGROUND                                   = 0xffe4e8ec;
	/**
	 * Colors are packed ARGB ints. The leading ff byte makes each one fully opaque.
	 */
	public static final int COLOR_BLACK                                        = 0xff000000;
	public static final int COLOR_WHITE                                        = 0xffffffff;
	public static final int COLOR_COMMON_DIVIDER                               = 0xffced3d8;
	/**
	 * Used as the background layer of RecommendUtils.getProgressLayerListDrawable, behind the
	 * green clip layers.
	 */
	public static final int COLOR_PROGRESS_BG                                  = 0xffcccccc;
	/**
	 * This value, COLOR_TABSTRIP_SELECTED and COLOR_GREEN are three separate constants with the
	 * same value, so editing one green does not change the other two.
	 */
	public static final int COLOR_PROGRESS_SECONDARY                           = 0xff3baa24;
	public static final int COLOR_HSVIEW_BG                               	   = 0xffd5d5d5;
	/**
	 * Color.WHITE has the same value as COLOR_WHITE. It is a separate constant, so the tab strip
	 * background can change on its own.
	 */
	public static final int COLOR_TABSTRIP_BACKGROUND                          = Color.WHITE;
	public static final int COLOR_TABSTRIP_DIVIDER                     		   = 0xffd8d8d8;
	public static final int COLOR_TABSTRIP_NORMAL                              = 0xff2a2a2a;
	public static final int COLOR_TABSTRIP_UNDERLINE                           = 0xffcdd0d4;
	public static final int COLOR_TABSTRIP_SELECTED                            = 0xff3baa24;
	public static final int COLOR_TEXT_TOP                             		   = 0xff3c3c3c;
	/**
	 * The second text level is lighter than the third, since its value 0xA3 per channel is higher
	 * than 0x78.
	 */
	public static final int COLOR_TEXT_SECOND                             	   = 0xffA3A3A3;
	public static final int COLOR_TEXT_THIRD                             	   = 0xff787878;
	public static final int COLOR_TEXT_OPEN                             	   = 0xff00b7ee;
	public static final int COLOR_TEXT_INSTALL                             	   = 0xffffce54;
	public static final int COLOR_GREEN                           			   = 0xff3baa24;
	
	//strings
	public static final String STRING_HOT                   				   = "今日热门";
	public static final String STRING_RECOMMEND                    			   = "精品推荐";
	/**
	 * RecommendUtils.showLoadingDialog shows this as the message of its progress dialog.
	 */
	public static final String STRING_LOADING                    			   = "加载中...";
	public static final String STRING_LOAD_MORE                    			   = "加载更多数据";
	public static final String STRING_OPEN                    				   = "打开";
	public static final String STRING_INSTALL                    			   = "安装";
	/**
	 * RecommendUtils.downloadClickProgress compares a button's current text with this exact string
	 * before switching it to "0%", so a download label must equal it for the switch to happen.
	 */
	public static final String STRING_DOWNLOAD                    			   = "下载";
	public static final String STRING_MORE                    				   = "更多";
	public static final String STRING_DETAIL_TITLE                    		   = "应用详情";
	public static final String STRING_DETAIL_DOWNLOAD                    	   = "极速下载";
	public static final String STRING_DETAIL_DES                    	   	   = "应用描述";
	public static final String STRING_DETAIL_FOLD                    	   	   = "收起";
	public static final String STRING_DETAIL_EXPAND                    	   	   = "展开";
	/**
	 * Both labels end with a full-width opening parenthesis that STRING_UNPRAISE_SUFFIX closes.
	 * The praise and unpraise texts therefore share one suffix.
	 */
	public static final String STRING_PRAISE                    	   		= "喜欢（";
	public static final String STRING_UNPRAISE                    	   		   = "一般（";
	public static final String STRING_UNPRAISE_SUFFIX                    	   = "）";
	public static final String STRING_DLCOUNT_SUFFIX                    	   = "次下载";
	public static final String STRING_REFRESH_TEXT 	                	   	   = "重新加载";
	public static final String STRING_DATA_ERROR	 	                	   = "data error";
	public static final String STRING_NODATA_TEXT	 	                	   = "数据加载失败";
	/**
	 * RecommendUtils.loadOriginalRecommend toasts an identical literal instead of reading this
	 * constant, so a change to the wording must be made in both places.
	 */
	public static final String STRING_NETWORK_ERROR	 	                	   = "当前网络不可用，请检查网络连接后重试";
	/**
	 * A plain marker string, unlike the display strings around it.
	 */
	public static final String STRING_START_TAG	 	                	   	   = "start";
	public static final String STRING_DEFAULT_URL    			    	   = "http://m.adnetwork.example/api/index/";
	
	//image names
	public static final String IMAGENAME_RIGHT_ARROW						   = "jalvatia_rec_dpi_arrow.png";
	/**
	 * Image names are opened from the assets folder by RecommendUtils.getDrawable or
	 * getNinePatchDrawable. A missing file gives null there, not an exception.
	 */
	public static final String IMAGENAME_RIGHT_ARROW_HDPI					   = "jalvatia_rec_hdpi_arrow.png";
	public static final String IMAGENAME_BACK_NORMAL						   = "jalvatia_rec_dpi_back.png";
	/**
	 * Each _CLICK name pairs with its normal name for RecommendUtils.getSelectorDrawable, which
	 * shows the click image while the view is pressed and the normal one otherwise.
	 */
	public static final String IMAGENAME_BACK_NORMAL_CLICK					   = "jalvatia_rec_dpi_back_click.png";
	public static final String IMAGENAME_BACK_HDPI						   	   = "jalvatia_rec_hdpi_back.png";
	public static final String IMAGENAME_BACK_HDPI_CLICK					   = "jalvatia_rec_hdpi_back_click.png";
	/**
	 * For names ending in .9.png, RecommendUtils.getNinePatchDrawable returns null unless the
	 * decoded bitmap carries a compiled nine-patch chunk.
	 */
	public static final String IMAGENAME_COMMON_DOWNLOAD					   = "jalvatia_rec_download.9.png";
	public static final String IMAGENAME_COMMON_DOWNLOAD_CLICK				   = "jalvatia_rec_download_click.9.png";
	public static final String IMAGENAME_COMMON_OPEN						   = "jalvatia_rec_open.9.png";
	public static final String IMAGENAME_COMMON_OPEN_CLICK					   = "jalvatia_rec_open_click.9.png";
	public static final String IMAGENAME_COMMON_INSTALL						   = "jalvatia_rec_install.9.png";
	public static final String IMAGENAME_COMMON_INSTALL_CLICK				   = "jalvatia_rec_install_click.9.png";
	public static final String IMAGENAME_DOWNLOAD_PROGRESS                     = "jalvatia_rec_download_progress.9.png";
	public static final String IMAGENAME_NODATA								   = "jalvatia_rec_nodata.png";
	public static final String IMAGENAME_COCO_LOGO							   = "jalvatia_rec_coco.png";
	public static final String IMAGENAME_COCO_LOGO_DPI400					   = "jalvatia_rec_coco1.png";
	public static final String IMAGENAME_ICON_DEFAULT						   = "jalvatia_rec_icon_default.png";
	public static final String IMAGENAME_DETAIL_DEFAULT						   = "jalvatia_rec_detail_default.png";
	public static final String IMAGENAME_BOARD_DOWNLOAD						   = "jalvatia_rec_board_download.png";
	public static final String IMAGENAME_BOARD_DOWNLOAD_CLICK				   = "jalvatia_rec_board_download_click.png";
	public static final String IMAGENAME_BOARD_DOWNLOADING					   = "jalvatia_rec_board_downloading.png";
	public static final String IMAGENAME_BOARD_INSTALL						   = "jalvatia_rec_board_install.png";
	public static final String IMAGENAME_BOARD_INSTALL_CLICK				   = "jalvatia_rec_board_install_click.png";
	public static final String IMAGENAME_BOARD_OPEN							   = "jalvatia_rec_board_open.png";
	public static final String IMAGENAME_BOARD_OPEN_CLICK					   = "jalvatia_rec_board_open_click.png";
	public static final String IMAGENAME_CARD_BACKGROUND					   = "jalvatia_rec_card_bg.9.png";
	/**
	 * The 400dpi card background comes as a normal and a click image, so it can go through
	 * getNinePatchSelectorDrawable. The default card background has no click variant.
	 */
	public static final String IMAGENAME_CARD_BACKGROUND_400DPI				   = "jalvatia_rec_card_bg_400dpi.9.png";
	public static final String IMAGENAME_CARD_BACKGROUND_400DPI_CLICK		   = "jalvatia_rec_card_bg_400dpi_click.9.png";
	/**
	 * Three separate rank images. Nothing here covers positions after the third.
	 */
	public static final String IMAGENAME_BOARD_NO1							   = "jalvatia_rec_board_no1.png";
	public static final String IMAGENAME_BOARD_NO2							   = "jalvatia_rec_board_no2.png";
	public static final String IMAGENAME_BOARD_NO3							   = "jalvatia_rec_board_no3.png";
	public static final String IMAGENAME_DETAIL_DOWNLOAD_BG					   = "jalvatia_rec_detail_download_bg.9.png";
	public static final String IMAGENAME_DETAIL_PRAISE						   = "jalvatia_rec_detail_praise.png";
	public static final String IMAGENAME_DETAIL_UNPRAISE					   = "jalvatia_rec_detail_unpraise.png";
	public static final String IMAGENAME_DETAIL_INDICATOR_UP				   = "jalvatia_rec_detail_up_indicator.png";
	public static final String IMAGENAME_DETAIL_INDICATOR_DOWN				   = "jalvatia_rec_detail_down_indicator.png";
	public static final String IMAGENAME_DETAIL_FULLSCREEN_UNSELECT_INDICATOR  = "jalvatia_rec_fullscreen_unselect_small.png";
	public static final String IMAGENAME_DETAIL_FULLSCREEN_SELECT_INDICATOR    = "jalvatia_rec_fullscreen_selected_small.png";
}
