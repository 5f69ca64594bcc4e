/*
 * Home screen fragment. onCreateView inflates home_layout and binds views and fonts; each onResume
 * shows an updating state and starts LoadHomeDataTask with those views and the shared
 * HomeUpdateHandler, which later switches the header between a money message and the housekeeper
 * count. Tapping the info icon opens a full-screen price popup built from the "Money" shared
 * preferences, and tapping its backdrop runs PopupDismissListener, which reads this fragment's
 * popup and infoIcon fields. The start button opens SendRequestActivity.
 */
package cn.evveno.android.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.evveno.android.R;
import cn.evveno.android.task.LoadHomeDataTask;
import cn.evveno.android.task.TitleMessageTimerTask;
import cn.evveno.android.util.AppUtils;
import com.brivelor.cloud.acl.KiiUser;

public class HomeFragment extends Fragment implements View.OnClickListener{

	Button startButton;
	ImageView infoIcon;
	LinearLayout housekeeperLayout;
    TextView freeHousekeeperText;
    TextView countText;
    ProgressBar progressBar;
    TextView moneyMsgText;
    /**
     * Built with the fragment itself so it can reach the views bound in bindViews; it is passed to
     * LoadHomeDataTask and TitleMessageTimerTask.
     */
    Handler handler = new HomeUpdateHandler(HomeFragment.this);
    /**
     * Holds the price popup last opened so PopupDismissListener can check isShowing and dismiss
     * it; stays null until the first info tap.
     */
    PopupWindow popup;

    @Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_start:
			Activity activity = getActivity();
			intent = new Intent(activity, SendRequestActivity.class);
			activity.startActivity(intent);
			// Finishing the host activity takes it off the back stack, so Back from the request
			// screen won't return here.
			activity.finish();
			break;

		case R.id.iv_orange_info:
			// Shows the selected icon while the popup is open; PopupDismissListener sets it back
			// to the cleaning drawable.
			infoIcon.setImageResource(R.drawable.bg_green_selected);
			showPopup(1);
			break;
		}
	}

	private void showPopup(int number) {
		LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.new_popu_show_layout,null);
        LinearLayout containerLayout = (LinearLayout)view.findViewById(R.id.ll_content);

		bindPriceTexts(view, number);
		// Fills the whole screen and is not focusable; the tinted ll_content backdrop acts as the
		// tap area that closes it.
		popup = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
                , false);
		popup.setBackgroundDrawable(new BitmapDrawable());
        // infoIcon only supplies the window to attach to; with NO_GRAVITY and offset 0,0 the
        // full-size popup starts at the top-left.
        popup.showAtLocation(infoIcon, Gravity.NO_GRAVITY, 0, 0);
		containerLayout.setBackgroundColor(getResources().getColor(R.color.transparent_background));
		// Alpha 150 of 255 makes the backdrop partly see-through; the dismiss listener lowers it
		// to 100.
		containerLayout.getBackground().setAlpha(150);
		containerLayout.setOnClickListener(new PopupDismissListener(HomeFragment.this, containerLayout));
	}

	private void bindViews(View view) {
		progressBar = (ProgressBar)view.findViewById(R.id.progressBar1);
        freeHousekeeperText = (TextView)view.findViewById(R.id.txt_free_housekeeper);
        countText = (TextView)view.findViewById(R.id.txt_count);
        startButton = (Button)view.findViewById(R.id.btn_start);
		infoIcon = (ImageView)view.findViewById(R.id.iv_orange_info);
		housekeeperLayout = (LinearLayout)view.findViewById(R.id.ll_housekeeper);
		moneyMsgText = (TextView) view.findViewById(R.id.txt_money_msg);

		AppUtils.setBlackFont(getActivity(), startButton);
		AppUtils.setRomanFont(getActivity(), freeHousekeeperText);
		AppUtils.setHeavyFont(getActivity(), countText);
		AppUtils.setHeavyFont(getActivity(), moneyMsgText);


	    startButton.setOnClickListener(this);
		infoIcon.setOnClickListener(this);
	}

	private void bindPriceTexts(View view, int number) {

        TextView housekeeperTitle = (TextView)view.findViewById(R.id.txt_housekeeper);
        TextView housekeeperDesc = (TextView)view.findViewById(R.id.txt_housekeeper_desc);

        TextView aHourText = (TextView)view.findViewById(R.id.txt_hours_money);
        TextView selfCookDesc = (TextView)view.findViewById(R.id.txt_hours_money_desc);

        TextView startHourTitle = (TextView)view.findViewById(R.id.txt_mini);
        TextView startHourText = (TextView)view.findViewById(R.id.txt_mini_money);

        TextView transportTitle = (TextView)view.findViewById(R.id.txt_transport);
        TextView transportText = (TextView)view.findViewById(R.id.txt_transport_money);

        TextView cancelationTitle = (TextView)view.findViewById(R.id.txt_cancelation);
        TextView cancelationText = (TextView)view.findViewById(R.id.txt_cancelation_money);

        TextView copyRightText = (TextView)view.findViewById(R.id.txt_orange_desc);

		Activity activity = getActivity();
		AppUtils.setHeavyFont(activity, housekeeperTitle);
		AppUtils.setLightFont(activity, housekeeperDesc);
		AppUtils.setHeavyFont(activity, aHourText);
		AppUtils.setLightFont(activity, selfCookDesc);
		AppUtils.setLightFont(activity, startHourTitle);
		AppUtils.setLightFont(activity, startHourText);
		AppUtils.setLightFont(activity, transportTitle);
		AppUtils.setLightFont(activity, transportText);
		AppUtils.setLightFont(activity, cancelationTitle);
		AppUtils.setLightFont(activity, cancelationText);
		AppUtils.setLightFont(activity, copyRightText);

		// All four prices are stored as strings and must parse as doubles; a missing key falls
		// back to "0.00".
		SharedPreferences sharedPreferences = activity.getSharedPreferences("Money", Context.MODE_PRIVATE);

		String firstHour = sharedPreferences.getString("firstHour", "0.00");
		String afterHour = sharedPreferences.getString("afterHour", "0.00");
		String onetimeCharge = sharedPreferences.getString("onetimeCharge", "0.00");
		String lateNight = sharedPreferences.getString("lateNight", "0.00");

		// Hourly and first-hour prices go through AppUtils.roundToInt before display, while the
		// one-time charge is shown exactly as stored.
		aHourText.setText(String.valueOf(AppUtils.roundToInt(Double.parseDouble(afterHour))));
		startHourText.setText(String.valueOf(AppUtils.roundToInt(Double.parseDouble(firstHour))));
		transportText.setText(onetimeCharge);

		// lateNight is a fraction: a stored "0.25" becomes 25.0 after multiplying by 100, then
		// goes through roundToInt and gets a "%" suffix.
		Double d = Double.parseDouble(lateNight);
		cancelationText.setText(String.valueOf(AppUtils.roundToInt(d * 100)) + "%");
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.home_layout, container,
				false);

		bindViews(contentView);

		return contentView;
	}
	
	@Override
	public void onDestroy() {
		new TitleMessageTimerTask(handler).stop();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

        // Any exception here is caught and ignored, so the screen can stay in the updating state
        // shown below.
        try {
            freeHousekeeperText.setText(getString(R.string.updating));
            progressBar.setVisibility(View.VISIBLE);
            countText.setText("");
            KiiUser user = KiiUser.getCurrent();
            // Runs after onCreateView in the fragment lifecycle, so the views handed to the task
            // are already bound.
            new LoadHomeDataTask(getActivity(), user, startButton
				, countText, freeHousekeeperText, progressBar, handler)
                    .execute();
        }catch (Exception e){
		}
	}
}
