/*
 * Runs one account operation chosen by UserAction and reports it later through the ResultCallback.
 * run dispatches to an execute method, which checks the positional args where the operation needs
 * them, calls KiiUser and stores the outcome in user, resultUser, groups or error. notifyResult
 * then reads those fields and picks the matching listener method. Every execute method catches
 * Exception, so argument mismatches and service failures both arrive as error instead of escaping
 * run. The request id in each callback comes from setRequestId, so it must be set before the task
 * runs.
 */
package com.brivelor.cloud.task;

import com.brivelor.cloud.b.callback.ResultCallback;
import com.brivelor.cloud.acl.KiiUser;

import java.util.List;

public class UserTask implements RequestTask, Runnable {
    /**
     * Zero until setRequestId is called, which TaskExecutor.execute does before the task is
     * queued.
     */
    int requestId;

    /**
     * Selects both the run branch and the callback that notifyResult uses, so one value ties the
     * two switches together.
     */
    UserAction operation;
    /**
     * Starts as the constructor's user; the three login operations replace it with the returned
     * user only if the login call returns, and notifyResult passes it to most callbacks.
     */
    KiiUser user;
    /**
     * Positional arguments; operations with a check method require an exact count of String or
     * null elements, while UPDATE, DELETE, REFRESH, the two resend requests and MEMBER_OF_GROUPS
     * ignore them.
     */
    Object[] args;
    ResultCallback listener;
    /**
     * Null on success; holds whatever the chosen execute method caught, including the
     * RuntimeException from a failed argument check.
     */
    Exception error;
    /**
     * Filled only by the three find operations, which leave user untouched so notifyResult can
     * pass both.
     */
    KiiUser resultUser;
    /**
     * Raw List filled only by MEMBER_OF_GROUPS and read only by its callback.
     */
    List groups;

    public UserTask(UserAction action, KiiUser user, ResultCallback listener, Object... args) {
        this.operation = action;
        this.listener = listener;
        this.user = user;
        this.args = args;
    }

    /**
     * Requires exactly one element, and it must be a String or null: {"x"} and {null} pass, while
     * {}, {7} and {"x", "y"} throw.
     */
    private void checkSingleStringArg(Object... args) {
        if (args == null) {
            throw new RuntimeException("Unexpected error.");
        }

        if (args.length != 1) {
            throw new RuntimeException("Unexpected error.");
        }

        if (!(args[0] instanceof String) && args[0] != null) {
            throw new RuntimeException("Unexpected error.");
        }
    }

    /**
     * Applies the single-argument rule to two elements; {"a", null} passes, while {"a"} throws on
     * the count before any element is looked at.
     */
    private void checkTwoStringArgs(Object... args) {
        if (args == null) {
            throw new RuntimeException("Unexpected error.");
        }

        if (args.length != 2) {
            throw new RuntimeException("Unexpected error.");
        }

        if (!(args[0] instanceof String) && args[0] != null) {
            throw new RuntimeException("Unexpected error.");
        }

        if (!(args[1] instanceof String) && args[1] != null) {
            throw new RuntimeException("Unexpected error.");
        }
    }

    /**
     * Three-element form of the same check, used only by the local phone login.
     */
    private void checkThreeStringArgs(Object... args) {
        if (args == null) {
            throw new RuntimeException("Unexpected error.");
        }

        if (args.length != 3) {
            throw new RuntimeException("Unexpected error.");
        }

        if (!(args[0] instanceof String) && args[0] != null) {
            throw new RuntimeException("Unexpected error.");
        }

        if (!(args[1] instanceof String) && args[1] != null) {
            throw new RuntimeException("Unexpected error.");
        }

        if (!(args[2] instanceof String) && args[2] != null) {
            throw new RuntimeException("Unexpected error.");
        }

    }

    /**
     * The check wrappers give each operation its arity: local phone login needs three, login and
     * change password need two, and token login, register, reset password, verify phone, change
     * phone and change email need one.
     */
    private void checkLocalPhoneLoginArgs(Object... args) {
        checkThreeStringArgs(args);
    }

    private void checkLoginArgs(Object... args) {
        checkTwoStringArgs(args);
    }

    private void checkTokenLoginArgs(Object... args) {
        checkSingleStringArg(args);
    }

    private void checkRegisterArgs(Object... args) {
        checkSingleStringArg(args);
    }

    private void checkChangePasswordArgs(Object... args) {
        checkTwoStringArgs(args);
    }

    private void checkResetPasswordArgs(Object... args) {
        checkSingleStringArg(args);
    }

    private void checkVerifyPhoneArgs(Object... args) {
        checkSingleStringArg(args);
    }

    private void checkChangePhoneArgs(Object... args) {
        checkSingleStringArg(args);
    }

    private void checkChangeEmailArgs(Object... args) {
        checkSingleStringArg(args);
    }

    /**
     * A failed check throws RuntimeException, which this catch stores in error like any failure
     * from KiiUser.
     */
    private void executeLogin() {
        try {
            checkLoginArgs(args);
            // Assigning only after logIn returns means a failed login leaves user at its
            // constructor value; for example args {"a"} throws at the count check, so
            // onLoginCompleted gets the original user and that RuntimeException.
            user = KiiUser.logIn((String) args[0], (String) args[1]);
        } catch (Exception e) {
            error = e;
        }
    }

    private void executeLoginWithLocalPhone() {
        try {
            checkLocalPhoneLoginArgs(args);
            user = KiiUser.logInWithLocalPhone((String) args[0], (String) args[1], (String) args[2]);
        } catch (Exception e) {
            error = e;
        }
    }

    private void executeLoginWithToken() {
        try {
            checkTokenLoginArgs(args);
            user = KiiUser.logInWithToken((String) args[0]);
        } catch (Exception e) {
            error = e;
        }
    }

    private void executeRegister() {
        try {
            checkRegisterArgs(args);
            // Register acts on the constructor's user, so a null user throws NullPointerException,
            // which is stored as error.
            user.register((String) args[0]);
        } catch (Exception e) {
            error = e;
        }
    }

    private void executeChangePassword() {
        try {
            checkChangePasswordArgs(args);
            user.changePassword((String) args[0], (String) args[1]);
        } catch (Exception e) {
            error = e;
        }
    }

    private void executeUpdate() {
        try {
            // UPDATE, DELETE and REFRESH act on the current user and take no arguments.
            user.update();
        } catch (Exception e) {
            error = e;
        }
    }

    private void executeDelete() {
        try {
            user.delete();
        } catch (Exception e) {
            error = e;
        }
    }

    private void executeRefresh() {
        try {
            user.refresh();
        } catch (Exception e) {
            error = e;
        }
    }

    private void executeResetPassword() {
        try {
            checkResetPasswordArgs(args);
            // Reset password, change phone and change email call static KiiUser methods, so they
            // neither read nor change the user field.
            KiiUser.resetPassword((String) args[0]);
        } catch (Exception e) {
            error = e;
        }
    }

    private void executeVerifyPhone() {
        try {
            checkVerifyPhoneArgs(args);
            user.verifyPhone((String) args[0]);
        } catch (Exception e) {
            error = e;
        }
    }

    private void executeChangePhone() {
        try {
            checkChangePhoneArgs(args);
            KiiUser.changePhone((String) args[0]);
        } catch (Exception e) {
            error = e;
        }
    }

    private void executeChangeEmail() {
        try {
            checkChangeEmailArgs(args);
            KiiUser.changeEmail((String) args[0]);
        } catch (Exception e) {
            error = e;
        }
    }

    private void executeRequestResendPhoneVerificationCode() {
        try {
            // Both resend requests are static calls with no arguments, so args is ignored.
            KiiUser.resendPhoneVerificationCode();
        } catch (Exception e) {
            error = e;
        }
    }

    private void executeRequestResendEmailVerification() {
        try {
            KiiUser.resendEmailVerification();
        } catch (Exception e) {
            error = e;
        }
    }

    private void executeMemberOfGroups() {
        try {
            // Calls the constructor's user; a null user makes this throw, and the exception is
            // stored as error.
            groups = user.memberOfGroups();
        } catch (Exception e) {
            error = e;
        }
    }

    private void executeFindByName() {
        try {
            checkSingleStringArg(args);
            // Find operations store the match in resultUser, not user; a non-String argument such
            // as {7} fails the check before the lookup.
            resultUser = KiiUser.findUserByUserName((String) args[0]);
        } catch (Exception e) {
            error = e;
        }
    }

    private void executeFindByPhone() {
        try {
            checkSingleStringArg(args);
            resultUser = KiiUser.findUserByPhone((String) args[0]);
        } catch (Exception e) {
            error = e;
        }
    }

    private void executeFindByEmail() {
        try {
            checkSingleStringArg(args);
            resultUser = KiiUser.findUserByEmail((String) args[0]);
        } catch (Exception e) {
            error = e;
        }
    }

    @Override
    public int getRequestId() {
        return requestId;
    }

    @Override
    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    @Override
    public void notifyResult() {
        // The three login types share onLoginCompleted, and the three find types share
        // onFindUserCompleted, which receives both the original user and the found one.
        switch (operation) {
            case LOGIN:
            case LOGIN_WITH_LOCALPHONE:
            case LOGIN_WITH_TOKEN:
                listener.onLoginCompleted(requestId, user, error);
                break;

            case REGISTER:
                listener.onRegisterCompleted(requestId, user, error);
                break;

            case CHANGE_PASSWORD:
                listener.onChangePasswordCompleted(requestId, error);
                break;
            case UPDATE:
                listener.onUpdateCompleted(requestId, user, error);
                break;
            case DELETE:
                listener.onDeleteCompleted(requestId, error);
                break;
            case REFRESH:
                listener.onRefreshCompleted(requestId, error);
                break;
            case RESET_PASSWORD:
                listener.onResetPasswordCompleted(requestId, error);
                break;
            case VERIFY_PHONE:
                listener.onVerifyPhoneCompleted(requestId, error);
                break;
            case CHANGE_PHONE:
                listener.onChangePhoneCompleted(requestId, error);
                break;
            case CHANGE_EMAIL:
                listener.onChangeEmailCompleted(requestId, error);
                break;
            case REQUEST_RESEND_PHONE_VERIFICATION_CODE:
                listener.onResendPhoneVerificationCodeCompleted(requestId, error);
                break;
            case REQUEST_RESEND_EMAIL_VERIFICATION:
                listener.onResendEmailVerificationCompleted(requestId, error);
                break;
            case MEMBER_OF_GROUPS:
                listener.onMemberOfGroupsCompleted(requestId, user, groups, error);
                break;
            case FIND_BY_EMAIL:
            case FIND_BY_PHONE:
            case FIND_BY_NAME:
                listener.onFindUserCompleted(requestId, user, resultUser, error);
                break;
            default:
                throw new RuntimeException("Unknown type.");
        }
    }

    @Override
    public void notifyStart() {
        listener.onStart(requestId);
    }

    @Override
    public void notifyFailure() {
        listener.onCancel(requestId);
    }

    @Override
    public void run() {
        // Each handled case calls one execute method; only an operation outside these cases
        // throws, and that exception escapes run instead of landing in error.
        switch (operation) {
            case LOGIN:
                executeLogin();
                break;
            case LOGIN_WITH_LOCALPHONE:
                executeLoginWithLocalPhone();
                break;

            case LOGIN_WITH_TOKEN:
                executeLoginWithToken();
                break;

            case REGISTER:
                executeRegister();
                break;

            case CHANGE_PASSWORD:
                executeChangePassword();
                break;

            case UPDATE:
                executeUpdate();
                break;

            case DELETE:
                executeDelete();
                break;
            case REFRESH:
                executeRefresh();
                break;

            case RESET_PASSWORD:
                executeResetPassword();
                break;

            case VERIFY_PHONE:
                executeVerifyPhone();
                break;

            case CHANGE_PHONE:
                executeChangePhone();
                break;

            case CHANGE_EMAIL:
                executeChangeEmail();
                break;

            case REQUEST_RESEND_PHONE_VERIFICATION_CODE:
                executeRequestResendPhoneVerificationCode();
                break;

            case REQUEST_RESEND_EMAIL_VERIFICATION:
                executeRequestResendEmailVerification();
                break;

            case FIND_BY_EMAIL:
                executeFindByEmail();
                break;

            case FIND_BY_PHONE:
                executeFindByPhone();
                break;

            case FIND_BY_NAME:
                executeFindByName();
                break;

            case MEMBER_OF_GROUPS:
                executeMemberOfGroups();
                break;
            default:
                throw new RuntimeException("Unknown type.");
        }
    }
}
