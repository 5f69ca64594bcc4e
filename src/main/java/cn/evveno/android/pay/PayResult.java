package cn.evveno.android.pay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The answer of the Alipay pay task: resultStatus={..};memo={..};result={..}.
 */
public class PayResult {
	private static final Pattern PART = Pattern.compile(
			"(resultStatus|memo|result)=\\{(.*?)\\}(?=;|$)", Pattern.DOTALL);

	private String resultStatus;
	private String memo;

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		Matcher matcher = PART.matcher(rawResult);
		while (matcher.find()) {
			String key = matcher.group(1);
			if (key.equals("resultStatus")) {
				resultStatus = matcher.group(2);
			} else if (key.equals("memo")) {
				memo = matcher.group(2);
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	/**
	 * The memo of the answer, or its status code when the memo is empty.
	 */
	public String getMessage() {
		if (memo != null && memo.length() > 0) {
			return memo;
		}
		return resultStatus;
	}
}
