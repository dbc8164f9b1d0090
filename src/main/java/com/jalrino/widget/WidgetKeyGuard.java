package com.jalrino.widget;

public class WidgetKeyGuard extends BaseScrollableWidget {

    private static final String LOG_TAG = WidgetKeyGuard.class.getSimpleName();

    @Override
    protected int getItemsPerPage() {
        return 1;
    }
}
