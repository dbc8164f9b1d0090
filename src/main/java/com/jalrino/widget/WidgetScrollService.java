package com.jalrino.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.bridavik.ui.ImageCache;
import com.jalrino.R;
import com.jalrino.model.twitter.CommunicationEntity;
import com.jalrino.model.twitter.Tweet;
import com.jalrino.util.Theme2;
import com.jalrino.util.ThemeManager;
import com.solronex.helper.util.TimeFormatUtils;

import java.util.ArrayList;
import java.util.List;

public class WidgetScrollService extends RemoteViewsService {

	Theme2 theme;
    protected static final String LOG_TAG = "BaseScrollableWidget";

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WidgetListViewFactory(this, this.getApplicationContext(), intent);
	}
	
	
	/**
	 * The rows of a scrollable widget's list: the items of the widget's mode in the WidgetStore.
	 * A tap on a row fills the widget's click template with what WidgetsContextMenu needs.
	 */
	static class WidgetListViewFactory implements RemoteViewsFactory {

		private final WidgetScrollService service;
		private final Context context;
		private final int appWidgetId;
		private List items = new ArrayList();

		WidgetListViewFactory(WidgetScrollService service, Context context, Intent intent) {
			this.service = service;
			this.context = context;
			this.appWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		@Override
		public void onCreate() {
		}

		@Override
		public void onDataSetChanged() {
			List list = WidgetStore.getInstance().getItems(appWidgetId);
			synchronized (list) {
				items = new ArrayList(list);
			}
			service.theme = ThemeManager.getTheme();
		}

		@Override
		public void onDestroy() {
			items.clear();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public RemoteViews getViewAt(int position) {
			RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_list_row);
			if (position >= items.size()) {
				return row;
			}
			CommunicationEntity entity = (CommunicationEntity) items.get(position);
			row.setTextViewText(R.id.TextTouitSender, entity.userName + " @" + entity.userScreenName);
			row.setTextViewText(R.id.TextTouitText, entity.spans);
			row.setTextViewText(R.id.TextTouitTime, TimeFormatUtils.getCreatedAsDistance(entity.sortOrder));
			if (service.theme != null) {
				row.setTextColor(R.id.TextTouitSender, service.theme.getNameColor());
				row.setTextColor(R.id.TextTouitText, service.theme.getTextColor());
				row.setTextColor(R.id.TextTouitTime, service.theme.getTimeColor());
			}
			ImageCache.assignRemoteImageToIcon(entity.getAvatarHash(), entity.getAvatarUrl(), row, R.id.ImageFromTouit, 72, false);

			Intent fillIn = new Intent();
			if (entity instanceof Tweet) {
				fillIn.putExtra("EXTRA_STATUS_ID", entity.messageId);
				fillIn.putExtra("EXTRA_TWEET", entity);
				fillIn.putExtra(WidgetsContextMenu.MODE_EXTRA, ContextMenuMode.TWEET);
			} else {
				fillIn.putExtra("EXTRA_MESSAGE", entity);
				fillIn.putExtra(WidgetsContextMenu.MODE_EXTRA, ContextMenuMode.DM);
			}
			switch (WidgetStore.getInstance().getMode(appWidgetId)) {
				case BaseWidget.MODE_TIMELINE_INDEX:
					fillIn.putExtra("TabName", "TAB_TIMELINE");
					break;
				case BaseWidget.MODE_DM_INDEX:
					fillIn.putExtra("TabName", "TAB_DIRECT_MESSAGES");
					break;
				default:
					fillIn.putExtra("TabName", "TAB_MENTIONS");
					break;
			}
			row.setOnClickFillInIntent(R.id.widget_list_row, fillIn);
			return row;
		}

		@Override
		public RemoteViews getLoadingView() {
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}
	}

}
