/*
 * Routes every offer-wall call through one shared config check. Most public methods first look for
 * a cached AppConfig in SdkSettings. When none is cached, they call fetchConfig and run the real
 * OfferController request only after a config arrives. The listener-based methods parse raw bodies
 * into Point or AOWObject values before handing them on. The two paged lists keep the ids
 * collected so far in listIds and reopenedIds: an offset of zero or less sends empty ids, and
 * later offsets send a slice of the stored ids sized by the config's page size. reset clears both
 * lists and the cached config, so the next checked call fetches the config again.
 */
package cn.dm.android.data;

import android.content.Context;
import android.text.TextUtils;

import cn.dm.android.data.controller.OfferController;
import cn.dm.android.data.controller.ResponseUtils;
import cn.dm.android.data.listener.CheckPointListener;
import cn.dm.android.data.listener.DataCallback;
import cn.dm.android.data.listener.OfferListListener;
import cn.dm.android.data.listener.OfferObjectListener;
import cn.dm.android.data.net.SdkSettings;
import cn.dm.android.model.AOWObject;
import cn.dm.android.model.AppConfig;
import cn.dm.android.model.ErrorInfo;
import cn.dm.android.model.Point;
import cn.dm.android.model.RawResponse;
import cn.dm.android.tools.OfferWallUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * DataManager is a Manger Class manage all API-access
 * 
 * 
 */
public class DataManager {

	/**
	 * Built on the first getInstance call; later calls return it and ignore their Context
	 * argument.
	 */
	private static DataManager mDataManager;
	private Context mContext;

	private OfferController apiController;
	private OfferWallUtils mLogger = new OfferWallUtils(DataManager.class.getSimpleName());

	/**
	 * Ids that ResponseUtils.collectIds adds from each list response; loadOfferPage slices it for
	 * later pages and compares its size to detect the end of the list.
	 */
	private List<String> listIds = new ArrayList<String>();
	/**
	 * Same role as listIds, but for the reopened list, filled and read only by
	 * loadReopenedOfferPage.
	 */
	private List<String> reopenedIds = new ArrayList<String>();

	private DataManager(Context context) {
		// Keeps the application context rather than the caller's, since the instance lives in a
		// static field.
		mContext = context.getApplicationContext();
		apiController = new OfferController(mContext);
	}

	public static DataManager getInstance(Context context) {
		if (mDataManager == null) {
			mDataManager = new DataManager(context);
		}
		return mDataManager;
	}

	/**
	 * 获取配置文件
	 * 
	 * @param callback
	 */

	public final void fetchConfig(final DataCallback callback) {
		// When a config is already cached, its raw config text is answered at once and no request
		// is made.
		if (SdkSettings.getConfig() != null) {
			if (callback != null) {
				callback.onResponse(new RawResponse(SdkSettings.getConfig().getRawConfig()));
			}
		} else {
			apiController.requestConfig(new DataCallback() {

				@Override
				public final void onResponse(RawResponse raw) {
					if (raw != null && !TextUtils.isEmpty(raw.body)) {
						AppConfig cfg = AppConfig.parse(raw.body);
						if (cfg != null) {
							// Once cached here, every checked method skips fetchConfig until reset
							// clears it.
							SdkSettings.setConfig(cfg);

							if (callback != null) {
								callback.onResponse(new RawResponse(raw.body));
							}
							return;
						}
					}
					// 没有配置或解析不了：告诉调用方出错，不让它一直等
					if (callback != null) {
						callback.onError(new ErrorInfo("", "fetch config error"));
					}
				}

				@Override
				public final void onError(ErrorInfo errorInfo) {
					if (callback != null) {
						callback.onError(errorInfo);
					}
				}
			});
		}
	}

	/**
	 * 积分信息查询
	 * 
	 * @param listener
	 */

	public final void checkPoints(final CheckPointListener listener) {
		queryPoints(new DataCallback() {

			@Override
			public final void onResponse(RawResponse raw) {
				// A null parse is turned into an error, so a non-null listener gets onResponse or
				// onError for this response.
				Point pt = Point.parse(raw.body);

				if (listener != null) {
					if (pt != null) {
						listener.onResponse(pt);
					} else {
						listener.onError(new ErrorInfo("", "fetch point error"));
					}
				}
			}

			@Override
			public final void onError(ErrorInfo errorInfo) {
				if (listener != null) {
					listener.onError(errorInfo);
				}
			}

		});
	}

	/**
	 * Passes the raw points response straight through; checkPoints builds on it to parse a Point.
	 */
	public final void queryPoints(final DataCallback callback) {
		if (SdkSettings.getConfig() == null) {
			fetchConfig(new DataCallback() {

				@Override
				public final void onResponse(RawResponse raw) {
					// The fetched config body is ignored here; its arrival only signals that
					// SdkSettings now holds a config.
					apiController.requestPoints(callback);
				}

				@Override
				public final void onError(ErrorInfo errorInfo) {
					if (callback != null) {
						callback.onError(errorInfo);
					}
				}
			});
		} else {
			apiController.requestPoints(callback);
		}
	}

	/**
	 * 积分消费接口
	 * 
	 * @param consumePoint
	 * @param listener
	 */

	public final void consumePoints(final int consumePoint,
			final CheckPointListener listener) {
		// Same config-first pattern as queryPoints, with the point amount carried through the
		// fetch.
		if (SdkSettings.getConfig() == null) {
			fetchConfig(new DataCallback() {

				@Override
				public final void onResponse(RawResponse raw) {
					consumePointsRequest(consumePoint, listener);
				}

				@Override
				public final void onError(ErrorInfo errorInfo) {
					if (listener != null) {
						listener.onError(errorInfo);
					}
				}
			});
		} else {
			consumePointsRequest(consumePoint, listener);
		}
	}

	/**
	 * The listener gets the Point parsed from the consume response; a null parse becomes a consume
	 * error.
	 */
	private void consumePointsRequest(int consumePoint,
			final CheckPointListener listener) {
		apiController.requestConsume(consumePoint, new DataCallback() {

			@Override
			public final void onResponse(RawResponse raw) {
				Point pt = Point.parse(raw.body);
				if (listener != null) {
					if (pt != null) {
						listener.onResponse(pt);
					} else {
						listener.onError(new ErrorInfo("", "consume points error"));
					}
				}
			}

			@Override
			public final void onError(ErrorInfo errorInfo) {
				if (listener != null) {
					listener.onError(errorInfo);
				}
			}
		});
	}

	/**
	 * 根据Id获取AOW信息
	 * 
	 * @param ids
	 * @param callback
	 */

	public final void fetchOffersByIds(final String ids,
			final DataCallback callback) {

		if (SdkSettings.getConfig() == null) {
			fetchConfig(new DataCallback() {

				@Override
				public final void onResponse(RawResponse raw) {
					apiController.requestOffersByIds(ids, callback);
				}

				@Override
				public final void onError(ErrorInfo errorInfo) {
					if (callback != null) {
						callback.onError(errorInfo);
					}
				}
			});
		} else {
			apiController.requestOffersByIds(ids, callback);
		}

	}

	/**
	 * 列表加载接口
	 * 
	 * @param listener
	 */

	public final void loadOffers(final OfferListListener listener, final int offset) {

		if (SdkSettings.getConfig() == null) {
			fetchConfig(new DataCallback() {

				@Override
				public final void onResponse(RawResponse raw) {
					loadOfferPage(listener, offset);
				}

				@Override
				public final void onError(ErrorInfo errorInfo) {
					if (listener != null) {
						listener.onError(errorInfo);
					}
				}
			});
		} else {
			loadOfferPage(listener, offset);
		}
	}

	/**
	 * For offset zero or less, ids stays empty and that empty string is sent; for later pages the
	 * ids come from listIds. Example: page size 10 and 25 stored ids, offset 20 sends ids at
	 * positions 20 to 24.
	 */
	private void loadOfferPage(final OfferListListener listener, final int offset) {
		String ids = "";
		if (offset > 0) {
			ids = joinIds(offset, listIds);
			// An empty slice means offset is at or past the stored ids, so the listener is told
			// the list ended with no objects, and no request is sent.
			if (TextUtils.isEmpty(ids)) {
				listener.onResponse(null, true, "");
				return;
			}
		}
		apiController.requestOffersByIds(ids, new DataCallback() {

			@Override
			public final void onResponse(RawResponse raw) {
				List<AOWObject> objects = AOWObject.parseList(raw.body);
				// Each response grows listIds, which later offsets slice into.
				ResponseUtils.collectIds(raw.body, listIds);
				// Example: offset 20 plus 5 parsed objects gives 25; with 25 stored ids that is
				// the end.
				listener.onResponse(objects, isEndOfList(offset + objects.size(), listIds),
						ResponseUtils.getValue(raw.body, "tr"));
			}

			@Override
			public final void onError(ErrorInfo errorInfo) {
				if (listener != null) {
					listener.onError(errorInfo);
				}
			}
		});
	}

	/**
	 * 重新打开的列表接口
	 * 
	 * @param ids
	 * @param callback
	 */
	public final void reopenOffers(final String ids, final DataCallback callback) {

		if (SdkSettings.getConfig() == null) {
			fetchConfig(new DataCallback() {

				@Override
				public final void onResponse(RawResponse raw) {
					apiController.requestReopen(ids, callback);
				}

				@Override
				public final void onError(ErrorInfo errorInfo) {
					if (callback != null) {
						callback.onError(errorInfo);
					}
				}
			});
		} else {
			apiController.requestReopen(ids, callback);
		}
	}

	public final void loadReopenedOffers(final OfferListListener listener, final int offset) {

		if (SdkSettings.getConfig() == null) {
			fetchConfig(new DataCallback() {

				@Override
				public final void onResponse(RawResponse raw) {
					loadReopenedOfferPage(listener, offset);
				}

				@Override
				public final void onError(ErrorInfo errorInfo) {
					if (listener != null) {
						listener.onError(errorInfo);
					}
				}
			});
		} else {
			loadReopenedOfferPage(listener, offset);
		}
	}

	/**
	 * Mirrors loadOfferPage, but slices reopenedIds and asks requestReopen instead of the list
	 * request.
	 */
	private void loadReopenedOfferPage(final OfferListListener listener, final int offset) {
		String ids = "";
		if (offset > 0) {
			ids = joinIds(offset, reopenedIds);
			if (TextUtils.isEmpty(ids)) {
				// Past the stored reopened ids: report the end without a request.
				listener.onResponse(null, true, "");
				return;
			}
		}
		apiController.requestReopen(ids, new DataCallback() {

			@Override
			public final void onResponse(RawResponse raw) {
				List<AOWObject> objects = AOWObject.parseList(raw.body);
				ResponseUtils.collectIds(raw.body, reopenedIds);
				listener.onResponse(objects, isEndOfList(offset + objects.size(), reopenedIds),
						ResponseUtils.getValue(raw.body, "tr"));
			}

			@Override
			public final void onError(ErrorInfo errorInfo) {
				if (listener != null) {
					listener.onError(errorInfo);
				}
			}
		});
	}

	/**
	 * True only when at least one id is stored and offset reaches the stored count; a null or
	 * empty list always returns false, so a list with no collected ids never reports an end.
	 */
	private static boolean isEndOfList(int offset, List<String> ids) {
		return (ids != null && ids.size() > 0) && offset >= ids.size();
	}

	// Joins up to one page of ids, starting at offset, into a comma separated string
	private static String joinIds(int offset, List<String> list) {
		// Example: list a, b, c, d with page size 2 and offset 1 builds "b,c," and the trailing
		// comma is then cut to give "b,c". An offset at or past the list size builds nothing and
		// returns an empty string.
		String res = "";
		if (list != null && list.size() > 0) {
			// Reads the page size from the cached config; both callers reach here only after their
			// config check.
			int size = SdkSettings.getConfig().getPageSize();
			for (int i = offset; i < (offset + size) && i < list.size(); i++) {
				res += list.get(i) + ",";
			}
			if (!TextUtils.isEmpty(res)) {
				return res.substring(0, res.length() - 1);
			}
		}
		return "";
	}

	/**
	 * 接口获取AOW详细信息
	 * 
	 * @param id
	 *            AOW-ID
	 * @param callback
	 */

	public final void viewOffer(String id, DataCallback callback) {
		apiController.requestOfferDetail(id, callback);
	}

	/**
	 * Unlike most methods here, neither detail call checks for a cached config first.
	 */
	public final void viewOfferDetail(final int aowId, final OfferObjectListener listener) {
		apiController.requestOfferDetail(String.valueOf(aowId), new DataCallback() {

			@Override
			public final void onResponse(RawResponse raw) {
				AOWObject aow = AOWObject.parseDetail(raw.body);
				listener.onResponse(aow);
			}

			@Override
			public final void onError(ErrorInfo errorInfo) {
				listener.onError(errorInfo);
			}
		});
	}

	/**
	 * 上报
	 * 
	 * @param type
	 */

	public final void report(final String type, final String tr) {
		// A failed config fetch is ignored, so the report is dropped and no one is told.
		if (SdkSettings.getConfig() == null) {
			fetchConfig(new DataCallback() {

				@Override
				public final void onError(ErrorInfo errorInfo) {
				}

				@Override
				public final void onResponse(RawResponse raw) {
					sendReport(type, tr);
				}
			});
		} else {
			sendReport(type, tr);
		}
	}

	private void sendReport(String type, String tr) {
		String url = "http://api.offerwall.example/rp";
		// A non-empty report URL from the config overrides the built-in default.
		if (SdkSettings.getConfig() != null && !TextUtils.isEmpty(SdkSettings.getConfig().getReportUrl())) {
			url = SdkSettings.getConfig().getReportUrl();
		}
		apiController.sendReport(url, type, tr);
	}

	/**
	 * 设置用户ID
	 * 
	 * @param userId
	 */

	public final void setUserId(String userId) {
		SdkSettings.saveUserId(mContext, userId);
	}

	/**
	 * reset
	 */
	public final void reset() {
		// Clearing both id lists restarts paging, so the next loads begin again from offset zero.
		if (reopenedIds != null) {
			reopenedIds.clear();
		}
		if (listIds != null) {
			listIds.clear();
		}
		// With no cached config, the next checked call fetches a fresh one.
		SdkSettings.setConfig(null);
	}

}
