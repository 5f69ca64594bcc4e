/*
 * Marks a booking as paid on a cloud backend in the background and builds the HTML receipt for it.
 * doInBackground loads the booking object, copies its place, time and receiver fields into the
 * shared bookingDetails field, and looks up the receiver's name and email. Only when the booking
 * status is 8 does it write the payment fields, move the booking to status 7, mark the booking's
 * promo code as used, and start a PaymentReceiptEmailTask with this instance. buildReceiptHtml
 * turns a sender, a BookingDetails and a PaymentRecord into one HTML page. onPostExecute then
 * closes the progress dialog and shows any error message.
 */
package cn.evveno.android.task;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.evveno.android.model.BookingDetails;
import cn.evveno.android.model.PaymentRecord;
import cn.evveno.android.model.RequestNotification;
import cn.evveno.android.util.AppUtils;
import com.brivelor.cloud.acl.KiiUser;
import com.brivelor.cloud.acl.KiiObject;

/**
 * Runs as an AsyncTask. doInBackground fills the fields below off the UI thread, and onPostExecute
 * reads them back on the UI thread. The instance is also passed to PaymentReceiptEmailTask, so a
 * receipt task started from here can see the filled fields.
 */
public class ReceiptEmailTask extends AsyncTask<Void, Void, Void> {
	Activity activity;
	RequestNotification orderRequest;
	/**
	 * Holds the message of the exception caught in doInBackground. It stays null when nothing
	 * fails, and also when the exception has no message, so no toast is shown in either case.
	 */
	String errorMessage;
	/**
	 * May be null. onPostExecute dismisses it only when it is non-null and still showing.
	 */
	Dialog progressDialog;
	PaymentRecord paymentInfo;
	BookingDetails bookingDetails;
	/**
	 * Set to true only after the payment and booking saves succeed and the receipt task has been
	 * started. The promo code update does not affect it, because that step cannot fail the outer
	 * try.
	 */
	boolean paid;
	String receiverName;
	/**
	 * Despite its name, this holds the receiver's email address from getEmail(), not a user id.
	 */
	String receiverId;
	/**
	 * The booking status as read from the server, before this task changes it. 8 triggers the
	 * payment update and 7 is written after it, so the field keeps the pre-update value.
	 */
	int status;

	/**
	 * Only stores references and does no network work, so it is safe to build on the UI thread
	 * before execute().
	 */
	public ReceiptEmailTask(Activity activity, RequestNotification orderRequest,
			PaymentRecord paymentInfo, Dialog progressDialog) {
		this.activity = activity;
		this.orderRequest = orderRequest;
		this.progressDialog = progressDialog;
		this.paymentInfo = paymentInfo;

		// A fresh BookingDetails that doInBackground fills from the booking object.
		// buildReceiptHtml takes its own bookingDetails parameter, which shadows this field, so a
		// caller has to pass this instance in for the fetched values to show up.
		bookingDetails = new BookingDetails();
	}

	/**
	 * Parses the booking dates, derives a duration string, and splices the sender's name, the
	 * booking place, receiver and times, and the payment id, fee and total into a fixed HTML
	 * template. ParseException from any of the three date parses is passed on to the caller. The
	 * parse fails if startDate or endDate is not in "yyyy-MM-dd HH:mm" form, or if messageDate is
	 * not in "yy-MM-dd HH:mm:ss" form. Nothing is written to the task's fields.
	 */
	String buildReceiptHtml(KiiUser sender, BookingDetails bookingDetails, PaymentRecord paymentInfo) throws ParseException{
		// Formats today's date for the receipt header using the device's default locale. It is the
		// date the receipt is built, not the booking date.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy年MM月dd日");
		// The name shown in the first tile comes from the sender argument, not from the booking's
		// receiver.
		String firstName = sender.getString("firstName");
		String lastName = sender.getString("lastName");
		// Compute time duration
		SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// startDate and endDate must share the "yyyy-MM-dd HH:mm" pattern. Seconds are not part of
		// the format, so the duration is always a whole number of minutes.
		Date startDate = f1.parse(bookingDetails.startDate);
		Date endDate = f1.parse(bookingDetails.endDate);
		long duration = endDate.getTime() - startDate.getTime();
		// Integer division drops the remainder. For a start at 09:00 and an end at 11:35 on the
		// same day, duration is 9,300,000 ms and duration_hours is 9,300,000 / 3,600,000 = 2.
		long duration_hours = duration / (1000 * 60 * 60);
		// Takes away the whole hours and divides what is left by 60,000 ms. In the example,
		// (9,300,000 − 7,200,000) / 60,000 = 35 minutes.
		long duration_minutes = (duration - duration_hours * (1000 * 60 * 60))
				/ (1000 * 60);
		String durationStr = null;
		String duration_hours_str, duration_minutes_str;
		// Pads only single digits with a leading zero. 2 becomes "02", while 12 or 100 are used as
		// they are, giving "12:xx" or "100:xx".
		if (duration_hours < 10)
			duration_hours_str = "0" + duration_hours;
		else
			duration_hours_str = String.valueOf(duration_hours);
		if (duration_minutes < 10)
			duration_minutes_str = "0" + duration_minutes;
		else
			duration_minutes_str = String.valueOf(duration_minutes);
		// A zero-length booking, where start equals end, is shown as "00:01" rather than "00:00".
		// So the receipt never shows a zero service time, while the 09:00 to 11:35 case gives
		// "02:35".
		if (duration_hours == 0 && duration_minutes == 0)
			durationStr = "00:01";
		else
			durationStr = duration_hours_str + ":" + duration_minutes_str;
		// messageDate uses a two-digit year with seconds, a different pattern from startDate and
		// endDate. The parsed instant feeds both the date line and the time line of the call-time
		// tile.
		SimpleDateFormat f3 = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
		// Locale.CHINA makes "E" give the Chinese weekday name, so the date line reads as the
		// weekday followed by the year, month and day with Chinese unit characters.
		SimpleDateFormat f2 = new SimpleDateFormat("E yyyy年MM月dd日", Locale.CHINA);
		// "a" adds the Chinese AM/PM marker. It is combined with the 24-hour "HH", so an afternoon
		// time shows the PM marker together with an hour such as 13.
		SimpleDateFormat f4 = new SimpleDateFormat("a HH:mm", Locale.CHINA);
		Date serviceStartDate = f3.parse(bookingDetails.messageDate);
		String serviceDate = f2.format(serviceStartDate);
		String serviceStartTime = f4.format(serviceStartDate);
		StringBuilder strBuilder = new StringBuilder();
		// The whole page is one concatenated string, appended once. The dynamic values go in at
		// fixed spots: today's date and the payment id in the header, the sender's name, city
		// directly followed by address with no separator, the receiver's name (twice), the
		// duration, and the service date and start time. The cancellation fee appears in RMB
		// alongside that fee parsed as a double and divided by 6.0, formatted by
		// AppUtils.formatTwoDecimals. For a fee of "30", that value is 5.0 before formatting. If
		// the fee string is null or not numeric, Double.parseDouble throws, and the exception
		// escapes this method. The total amount is inserted as it is. Sections wrapped in HTML
		// comments are sent but not rendered.
		strBuilder.append("<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.0 Transitional//EN' 'http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd'> "
				+ "<html xmlns='http://www.w3.org/1999/xhtml'>"
				+ "<head>"
				+ "<title>欢迎您使用星桥</title>"
				+ "<link href='email.css' media='screen' rel='stylesheet' type='text/css'>"
				+ "<meta name='viewport' content='width=720'>"
				+ "<meta http-equiv='content-type' content='text/html; charset=US-ASCII'>"
				+ "<link href='http://fonts.googleapis.com/css?family=Nunito' rel='stylesheet' type='text/css'> "
				+ "<!--[if gte mso 9]><style type='text/css'>table,td,div,p {font-family: Lucida Sans, Lucida Sans Unicode, Lucida Grande, Arial, Nunito, Verdana, sans-serif !important;line-height:normal !important}</style><![endif]-->"
				+ "<!--[if lte mso 7]><style type='text/css'>table,td,div,p {font-family: Lucida Grande, Lucida Sans, Lucida Sans Unicode, Arial, Nunito, Verdana, sans-serif !important;line-height:normal}</style><![endif]-->"
				+ "<!--Font Awesome Stylesheet-->"
				+ "<link rel='stylesheet' type='text/css' href='http://starbridge.example/css/font-awesome.min.css' media='screen'>"
				+ "<meta http-equiv='Content-Type'>"
				+ "</head>"
				+ "<body class='white' bgcolor='#fff' style='margin:0;padding:0'>"
				+ "<table width='100%' border='0' cellspacing='0' cellpadding='0' align='center'>"
				+ "<tr>"
				+ "<td style='background-color:#ffffff;color: #848484;font-family: \"Nunito\", sans-serif;font-style:normal;font-weight:400;font-size: 12px;padding:0 10px 40px 10px'>"
				+ "<!-- site container -->"
				+ "<!-- banner begin -->"
				+ "<table width='562' height='64' border='0' cellspacing='0' cellpadding='0' align='center' style='margin:0 auto'>"
				+ "<tr>"
				+ "<td align='left' height='58' valign='top' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style: normal;font-weight:400;font-size: 12px;padding:6px 0 0'>"
				+ "<a href='http://starbridge.example' style='color: #1d95cb;text-decoration: none'>"
				+ "<img src='http://mail-assets.example/email/logo/logomail.png' border='0' alt='Starbridge' width='104' height='51' style='-ms-interpolation-mode: bicubic;border: 0;display: inline'>"
				+ "</a>"
				+ "</td>"
				+ "<td align='right' height='54' valign='middle' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style:normal;font-weight:400;font-size: 12px;padding:10px 0 0'>"
				+ "<!-- <a class='highlight-link' href='http://email.airbnb.com/wf/click?upn=UA0I9ykwW18GFPfCaUOjL1Td2GKHGnp67ZpRNt8yRCpNVO1hFo9XTOu19gMYz9rJ_66KNBiiiTmWIm76srPjNhE6Q1L3DgQYkwK94kReKZSPd74aIOuW9hZZfq01Ix5wOggyNqEvfMMgGMhxa0G5bxHYPHpHhPjxtRE4uAj9g-2F-2BoJwE2SUlucwipCZeuAnogrWchZgFXymNNhUJe7hRESzqEcyyUlEX4gmyxhR-2BK4-2Fu5DYGYPfgbJw02A1lu8QBeIUcW9nES-2FrgrLlnVFBUazG5NvihAJlYgQg8gTAD29ZV0vzmIf4kugOmrBfMrRTPQs' style='color: #ec008c;font-family: \"Nunito\",sans-serif;font-style: normal;font-weight:400;font-size: 12px;line-height: 1em;text-decoration: none'>Sign In</a>-->"
				+ "</td>"
				+ "</tr>"
				+ "</table>"
				+ "<!-- banner end -->"
				+ "<table width='562' border='0' cellspacing='0' cellpadding='0' align='center' style='margin:0 auto'>"
				+ "<tr>"
				+ "<td height='12' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style:normal;font-weight:400;font-size: 12px'>"
				+ "</td>"
				+ "</tr>"
				+ "<tr>"
				+ "<td width='562' align='left' bgcolor='#ffffff' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style: normal;font-weight:400;font-size: 12px'>"
				+ "<table class='button_bar columns_3' width='562' height='53' cellspacing='0' cellpadding='0' bgcolor='#f4f4f4' background='http://mail-assets.example/email/logo/bar_button.png'>"
				+ "<tr>"
				+ "<td height='1' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style: normal;font-weight:400;font-size: 12px'></td> "
				+ "</tr>"
				+ "<tr>"
				+ "<td height='50' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style: normal;font-weight:400;font-size: 12px'>"
				+ "  "
				+ " <table width='562' height='50' cellspacing='0' cellpadding='0'>"
				+ "<tr>"
				+ "<!--<td width='1' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style: normal;font-weight:400;font-size: 12px'></td>"
				+ "              <td width='70' class='icon' height='50' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style: normal;font-weight:400;font-size: 12px'><a href='http://www.starbridge.example' style='color: #393c3d;display: block;font-weight: bold;text-decoration: none;text-shadow: 0 1px 0 rgba(255,255,255,0.6)'><i class='fa fa-envelope-o fa-3x' width='32' height='32' style='-ms-interpolation-mode: bicubic;border: 0;display: inline;margin-left: 22px'></i></a></td>"
				+ "      <td width='1' height='50' bgcolor='#d1d1d1' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style: normal;font-weight:400;font-size: 12px'></td> "
				+ "<td width='1' height='50' bgcolor='#fbfbfb' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style: normal;font-weight:400;font-size: 12px'></td>  "
				+ "<td width='70' class='icon' height='50' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style: normal;font-weight:400;font-size: 12px'><a href='http://www.starbridge.example' style='color: #393c3d;display: block;font-weight: bold;text-decoration: none;text-shadow: 0 1px 0 rgba(255,255,255,0.6)'><i class='fa fa-print fa-3x' width='32' height='32' style='-ms-interpolation-mode: bicubic;border: 0;display: inline;margin-left: 22px'></i> </a></td>   "
				+ "       <td width='1' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style: normal;font-weight:400;font-size: 12px'></td>-->"
				+ "     </tr>"
				+ "\t</table>"
				+ "</td> "
				+ "</tr>"
				+ "</table>"
				+ "<table width='562' cellspacing='0' cellpadding='0'>"
				+ "<tr>"
				+ "<td height='25' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style: normal;font-weight:400;font-size: 12px'>&#160;</td>"
				+ "</tr>"
				+ "</table>"
				+ "<table width='561' class='receipt_container template_receipt' cellspacing='0' cellpadding='0' style='color: #393c3d;margin-left: 3px;position: relative'>"
				+ "\t<tr>"
				+ "\t<td colspan='5' height='12' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style: normal;font-weight:400;font-size: 12px'>"
				+ "<img width='561' height='12' src='http://mail-assets.example/email/logo/receipt-grey-top.png' style='-ms-interpolation-mode: bicubic;display: block'>"
				+ "</td> "
				+ " </tr>"
				+ "<!--Start Receipt-->"
				+ "<tr>"
				+ "\t<td width='9' valign='top' background='http://mail-assets.example/email/logo/receipt-grey-shadow-left.png' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style: normal;font-weight:400;font-size: 12px'>"
				+ "<img width='9' height='100' src='http://mail-assets.example/email/logo/receipt-grey-shadow-top-left.png' style='-ms-interpolation-mode: bicubic;display: block'>"
				+ "</td> "
				+ "  <td bgcolor='#f0f0f0' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style: normal;font-weight:400;font-size: 12px'>"
				+ "<table class='stamp_bg' width='543' cellspacing='0' cellpadding='0' style='background: transparent url(http://mail-assets.example/email/logo/paid_stamp.png) no-repeat right 52%;'>"
				+ "<tr>"
				+ "<td width='24' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style: normal;font-weight:400;font-size: 12px'></td>"
				+ "       <td style='color: #848484;font-family: \"Nunito\",sans-serif;font-style: normal;font-weight:400;font-size: 12px;padding:15px 0 5px'> "
				+ "       <table width='495' cellpadding='0' cellspacing='0'>"
				+ "<tr>"
				+ "<td width='335' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style: normal;font-weight:400;font-size: 12px'> "
				+ "       <h1 style='color: #393c3d !important;font-size: 35px;font-weight: normal;margin: 0'>客户收据</h1>"
				+ "                  <div class='receipt-identifier' style='color: #959595;font-family: \"Courier New\",Courier,monospace;font-size: 13px;margin-bottom: 20px;text-transform: uppercase'>"
				+ "           <span style='display: block'>"
				+ fmt.format(new Date())
				+ "</span>"
				+ "           <span style='display: block'>收据 # "
				+ paymentInfo.paypalPaymentId
				+ "</span>"
				+ "</div>"
				+ "</td>"
				+ " </tr>"
				+ "<tr>"
				+ "<td colspan='2' width='495' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style: normal;font-weight:400;font-size: 12px'>"
				+ "<div class='table_wrap' style='border-bottom: 1px solid #ddd;border-top: 1px solid #ddd;margin-bottom: 25px;padding: 2px 0'>"
				+ "<table class='details' width='495' cellspacing='0' cellpadding='0' style='border-bottom: 1px solid #ddd'>"
				+ "<tr>"
				+ "<!--Start Section 1 -->"
				+ "<td width='247' class='tile' style='border-top: 1px solid #ddd;color: #848484;font-family:\"Nunito\",sans-serif;font-style: normal;font-weight:400;font-size: 12px;padding: 20px 10px'>"
				+ "<table class='icon_tile' cellspacing='0' cellpadding='0'>"
				+ "<tr>"
				+ "<td width='50' valign='middle' align='left' rowspan='2' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style: normal;font-weight:400;font-size: 12px'>"
				+ "<i class='fa fa-user fa-3x'></i></td>"
				+ "<td height='20' class='heading' style='color: #393c3d;font-family: \"Nunito\",sans-serif;font-style: normal;font-weight:400;font-size: 15px;font-weight: bold;text-shadow: 0 1px 0 rgba(255,255,255,0.6)'>"
				+ firstName
				+ " "
				+ lastName
				+ "</td>"
				+ "</tr>"
				+ "<tr>"
				+"<td valign='middle' class='subheading' style='color: #848484;font-family: \"Courier New\",Courier,monospace;font-size: 13px;text-shadow: 0 1px 1px rgba(255,255,255,0.6);text-transform: uppercase'>姓名</td>"
				+"</tr>"
				+"</table>"
				+"</td>"
				+"<!--End of Section 1-->"
				+"<!--Start of Section 2-->"
				+"<td width='1' bgcolor='#dddddd' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style: normal;font-weight:400;font-size: 12px'></td>"
				+"<td width='247' class='tile' style='border-top: 1px solid #ddd;color: #848484;font-family: \"Nunito\",sans-serif;font-style: normal;font-weight:400;font-size: 12px;padding: 20px 10px'>"
				+"\t<table class='icon_tile' cellspacing='0' cellpadding='0'>"
				+"\t\t<tr>"
				+"\t<td width='50' valign='middle' align='left' rowspan='2' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style: normal;font-weight:400;font-size: 12px'>"
				+"<i class='fa fa-home fa-3x'></i>"
				+"</td>"
				+"\t    <td height='20' class='heading' style='color: #393c3d;font-family: \"Nunito\",Nunito,Arial,sans-serif;font-size: 15px;font-weight: bold;text-shadow: 0 1px 0 rgba(255,255,255,0.6)'>"
				+ bookingDetails.city
				+ bookingDetails.address
				+ "<br>"
				+ "<br>"
				+ "\t</td>"
				+ "\t  </tr>"
				+ "\t<tr>"
				+ "\t<td valign='middle' class='subheading' style='color: #848484;font-family: \"Courier New\",Courier,monospace;font-size: 13px;text-shadow: 0 1px 1px rgba(255,255,255,0.6);text-transform: uppercase'>工作地址</td>"
				+ "\t  </tr>"
				+ "</table>"
				+ "</td>"
				+ "       </tr>"
				+ "<!--End of Section 2-->"
				+ "<!--Start of Section 3--> "
				+ "<tr>"
				+ "<td width='247' class='tile' style='border-top: 1px solid #ddd;color: #848484;font-family: \"Nunito\",Nunito,Arial,sans-serif;font-size: 12px;padding: 20px 10px'>"
				+ "                         <table class='icon_tile' cellspacing='0' cellpadding='0'>"
				+ "<tr>"
				+ "<td width='50' valign='middle' align='left' rowspan='2' style='color: #848484;font-family: \"Nunito\",Nunito,Arial,sans-serif;font-size: 12px'>"
				+ "<i class='fa fa-male fa-3x'></i>"
				+ "</td>"
				+ "   <td height='20' class='heading' style='color: #393c3d;font-family: \"Nunito\",sans-serif;font-size: 15px;font-weight: 700;text-shadow: 0 1px 0 rgba(255,255,255,0.6)'>"
				+ bookingDetails.employeeName
				+ "</td>"
				+" </tr>"
				+"<tr>"
				+"<td valign='middle' class='subheading' style='color: #848484;font-family: \"Courier New\",Courier,monospace;font-size: 13px;text-shadow: 0 1px 1px rgba(255,255,255,0.6);text-transform: uppercase'>雇员</td>"
				+"  </tr>"
				+"</table>"
				+"</td>"
				+"<!--End of Section 3-->"
				+"<!--Start of Section 4-->"
				+"<td width='1' bgcolor='#dddddd' style='color: #848484;font-family: \"Nunito\",Nunito,Arial,sans-serif;font-size: 12px'></td>"
				+"\t<td width='247' class='tile' style='border-top: 1px solid #ddd;color: #848484;font-family:\"Nunito\",Nunito,Arial,sans-serif;font-size: 12px;padding: 20px 10px'>"
				+"                        <table class='icon_tile' cellspacing='0' cellpadding='0'>"
				+"<!--Start of Details-->"
				+"<tr>"
				+"<td width='50' valign='middle' align='left' rowspan='2' style='color: #848484;font-family: \"Nunito\",Nunito,Arial,sans-serif;font-size: 12px'>"
				+"<i class='fa fa-clock-o fa-3x'></i>"
				+"</td>"
				+"  <td height='20' class='heading' style='color: #393c3d;font-family: \"Nunito\",Nunito,Arial,sans-serif;font-size: 15px;font-weight: bold;text-shadow: 0 1px 0 rgba(255,255,255,0.6)'>"
				+ durationStr
				+ "</td>"
				+" </tr>"
				+"<tr>"
				+"<td valign='middle' class='subheading' style='color: #848484;font-family: \"Courier New\",Courier,monospace;font-size: 13px;text-shadow: 0 1px 1px rgba(255,255,255,0.6);text-transform: uppercase'>服务时间</td>"
				+" </tr>"
				+"<!--Start of Details-->"
				+"</table>"
				+"</td>"
				+"                      </tr>"
				+"<!--Start of End 4-->"
				+"<!--Start of Section 5-->"
				+"<tr>"
				+"<td width='247' class='tile' style='border-top: 1px solid #ddd;color: #848484;font-family: \"Nunito\",Nunito,Arial,sans-serif;font-size: 12px;padding: 20px 10px'>"
				+"<table class='icon_tile' cellspacing='0' cellpadding='0'>"
				+"<!--Start of Details-->"
				+"\t<tr>"
				+"\t<td width='50' valign='middle' align='left' rowspan='2' style='color: #848484;font-family:\"Nunito\",Nunito,Arial,sans-serif;font-size: 12px'>"
				+"<i class='fa fa-calendar fa-3x'></i>"
				+"</td>"
				+"\t<td height='20' class='heading' style='color: #393c3d;font-family:\"Nunito\",sans-serif;font-style:normal;font-weight:400;font-size: 15px;font-weight: bold;text-shadow: 0 1px 0 rgba(255,255,255,0.6)'>"
				+ serviceDate
				+ "<br>"
				+ serviceStartTime
				+ "</td>"
				+ "\t</tr>"
				+ "<tr>"
				+ "<td valign='middle' class='subheading' style='color: #848484;font-family: \"Courier New\",Courier,monospace;font-size:13px;text-shadow: 0 1px 1px rgba(255,255,255,0.6);text-transform: uppercase'>呼叫时间</td>"
				+ "</tr>"
				+ "<!--End of Details-->"
				+ "</table>"
				+ "</td>"
				+ "<!--End of Section-->"
				+ "<!--Start of Section-->"
				+ "                    <!-- <td width='1' bgcolor='#dddddd' style='color: #848484;font-family: \"Nunito\",Nunito,Arial,sans-serif;font-size: 12px'></td>"
				+ "                      <td width='247' class='tile' style='border-top: 1px solid #ddd;color: #848484;font-family: \"Nunito\",Nunito,Arial,sans-serif;font-size: 12px;padding: 20px 10px'>"
				+ "                      <table class='icon_tile' cellspacing='0' cellpadding='0'>"
				+ "<tr>"
				+ "<td width='50' valign='middle' align='left' rowspan='2' style='color: #848484;font-family: \"Nunito\",Nunito,Arial,sans-serif;font-size: 12px'>"
				+ "<img width='37' height='32' src='https://a2.muscache.com/airbnb/static/icons/beveled-icons-medium-checkout-0820ed1aa3b478579335d2b64d0766c6.png' style='-ms-interpolation-mode: bicubic;display: block'>"
				+ "</td>"
				+ "   <td height='20' class='heading' style='color: #393c3d;font-family: \"Nunito\",Nunito,Arial,sans-serif;font-size: 15px;font-weight: bold;text-shadow: 0 1px 0 rgba(255,255,255,0.6)'>Mon, December 30, 2013<br>1:00 PM</td>"
				+ "</tr>"
				+ "<tr>"
				+ "<td valign='middle' class='subheading' style='color: #848484;font-family: \"Courier New\",Courier,monospace;font-size: 13px;text-shadow: 0 1px 1px rgba(255,255,255,0.6);text-transform: uppercase'>付款详情</td>"
				+ "  </tr>"
				+ "</table>"
				+ "</td>"
				+ "                     </tr>"
				+ "</table>"
				+ "</td>-->"
				+ "<!--End of Section-->"
				+ "                      <td width='1' bgcolor='#dddddd' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style:normal;font-weight:400;font-size: 12px'></td>"
				+ "                       <td width='247' class='tile' style='border-top: 1px solid #ddd;color: #848484;font-family: \"Nunito\",sans-serif;font-style:normal;font-weight:400;font-size: 12px;padding: 20px 10px'>"
				+ "                           &#160;"
				+ "                      </td>"
				+ "                  </tr>"
				+ "</table>"
				+ "</div>"
				+ "            </td>"
				+ "          </tr>"
				+ "<!--Payment Details-->"
				+ "<tr>"
				+ "<td colspan='2' width='495' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style:normal;font-weight:400;font-size: 12px'>"
				+ "            <h2 style='color: #393c3d !important;font-size: 35px;font-weight: normal;margin: 0'>付款详情</h2>"
				+ "               <h3 style='font-family: \"Courier New\",Courier,monospace;font-size: 15px;font-weight: normal;margin: 3px 0 10px;text-shadow: 0 1px 0 rgba(255,255,255,0.6);text-transform: uppercase'>代发: "
				+ bookingDetails.employeeName
				+ "</h3>"
				+ "<table class='receipt' width='495' cellspacing='0' cellpadding='0' style='border-collapse: collapse;margin-bottom: 25px;width: 100%'>"
				+ "<tbody>"
				+ "<tr>"
				+ "<th style='border: 1px solid #ddd;color: #393c3d;font-family: \"Courier New\",Courier,monospace;font-size: 15px;font-weight: normal;padding: 8px 10px;text-align: left;text-shadow: 0 1px 1px rgba(255,255,255,0.6);text-transform: uppercase;width: 300px'>取消服务费</th>"
				+ "              <td style='border: 1px solid #ddd;color: #393c3d;font-family: \"Nunito\",sans-serif;font-style:normal;font-weight:400;font-size: 15px;padding: 8px 10px'>"
				+ "¥"
				+ paymentInfo.cancellationFee
				+ " RMB<span class='per_night' style='color: #a5a5a5;font-size: 13px'>($"
				+ AppUtils.formatTwoDecimals(Double
						.parseDouble(paymentInfo.cancellationFee) / 6.0) + " USD)</span>"
				+ "</td>" + "</tr>" + "</tbody>" + "<tfoot>"
				+ "<tr class='spacer'>"
				+ "<td colspan='2' style='border: 1px solid #ddd;color: #393c3d;font-family: \"Nunito\",sans-serif;font-weight:400;font-size: 15px;padding: 1px'></td>"
				+ "                     </tr>"
				+ "<tr>"
				+ "<th style='border: 1px solid #ddd;color: #393c3d;font-family: \"Courier New\",Courier,monospace;font-size: 15px;font-weight: normal;padding: 8px 10px;text-align: right;text-shadow: 0 1px 1px rgba(255,255,255,0.6);text-transform: uppercase;width: 300px'>总金额</th>"
				+ "                       <td style='border: 1px solid #ddd;color: #393c3d;font-family: \"Nunito\",Nunito,Arial,sans-serif;font-size: 15px;padding: 8px 10px'>¥"
				+ paymentInfo.totalAmount
				+ " RMB</td></tr>"
				+ "</tfoot>"
				+ "</table>"
				+ "<!--"
				+ "<table class='receipt' style='border-collapse: collapse;margin-bottom: 25px;width: 100%'>"
				+ "<tbody><tr>"
				+ "<th style='border: 1px solid #ddd;color: #393c3d;font-family: \"Courier New\",Courier,monospace;font-size: 15px;font-weight: normal;padding: 8px 10px;text-align: left;text-shadow: 0 1px 1px rgba(255,255,255,0.6);text-transform: uppercase;width: 300px'>Payment (VISA xxxxxxxxxxxx0414)</th>"
				+ "                       <td style='border: 1px solid #ddd;color: #393c3d;font-family: \"Nunito\",sans-serif;font-weight:400;font-size: 15px;padding: 8px 10px'>"
				+ "                         $953 SGD"
				+ "                    </td>"
				+ "                   </tr></tbody>"
				+ "<tfoot>"
				+ "<tr class='spacer'>"
				+ "<td colspan='2' style='border: 1px solid #ddd;color: #393c3d;font-family: \"Nunito\",sans-serif;font-weight:400;font-size: 15px;padding: 1px'></td>"
				+ "                      </tr>"
				+ "<tr>"
				+ "<th style='border: 1px solid #ddd;color: #393c3d;font-family: \"Courier New\",Courier,monospace;font-size: 15px;font-weight: normal;padding: 8px 10px;text-align: right;text-shadow: 0 1px 1px rgba(255,255,255,0.6);text-transform: uppercase;width: 300px'>Balance</th>"
				+ "                       <td style='border: 1px solid #ddd;color: #393c3d;font-family: \"Nunito\",Nunito,Arial,sans-serif;font-size: 15px;padding: 8px 10px'>$0 SGD</td>"
				+ "            </tr>"
				+ "</tfoot>"
				+ "</table>-->"
				+ "<div class='barcode' style='background-image: url(http://mail-assets.example/email/logo/barcode.png);background-position: top center;background-repeat: no-repeat;padding-top: 43px;text-align: center'>"
				+ "              <p style='color: #393c3d;font-family: \"Courier New\",Courier,monospace;font-size: 15px;line-height: 18px;margin: 0 0 12px 0;text-shadow: 0 1px 0 rgba(255,255,255,0.6);text-transform: uppercase'>感谢您使用星桥服务</p>"
				+ "             <div class='address' style='color: #959595;font-family: \"Courier New\",Courier,monospace;font-size: 12px;margin-top: 20px;text-align: center;text-shadow: 0 1px 0 rgba(255,255,255,0.6);text-transform: uppercase'>示例市示例区示例路1号示例大厦"
				+ "           </div>"
				+ "        </div>"
				+ "  </td>"
				+ "   </tr>"
				+ "</table>"
				+ "</td>"
				+ "  <td width='24' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style:normal;font-weight:400;font-size: 12px'></td>"
				+ " </tr></table>"
				+ "</td>"
				+ "  <td width='9' valign='top' background='http://starbridge-cn.example/receipt_email/imgs/receipt-grey-shadow-right.png' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style:normal;font-weight:400;font-size: 12px'>"
				+ "<img width='9' height='100' src='http://starbridge-cn.example/receipt_email/imgs/receipt-grey-shadow-top-right.png' style='-ms-interpolation-mode: bicubic;display: block'>"
				+ "</td>"
				+ "  </tr>"
				+ "<tr>"
				+ "<td colspan='5' height='15' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style:normal;font-weight:400;font-size: 12px'>"
				+ "<img width='561' height='15' src='http://starbridge-cn.example/receipt_email/imgs/receipt-grey-bottom.png' style='-ms-interpolation-mode: bicubic;display: block'>"
				+ "</td>"
				+ " </tr>"
				+ "<tr>"
				+ "<td colspan='5' height='20' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style:normal;font-weight:400;font-size: 12px'></td>"
				+ " </tr>"
				+ "<tr>"
				+ "<td colspan='5' style='color: #848484;font-family: \"Nunito\",sans-serif;font-style:normal;font-weight:400;font-size: 12px;font-style: italic;padding: 0 20px'>"
				+ "请注意，15分钟后取消服务会收取一定费用。"
			    + " </td>"
				+ " </tr>"
				+ "</table>"
				+ "</td>"
				+ "</tr>"
				+ "</table>"
				+ "<!-- footer table begin -->"
				+ "<table width='562' border='0' cellspacing='0' cellpadding='0' align='center' style='margin:0 auto'>"
				+ "<tr>"
				+ "<td width='562' align='center' valign='middle' style='color: #848484;font-family: \"Nunito\",sans-serif;font-size: 12px'>"
				+ "<div class='footer' style='color: #97b2d3;font-family: \"Nunito\",sans-serif;font-style:normal;font-weight:400;font-size: 12px;line-height: 1em;padding-top: 20px'>"
				+ "<p class='footermain' style='color: #c3c3c3;font-family: \"Nunito\",sans-serif;font-style:normal;font-weight:400;font-size: 12px;line-height: 18px;margin: 0 0 12px 0'>"
				+ "关注星桥: "
				+ "<a class='footerlink' href='https://weibo.com/StarbridgeApp' style='color: #c3c3c3;text-decoration: underline'>@星桥</a>, "
				+ "<a class='footerlink' href='http://www.starbridge-cn.example/wx' style='color: #c3c3c3;text-decoration: underline'>微信</a>, "
				+ "<a class='footerlink' href='http://blog.starbridge.example' style='color: #c3c3c3;text-decoration: underline'>博客</a>"
				+ "</p>"
				+ "<p class='footersub' style='color: #c3c3c3;font-family: \"Nunito\",sans-serif;font-style:normal;font-weight:400;font-size: 12px;line-height: 18px;margin: 0 0 12px 0'>从中国的星桥发送</p>"
				+ "</div>" + "</td>" + "</tr>" + "</table>"
				+ "<!-- footer table end -->"
				+ "<!-- site container end -->" + "</td>" + "</tr>"
				+ "</table>"
				+ "<img src='http://email.airbnb.com/wf/open?upn=66KNBiiiTmWIm76srPjNhE6Q1L3DgQYkwK94kReKZSPd74aIOuW9hZZfq01Ix5wOFOWtxSx-2BK8wggaYMTDLoY5nzemkYlQlY0arJZ00kSDhGbZby6Cz2Cc4wyWd734MCMqcXSRO-2BoUTGuib2kOXuLk9zwOSoDHvmNHwyRzq2-2BDSLqD4tOr-2BWXtlsixj2sDdviSNujO5LtTvOxGhG7b7x36DSTaEOTgENYpw0vzvcVMi-2BCEjp0M4Iho1Z7UpibPo9' alt='' width='1' height='1' border='0' style='height:1px !important;width:1px !important;border-width:0 !important;margin-top:0 !important;margin-bottom:0 !important;margin-right:0 !important;margin-left:0 !important;padding-top:0 !important;padding-bottom:0 !important;padding-right:0 !important;padding-left:0 !important;'/>"
				+ "</body>" + "</html>");
		// Returns the finished document. The method has no side effects, so it can be called again
		// with other arguments.
		return strBuilder.toString();
	}

	/**
	 * Runs on a worker thread and makes several blocking network calls in order. If any step
	 * before the promo update throws, the outer catch stops the remaining steps and records the
	 * message. For example, if payment.save() fails, the booking keeps status 8 and no receipt
	 * task is started.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		try {
			KiiObject bookingRequest;
			// The booking is addressed by the URI stored on the notification. refresh() must run
			// before any getter, or the reads below would see an unloaded object.
			bookingRequest = KiiObject.fromUri(Uri.parse(orderRequest.requestUri));
			bookingRequest.refresh();
			status = bookingRequest.getInt("status");
			bookingDetails.city = bookingRequest.getString("city");
			bookingDetails.address = bookingRequest.getString("address");
			bookingDetails.messageDate = bookingRequest.getString("messageDate");
			bookingDetails.startDate = bookingRequest.getString("startDate");
			bookingDetails.endDate = bookingRequest.getString("endDate");
			// The currently logged-in user. Its URI gives the bucket owner for the payment object,
			// and it holds the promo code array.
			KiiUser user = KiiUser.getCurrent();
			// The booking stores the receiver's user name. The user found here is refreshed so its
			// name fields and email are loaded before they are read.
			KiiUser receiver = KiiUser.findUserByUserName(bookingRequest.getString("receiver"));
			receiver.refresh();
			String rFirstName = receiver.getString("firstName");
			String rLastName = receiver.getString("lastName");
			// Joining with StringBuilder turns a missing name part into the text "null", for
			// example "null Smith".
			receiverName = new StringBuilder().append(rFirstName).append(" ").append(rLastName).toString();
			bookingDetails.employeeName = receiverName;
			receiverId = receiver.getEmail();

			// Update Payment table and Order table
			if (status == 8) {
				// The payment object lives in the current user's own Payment bucket, under the id
				// stored on the booking.
				String paymentId = bookingRequest.getString("paymentId");
				String userId = user.toUri().toString();
				// Keeps only the last path segment of the user URI, the user id, to build the
				// payment URI. If the URI has no "/", lastIndexOf gives −1 and the whole string is
				// kept.
				userId = userId.substring(userId.lastIndexOf("/") + 1);
				KiiObject payment = KiiObject.fromUri(Uri.parse("kiicloud://users/"
						+ userId + "/buckets/Payment/objects/" + paymentId));
				// These fields are set on an object that was not refreshed first, so save() writes
				// only the keys set here. The key is "paypalPaymentid" with a lowercase "id".
				payment.setString("paypalPaymentid", paymentInfo.paypalPaymentId);
				payment.setString("paypalAppid", paymentInfo.paypalAppId);
				payment.setString("paypalPaymentMode", paymentInfo.paypalPaymentMode);
				payment.setString("paypalState", paymentInfo.paypalState);
				payment.setDouble("paypalAmount", paymentInfo.paypalAmount);
				payment.setString("paypalCurrencyCode", paymentInfo.paypalCurrencyCode);
				payment.setBoolean("paid", Boolean.valueOf(true));
				// The payment is saved before the booking status changes. If this save throws, the
				// booking is left at 8 and the outer catch records the error.
				payment.save();

				// Moves the booking from 8 to 7 once the payment is stored, so a later run of this
				// task skips the payment branch for the same booking.
				bookingRequest.setInt("status", 7);
				bookingRequest.save();

				// Mark the promo code used by this booking as used
				try {
					// Copies every promo entry into a new array and sets "use" to 1 on each entry
					// whose code equals the booking's code. If several entries share that code,
					// all of them are marked. If no entry matches, the array is written back
					// unchanged.
					String promocode = bookingRequest.getString("code");
					JSONArray promoArray = user.getJsonArray("promocode");
					JSONArray newArray = new JSONArray();
					for (int i = 0; i < promoArray.length(); i++) {
						JSONObject jObj = promoArray.getJSONObject(i);
						String code = jObj.getString("code");
						// code.equals(promocode) is false when the booking has no code (promocode
						// is null), so no entry is marked in that case.
						if (code.equals(promocode))
							jObj.put("use", 1);
						newArray.put(jObj);
					}
					user.setJsonArray("promocode", newArray);
					// Any exception in this block, such as a missing "promocode" array or an entry
					// with no "code", is dropped by the empty catch. Promo marking therefore never
					// stops the receipt task below or affects paid.
					user.update();
				} catch (Exception e) {
				}
				// Receives this task, so the receipt task can use the bookingDetails, receiver
				// fields and paymentInfo filled above. It is started only after both saves have
				// succeeded.
				PaymentReceiptEmailTask task = new PaymentReceiptEmailTask(this);
				task.execute();
				paid = true;
			}
		} catch (Exception e) {
			// Only the message is kept for the UI. An exception whose message is null leaves
			// errorMessage null, so onPostExecute shows nothing for it.
			this.errorMessage = e.getMessage();
			Log.i("UpdatePaymentTask", e + "---" + e.getMessage());
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs on the UI thread after doInBackground. The dialog is closed whether or not an error
		// occurred.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Shows a toast only for a non-empty message. A successful run, a run with a non-8 status,
		// or an exception with no message produces no toast.
		if (errorMessage != null && errorMessage.length() > 0) {
			AppUtils.showToast(activity, errorMessage);
		}
	}
}
