package com.jalrino.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.jalrino.R;
import com.jalrino.activity.SendTweet;
import com.solronex.helper.UCLogger;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.solronex.helper.util.TimeFormatUtils;
import com.jalrino.model.twitter.Tweet;

import java.io.File;

public class Widget4X1 extends BaseWidget {

	private static final String LOG_TAG = "Widget4X1";
	private static final String NEXT_TWEET_ACTION = "next_tweet";
    private static final String RELOAD_ACTION = "reload";
    private static final String NEW_TWEET_ACTION = "new_tweet"; 

    private static int currentIndex = 0;
    
    @Override
    public int getLayoutId() {
		return R.layout.widget_4x1_new;
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] widgetIds) {
        for (int widgetId : widgetIds) {
        	updateWidget(context, appWidgetManager, widgetId, false);
        }
    }

	
	private void showCurrentTweet(Context context, int widgetId) {
		try {
			Tweet s = (Tweet) tweetStore.getTweets().get(currentIndex);

			RemoteViews updateViews = new RemoteViews(context.getPackageName(), getLayoutId());

			Intent intentUpdate = new Intent(context, this.getClass());  
	        intentUpdate.setAction(NEXT_TWEET_ACTION);  
	        intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);  
	        
	        PendingIntent pendingIntentUpdate = PendingIntent.getBroadcast(context, widgetId, intentUpdate, PendingIntent.FLAG_IMMUTABLE);  
	        updateViews.setOnClickPendingIntent(R.id.ImageButtonRight, pendingIntentUpdate);

	        Intent intentReload = new Intent(context, this.getClass());  
	        intentReload.setAction(RELOAD_ACTION);  
	        intentReload.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);  
	        
	        PendingIntent pendingIntentReload = PendingIntent.getBroadcast(context, widgetId, intentReload, PendingIntent.FLAG_IMMUTABLE);  
	        updateViews.setOnClickPendingIntent(R.id.ImageButtonCenter, pendingIntentReload);

	        Intent intentNewTweet = new Intent(context, SendTweet.class);  
	        intentNewTweet.setAction(NEW_TWEET_ACTION);  
	        intentNewTweet.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);  
	        PendingIntent pendingIntentNewTweet = PendingIntent.getActivity(context, widgetId, intentNewTweet, PendingIntent.FLAG_IMMUTABLE);  
	        updateViews.setOnClickPendingIntent(R.id.ImageButtonLeft, pendingIntentNewTweet);
	        
	        Intent tweetMenuIntent;
            tweetMenuIntent = WidgetsContextMenu.createIntent(context);
            tweetMenuIntent.setAction(Math.random() + "");
            tweetMenuIntent.putExtra("EXTRA_STATUS_ID", s.id);
            tweetMenuIntent.putExtra("EXTRA_TWEET", s);
            tweetMenuIntent.putExtra(WidgetsContextMenu.MODE_EXTRA, ContextMenuMode.TWEET);
            PendingIntent pendingIntentTweetMenu = PendingIntent.getActivity(context, 0, tweetMenuIntent, PendingIntent.FLAG_IMMUTABLE);
            updateViews.setOnClickPendingIntent(R.id.TextTouitText, pendingIntentTweetMenu);

			// Display the tweet
			updateViews.setTextViewText(R.id.TextTouitSender, (s.userScreenName!=null)?s.userScreenName:s.userName);
			updateViews.setTextViewText(R.id.TextTouitText, s.spans);
			updateViews.setTextViewText(R.id.TextTouitTime, TimeFormatUtils.getCreatedAsDistance(s.sortOrder));

	        File avatar = new File( BridavikPreferences.getImageCachePath() + s.getAvatarHash());
	        if (avatar.exists() && avatar.length() > 0) {
		        try {
		        	
		        	updateViews.setImageViewUri(R.id.ImageFromTouit,Uri.fromFile(avatar));
		        } catch (Exception e) {
		        	UCLogger.e(LOG_TAG, "", e);
		        } catch (OutOfMemoryError e) {
	            	UCLogger.e(LOG_TAG, "out of memory", e);
	            }
	        }
	        // Instruct the widget manager to update the widget
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			appWidgetManager.updateAppWidget(widgetId, updateViews);
			
			if (Widget4X1.currentIndex < tweetStore.getTweets().size()-1) {
				Widget4X1.currentIndex++;
			} 
		} catch (Exception e) {
			UCLogger.e(LOG_TAG, "", e);
		}	
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action =  intent.getAction();
		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		
        if (action != null) {
	        if (intent.getAction().equals(NEXT_TWEET_ACTION)) {
	        	showCurrentTweet(context, widgetId);
	        } else if (intent.getAction().equals(RELOAD_ACTION)) {
	        	
	        	// Refresh Feed
	            Toast.makeText(context, CrashAvoidanceHelper.getString(context, R.string.widget_updating), Toast.LENGTH_SHORT).show();
		        Widget4X1.currentIndex = 0;
				new WidgetUpdateTask(this).execute(new WidgetUpdateRequest[]{new WidgetUpdateRequest(context, AppWidgetManager.getInstance(context), widgetId, true)});
	        }
        }

		super.onReceive(context, intent); 
	}

	@Override
	public void onWidgetUpdate(Context context, int widgetId) {
		// show the tweet
		showCurrentTweet(context, widgetId);
	}

	/** Fetches the timeline anew (see StoreLoader) and shows its first tweet. */
	static class WidgetUpdateTask extends StoreLoader {
		WidgetUpdateTask(Widget4X1 widget) {
			super(widget, MODE_TIMELINE_INDEX);
		}
	}

}
