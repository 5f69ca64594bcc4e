/*
 * Builds a Weibo share API object for the app and posts an invitation text through it.
 */
package cn.evveno.android.util;

import android.app.Activity;
import android.content.Context;

import cn.evveno.android.R;

import com.sina.weibo.sdk.api.share.WeiboShareAPIImpl;

public class ShareUtils {
	public static WeiboShareAPIImpl createWeiboApi(Context context) {
		return new WeiboShareAPIImpl(context, "YOUR_WEIBO_APP_KEY");
	}

	/**
	 * Shares the share_content text with the invitation code put in.
	 */
	public static boolean shareToWeibo(Activity activity, WeiboShareAPIImpl weiboApi,
			String invitationCode) {
		// Every "${invitationCode}" in the string resource is replaced, and the result of
		// shareText is returned unchanged.
		String content = activity.getString(R.string.share_content).replace(
				"${invitationCode}", invitationCode);
		return weiboApi.shareText(activity, content);
	}
}
