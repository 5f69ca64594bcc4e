/*
 * Holds one page of query results. A non-empty pagination key is written into the passed query, so
 * that query object changes in place.
 */
package com.brivelor.cloud.b.query;

import android.text.TextUtils;

import com.brivelor.cloud.acl.Marker;

import java.util.List;

public class QueryResultPage {
	private List results;
	private CloudQuery query;
	private boolean hasPaginationKey;
	private Marker source;
	private boolean hasMore;
	public QueryResultPage(CloudQuery query, List result, String paginationKey, Marker source, boolean hasMore){
		this.query = query;
		this.results = result;
		hasPaginationKey = !TextUtils.isEmpty(paginationKey);
		if(hasPaginationKey){
			// A null query with a non-empty key fails here with NullPointerException.
			this.query.setPaginationKey(paginationKey);
		}
		this.source = source;
		this.hasMore = hasMore;
	}

	public List getResults(){
	    return results;
	}
}
