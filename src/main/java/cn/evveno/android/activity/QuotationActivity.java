/*
 * Shows an estimated cleaning time and price for a duration in minutes passed as the "content"
 * extra. updateEstimate formats the time as hours plus minutes. It computes the price from the
 * firstHour, afterHour and promotion rates, which are stored as strings in the "Money" shared
 * preferences. The result is either a single minimum price or a range of 15 either side of the
 * computed amount, and both are scaled by promotion when it is not 0.
 */
package cn.evveno.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.evveno.android.R;
import cn.evveno.android.util.AppUtils;

public class QuotationActivity extends Activity implements View.OnClickListener {

	TextView moneyView;
	TextView cleanTimeView;
	TextView noteView;
	TextView descView;
	Button newPlaceButton;

	/**
	 * The cleaning time in minutes: updateEstimate divides it by 60 to get hours.
	 */
	double estimateMinutes;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_new_place:
			finish();
			break;
		default:
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quotation_layout);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getString(R.string.estimeate_charge));

		bindViews();

		// A missing extra gives 0 minutes, which shows 0 hours, 0 minutes and the firstHour price.
		estimateMinutes = getIntent().getDoubleExtra("content", 0);

		updateEstimate();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void bindViews() {
		moneyView = (TextView) findViewById(R.id.txt_money);
		cleanTimeView = (TextView) findViewById(R.id.txt_clean_time);
		noteView = (TextView) findViewById(R.id.txt_note);
		descView = (TextView) findViewById(R.id.txt_desc);
		newPlaceButton = (Button) findViewById(R.id.btn_new_place);

		AppUtils.setBookFont(this, moneyView);
		AppUtils.setLightFont(this, cleanTimeView);
		AppUtils.setHeavyFont(this, noteView);
		AppUtils.setLightFont(this, descView);
		AppUtils.setBookFont(this, newPlaceButton);

		cleanTimeView.setTextColor(Color.GRAY);
		noteView.setTextColor(Color.GRAY);
		descView.setTextColor(Color.GRAY);

		newPlaceButton.setOnClickListener(this);
	}

	private void updateEstimate() {
		// For 125 minutes, intHour is floor(2.083) = 2, and the leftover fraction times 60, about
		// 5, goes through AppUtils.roundToInt to give the minutes.
		int intHour = (int) Math.floor(estimateMinutes / 60.0);
		int intMin = AppUtils.roundToInt((estimateMinutes / 60.0 - intHour) * 60);

		if (intMin < 0) {
			intMin = 0;
		}

		String minute;
		// The plural resources start at 2, so both 0 and 1 use the singular form.
		if (intMin >= 2) {
			minute = intMin + getString(R.string.minutes);
		} else {
			minute = intMin + getString(R.string.minute);
		}
		String hour;
		if (intHour >= 2) {
			hour = intHour + getString(R.string.hours);
		} else {
			hour = intHour + getString(R.string.hour);
		}
		String time = hour + " " + minute;
		// The "$hours" placeholder in clean_time is replaced by the hour text, a space, then the
		// minute text.
		cleanTimeView.setText(getString(R.string.clean_time).replace("$hours",
				time));

		SharedPreferences sharedPreferences = getSharedPreferences("Money",
				Context.MODE_PRIVATE);

		// A missing key falls back to "0"; a stored value that is not a number makes parseDouble
		// throw NumberFormatException.
		double firstHour = Double.parseDouble(sharedPreferences.getString(
				"firstHour", "0"));
		double afterHour = Double.parseDouble(sharedPreferences.getString(
				"afterHour", "0"));
		double promotion = Double.parseDouble(sharedPreferences.getString(
				"promotion", "0"));

		// money = afterHour * estimateMinutes / 60. For example, afterHour 30 and estimateMinutes
		// 120 give 120 / 5 = 24 and 30 / 12 * 24 = 60.
		double fiveMinuteUnits = (estimateMinutes / 5.0);
		double money = afterHour / 12.0 * fiveMinuteUnits;
		// Above the first-hour price, a range from 15 below to 15 above is shown, but the low end
		// never drops under firstHour. With firstHour 50 and money 60, the low end of 45 is raised
		// to 50, giving 50 to 75.
		if (money > firstHour) {
			if (promotion == 0) {
				if ((money - 15.0) < firstHour) {
					moneyView.setText("$" + AppUtils.roundToInt(firstHour)
							+ "-" + AppUtils.roundToInt(money + 15.0));
				} else {
					moneyView.setText("$" + AppUtils.roundToInt(money - 15.0)
							+ "-" + AppUtils.roundToInt(money + 15.0));
				}
			} else {
				// A non-zero promotion scales both the amount and the firstHour floor before the
				// same 15 margin is applied. With promotion 0.8, money 60 and firstHour 50, the
				// low end 48 - 15 = 33 falls under the floor of 40, so the range is 40 to 63.
				if ((money * promotion - 15.0) < (firstHour * promotion)) {
					moneyView.setText("$"
							+ AppUtils.roundToInt(firstHour * promotion) + "-"
							+ AppUtils.roundToInt(money * promotion + 15.0));
				} else {
					moneyView.setText("$"
							+ AppUtils.roundToInt(money * promotion - 15.0)
							+ "-"
							+ AppUtils.roundToInt(money * promotion + 15.0));
				}
			}

		} else {
			// At or below the first-hour price, only that price shows, scaled by promotion when it
			// is non-zero.
			if (promotion == 0) {
				moneyView.setText("$" + AppUtils.roundToInt(firstHour));
			} else {
				moneyView.setText("$"
						+ AppUtils.roundToInt(firstHour * promotion));
			}
		}
	}

}
