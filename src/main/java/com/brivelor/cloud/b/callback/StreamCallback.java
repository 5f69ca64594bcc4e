/*
 * Receives start, cancel and completion events for a query, with completion delivering a
 * QueryResultPage and an Exception parameter.
 */
package com.brivelor.cloud.b.callback;

import com.brivelor.cloud.b.query.QueryResultPage;

public abstract class StreamCallback {

	public void onStart(int queryId) {
	}

	public void onQueryCompleted(int queryId, QueryResultPage queryResultPage, Exception exception) {
	}

	public void onCancel(int taskId) {

	}
}
