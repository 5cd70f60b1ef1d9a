// Stand-in for the map SDK's PoiSearch: searches Places for names containing the keyword and
// answers on the main thread with 1000 and the matches (at most a page), or 1900 when none match.
package com.amap.api.services.poisearch;

import java.util.ArrayList;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

public class PoiSearch {
	public static class Query {
		final String keyword;
		int pageSize = 20;

		public Query(String keyword, String category) {
			this.keyword = keyword;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		public void setPageNum(int pageNum) {
		}
	}

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemSearched(PoiItem item, int rCode);
	}

	private final Query query;
	private OnPoiSearchListener listener;

	public PoiSearch(Context context, Query query) {
		this.query = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void searchPOIAsyn() {
		final ArrayList<PoiItem> found = new ArrayList<PoiItem>();
		for (int i = 0; i < Places.NAMES.length && found.size() < query.pageSize; i++)
			if (Places.NAMES[i].contains(query.keyword))
				found.add(new PoiItem(new LatLonPoint(Places.POINTS[i][0], Places.POINTS[i][1])));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onPoiSearched(new PoiResult(found), found.isEmpty() ? 1900 : 1000);
			}
		});
	}
}
