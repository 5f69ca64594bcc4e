/*
 * Click handler that saves the typed label and hands it back to the activity that started
 * LabelListActivity.
 */
package cn.evveno.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import cn.evveno.android.util.AppUtils;

class SaveLabelClickListener implements View.OnClickListener {

	final LabelListActivity activity;
	private final EditText textInput;
	private final PopupWindow popup;

	SaveLabelClickListener(LabelListActivity activity, EditText textInput,
			PopupWindow popup) {
		this.activity = activity;
		this.textInput = textInput;
		this.popup = popup;
	}

	@Override
	public void onClick(View view) {
		AppUtils.hideKeyboard(activity);
		// Text is trimmed and not checked for emptiness, so an all-space entry is saved and
		// returned as "".
		String label = textInput.getText().toString().trim();
		activity.labelStore.save(activity, label);
		Intent intent = activity.getIntent();
		Bundle bundle = new Bundle();
		bundle.putString("label", label);
		// The result goes back in the activity's own launch intent under the "label" key, along
		// with any extras it already carried.
		intent.putExtras(bundle);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
		// finish only schedules the close, so this still runs and closes the popup if it is
		// showing.
		if (popup != null && popup.isShowing())
			popup.dismiss();
	}
}
