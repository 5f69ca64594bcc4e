/*
 * Receives lifecycle events for user account tasks such as login, registration, profile update,
 * deletion, password reset and change, phone and email verification, and group membership lookup.
 * Every method has an empty body, so a subclass overrides only the events it needs. Completion
 * methods pass the task id and an Exception parameter, plus the affected KiiUser where the task
 * has one.
 */
package com.brivelor.cloud.b.callback;

import com.brivelor.cloud.acl.KiiUser;

import java.util.List;

public abstract class ResultCallback {


	public void onCancel(int taskId) {


	}

	public void onFindUserCompleted(int taskId, KiiUser user, KiiUser foundUser, Exception exception){


	}

	public void onLoginCompleted(int taskId, KiiUser user, Exception exception){


	}

	public void onMemberOfGroupsCompleted(int taskId, KiiUser user, List<?> groups, Exception exception){


	}

	public void onResetPasswordCompleted(int taskId, Exception exception){


	}

	public void onStart(int taskId) {

	}

	public void onRegisterCompleted(int taskId,KiiUser user, Exception exception){


	}

	public void onResendPhoneVerificationCodeCompleted(int taskId, Exception exception){


	}

	public void onUpdateCompleted(int taskId,KiiUser user, Exception exception){


	}

	public void onChangePasswordCompleted(int taskId, Exception exception) {


	}

	public void onDeleteCompleted(int taskId, Exception exception) {


	}

	public void onRefreshCompleted(int taskId, Exception exception) {


	}

	public void onVerifyPhoneCompleted(int taskId, Exception exception) {


	}

	public void onChangePhoneCompleted(int taskId, Exception exception) {


	}

	public void onChangeEmailCompleted(int taskId, Exception exception) {


	}

	public void onResendEmailVerificationCompleted(int taskId, Exception exception) {


	}


}
