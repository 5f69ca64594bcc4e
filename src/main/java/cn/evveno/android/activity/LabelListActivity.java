/*
 * Shows a pick list of labels and hands the chosen one back to the activity that started it. Two
 * fixed rows for the labels "家庭" and "工作" live in the layout. Every other label from LabelDao gets
 * a row inflated into labelContainer, and onResume rebuilds that part each time, so the list
 * follows changes made in DeleteLabelActivity. The label currently chosen arrives as the "label"
 * extra, and its row gets a dot drawable. Tapping the add field opens a popup whose buttons are
 * handled by SaveLabelClickListener and LabelPopupDismissListener.
 */
package cn.evveno.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.evveno.android.R;
import cn.evveno.android.dao.LabelDao;
import cn.evveno.android.util.AppUtils;

import java.util.ArrayList;

public class LabelListActivity extends Activity implements View.OnClickListener {

	TextView homeLabel, workLabel;
	LinearLayout labelContainer;
	EditText labelInput;

	LabelDao labelStore = LabelDao.getInstance();
	ArrayList<String> labels = new ArrayList<String>();

	@Override
	public void onClick(View v) {
		int id = v.getId();
	    switch (id) {
	    // Reuses the launching intent, so the extras it arrived with go back too; putting "label"
	    // again overwrites the old value under that key.
	    case R.id.txt_home: {
	        String label = AppUtils.getTextString(homeLabel);
	        Intent intent = getIntent();
	        Bundle bundle = new Bundle();
	        bundle.putString("label", label);
	        intent.putExtras(bundle);
	        setResult(Activity.RESULT_OK, intent);
	        finish();
	    }
	    break;
	    case R.id.txt_work: {
	        String label = AppUtils.getTextString(workLabel);
	        Intent intent = getIntent();
	        Bundle bundle = new Bundle();
	        bundle.putString("label", label);
	        intent.putExtras(bundle);
	        setResult(Activity.RESULT_OK, intent);
	        finish();
	    }
	    break;
	    // R.id.txt_add_label is the id bindViews gives labelInput, so a click on the input field
	    // opens the popup instead of editing in place.
	    case R.id.txt_add_label:
	        showAddLabelPopup();
	        break;
	    default:
	    }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.lable_list_layout);
		bindViews();
	}

	/**
	 * Runs on coming back from DeleteLabelActivity too, so the list shows the stored labels.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		String label = getIntent().getStringExtra("label");
		refreshLabels(label);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_edit:
			startActivity(new Intent(LabelListActivity.this, DeleteLabelActivity.class));
			break;
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	private void bindViews() {
		homeLabel = (TextView) findViewById(R.id.txt_home);
		workLabel = (TextView) findViewById(R.id.txt_work);
		labelContainer = (LinearLayout) findViewById(R.id.ll_add_label);
		labelInput = (EditText) findViewById(R.id.txt_add_label);

		AppUtils.setHeavyFont(this, homeLabel);
		AppUtils.setHeavyFont(this, workLabel);
		AppUtils.setBookFont(this, labelInput);

		homeLabel.setOnClickListener(this);
		workLabel.setOnClickListener(this);
		labelInput.setOnClickListener(this);
	}

	/**
	 * Clears the inflated rows first, because otherwise every resume would append a second copy of
	 * each stored label. A null or empty list from the store leaves just the two fixed rows.
	 */
	private void refreshLabels(String selected) {
		if(labelContainer != null){
			labelContainer.removeAllViews();
		}
		
		labels = labelStore.getLabels(this);
		if(labels != null && labels.size() > 0){
			for(String l : labels){
				// The two fixed labels are never added as inflated rows, and they get their dot
				// only when they also appear in the stored list.
				if(l.equals("家庭")){
				    if(selected.equals("家庭")){
                        homeLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.dot_selected), null);
                    }
				}else if(l.equals("工作")){
					if(selected.equals("工作")){
						// Besides the dot at the right, the work row also gets the grey divider as
						// its top drawable.
						workLabel.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.divider_greyline), getResources().getDrawable(R.drawable.dot_selected), null);
					}
				}else{
					addLabelView(l,selected);
				}
			}
		}
	}

	/**
	 * Builds one row per custom label. The matching label shows the dot at the right and a divider
	 * below, and a tap on the row goes to LabelConfirmListener with that row's TextView.
	 */
	private void addLabelView(String l,String selected) {
		View view = getLayoutInflater().inflate(R.layout.lable_item_layout, null);
		TextView label = (TextView) view.findViewById(R.id.txt_label);
		label.setText(l);
		AppUtils.setHeavyFont(this, label);
		if(l.equals(selected)){
			label.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.dot_selected), getResources().getDrawable(R.drawable.divider_greyline));
		}		
		label.setOnClickListener(new LabelConfirmListener(this,label));
		labelContainer.addView(view);
	}

	private void showAddLabelPopup() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popuView = inflater.inflate(R.layout.popu_tag_layout, null);
		// The popup fills the whole window and is focusable through the last constructor argument,
		// so it takes key input for the name field.
		final PopupWindow popuWindow = new PopupWindow(popuView,
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		// PopupWindow needs a background drawable before a back press or an outside touch can
		// dismiss it.
		popuWindow.setBackgroundDrawable(new BitmapDrawable());
		popuWindow.showAtLocation(
				(View) popuView.findViewById(R.id.main_add_label),
				Gravity.CLIP_VERTICAL, 0, 0);

		Button ok = (Button) popuView.findViewById(R.id.ok);
		Button cancel = (Button) popuView.findViewById(R.id.cancel);
		final EditText name = (EditText) popuView.findViewById(R.id.et_name);

		// OK is handed both the name field and the window, while cancel is handed only the window.
		ok.setOnClickListener(new SaveLabelClickListener(this,name, popuWindow));
		cancel.setOnClickListener(new LabelPopupDismissListener(this,popuWindow));
	}

}
