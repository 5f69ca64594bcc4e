package com.brivelor.cloud.b.callback;

import com.brivelor.cloud.acl.KiiFile;

/**
 * Every hook is an empty default, so a subclass overrides only the events it handles; any event it
 * does not override is silently dropped.
 */
public abstract class ApiCallback {

	public void onCancel(int taskId) {

	}

	public void onComplete(int taskId) {

	}

	public void onError(int taskId, KiiFile parentKiiFile, Exception exception) {

	}

	public void onFailure(int taskId, Exception exception) {

	}

	public void onErrorBody(int requestId, String errorBody,KiiFile parentKiiFile, Exception exception) {

	}

	public void onNetworkError(int requestId, KiiFile parentKiiFile,Exception e) {

	}

	public void onException(int requestId, Exception e) {

	}


	public void onProgress(int taskId, ProgressInfo progressInfo) {

	}

	public void onRetry(int requestId, KiiFile kiiFile, Exception exception) {

	}

	public void onFinalError(int requestId, KiiFile kiiFile, Exception exception) {

	}

}
