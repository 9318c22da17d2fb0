/*
 * Fetches one recommendation page from a URL through the shared Volley queue and renders it in one
 * of two layouts chosen by the template id. The board template shows a list that appends each
 * further page; any other template shows a vertical scroll of category sections. The first-page
 * request is started from onResume, setUserVisibleHint or the retry view, and every request is
 * tagged with the URL so onDestroy can cancel it. The fragment is itself the Volley listener:
 * onResponse parses the JSON with Gson into the category list, and onErrorResponse shows the retry
 * view. URL, template and category id are saved to the bundle and read back in onCreateView.
 */
package com.jalvatia.recommend;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.jalvatia.recommend.gsonobjects.RecommendAppItem;
import com.jalvatia.recommend.gsonobjects.RecommendOtherPage;
import com.jalvatia.recommend.gsonobjects.RecommendSubColumn;
import com.jalvatia.recommend.request.MoreAppRequest;
import com.jalvatia.recommend.request.RecommendOtherPageRequest;
import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.recommend.util.VolleyRequestQueue;
import com.jalvatia.recommend.view.BoardFragmentView;
import com.jalvatia.recommend.view.CustomAppListView;
import com.jalvatia.recommend.view.CustomAppListView.OnRefreshListener;
import com.jalvatia.recommend.view.HorizontalGridView;
import com.jalvatia.recommend.view.RefreshView;
import com.jalvatia.recommend.view.RefreshView.RefreshDataListener;
import com.jalvatia.recommend.view.SingleHotView;
import com.jalvatia.util.StatsReporter;
import com.android.volley.VolleyError;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Lint flags fragments with non-default constructors because the framework recreates them through
 * the no-argument one, which drops constructor arguments; onSaveInstanceState and onCreateView
 * carry those values across instead.
 */
@SuppressLint("ValidFragment")
public class CustomFragment extends Fragment implements RefreshDataListener,ErrorListener,Listener<JSONObject>{
	//url
	private String mFragmentUrl;
	/**
	 * mTempleteId : 为2时使用榜单列表视图，其余使用滚动视图
	 * */
    private int mTempleteId; 
    private boolean mIsHomePage = false;
    /**
     * Shown before user-visible requests; every assignment goes through RecommendUtils so the
     * returned reference replaces the old one.
     */
    private ProgressDialog mDialog = null;
    /**
     * Null means no page has been loaded yet; onResume and setUserVisibleHint use that as the
     * signal to fetch.
     */
    private List<RecommendSubColumn> mCateList;
    private LinearLayout mScrollViewChild;
    private BoardFragmentView  mBoardView = null;
    /**
     * Page number taken from the last board response and passed to MoreAppRequest for the next
     * load-more request.
     */
    private int mPage = 0;
    /**
     * Set when the first-page request is queued and cleared in both Volley callbacks, so
     * overlapping triggers from onResume and setUserVisibleHint queue only one request.
     */
    private boolean mIsLoading = false;
    private RefreshView mRefreshView;
    /**
     * Accumulates every board app received, so a recreated view can be filled again without
     * refetching.
     */
    private List<RecommendAppItem> mList;
    private FrameLayout mFrameLayout;
    private ScrollView mScrollView;
    private StatsReporter mLogUtil;
    private SingleHotView mSingleHotView;
	/**
	 * Appended to report strings as the category id; restored from the bundle under "category".
	 */
	private int mMenuId = 2;
    
    /**
     * Used by the framework on recreation; the URL stays null until onCreateView reads it from the
     * saved bundle.
     */
    public CustomFragment (){
    	
    }

    /**
     * Passes a null category list, so data is fetched on resume or when the fragment becomes
     * visible.
     */
    public CustomFragment (String url, int templeteId,int mMenuId){
    	this(url, templeteId,mMenuId , false, null);
    }

    /**
     * A non-null catelist is drawn directly by initDynamicView and, being non-null, stops onResume
     * and setUserVisibleHint from fetching.
     */
    public CustomFragment (String url, int templeteId,int mMenuId
    		, boolean isHomePage, List<RecommendSubColumn> catelist){
    	mFragmentUrl = url;
    	mTempleteId = templeteId;
    	mCateList = catelist;
    	mIsHomePage = isHomePage;
    	this.mMenuId = mMenuId;
    }

    /**
     * Must run before initDynamicView, which adds its sections to mScrollViewChild.
     */
    private void addScrollView(){
    	mScrollView = new ScrollView(getActivity());
    	ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    	mScrollViewChild = new LinearLayout(getActivity());
    	android.widget.LinearLayout.LayoutParams childParams = 
    			new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
    	mScrollViewChild.setOrientation(LinearLayout.VERTICAL);
    	mScrollViewChild.setLayoutParams(childParams);
    	mScrollView.setLayoutParams(params);
    	mScrollView.addView(mScrollViewChild);
	}

    /**
     * 获取分类参数字符串
     */
	private String getCategoryString() {
			// With mMenuId 2 this yields "&categoryId=2".
			return "&categoryId=" + this.mMenuId;
	}
    
    /**
     * Only the first-page request checks and sets mIsLoading.
     */
    private void getFragmentDataReq() {
    	if (!mIsLoading) {
    		mIsLoading = true;
    		Request<JSONObject>  request = new RecommendOtherPageRequest().genGetRequest(mFragmentUrl, this, this);
    		request.setTag(mFragmentUrl);
    		VolleyRequestQueue.getInstance(getActivity()).add(request);
		}
    }

    /**
     * 加载更多应用
     */
    final void getMoreBoardData(){
		Request<JSONObject>  request = new MoreAppRequest(this.mPage).genGetRequest(mFragmentUrl, this, this);
		request.setTag(mFragmentUrl);
		VolleyRequestQueue.getInstance(getActivity()).add(request);
    }
    
    /**
     * Empty categories are skipped; a category whose getNum() is 1 shows only its first app in a
     * SingleHotView, and any other gets a titled horizontal grid. A padding view is then appended
     * after the sections. Each call appends to mScrollViewChild without clearing it.
     */
    private void initDynamicView() {
    	if (mCateList != null){
    		for (int i = 0; i < mCateList.size(); i++){
    			if(mCateList.get(i).getApps().size()==0){
    				continue;
    			}
    			if(mCateList.get(i).getNum() == 1){ //只有一个应用时使用单个热门视图
    				mSingleHotView=new SingleHotView(getActivity(), mCateList.get(i).getCatename());
    				mSingleHotView.addItemView(mCateList.get(i).getApps().get(0));
    				mScrollViewChild.addView(mSingleHotView);
    			}else{
    				HorizontalGridView horizontalView = new HorizontalGridView(getActivity());
    				horizontalView.addTitleView(mCateList.get(i).getCatename());
    				horizontalView.addGridView(mCateList.get(i).getUrl(),mCateList.get(i).getApps());
    				mScrollViewChild.addView(horizontalView);
    			}
    		}
    	 	if (mScrollViewChild != null){
        		RecommendUtils.addEmptyPaddingView(getActivity(), mScrollViewChild, ViewGroup.LayoutParams.MATCH_PARENT);
        	}
    	}
	}

    /**
     * Stacks the content and a RefreshView in one FrameLayout so the retry view can cover the
     * content; registering this fragment makes a retry call refreshData.
     */
    private void initFrameView(View view) {
    	mFrameLayout = new FrameLayout(getActivity());
    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
    	mFrameLayout.setLayoutParams(params);
    	mFrameLayout.addView(view);
    	
    	mRefreshView = new RefreshView(getActivity());
    	RelativeLayout.LayoutParams refreshParams = new RelativeLayout.LayoutParams(
    			android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
    	refreshParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    	mRefreshView.setLayoutParams(refreshParams);
    	mRefreshView.setRefreshDataListener(this);
    	mFrameLayout.addView(mRefreshView);
	}
    
    /**
     * Does nothing until onCreate has created the reporter; the ad info fields are empty and the
     * category suffix is added.
     */
    private void sendDisplayError(int type, String msg){
    	if (mLogUtil != null) {
			String infor = RecommendUtils.genRecommendDetailAdInfor("", "", "", "");
			mLogUtil.reportError(type, msg, infor+getCategoryString());
		}
    }
    
    /**
     * The category suffix goes on the message, not on the place argument.
     */
    private void sendPresentLog(int type, String msg){
    	if (mLogUtil != null) {
			mLogUtil.reportDisplayWithPlace(type, msg+getCategoryString(), "");
		}
    }

    public List<RecommendAppItem> getList(){
    	return mList;
    }
    
    public int getTempleteID() {
    	return mTempleteId;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mList = new ArrayList<RecommendAppItem>();
    	mLogUtil = StatsReporter.getInstance(getActivity());
    	mLogUtil.setParams(RecommendUtils.getPublisherID(), RecommendUtils.getAppVersion(), "");
    }
    
    /**
     * Board views get a load-more listener, and when categories were already loaded the list is
     * refilled from mList. Both branches return the frame holding the retry view.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	Log.e("xdebug", "onCreateView : "+mFragmentUrl+", mTempleteId : "+mTempleteId);
    	// A URL set by the constructor takes precedence over the bundle.
    	if (mFragmentUrl == null && savedInstanceState != null) {
			mFragmentUrl = savedInstanceState.getString("url");
			mTempleteId = savedInstanceState.getInt("templete");
			this.mMenuId = savedInstanceState.getInt("category");
			Log.i("xdebug", "onCreateView savedInstanceState url : "+mFragmentUrl+", mTempleteId : "+mTempleteId);
		}
    	if (mTempleteId != RecommendUtils.TEMPLETE_BOARD) {//非榜单模板
    		addScrollView();
    		initFrameView(mScrollView);
			initDynamicView();
			return mFrameLayout;
		}else{
			mBoardView = new BoardFragmentView(getActivity());
			mBoardView.getListView().SetOnRefreshListener(new OnRefreshListener() {

				@Override
				public void onRefresh(int position) {
					getMoreBoardData();
				}
			});
    		if (mCateList != null && mCateList.size() > 0) {
    			mBoardView.init(mList);
			}
    		initFrameView(mBoardView);
    		return mFrameLayout;
		}
	}
    
    /**
     * Cancelling by the URL tag keeps pending responses from reaching this fragment after it is
     * destroyed.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	mDialog = RecommendUtils.closeDialog(mDialog);
    	if (mFragmentUrl != null) {
    		VolleyRequestQueue.getInstance(getActivity()).cancelAll(mFragmentUrl);
    	}
    	if(mLogUtil != null){
        	mLogUtil.shutdown();
        }
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    }
    
    /**
     * The dialog is closed before the detached check so it never outlives the activity.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
    	mDialog = RecommendUtils.closeDialog(mDialog);
    	if (getActivity() == null) {
			return;
		}
    	mIsLoading = false;
    	if (mBoardView != null) {
			mBoardView.getListView().onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);	
		}
    	// For the board template the retry view appears only while the list is empty, so a failed
    	// load-more keeps the rows already shown.
    	if (mRefreshView != null) {
    		if (mTempleteId == RecommendUtils.TEMPLETE_BOARD) {
    			if (mBoardView != null
    					&& (mBoardView.getList() == null || mBoardView.getList().size() == 0)) {
    				mRefreshView.updateVisibility(true);
    			}
			}else{
				mRefreshView.updateVisibility(true);
			}
			
		}
    	// Errors are reported only for the page the user is viewing.
    	if (getUserVisibleHint()) {
    		sendDisplayError(RecommendUtils.ERROR_NETWORK_TIMEOUT, error.getMessage());	
		}
    }
    
    /**
     * A page is accepted only when its error code is 0. For the board, the first category's apps
     * either start the list or are appended and the view refreshed, and they are also added to
     * mList.
     */
    @Override
    public void onResponse(JSONObject response) {
    	mDialog = RecommendUtils.closeDialog(mDialog);
    	mIsLoading = false;
    	if (getActivity() == null) {
			return;
		}
    	try{
			Gson gson = new Gson();
			RecommendOtherPage otherPage = gson.fromJson(response.toString(), RecommendOtherPage.class);
			if (otherPage != null && otherPage.getError() == 0) {
				mCateList = otherPage.getCate();
				if(mTempleteId != RecommendUtils.TEMPLETE_BOARD){//非榜单模板
					initDynamicView();
				}else{
		    		mPage = otherPage.getPage();
					if (mBoardView != null && mCateList.size()>0) {
						if (mBoardView.getList() == null) {
							mBoardView.init(mCateList.get(0).getApps());
						}else{
							mBoardView.getList().addAll(mCateList.get(0).getApps());
							mBoardView.updateView();
						}
			    		mList.addAll(mCateList.get(0).getApps());
					}
				}
			}
		} catch(Exception e){
			if (getUserVisibleHint()) {
				sendDisplayError(RecommendUtils.ERROR_DATAERROR, "data error");	
			}
		}
    	
    	// Runs whether or not parsing succeeded, so the load-more indicator always stops.
    	if (mBoardView != null) {
			mBoardView.getListView().onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);	
		}
    }
    
    /**
     * Fetches only while nothing is loaded: on Wi-Fi it loads silently even when hidden; otherwise
     * only while visible, with a loading dialog.
     */
    @Override
	public void onResume() {
		super.onResume();
		if (mCateList == null) {
			if (RecommendUtils.isWIFINetwork(getActivity())) {
				if (mFragmentUrl != null) {
					getFragmentDataReq();
				}
			}else if(getUserVisibleHint() && mFragmentUrl !=null){
				mDialog = RecommendUtils.showLoadingDialog(mDialog, getActivity());
				getFragmentDataReq();
			}
		}
	}
    
    /**
     * Persists the constructor arguments that a recreated instance would otherwise lose.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	outState.putString("url", mFragmentUrl);
    	outState.putInt("templete", mTempleteId);
    	outState.putInt("category", this.mMenuId);
    	super.onSaveInstanceState(outState);
    }
    
	/**
	 * Called by the retry view; getFragmentDataReq skips the request if one is already in flight.
	 */
	@Override
	public void refreshData() {
		mDialog = RecommendUtils.showLoadingDialog(mDialog, getActivity());
		getFragmentDataReq();
	}
	
	/**
	 * Fetches when the fragment first becomes visible without data, and logs a display event each
	 * time it is visible.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && mCateList == null && mFragmentUrl != null) {
			mDialog = RecommendUtils.showLoadingDialog(mDialog, getActivity());
			getFragmentDataReq();
		}else{
			Log.i("xdebug", "setUserVisibleHint !null : "+mFragmentUrl);
		}
		if (getUserVisibleHint()) {
			Log.i("xdebug", "setUserVisibleHint url : "+mFragmentUrl);
			sendPresentLog(RecommendUtils.ADTYPE_MARKET_REC_AD, RecommendUtils.genRecommendDetailAdInfor("", "", "", ""));	
		}
	}
    
}
