/*
 * Builds rows for a menu, one per string, each with a heavy-font title and a left-side icon picked
 * by position.
 */
package cn.evveno.android.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.evveno.android.R;
import cn.evveno.android.util.AppUtils;
import cn.evveno.android.util.DensityUtils;

public class MainMenuAdapter extends BaseAdapter {
    Context context;
    String[] items;

    public MainMenuAdapter(Context context, String[] items){
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // The menu length comes from the array; only the first four positions get icons.
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as is, so the title, font and padding are set again on
            // every call.
            convertView = LayoutInflater.from(context).inflate(R.layout.main_layout,null);
        }

        TextView title = (TextView) convertView.findViewById(R.id.txt_title);
        title.setText(items[position]);
        AppUtils.setHeavyFont(context, title);

        // Positions 0 to 3 map to the home, users, share and images drawables in that order; the
        // array must follow that order for each icon to match its title.
        switch (position){
            case 0:
                title.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.home), null, null, null);
                break;
            case 1:
                title.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.users), null, null, null);
                break;
            case 2:
                title.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.share), null, null, null);
                break;
            case 3:
                title.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.images), null, null, null);
                break;
            default:
                break;
        }
        // Gap between icon and text: 10 passed through DensityUtils.dpToPx.
        title.setCompoundDrawablePadding(DensityUtils.dpToPx(context, 10f));

        return convertView;
    }
}
