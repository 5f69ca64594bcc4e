package com.brivelor.cloud.b.callback;

import com.brivelor.cloud.acl.KiiUser;

import java.util.List;

/**
 * All hooks are empty defaults. A subclass overrides just the outcomes it cares about, and nothing
 * reports an outcome that no override handles.
 */
public abstract class ResultCallback {


	public void onSuccess(int taskId) {


	}

	public void onPairResult(int taskId, KiiUser kiiUser1, KiiUser kiiUser2, Exception exception){


	}

	public void onObjectError(int taskId, KiiUser user, Exception exception){


	}

	public void onListError(int taskId, KiiUser user, List<?> retObjects, Exception exception){


	}

	public void onFailure(int taskId, Exception exception){


	}

	public void onCancel(int taskId) {

	}

	public void onObjectFailure(int taskId,KiiUser user, Exception exception){


	}

	public void onRequestError(int taskId, Exception exception){


	}

	public void onUpdateError(int taskId,KiiUser user, Exception exception){


	}

	public void onDeleteError(int taskId, Exception exception) {


	}

	public void onUploadError(int taskId, Exception exception) {


	}

	public void onDownloadError(int taskId, Exception exception) {


	}

	public void onAclError(int taskId, Exception exception) {


	}

	public void onGroupError(int taskId, Exception exception) {


	}

	public void onTopicError(int taskId, Exception exception) {


	}

	public void onPushError(int taskId, Exception exception) {


	}


}
