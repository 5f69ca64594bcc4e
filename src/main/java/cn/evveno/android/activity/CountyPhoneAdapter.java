/*
 * Fills a list with one row per country entry, showing the dial code and country name side by side
 * from the item_popu_layout row.
 */
package cn.evveno.android.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.evveno.android.R;
import cn.evveno.android.model.CountryInfo;

import java.util.ArrayList;

public class CountyPhoneAdapter extends BaseAdapter {
    Context context;
    /**
     * Raw list: every element must be a CountryInfo, or the cast in getView throws
     * ClassCastException.
     */
    ArrayList items;

    public CountyPhoneAdapter(Context context, ArrayList items){
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids can't tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; both texts are set on every call, so no value from an
        // earlier position stays on screen.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_popu_layout,null);
        }
        TextView phone = (TextView) convertView.findViewById(R.id.txt_phone);
        TextView county = (TextView) convertView.findViewById(R.id.txt_county);
        CountryInfo item = (CountryInfo)items.get(position);
        phone.setText(item.dialCode);
        county.setText(item.name);
        return convertView;
    }
}
