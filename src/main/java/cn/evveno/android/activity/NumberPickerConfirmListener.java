/*
 * Confirm-button listener for a number-picker dialog. It copies the picker's current value into
 * the given text view as decimal text, then closes the dialog.
 */
package cn.evveno.android.activity;

import android.content.DialogInterface;
import android.widget.NumberPicker;
import android.widget.TextView;

class NumberPickerConfirmListener implements DialogInterface.OnClickListener {

    final TimeEsTimateActivity activity;
    private final TextView valueView;
    private final NumberPicker picker;

    NumberPickerConfirmListener(TimeEsTimateActivity activity, TextView valueView, NumberPicker picker){
        this.activity = activity;
        this.valueView = valueView;
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The value is written as it is, so 45 becomes "45". No bounds beyond the picker's own are
        // applied.
        valueView.setText(String.valueOf(picker.getValue()));
        dialog.dismiss();
    }
}
