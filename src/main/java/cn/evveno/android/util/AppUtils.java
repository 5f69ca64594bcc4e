/*
 * Static helpers shared across screens: distance and number formatting, progress and cancel
 * dialogs, camera capture, payment order strings, country and city lists read from XML, a
 * launcher-shortcut lookup, fonts, push sends and JSON error parsing. startCapture writes the
 * static captureFile before launching the camera, so the code that handles the result can find the
 * photo. showCancelDialog wires its buttons to CancelDialogListener, which uses
 * showProgressDialog, and to DismissDialogListener. Both push senders post through HttpHelper on
 * the calling thread and drop every failure.
 */
package cn.evveno.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.evveno.android.R;
import cn.evveno.android.entity.City;
import cn.evveno.android.model.CountryInfo;
import cn.evveno.android.model.RequestNotification;

import com.brivelor.cloud.b.httperror.HttpErrorException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppUtils {
	/**
	 * Photo target of the last startCapture call; null until the first call and overwritten by
	 * each later one.
	 */
	public static File captureFile;

	private static double toRadians(double deg) {
		return Math.PI * deg / 180.0;
	}

	/**
	 * Takes longitude before latitude, in degrees. Returns the central angle in radians times 6.371
	 * (the earth radius in thousands of km);
	 * identical points give 0: the cosine sum, which rounding may push past 1, is held at 1.
	 */
	public static double calcDistance(double lon1, double lat1, double lon2,
			double lat2) {
		// Example: two equator points one degree of longitude apart give cos 1° ≈ 0.99985, acos ≈
		// 0.017453 rad, times 6.371 ≈ 0.111, about 111 km.
		return 6.371 * Math.acos(Math.min(1, Math.sin(toRadians(lat1))
				* Math.sin(toRadians(lat2)) + Math.cos(toRadians(lat1))
				* Math.cos(toRadians(lat2))
				* Math.cos(toRadians(lon1 - lon2))));
	}

	/**
	 * DecimalFormat rounds half-even, so 2.5 gives 2 and 3.5 gives 4; the pattern has no grouping,
	 * so the text parses back, but values past the int range make parseInt throw.
	 */
	public static int roundToInt(double data) {
		DecimalFormat decimalFormat = new DecimalFormat("#####0");
		return Integer.parseInt(decimalFormat.format(data));
	}

	public static ProgressDialog showProgressDialog(Context context,
			String message, boolean isCanceledOnTouch) {
		// The spinner style ignores the max of 100, and the message is set only when non-empty;
		// the caller owns the returned dialog and must dismiss it.
		ProgressDialog pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMax(100);
		if (message != null && message.length() > 0) {
			pd.setMessage(message);
		}
		pd.setIndeterminate(false);
		pd.show();
		pd.setCanceledOnTouchOutside(isCanceledOnTouch);

		return pd;
	}

	public static Intent createCaptureIntent(File captureFile) {
		// EXTRA_OUTPUT has the camera app write the full image to the given file through a file
		// URI instead of returning only a thumbnail.
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(captureFile));
		return captureIntent;
	}

	public static String newImageFileName() {
		Date currentTime = new Date(System.currentTimeMillis());

		// Names are unique only to the second, so two captures within one second share one file
		// name.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String timeStr = formatter.format(currentTime);

		return timeStr + ".jpg";
	}

	public static String getTrimmedText(EditText editText) {
		return editText.getText().toString().trim();
	}

	public static String getTextString(TextView tv) {
		return tv.getText().toString();
	}

	/**
	 * 
	 * subject：订单标题 totalFee：订单总价 outTradeCode：订单流水号
	 */
	public static String buildPayOrderString(String subject, double totalFee,
			String outTradeCode, String notifyUrl) {

		// 商家唯一ID
		String partner = "YOUR_ALIPAY_PARTNER_ID";
		// 签约支付宝账号
		String seller = "seller@shop.example";

		// 生成订单信息的内容
		StringBuilder sb = new StringBuilder();
		// Each value goes inside double quotes and pairs are joined with &; the double is appended
		// as Java prints it, so totalFee 100 becomes total_fee="100.0" and 12.5 becomes "12.5".
		sb.append("partner=" + "\"").append(partner).append("\"");
		sb.append("&out_trade_no=" + "\"").append(outTradeCode).append("\"");
		sb.append("&subject=" + "\"").append(subject).append("\"");
		sb.append("&total_fee=" + "\"").append(totalFee).append("\"");
		// Only notify_url is percent-encoded, with the default charset, so its own ? and & stay
		// inside the value.
		sb.append("&notify_url=" + "\"")
				.append(URLEncoder.encode(notifyUrl)).append("\"");
		sb.append("&service=" + "\"").append("mobile.securitypay.pay")
				.append("\"");
		sb.append("&_input_charset=" + "\"").append("UTF-8").append("\"");
		sb.append("&payment_type=" + "\"").append("1").append("\"");
		sb.append("&seller_id=" + "\"").append(seller).append("\"");

		sb.append("&it_b_pay=" + "\"").append("1m").append("\"");

		return new String(sb);
	}

	/**
	 * Same quoted key="value" form as buildPayOrderString, with the sign type fixed to RSA.
	 */
	public static String getSignTypeParam() {
		return "sign_type=" + "\"" + "RSA" + "\"";
	}

    /**
     * Reads each country's name, code and dialCode attributes by name. Any tag ending in "country"
     * matches. A parse error ends the loop
     * silently and returns the countries read so far.
     */
    public static ArrayList loadCountries(Context context) {
		Resources r = context.getResources();
		ArrayList countries = new ArrayList();

		try {
			// countries_zh is read when isChineseLocale holds, otherwise the default list; both
			// use the same tag rule.
			XmlResourceParser xml = isChineseLocale() ? r
					.getXml(R.xml.countries_zh) : r.getXml(R.xml.countries);
			while (xml.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (xml.getEventType() == XmlPullParser.START_TAG) {
					if (xml.getName().endsWith("country")) {
						CountryInfo country = new CountryInfo();
						country.name = xml.getAttributeValue(null, "name");
						country.code = xml.getAttributeValue(null, "code");
						country.dialCode = xml.getAttributeValue(null, "dialCode");
						countries.add(country);
					}
				} else if (xml.getEventType() != XmlPullParser.END_TAG) {
					xml.getEventType();
				}
				xml.next();
			}
			xml.close();
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		return countries;
	}

	/**
	 * Builds one City per item element: a code or city tag inside an item sets the matching field
	 * from its text, and the closing item tag appends the city and clears it, so such tags outside
	 * an item are ignored. For <item><code>A1</code><city>B</city></item> the list gets one City
	 * with code A1 and name B. Parse and read errors reach the caller.
	 */
	public static ArrayList parseCities(InputStream in)
			throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		ArrayList list = null;
		City city = null;
		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
				.next())
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				// A pull parser's first event is START_DOCUMENT, so the list exists before any
				// item closes.
				list = new ArrayList();
				break;
			case XmlPullParser.START_TAG:
				if ("item".equals(parser.getName()))
					city = new City();
				// nextText reads the element's text and leaves the parser on its end tag, so the
				// loop's next call moves past it.
				if (city != null)
					if ("code".equals(parser.getName()))
						city.code = parser.nextText();
					else if ("city".equals(parser.getName()))
						city.name = parser.nextText();
				break;

			case XmlPullParser.END_TAG:
				if ("item".equals(parser.getName())) {
					list.add(city);
					city = null;
				}
				break;
			}
		return list;
	}

	public static boolean isChineseLocale() {
		String lang = Locale.getDefault().getLanguage();
		return lang.equals("cn") || lang.equals("zh");
	}

	/**
	 * Looks for a launcher favorites row whose title equals this app's label; if reading the label
	 * fails, title stays null and the query runs with a null argument.
	 */
	public static boolean hasLauncherShortcut(Context context) {
		String title = null;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			title = pm.getApplicationLabel(info).toString();
		} catch (Exception e) {
		}
		String uriStr;
		// Launchers before Froyo (API 8) use the launcher.settings authority, later ones
		// launcher2.settings.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
			uriStr = "content://com.android.launcher.settings/favorites?notify=true";
		} else {
			uriStr = "content://com.android.launcher2.settings/favorites?notify=true";
		}
		Uri CONTENT_URI = Uri.parse(uriStr);
		Cursor c = context.getContentResolver().query(CONTENT_URI, null,
				"title=?", new String[] { title }, null);
		// Any matching row counts as a shortcut; the cursor is closed on both return paths.
		if (c != null && c.getCount() > 0) {
			c.close();
			return true;
		}
		if (c != null) {
			c.close();
		}
		return false;
	}

	public static void startCapture(Activity activity) {
		if (!AppConstants.externalDcimDir.exists()) {
			AppConstants.externalDcimDir.mkdirs();
		}

		// Kept in the static field so the code handling the result for request code 0 can find the
		// photo afterwards.
		captureFile = new File(AppConstants.externalDcimDir,
				AppUtils.newImageFileName());
		Intent captureIntent = AppUtils.createCaptureIntent(captureFile);

		activity.startActivityForResult(captureIntent, 0);
	}

	/**
	 * Each font setter creates a new Typeface from the app assets on every call; the five differ
	 * only in the weight file under avenir/.
	 */
	public static void setHeavyFont(Context context, TextView textView) {
		textView.setTypeface(Typeface.createFromAsset(context.getAssets(),
				"avenir/AvenirLTStd-Heavy.otf"));
	}

	public static void setBookFont(Context context, TextView textView) {
		textView.setTypeface(Typeface.createFromAsset(context.getAssets(),
				"avenir/AvenirLTStd-Book.otf"));
	}

	public static void setBlackFont(Context context, TextView textView) {
		textView.setTypeface(Typeface.createFromAsset(context.getAssets(),
				"avenir/AvenirLTStd-Black.otf"));
	}

	public static void setLightFont(Context context, TextView textView) {
		textView.setTypeface(Typeface.createFromAsset(context.getAssets(),
				"avenir/AvenirLTStd-Light.otf"));
	}

	public static void setRomanFont(Context context, TextView textView) {
		textView.setTypeface(Typeface.createFromAsset(context.getAssets(),
				"avenir/AvenirLTStd-Roman.otf"));
	}

	public static void showCancelDialog(Context context,
			RequestNotification notification) {
		// The cast requires an Activity; any other Context throws ClassCastException.
		LayoutInflater factory = ((Activity) context).getLayoutInflater();
		View cancelLayout = factory.inflate(
				R.layout.cancel_housekeeper_layout, null);
		TextView txtMessage = (TextView) cancelLayout
				.findViewById(R.id.txt_message);
		SharedPreferences privateContent = context.getSharedPreferences(
				"Money", Context.MODE_PRIVATE);
		// The charge is stored text in the "Money" preferences, defaulting to "0.00", and replaces
		// the ${cancelCharge} placeholder in the message.
		String cancelCharge = privateContent.getString("cancelCharge", "0.00");
		String message = context.getString(R.string.cancel_housekeeper_reason)
				.replace("${cancelCharge}", cancelCharge);
		txtMessage.setText(message);

		// Not cancelable, so back cannot close it; OK goes to CancelDialogListener and the
		// negative button only dismisses.
		new AlertDialog.Builder(context)
				.setTitle(R.string.notification_is_been_cancelled)
				.setView(cancelLayout)
				.setCancelable(false)
				.setPositiveButton(R.string.alert_ok,
						new CancelDialogListener(context, notification))
				.setNegativeButton(
						R.string.alert_cancel,
						new DismissDialogListener()).create().show();
	}

	public static void showToast(Context c,String content){
	    Toast.makeText(c, content, Toast.LENGTH_SHORT).show();
	}
	
	public static void sendPushAlert(Context context, String message,
			String alias) {
		try {
			// The evveno.push.url system property overrides the endpoint; without it the default
			// push URL is used.
			String url = System.getProperty("evveno.push.url", "https://api.jpush.cn/v3/push");
			HttpHelper http = new HttpHelper();
			HashMap header = new HashMap();
			header.put("Content-Type", "application/json");
			// Basic auth: key and secret joined by a colon, Base64-encoded with NO_WRAP so no line
			// break ends up in the header value.
			header.put(
					"Authorization",
					"Basic "
							+ Base64
									.encodeToString(
											("YOUR_JPUSH_APP_KEY:YOUR_JPUSH_MASTER_SECRET")
													.getBytes(),
											Base64.NO_WRAP));

			// The body becomes
			// {"platform":"all","audience":{"alias":[alias]},"notification":{"alert":message},"options":{"apns_production":false}},
			// with key order left to JSONObject.
			JSONObject notificationJson = new JSONObject();
			notificationJson.put("alert", message);

			JSONObject options = new JSONObject();
			options.put("apns_production", false);

			JSONObject json = new JSONObject();
			json.put("platform", "all");
			JSONArray alias_arr = new JSONArray();
			alias_arr.put(alias);
			JSONObject audience = new JSONObject();
			audience.put("alias", alias_arr);

			json.put("audience", audience);
			json.put("notification", notificationJson);
			json.put("options", options);
			String str = json.toString();

			// postString blocks on this thread and returns null on failure; any exception here,
			// JSON ones included, is dropped.
			String result = http.postString(context, url, str, header);
			Log.i("http", "-------" + result);
		} catch (Exception e) {
		}
	}

	/**
	 * Same request as sendPushAlert except the text goes under message.msg_content instead of
	 * notification.alert.
	 */
	public static void sendPushMessage(Context context, String message,
			String alias) {
		try {
			String url = System.getProperty("evveno.push.url", "https://api.jpush.cn/v3/push");
			HttpHelper http = new HttpHelper();
			HashMap header = new HashMap();
			header.put("Content-Type", "application/json");
			header.put(
					"Authorization",
					"Basic "
							+ Base64
									.encodeToString(
											("YOUR_JPUSH_APP_KEY:YOUR_JPUSH_MASTER_SECRET")
													.getBytes(),
											Base64.NO_WRAP));

			JSONObject msgJson = new JSONObject();
			msgJson.put("msg_content", message);
			JSONObject options = new JSONObject();
			options.put("apns_production", false);

			JSONObject json = new JSONObject();
			json.put("platform", "all");

			JSONArray alias_arr = new JSONArray();
			alias_arr.put(alias);
			JSONObject audience = new JSONObject();
			audience.put("alias", alias_arr);
			json.put("audience", audience);
			json.put("message", msgJson);
			json.put("options", options);
			String str = json.toString();

			String result = http.postString(context, url, str, header);
			Log.i("http", "-------" + result);
		} catch (Exception e) {
		}
	}

	/**
	 * Rounds half-even to two places with the default locale's decimal separator: 0.125 gives
	 * "0.12" and 3 gives "3.00".
	 */
	public static String formatTwoDecimals(double data) {
		DecimalFormat decimalFormat = new DecimalFormat("#####0.00");
		return decimalFormat.format(data);
	}

	/**
	 * Same rules with one place: 0.25 gives "0.2" and 0.75 gives "0.8".
	 */
	public static String formatOneDecimal(double data) {
		DecimalFormat decimalFormat = new DecimalFormat("#####0.0");
		return decimalFormat.format(data);
	}

	public static void hideKeyboard(Activity activity) {
		// Does nothing when no view has focus or the focused view is not attached to a window.
		View view = activity.getCurrentFocus();
		if (view != null) {
			IBinder token = view.getWindowToken();
			if (token != null) {
				InputMethodManager imm = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(token,
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	/**
	 * 生成订单流水号：时间戳加随机数，最多取前15位
	 */
	public static String generateOutTradeNo() {
		// The 10 timestamp digits plus nextInt are cut to 15 characters. "0315142530" +
		// "123456789" gives "031514253012345". nextInt 0 yields only 11 characters.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMddHHmmss");
		Date date = new Date();
		String ouTradeNo = simpleDateFormat.format(date);
		Random random = new Random();
		ouTradeNo += random.nextInt(Integer.MAX_VALUE);

		// Math.min keeps substring from throwing when the random part has fewer than five digits.
		ouTradeNo = ouTradeNo.substring(0, Math.min(15, ouTradeNo.length()));
		Log.d("CommUtils", "outTradeNo: " + ouTradeNo);
		return ouTradeNo;
	}

	/**
	 * The server's error_description of a failed cloud call, else the exception's message.
	 */
	public static String getErrorMessage(Exception e) {
		// The body is flattened to a map, so the result is null when it lacks error_description or
		// is not a JSON object, since parseJsonToMap then returns an empty map.
		if (e instanceof HttpErrorException) {
			return (String) parseJsonToMap(((HttpErrorException) e).getResponseBody()).get("error_description");
		}
		return e.getMessage();
	}

	/**
	 * Copies one level of a JSON object into a map of strings; getString turns numbers, booleans
	 * and nested values into their text. Malformed input prints a stack trace and yields an empty
	 * map.
	 */
	public static Map parseJsonToMap(String json) {
		Map map = new HashMap();
		try {
			JSONObject jsonObj = new JSONObject(json);
			Iterator<String> nameItr = jsonObj.keys();
			if (jsonObj.names() != null) {
				while (nameItr.hasNext()) {
					String key = nameItr.next();
					map.put(key, jsonObj.getString(key));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}
	

}
