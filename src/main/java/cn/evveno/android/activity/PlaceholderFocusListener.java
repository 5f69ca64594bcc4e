/*
 * Keeps a "-" placeholder in the activity's estimate field. Gaining focus clears a lone "-" so the
 * user types fresh, and losing focus with empty text puts the "-" back.
 */
package cn.evveno.android.activity;

import android.view.View;

import cn.evveno.android.util.AppUtils;

class PlaceholderFocusListener implements View.OnFocusChangeListener {

    final TimeEsTimateActivity activity;

    PlaceholderFocusListener(TimeEsTimateActivity activity){
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        String text = AppUtils.getTextString(activity.estimateText);
        if(hasFocus){
            // Only an exact "-" is cleared; "-5" is kept.
            if(text.equals("-")) {
                activity.estimateText.setText("");
            }
        }else{
            if(text.equals("") || text == null){
                activity.estimateText.setText("-");
            }
        }
    }
}
