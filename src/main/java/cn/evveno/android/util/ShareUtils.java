package cn.evveno.android.util;

import android.app.Activity;
import android.content.Context;

import cn.evveno.android.R;

import com.sina.weibo.sdk.api.a.i_2;

public class ShareUtils {
	public static i_2 createWeiboApi(Context context) {
		return new i_2(context, "YOUR_WEIBO_APP_KEY");
	}

	/**
	 * Shares the share_content text with the invitation code put in.
	 */
	public static boolean shareToWeibo(Activity activity, i_2 weiboApi,
			String invitationCode) {
		String content = activity.getString(R.string.share_content).replace(
				"${invitationCode}", invitationCode);
		return weiboApi.a(activity, content);
	}
}
