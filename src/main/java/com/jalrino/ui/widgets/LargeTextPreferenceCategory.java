/*
 * Preference category whose header view, when it is a TextView, gets the category font size from
 * app settings in sp, the theme's text colour under the dark theme, and a click handler. Clicks go
 * to the listener set with setClickListener, read at click time, so it can be set after the header
 * exists. If the header is not a TextView, a second header is made and only the click handler is
 * added.
 */
package com.jalrino.ui.widgets;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrino.BridavikApplication;
import com.solronex.helper.UCLogger;
import com.jalrino.util.Theme;
import com.jalrino.util.Theme2;
import com.jalrino.util.ThemeManager;

public class LargeTextPreferenceCategory extends PreferenceCategory {

    private static final String TAG = "LargeTextPreferenceCategory";
    private TextView titleView;
    View.OnClickListener clickListener;

    public LargeTextPreferenceCategory(final Context context) {
        super(context);
    }

    public LargeTextPreferenceCategory(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public LargeTextPreferenceCategory(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(final ViewGroup parent) {

        View v;

        try {
            titleView = (TextView) super.onCreateView(parent);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, BridavikApplication.getInstance().getAppSettings()
                    .getCategoryFontSize());
            Theme2 theme = ThemeManager.getCurrentTheme();
            // Only the dark theme recolours the title; other themes keep the default colour.
            if (BridavikApplication.getInstance().getAppSettings().getTheme().equals(Theme.DARK))
                titleView.setTextColor(theme.getTextColor());

            titleView.setOnClickListener(new TitleClickListener(this));

            v = titleView;

        } catch (final ClassCastException e) {

            // The cast on the first line of the try is what throws, so the failed header has not
            // been changed.
            UCLogger.e(TAG, "", e);

            // Asks super for a second header rather than reusing the one that failed the cast.
            v = super.onCreateView(parent);

            v.setOnClickListener(new FallbackClickListener(this));

        }

        return v;
    }

    public void setClickListener(final View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /** Hands a tap on the title to the click listener, when one is set. */
    private static class TitleClickListener implements View.OnClickListener {
        private final LargeTextPreferenceCategory category;

        TitleClickListener(LargeTextPreferenceCategory category) {
            this.category = category;
        }

        @Override
        public void onClick(View v) {
            if (category.clickListener != null) {
                category.clickListener.onClick(v);
            }
        }
    }

    /** As TitleClickListener, for a header that is not a plain TextView. */
    private static class FallbackClickListener extends TitleClickListener {
        /**
         * Adds no behaviour, so clicks are handled exactly as by TitleClickListener.
         */
        FallbackClickListener(LargeTextPreferenceCategory category) {
            super(category);
        }
    }
}
