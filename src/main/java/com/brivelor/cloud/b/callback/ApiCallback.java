/*
 * Receives lifecycle events for file tasks: start, progress, cancel, and the completion of save,
 * download, publish, refresh, delete, move to trash and restore. Every method has an empty body,
 * so a subclass overrides only the events it needs, and the int id ties each event to its task.
 */
package com.brivelor.cloud.b.callback;

import com.brivelor.cloud.acl.KiiFile;

public abstract class ApiCallback {

	public void onCancel(int taskId) {

	}

	public void onStart(int taskId) {

	}

	public void onSaveCompleted(int taskId, KiiFile kiiFile, Exception exception) {

	}

	public void onDownloadCompleted(int taskId, Exception exception) {

	}

	public void onPublishCompleted(int requestId, String url, KiiFile kiiFile, Exception exception) {

	}

	public void onRefreshCompleted(int requestId, KiiFile kiiFile, Exception e) {

	}

	public void onDeleteCompleted(int requestId, Exception e) {

	}


	public void onProgress(int taskId, ProgressInfo progressInfo) {

	}

	public void onMoveToTrashCompleted(int requestId, KiiFile kiiFile, Exception exception) {

	}

	public void onRestoreFromTrashCompleted(int requestId, KiiFile kiiFile, Exception exception) {

	}

}
