/*
 * Shows trend entries, held as Tweet objects in the parent TweetAdapter, as centered bold one-line
 * or two-line rows built from the platform's simple list layouts. The second line, when enabled,
 * shows the tweet's userName in the theme's primary color. After binding, the parent's sub-item
 * detector, if one is set, scans each row's primary text.
 */
package com.bridavik.ui.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.ThemeHelper;
import com.jalrino.model.twitter.Tweet;

import java.util.List;

public class TrendAdapter extends TweetAdapter {

    /**
     * Holder of the row bound last, shared across calls rather than kept per row.
     */
    protected ViewHolder holder;
    public boolean use_two_column_view = false;

    public TrendAdapter(Activity activity, List<? extends Tweet> trends, boolean use_two_column_view, boolean use_dark_theme) {
        super(activity, trends, -1);

        this.use_two_column_view = use_two_column_view;
    }

    private static class ViewHolder {
        TextView primaryText;
        TextView secondaryText;
    }

    @Override
    public int getCount() {
        return tweets.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Styling happens once per inflated row, and recycled rows only get new text. The layout
        // is picked from use_two_column_view at inflation time.
        if (view == null) {
            holder = new ViewHolder();
            BaseThemeParameters theme = ThemeHelper.getAdditionalThemeParameters();

            if (use_two_column_view) {
                view = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_2, null);
                holder.secondaryText = (TextView)view.findViewById(android.R.id.text2);
                holder.secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
                holder.secondaryText.setPadding(0, 0, 0, 8);
                holder.secondaryText.setLinkTextColor(linkColor);
                holder.secondaryText.setTextColor(theme.getPrimaryColor());
            } else {
                view = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, null);
            }

            holder.primaryText = (TextView)view.findViewById(android.R.id.text1);
            holder.primaryText.setLinkTextColor(linkColor);
            holder.primaryText.setTypeface(null, Typeface.BOLD);
            holder.primaryText.setGravity(Gravity.CENTER);
            holder.primaryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);

            // Removes the layout's default background so the list's own background shows through.
            view.setBackgroundDrawable(null);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        Tweet tweet = (Tweet)tweets.get(position);
        holder.primaryText.setText(tweet.getText());
        if (use_two_column_view) {
            holder.secondaryText.setText(tweet.userName);
        }
        // The detector gets the row, the primary text view, no second view, and the display text
        // rather than getText.
        if(getTweetSubItemsDetector() != null) {
            getTweetSubItemsDetector().detect(view, holder.primaryText, null, tweet.getDisplayText(), position);
        }
        return view;
    }
}
