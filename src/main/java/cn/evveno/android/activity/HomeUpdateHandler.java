/*
 * Message handler that switches the home header between two states. An even arg1 shows the "Money"
 * preference message and hides the housekeeper layout; any other arg1 does the reverse. In both
 * cases the view shown slides up from 120 pixels below over 300 ms.
 */
package cn.evveno.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.TranslateAnimation;

class HomeUpdateHandler extends Handler {
	
	final HomeFragment owner;

	HomeUpdateHandler(HomeFragment owner) {
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message message) {
		try {
			if (message != null){
				// With Java's remainder, arg1 = 4 gives 0 and shows the message, while 3 or -1
				// gives a nonzero result and restores the count.
				if(message.arg1%2==0){
					Activity activity = owner.getActivity();
					SharedPreferences sharedPreferences = activity.getSharedPreferences("Money", Context.MODE_PRIVATE);
					// A missing "Msg" key shows an empty message.
					String msg = sharedPreferences.getString("Msg", "");
					owner.moneyMsgText.setText(msg);
					owner.moneyMsgText.setVisibility(View.VISIBLE);
					owner.housekeeperLayout.setVisibility(View.GONE);
					TranslateAnimation animation = new TranslateAnimation(0f,0f,120f,0f);
					animation.setDuration(300);
					owner.moneyMsgText.setAnimation(animation);
				}else{
					owner.housekeeperLayout.setVisibility(View.VISIBLE);
					owner.moneyMsgText.setVisibility(View.GONE);
					owner.moneyMsgText.setText("");
					TranslateAnimation animation = new TranslateAnimation(0f,0f,120f,0f);
					animation.setDuration(300);
					owner.freeHousekeeperText.setAnimation(animation);
					// The same animation object drives both the label and the count, so they move
					// together.
					owner.countText.setAnimation(animation);
				}
	        }
		} catch (Exception e) {
		}
	}
}
