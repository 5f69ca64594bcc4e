/*
 * Static helpers for input checks, path building and exception handling. They cover emptiness
 * tests over strings, maps and lists; regex and platform-pattern validators for names,
 * identifiers, keys, emails, phone numbers and country codes; and joinPath, which flattens nested
 * arrays and joins non-empty parts with slashes. rethrowCause unwraps a BatchResultException's
 * cause, and checkClientReady checks the app id and current user. joinPath relies on isEmpty, and
 * rethrowCause relies on rethrowUnchecked.
 */
package com.brivelor.cloud.image;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Patterns;

import com.brivelor.cloud.acl.KiiApp;
import com.brivelor.cloud.acl.KiiUser;
import com.brivelor.cloud.b.error.BatchResultException;
import com.brivelor.cloud.b.httperror.BadRequestException;
import com.brivelor.cloud.b.httperror.ConflictException;
import com.brivelor.cloud.b.httperror.ForbiddenException;
import com.brivelor.cloud.b.httperror.NotFoundException;
import com.brivelor.cloud.b.httperror.UnauthorizedException;
import com.brivelor.cloud.b.httperror.UnknownStatusException;
import com.brivelor.cloud.b.operation.OperationErrorCode;
import com.brivelor.cloud.b.operation.OperationException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ValidationUtils {
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }

        if (o instanceof String) {
            String str = (String) o;

            // trim drops leading and trailing characters up to U+0020, so a whitespace-only string
            // counts as empty.
            if (str.trim().length() == 0) {
                return true;
            }
        }

        if (o instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) o;

            if (map.isEmpty()) {
                return true;
            }
        }

        if (o instanceof List) {
            List<?> list = (List<?>) o;

            if (list.isEmpty()) {
                return true;
            }
        }

        // Any other type, including an empty Set or array, is reported as non-empty.
        return false;
    }

    public static boolean isValidName(String name) {
        // 2 to 64 characters of ASCII letters, digits, hyphen or underscore; a hyphen right after
        // a range is taken literally.
        String alphanumericModePattern = "^[a-zA-Z0-9-_]{2,64}$";

        // Pattern.matches compiles the pattern on each call and must match the whole input; a null
        // name throws NullPointerException.
        return Pattern.matches(alphanumericModePattern, name);
    }

    public static boolean isValidIdentifier(String id) {
        // The first character must be a letter or underscore, so "_a1" passes, "1a" fails, and the
        // empty string fails.
        String alphanumericModePattern = "^[a-zA-Z_][a-zA-Z0-9_]*$";

        return Pattern.matches(alphanumericModePattern, id);
    }

    public static boolean isSafePath(String path) {
        String alphanumericModePattern = "^[a-zA-Z0-9-_]{2,64}$";

        // The character set excludes '.' and '/', so "a/b" or "x.y" already fails the first test.
        return Pattern.matches(alphanumericModePattern, path) && !path.matches(".*\\.\\./.*") && !path.matches(".*\\./.*");

    }

    public static boolean isEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isDigits(String digits) {
        // The * quantifier allows zero digits, so the empty string returns true.
        String digitsPattern = "^[0-9]*$";

        return Pattern.matches(digitsPattern, digits);
    }

    public static boolean isPhoneNumber(String phoneNumber) {
        return PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber);
    }

    public static boolean isValidKey(String key) {
        // Pattern.matches needs a whole-string match even without ^; 3 to 64 characters, dots
        // allowed, so "ab" fails and "user.key" passes.
        String idPattern = "[a-zA-Z0-9-_\\.]{3,64}$";

        return Pattern.matches(idPattern, key);
    }

    public static boolean isPrintableAscii(String val) {
        // Characters from space to tilde, 4 to 50 long; any control or non-ASCII character fails.
        String charsetPattern = "^[\\u0020-\\u007E]{4,50}$";

        return Pattern.matches(charsetPattern, val);
    }

    public static boolean isLengthInRange(String val) {
        try {
            // Checks only the length, 4 to 50, for any characters; null or empty returns false.
            return !TextUtils.isEmpty(val) && val.length() >= 4 && val.length() <= 50;

        } catch (Exception e) {

        }

        return false;
    }

    public static boolean isCountryCode(String val) {
        // Exactly two uppercase ASCII letters, so "US" passes and "us" fails.
        String countryCodePattern = "^[A-Z]{2}$";

        return Pattern.matches(countryCodePattern, val);
    }

    /**
     * A slash is added only when neither side supplies one at the join; existing slashes are kept.
     * Example: ("apps", {"x", "buckets/"}, null, "obj") gives "apps/x/buckets/obj".
     */
    public static String joinPath(Object... arr) {
        boolean isFirst = true;
        String joined = "";

        for (Object e : arr) {
            if (e instanceof Object[]) {
                // Nested arrays are joined recursively first; if every element is empty, the
                // result is the empty string and is then skipped.
                e = joinPath((Object[]) e);
            }

            // null, blank strings, and empty maps or lists are skipped; other objects contribute
            // their toString.
            if (isEmpty(e)) {
                continue;
            }

            if (isFirst) {
                joined = e.toString();

                isFirst = false;
            } else {
                joined += (!joined.endsWith("/") && !e.toString().startsWith("/")) ? "/" : "";
                joined += e.toString();
            }
        }

        return joined;
    }

    /**
     * Always throws. A cause of a listed type is rethrown as is; any other cause, including null,
     * becomes an OperationException with code __UNKNOWN__ that wraps e itself.
     */
    public static void rethrowCause(BatchResultException e) {
        try {
            Throwable cause = e.getCause();

            if (cause instanceof BadRequestException) {
                throw (BadRequestException) cause;
            }

            if (cause instanceof ConflictException) {
                throw (ConflictException) cause;
            }

            if (cause instanceof ForbiddenException) {
                throw (ForbiddenException) cause;
            }

            if (cause instanceof NotFoundException) {
                throw (NotFoundException) cause;
            }

            if (cause instanceof UnauthorizedException) {
                throw (UnauthorizedException) cause;
            }

            if (cause instanceof UnknownStatusException) {
                throw (UnknownStatusException) cause;
            }

            if (cause instanceof IOException) {
                throw (IOException) cause;
            }

            // This throw is inside the try too, so it passes through the catch and
            // rethrowUnchecked unchanged.
            throw new OperationException(OperationErrorCode.__UNKNOWN__.toString(), e, OperationErrorCode.__UNKNOWN__);
        } catch (Throwable thrown) {
            // checked causes are passed on to the caller without being declared
            throw ValidationUtils.<RuntimeException>rethrowUnchecked(thrown);
        }
    }

    /**
     * Throws IllegalStateException when no app id is set; with checkUser true it also requires a
     * current user.
     */
    public static void checkClientReady(boolean checkUser) {
        if (KiiApp.getAppId() == null) {
            throw new IllegalStateException("KiiClient is not initialized!");
        }

        if (checkUser) {
            if (KiiUser.getCurrent() == null) {
                throw new IllegalStateException("No login user, please login first!");
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Same erased-cast trick as in ImageResizer: checked causes from rethrowCause escape
        // without being declared.
        throw (T) thrown;
    }
}
