/*
 * Lists trending locations as title rows and puts a "countries" or "cities" header above some of
 * them. Items are copied in with setItems. getView binds each name and asks isItemWithHeader
 * whether to show the header, which sits in the same row layout. Colors come from theme parameters
 * read once when the adapter is created, except on pre-Honeycomb devices, where titles are black.
 */
package com.bridavik.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridavik.R;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.ThemeHelper;
import com.solronex.model.twitter.TrendingLocation;

import java.util.ArrayList;
import java.util.List;

public class TrendingsAdapter extends BaseAdapter {

	private List<TrendingLocation> items = new ArrayList<TrendingLocation>();
	private Context ctx;
    private BaseThemeParameters theme = ThemeHelper.getAdditionalThemeParameters();

    public TrendingsAdapter(Context ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * Copies the given items into the adapter's own list, replacing what it held before.
	 */
	public void setItems(List<TrendingLocation> items) {
        this.items.clear();
        this.items.addAll(items);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public TrendingLocation getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private class ViewHolder {
		TextView title;
		TextView header;
	}

    // type 1 marks countries, type 2 cities
    private boolean isItemWithHeader(int position) {
        // Shows a header at position 1 and at each city directly after a country; for types [1, 1,
        // 2, 2] it is true at positions 1 and 2 only.
        return position == 1 || (getItem(position).getType() == 2 &&
                getItem(position - 1).getType() == 1);
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.partial_trend_with_header_list_item, null);

			ViewHolder holder = new ViewHolder();
			holder.title = (TextView)convertView.findViewById(android.R.id.text1);
			holder.header = (TextView)convertView.findViewById(R.id.header);
			convertView.setTag(holder);
		}

        ViewHolder holder = (ViewHolder)convertView.getTag();

		holder.title.setText(getItem(position).getName());

        if (isItemWithHeader(position)) {
            holder.header.setVisibility(View.VISIBLE);
            // The header names the row's own type, so position 1 reads countries when it holds a
            // country.
            holder.header.setText(getItem(position).getType() == 1 ?
                    R.string.countries : R.string.cities);
            holder.header.setTextColor(theme.getTweetNameColor());
        } else {
            holder.header.setVisibility(View.GONE);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            holder.title.setTextColor(Color.BLACK);
        } else {
            holder.title.setTextColor(theme.getPrimaryColor());
        }

		return convertView;
	}

}
