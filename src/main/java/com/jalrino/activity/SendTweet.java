package com.jalrino.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalrino.BridavikApplication;
import com.jalrino.BridavikMain;
import com.jalrino.R;
import com.solronex.helper.UCLogger;
import com.jalrino.dialogs.BufferHintDialog;
import com.jalrino.dialogs.DialogFactory;
import com.jalrino.model.twitter.Place;
import com.jalrino.net.api.AnalyticsTracker;
import com.jalrino.net.places.PlaceRequest;
import com.jalrino.net.tasks.NetworkTask;
import com.jalrino.net.tasks.ShortenTask;
import com.jalrino.net.tasks.ShortenTaskRunner;
import com.jalrino.net.tasks.TwitlongerRunner;
import com.jalrino.net.tasks.TwitlongerTask;
import com.jalrino.net.tasks.UrlShortener;
import com.jalrino.ui.widgets.ActionBarHeaderView;
import com.jalrino.ui.widgets.MyEditText;
import com.bridavik.helper.BridavikPreferences;
import com.jalrino.util.ErrorNotifier;
import com.jalrino.util.ImageUtils;
import com.jalrino.util.LocationHelper;
import com.jalrino.util.NotificationDispatcher;
import com.jalrino.util.Strings;
import com.jalrino.util.Theme2;
import com.jalrino.widget.CustomRelativeLayout;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SendTweet extends SherlockActivity 
{
	ProgressDialog progressDialog;
	
	static final int DIALOG_CANT_SHORTEN = 401;
	static final int DIALOG_SHORTEN_PROTECTED = 392;
	static final int DIALOG_TWITLONGER = 390;
	static final String LOG_TAG = "com.jalrino.SendTweet";
	static final int DIALOG_SHORTEN_LINKS= 391;
	static final int DIALOG_ALERT = 1;
	static final int DIALOG_ERROR = 5;
	static final int MENU_SHRINK_URL = 2;
	static final int DIALOG_SENDING = 375;
	static final int DIALOG_PROTECTED_WARNING = 692;
	static final int DIALOG_PROTECTED_ACCOUNT = 693;
	public static final int MAX_PREVIEW_PX = 640;

    private final int startupMode;

	private final static int ATTACHMENT_MARK_B = 1196381263;
	private final static int ATTACHMENT_MARK_A = 1380275282;
	BridavikApplication app;
	SendTask sendTask;
	com.jalrino.model.twitter.Account currentAccount = com.jalrino.data.account.AccountManager.getInstance().getCurrentAccount();
	boolean hasReplyId = false;
	long replyStatusId;
	boolean mentionsEnabled;
	boolean hashtagsEnabled;
	public String attachedFileUri;
	ImageButton attachLocationButton;
	TextView locationLabel;
	private ImageButton bufferButton;
	double latitude;
	double longitude;
	Location lastLocation = null;
	boolean useBuffer = false;
	BridavikPreferences preferences;
	private NetworkTask networkTask;
	private Drawable locationOnIcon;
	Drawable locationOffIcon;
	boolean placeLookupDisabled;
	boolean locationEnabled = false;
	TextView statusIndicator;
	Intent intent;
	private com.jalrino.ui.adapters.SuggestionAdapter suggestionAdapter;
	com.jalrino.ui.adapters.MentionAdapter mentionAdapter;
	com.jalrino.ui.adapters.HashtagAdapter hashtagAdapter;
	private com.jalrino.ui.adapters.PlainAdapter plainAdapter;
	private int themeId;
	ProgressBar progressBar;
	boolean sending = false;
	String alertMessage = "Twitter connection failed";
	final com.jalrino.net.api.request.RequestListener requestListener = new SendRequestListener(this);
	int progressMax = 100;
	boolean keyboardHidden = false;
	boolean readyToSend = true;
	String placeName = null;
	String pendingPlaceId = null;
	public Handler handler;
	ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	com.jalrino.net.api.request.Request pendingRequest;
	private View counterLabelView;
	private View tweetView;
	ViewGroup actionBarView;
	ViewGroup bottomBar;
	private View splitterView;
	private CustomRelativeLayout topBarButtonsHolder;
	private ActionBarHeaderView titleView;
	com.jalrino.net.tasks.upload.UploadListener uploadListener;
	private LinearLayout attachmentsHolder;
	private ArrayList attachedPaths = new ArrayList();
	private final ArrayList<View> toolbarButtons = new ArrayList<View>();
	MyEditText tweetText;
	int uploadedCount = 0;
	boolean placeLoaded = false;
	public String shortenedUrl = null;
	long startTime = 0;
	String uploadTitle;
	com.jalrino.net.places.PlaceLoader placeLoader;
	List mentionedUserIds = new ArrayList();
	List attachedNames = new ArrayList();
	String draftText;
	private Attachment pendingAttachment;
	private boolean locationLogged = false;
	final ForegroundColorSpan overLimitColor = new ForegroundColorSpan(0xFFFF0000);
	final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
	boolean isDm;
	public static final String DM_USER_SCREEN_NAME_EXTRA = "EXTRA_DM_USER_SCREEN_NAME";
	public static final String IS_DM_EXTRA = "EXTRA_IS_DM";
	public static final String REPLY_STATUS_ID_EXTRA = "EXTRA_REPLY_STATUS_ID";
	public static final String SELECTION_EXTRA = "EXTRA_SELECTION";
	public static final String USE_BUFFER_EXTRA = "EXTRA_USE_BUFFER";
	public static final String USER_ID_EXTRA = "EXTRA_USER_ID";
	public static final String INTENT_EXTRA_TEXT = "android.intent.extra.TEXT";
	private static final int DIALOG_DM_CANT_SEND = 398;
	AutocompleteMode autocompleteMode;
	String dmUserScreenName;
	String attachmentUrl;
	BufferHintDialog bufferHintDialog;
	View locationDividerLeft;
	View locationLabelSwitch;
	int selectionStart;
	int selectionEnd;
	double savedLatitude;
	double savedLongitude;
	List placeFilters;
	private double fallbackLatitude = 0.0D;
	private double fallbackLongitude = 0.0D;

    private void logStep(String text) {
    }
    
	public SendTweet() 
	{   
		startupMode = 2;
	}
	
	private void showSuggestions(String targetText, com.jalrino.ui.adapters.SuggestionListener listener) 
	{
		suggestionAdapter.getFilter().filter(targetText);
		suggestionAdapter.setListener(listener);
	}
	
	private void initAdapters() 
	{
		suggestionAdapter = new com.jalrino.ui.adapters.SuggestionAdapter(this, false);

		hashtagAdapter = new com.jalrino.ui.adapters.HashtagAdapter(this);
		hashtagAdapter.setCompact(true);
		
		mentionAdapter = new com.jalrino.ui.adapters.MentionAdapter(this);
		mentionAdapter.setCompact(true);
		
		plainAdapter = new com.jalrino.ui.adapters.PlainAdapter(this);
	}
	
	private void setAutocompleteMode(AutocompleteMode mode) {
		autocompleteMode = mode;
		switch (mode) {			
			case MENTION:
				if (tweetText.getAdapter() != mentionAdapter) {
					mentionAdapter.setEnabled(mentionsEnabled);
					tweetText.setAdapter(mentionAdapter);				
				}
				break;
			case HASHTAG:
				if (tweetText.getAdapter() != hashtagAdapter) {
					hashtagAdapter.setEnabled(hashtagsEnabled);
					tweetText.setAdapter(hashtagAdapter);									
				}
				break;
			default:
				if (tweetText.isPopupShowing()) {
					tweetText.dismissDropDown();
				}
				if (tweetText.getAdapter() != plainAdapter) {
					tweetText.setAdapter(plainAdapter);				
				}
				break;
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) 
	{
		startTime = System.currentTimeMillis();
	  
		UCLogger.debug(LOG_TAG, "onCreate...");
		
		app = BridavikApplication.fromActivity(this);
		initAdapters();
		
		themeId = ((BridavikApplication)app).getAppSettings().getThemeId();
		setTheme(themeId);
		
		UCLogger.debug(LOG_TAG, "application...");
		super.onCreate(savedInstanceState);
		
		UCLogger.debug(LOG_TAG, "super.onCreate...");		
		if (com.jalrino.data.account.AccountManager.getInstance().getAccounts().size() == 0)
		{
			Intent mainIntent = new Intent(getApplicationContext(), BridavikMain.class);
			startActivity(mainIntent);
			finish();
			return;
		}
		
		intent = getIntent();

		preferences = new BridavikPreferences(this);

		UCLogger.debug(LOG_TAG, "BridavikPreferences...");
		
		app.getAvatarCache().warmUp();

		if (intent.hasExtra(IS_DM_EXTRA)) {
			isDm = intent.getBooleanExtra(IS_DM_EXTRA, false);
		}
		
		if (intent.hasExtra(DM_USER_SCREEN_NAME_EXTRA)) {
			dmUserScreenName = intent.getStringExtra(DM_USER_SCREEN_NAME_EXTRA);
		}
		
		setContentView(R.layout.main_compose_screen);
		logStep("setContentView");

		requestListener.attach(getApplicationContext());
		handler = new StatusHandler(this);
		
		statusIndicator = (TextView)findViewById(R.id.status_indicator);

		initUploadListener();
		setupEditor(getIntent());
		logStep("assignLayoutVariables");	

		handleIntentExtras();

		setupActionBar();

		Theme2 theme = com.jalrino.util.ThemeManager.getCurrentTheme();

		locationOffIcon = theme.getLocationIcon();
		locationOnIcon = theme.getLocationActiveIcon();

		attachmentsHolder = (LinearLayout)findViewById(R.id.attachments_holder);
		
		uploadProgress = (ProgressBar)findViewById(R.id.send_tweet_media_progress);
		uploadProgress.setMax(100);
		logStep("oncreate done");
		
		if (intent.hasExtra(Intent.EXTRA_STREAM)) {
			final Uri videoUri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
			attachFromUri(videoUri);
		}
		if (intent.hasExtra(USE_BUFFER_EXTRA)) {
            useBuffer = intent.getBooleanExtra(USE_BUFFER_EXTRA, false);
		    if (useBuffer) {
		        if (preferences.getBufferAccessToken().length() > 0) {
		            new BufferSyncTask(this).execute();
		        }
		        else {
		            com.jalrino.net.api.buffer.UserCache.refresh(this);
		        }
		    }
		}
		
		if (!isDm) {
			topBarButtonsHolder.setPreMeasureListener(new ActionBarPreMeasure(this));
			topBarButtonsHolder.setPostMeasureListener(new ActionBarPostMeasure(this));
		} else { // DMs do not use the toolbar buttons, so hide them all
			for (View view : toolbarButtons)
				view.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
		}
		registerLayoutListener();
	}
	  
	final void showBufferHint()
	{
		if (!preferences.isBufferHintSuppressed()) {
			int[] loc = new int[2];
			findViewById(R.id.bottom_buffer).getLocationInWindow(loc);
			if (loc[0] != 0 && (!preferences.isBufferHintShown() || preferences.isBufferEnabled())) {
				if(bufferHintDialog == null) {
					bufferHintDialog = new BufferHintDialog(this, new BufferHintCallback(this), findViewById(R.id.bottom_bar).getHeight());
				}
				if (!bufferHintDialog.isShowing()) {
					try{
						bufferHintDialog.show();
					} catch(WindowManager.BadTokenException e) {
						UCLogger.error(LOG_TAG, "activity already closed", e);
						return;
					} catch (IllegalStateException e) {
						UCLogger.error(LOG_TAG, "Dialog Already shown?", e);
						return;
					}
					tweetText.requestFocus();
					handler.postDelayed(new FocusRunnable(this), 15000);
					preferences.markBufferHintShown();
				}
				if (getResources().getConfiguration().orientation == 2) {
					bufferHintDialog.findViewById(R.id.buffer_hint_arrow).setVisibility(View.INVISIBLE);
					bufferHintDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
				} else {
					bufferHintDialog.findViewById(R.id.buffer_hint_arrow).setVisibility(View.VISIBLE);
					bufferHintDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.LEFT;
					bufferHintDialog.setArrowOffset(loc[0]);
				}
			}
		}
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        handler.postDelayed(new DelayedKeyboardTask(this), 3000);
    }

	private void registerLayoutListener() {
		if (actionBarView != null) {
			ViewTreeObserver vto = actionBarView.getViewTreeObserver();
			if (vto != null) {
				vto.addOnGlobalLayoutListener(new LayoutChangeListener(this));
			}
		}
	}
	
	final void layoutActionBarHeader() {
		if (actionBarView == null || titleView == null)
			return;
		int measuredWidth = actionBarView.getWidth();
		int w = 0;
		if (tweetView != null) {
			w += tweetView.getWidth();
			MarginLayoutParams lp = (MarginLayoutParams)tweetView.getLayoutParams();
			w += lp.leftMargin + lp.rightMargin;
		}
		if (counterLabelView != null) {
			w += counterLabelView.getWidth();
			MarginLayoutParams lp = (MarginLayoutParams)counterLabelView.getLayoutParams();
			w += lp.leftMargin + lp.rightMargin;
		}
		if (splitterView != null) {
			w += splitterView.getWidth();
			MarginLayoutParams lp = (MarginLayoutParams)splitterView.getLayoutParams();
			w += lp.leftMargin + lp.rightMargin;
		}
		int maxWidth = measuredWidth - w;
		titleView.setMaxWidth(maxWidth);
		titleView.requestLayout();
	}

	/* Returns true when the location label does not fit into the top bar. */
	private boolean measureLocationLabel(int widthMeasureSpec, int heightMeasureSpec) {
		int mode = View.MeasureSpec.getMode(widthMeasureSpec);
		if (mode == View.MeasureSpec.UNSPECIFIED)
			return true;
		int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int w = 0;
		int nw = 0;
		int dividerLeftWidth = 0;
		int dividerRightWidth = 0;
		for (int i = 0; i < topBarButtonsHolder.getChildCount(); i++) {
			View view = topBarButtonsHolder.getChildAt(i);
			switch (view.getId()) {
			  case R.id.location_label:
				  locationLabel = (TextView)view;
				  break;
			  case R.id.location_label_divider_left:
				  dividerLeftWidth = view.getMeasuredWidth();
				  break;
			  case R.id.location_label_divider_right:
				  dividerRightWidth = view.getMeasuredWidth();
				  break;
			  default:
				  w += view.getMeasuredWidth();
				  break;
			}
		}
		nw = measuredWidth - w - dividerLeftWidth - dividerRightWidth;
		int labelMinWidth = getResources().getDimensionPixelSize(R.dimen.location_field_min_width);
		if (nw < labelMinWidth) {
			nw = labelMinWidth;
		}
		locationLabel.setMaxWidth(nw);
		if ((w + nw) > measuredWidth) {
			return true;
		}
		else 
		{
			return false;
		}
	}
	
	final void applyLocationLayout(int widthMeasureSpec, int heightMeasureSpec) {
		boolean needBottomBar = measureLocationLabel(widthMeasureSpec, heightMeasureSpec);
		if (needBottomBar) {
			for (View view : toolbarButtons)
				view.setVisibility(View.GONE);
			bottomBar.setVisibility(View.VISIBLE);
			locationLabel = (TextView)bottomBar.findViewById(R.id.bottom_location_label);
			attachLocationButton = (ImageButton)bottomBar.findViewById(R.id.bottom_attach_location);
			locationLabelSwitch = findViewById(R.id.bottom_location_label_switch);
			locationDividerLeft = null;
			bufferButton = (ImageButton)bottomBar.findViewById(R.id.bottom_buffer);
		} else {
			for (View view : toolbarButtons)
				view.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.GONE);
			locationLabel = (TextView)actionBarView.findViewById(R.id.location_label);
			attachLocationButton = (ImageButton)actionBarView.findViewById(R.id.attach_location);
			locationLabelSwitch = findViewById(R.id.location_label_divider_right);
			locationDividerLeft = findViewById(R.id.location_label_divider_left);
			bufferButton = (ImageButton)actionBarView.findViewById(R.id.buffer);
		}
		updateBufferIcon();
		updateLocationButtons();
	}
	
	private void setupActionBar() {
		Theme2 theme = com.jalrino.util.ThemeManager.getCurrentTheme();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);// enable navigation
														// back

		actionBarView = (ViewGroup)getLayoutInflater().inflate(R.layout.actionbar_customview_compose, null);
		getSupportActionBar().setCustomView(actionBarView,
				new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		titleView = ((ActionBarHeaderView)actionBarView.findViewById(R.id.custom_title));
		if (isDm) {
			titleView.setTitle(
					com.jalrino.util.Strings.getString(this, R.string.message_to) + " " + dmUserScreenName);
		} else {
			titleView.setTitle(com.jalrino.util.Strings.getString(this, R.string.compose_tweet));
		}
		
		counterLabelView = actionBarView.findViewById(R.id.counter_label);
		tweetView = actionBarView.findViewById(R.id.tweet);
		splitterView = actionBarView.findViewById(R.id.splitter);

		titleView.setSubTitle("@" + getCurrentAccount().getScreenName());
		tweetText.setCounterView(counterLabelView);
		View tweet = tweetView;
		com.jalrino.util.ThemeManager.applyDrawable(tweet, theme.getTweetBackground());
		tweet.setOnClickListener(new TweetClickListener(this));
		
		bottomBar = (ViewGroup)findViewById(R.id.bottom_bar);
		
		final View.OnClickListener photoOnClickListener = new TakePhotoClickListener(this);
		final View.OnClickListener attachListener = new AttachPhotoClickListener(this);
		final View.OnClickListener bufferOnClickListener = new BufferClickListener(this,theme);
		Drawable locationSwitchDivider = com.jalrino.util.ThemeManager.getDividerDrawable(preferences.getDividerColor(),this);

		if (bottomBar != null) {
			
			View bottomTakePhoto = bottomBar.findViewById(R.id.bottom_take_photo);
			com.jalrino.util.ThemeManager.applyDrawable(bottomTakePhoto, theme.getTakePhotoIcon());
			bottomTakePhoto.setOnClickListener(photoOnClickListener);

			View bottomAttach = bottomBar.findViewById(R.id.bottom_attach_photo);
			com.jalrino.util.ThemeManager.applyDrawable(bottomAttach, theme.getAttachPhotoIcon());
			bottomAttach.setOnClickListener(attachListener);
			
			View bottomLocation = bottomBar.findViewById(R.id.bottom_attach_location);
			com.jalrino.util.ThemeManager.applyDrawable(bottomLocation, theme.getLocationIcon());
			
			View bottomLocationLabelSwitch = bottomBar.findViewById(R.id.bottom_location_label_switch);
			com.jalrino.util.ThemeManager.applyDrawable(bottomLocationLabelSwitch, locationSwitchDivider);

			View bottomBuffer = bottomBar.findViewById(R.id.bottom_buffer);
			setupBufferButton(bottomBuffer,theme, bufferOnClickListener);
			bottomBar.setBackgroundDrawable(com.jalrino.util.ThemeManager.getBottomBarBackground(app, this));
		}
		
		View takePhoto = actionBarView.findViewById(R.id.take_photo);
		takePhoto.setOnClickListener(photoOnClickListener);
		com.jalrino.util.ThemeManager.applyDrawable(takePhoto, theme.getTakePhotoIcon());
		toolbarButtons.add(takePhoto);

		
		View attach = actionBarView.findViewById(R.id.attach_photo);
		attach.setOnClickListener(attachListener);
		com.jalrino.util.ThemeManager.applyDrawable(attach, theme.getAttachPhotoIcon());
		toolbarButtons.add(attach);
		
		
		View buffer = actionBarView.findViewById(R.id.buffer);
		setupBufferButton(buffer,theme,bufferOnClickListener);

		if (!preferences.isBufferHintShown() || preferences.isBufferEnabled())
		  toolbarButtons.add(buffer);
		
		View location = actionBarView.findViewById(R.id.attach_location);
		com.jalrino.util.ThemeManager.applyDrawable(location, theme.getLocationIcon());
		toolbarButtons.add(location);
		
		View locationLabelSwitch = actionBarView.findViewById(R.id.location_label_divider_right);
		com.jalrino.util.ThemeManager.applyDrawable(locationLabelSwitch, locationSwitchDivider);
		toolbarButtons.add(locationLabelSwitch);

		View locationLabelSwitchLeft = actionBarView.findViewById(R.id.location_label_divider_left);
		com.jalrino.util.ThemeManager.applyDrawable(locationLabelSwitchLeft, locationSwitchDivider);
		toolbarButtons.add(locationLabelSwitchLeft);

		com.jalrino.util.ThemeManager.applyDrawable(splitterView, locationSwitchDivider);
		
		View locationLabel = actionBarView.findViewById(R.id.location_label);
		
		toolbarButtons.add(locationLabel);
		
		topBarButtonsHolder = ((CustomRelativeLayout)actionBarView.findViewById(R.id.top_bar_buttons_holder));
		logStep("action bar done");
		com.jalrino.util.ThemeManager.applyActionBarTheme(app, this, getSupportActionBar(), true);
	}

	private void setupBufferButton(View view, Theme2 theme,
			 android.view.View.OnClickListener listener) {
		boolean hasMentions = addMentionedUser(getCurrentAccount());
		if (!preferences.isBufferEnabled()) {
			com.jalrino.util.ThemeManager.applyDrawable(view, theme.getBufferIconDefault());			
		} else {
			view.setVisibility(View.VISIBLE);
			if (hasMentions)
				com.jalrino.util.ThemeManager.applyDrawable(view, theme.getBufferIconDefault());
			else
				com.jalrino.util.ThemeManager.applyDrawable(view, theme.getBufferIconAlt());
		}
		view.setOnClickListener(listener);
	}

	private void updateBufferIcon() {
		Theme2 theme = com.jalrino.util.ThemeManager.getCurrentTheme();

		boolean hasMentions = (mentionedUserIds != null && mentionedUserIds.size() != 0);
		if (!hasMentions)
			hasMentions = addMentionedUser(getCurrentAccount()); 		
		
		if (!preferences.isBufferEnabled()) {
			com.jalrino.util.ThemeManager.applyDrawable(bufferButton, theme.getBufferIconDefault());
		} else if (useBuffer) {
			com.jalrino.util.ThemeManager.applyDrawable(bufferButton, theme.getBufferIconActive());
		} else if (hasMentions) {
			com.jalrino.util.ThemeManager.applyDrawable(bufferButton, theme.getBufferIconDefault());
		} else {
			com.jalrino.util.ThemeManager.applyDrawable(bufferButton, theme.getBufferIconAlt());
		}
	}

	private boolean addMentionedUser(com.jalrino.model.twitter.Account acc) {
		if (acc == null) 
			return false;
		if (com.jalrino.net.api.buffer.UserCache.entries != null) {
			for (com.jalrino.net.api.buffer.UserCacheEntry entry : (List<com.jalrino.net.api.buffer.UserCacheEntry>) com.jalrino.net.api.buffer.UserCache.entries) {
				if (entry.getScreenName().equals(acc.getScreenName())) {
					mentionedUserIds.add(entry.getUserId());
					return true;
				}
			}
		}
		mentionedUserIds.clear();
		return false;
	}

	final void updateLocation() {
		Location location = LocationHelper.getLastKnownLocation(this);
		if (location != null && location.hasAccuracy() && location.getAccuracy() < 1000) {
			lastLocation = location;
			latitude = lastLocation.getLatitude();
			longitude = lastLocation.getLongitude();
			if (!locationLogged) {
				AnalyticsTracker.fromApp(app).trackEvent("tweet/location", null);
				locationLogged = true;
			}
		}
	}

	private void handleIntentExtras() {
		try 
		{
			if (tweetText.getText().toString().length() == 0) 
			{
				if (intent.hasExtra(Intent.EXTRA_SUBJECT)) 
				{
					appendText(intent.getStringExtra(Intent.EXTRA_SUBJECT) + " ");
				}
				if (intent.hasExtra(INTENT_EXTRA_TEXT)) 
				{
					appendText(intent.getStringExtra(INTENT_EXTRA_TEXT) + " ");
				}
				
				
				if (intent.hasExtra("notification_id")) 
				{
					NotificationDispatcher.dispatch(com.jalrino.util.NotificationType.MENTION,
							intent.getLongExtra(SendTweet.REPLY_STATUS_ID_EXTRA, 1), this);
				}
				
				if (intent.hasExtra(SELECTION_EXTRA)) 
				{
					int[] selection = intent.getIntArrayExtra(SELECTION_EXTRA);
					if (handler != null)
						handler.postDelayed(new SelectionRunnable(this, selection), 300);
					intent.removeExtra(SELECTION_EXTRA);
				}
				
				if (intent.hasExtra(USER_ID_EXTRA) && intent.getLongExtra(USER_ID_EXTRA, -1) > 0) 
				{
					com.jalrino.data.account.AccountManager.getInstance().selectAccount(
							intent.getLongExtra(USER_ID_EXTRA, -1));
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		try 
		{
			if (intent.getStringExtra(Intent.EXTRA_EMAIL) != null && intent.getStringExtra(Intent.EXTRA_EMAIL).length() > 0) 
			{
				Toast.makeText(this, R.string.cant_send_messages_to_e_mail_recipients, Toast.LENGTH_LONG).show();
				finish();
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		if (intent.hasExtra(REPLY_STATUS_ID_EXTRA)) 
		{
			replyStatusId = intent.getLongExtra(REPLY_STATUS_ID_EXTRA, -1);
			if (replyStatusId != -1) 
			{
				hasReplyId = true;
			}
		}
		try {			
			Uri data = getIntent().getData();
			if (data != null) {
				if (data.getScheme().equals("bridavik") || data.getScheme().equals("twitter")) { 					
					UCLogger.info(LOG_TAG, "Bridavik:// URI called: "+URLDecoder.decode(data.getQuery()));
					tweetText.setText(URLDecoder.decode(data.getQuery()));			
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		alertMessage = getCurrentAccount().getDisplayName() + ": " + com.jalrino.util.Strings.getString(this,
				R.string.alert_connection_failed);
		if (!currentAccount.isValid()) 
		{
			alertMessage = com.jalrino.util.Strings.getString(this, R.string.send_tweet_info_no_account)
					.toString();
			com.jalrino.util.Strings.showDialogById(this, DIALOG_ERROR);
		} 
		else 
		{
			try 
			{
				if (intent.hasExtra(Intent.EXTRA_STREAM)) 
				{
					attachmentUrl = intent.getExtras().get(Intent.EXTRA_STREAM).toString();
					UCLogger.info(LOG_TAG, "URL: " + attachmentUrl);
					if (attachmentUrl.contains("content://") || attachmentUrl.contains("file://")) 
					{
						if (currentAccount.isValid()) 
						{
							attachedFileUri = attachmentUrl;
							Uri.parse(attachmentUrl);
							tweetText.requestFocus();
						}
					}
				}
			} 
			catch (Exception e) 
			{
				UCLogger.warn(LOG_TAG, "no fattached file");
				UCLogger.error(e);
			}
			try {
				if (intent.getBooleanExtra("com.jalrino.extra.SILENTSEND", false)) 
				{
					UCLogger.info(LOG_TAG, "Send Background");
					postTweet(false, false);
					navigateHome();
					return;
				}
			} 
			catch (Exception e) 
			{
				UCLogger.info(LOG_TAG, "Send Background failed: " + e.toString());
			}
			if (tweetText.getText().toString().length() > 140) {
				highlightOverLimit(currentAccount, -1);
			}
		}
	}

	private void setupEditor(Intent intent) 
	{
		
		tweetText = ((MyEditText)findViewById(R.id.tweettext));
		tweetText.setReplaceSuppressed(true);
		final HashtagListener hashtagListener = new HashtagListener(this);
		final PopupListener popupListener = new PopupListener(this);
		tweetText.setAtListener(new AtListener(this, popupListener, hashtagListener));
		tweetText.setOnItemClickListener(new SuggestionItemClickListener(this));
		tweetText.setOnEditorActionListener(new EditorActionSendListener(this));
		tweetText.setShowCharsLeft(false);
		
		tweetText.setImeOptions(tweetText.getImeOptions() | android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
		tweetText.setOnEditorActionListener(new EditorActionDoneListener(this));
		tweetText.setGravity(Gravity.TOP);
		if (app.getAppSettings().isAutocompleteEnabled())
			tweetText.setReplyResetListener(new ReplyResetListener(this));
		try
		{
			tweetText.setText(intent.getStringExtra("com.jalrino.extra.MESSAGE"));
		}
		catch(Exception e)
		{
			
		}
	
	}

	
	final void hideKeyboard()
	{
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(tweetText.getWindowToken(), 0);
	}

	final void cancelPendingWork() {
		if (pendingRequest != null)
			pendingRequest.cancel();
		if (sendTask != null) {
			sendTask.running = false;
			sendTask.cancel(true);
			sendTask.reset();
			sendCancelled = false;
		}
		requestListener.reset();
		handler.post(new ClearStateRunnable(this));
	}

	private String buildAttachmentSuffix() 
	{
		StringBuilder builder = new StringBuilder();
		for (Attachment attachment : (ArrayList<Attachment>)attachments) {
			builder.append(' ');
			builder.append(attachment.text);
		}
		return builder.toString();
	}

	final int countAttachmentChars() 
	{
		int length = 0;
		for (Attachment attachment : (ArrayList<Attachment>)attachments) {
			length += attachment.text.length();
		}
		return length;
	}

	private void handleBackPress() 
	{
		if ((tweetText != null && !"".equals(tweetText.getText().toString().trim())) || attachments.size() > 0) {
			showDiscardDialog();			
		} else {
			cancelPendingWork();		
		    finish();	
		}
		hideKeyboard();

	}
	
	private void handleUpPress() 
	{
		if ((tweetText != null && !"".equals(tweetText.getText().toString().trim())) || attachments.size() > 0) {
			showDiscardDialog();			
		} else {
			cancelPendingWork();
			navigateHome();
		}
		hideKeyboard();

	}
	
	final void navigateHome() {
		if(Build.VERSION.SDK_INT < 16) {
			final Intent upIntent = new Intent(this, BridavikMain.class);
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				TaskStackBuilder.from(this).addNextIntent(upIntent).startActivities();
				finish();
			} else {
				NavUtils.navigateUpTo(this, upIntent);
			} 			
 		} else {
 	        Intent mainActivity = new Intent(this, BridavikMain.class);
 	        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
 	        startActivity(mainActivity);
 	         finish();
 		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) 
	{
		UCLogger.debug(LOG_TAG, "onKeyDown");
		boolean handled = false;
		switch (keyCode) {
		  case KeyEvent.KEYCODE_BACK:
				handleBackPress();
				handled = true;
				break;
		}
		return handled;
	}
	
	private void showDiscardDialog() {
		new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut)
		.setTitle(R.string.dialog_discard_tweet)
				.setPositiveButton(R.string.alert_dialog_n_yes, new ConfirmDiscardPositiveListener(this))
				.setNegativeButton(R.string.alert_dialog_n_no, new ConfirmDiscardNegativeListener(this)).create().show();		
	}

	private void showBufferLocationDialog(boolean skipUrlCheck, boolean skipLengthCheck) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Buffer");
	    builder.setMessage(R.string.alert_buffer_location_posting);
	    builder.setPositiveButton(R.string.alert_buffer_location_post, new BufferLocationPositiveListener(this, skipUrlCheck, skipLengthCheck));
	    builder.setNegativeButton(android.R.string.cancel, new BufferLocationNegativeListener(this));
	    builder.create().show();
	}
	
	private void initUploadListener() {
		uploadListener = new UploadProgressListener(this);
	}

	public void highlightOverLimit(com.jalrino.model.twitter.Account account, int toCut)
	{
		Spannable counterText = tweetText.getText();
		int cutAt = toCut > 0 ? toCut : 140;
		counterText.setSpan(boldSpan, cutAt, counterText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		counterText.setSpan(overLimitColor, (toCut <= 0 ? 140 : toCut),
				counterText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tweetText.setText(counterText);
	}

	protected void hideKeyboardFrom(EditText editText) {
		if (getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
			return;
		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null)
			inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	final void sendTweet(String text) 
	{
		BridavikApplication application = (BridavikApplication)getApplication();
		com.jalrino.data.account.DataStore manager = application.getTimelineManager();
		com.jalrino.model.twitter.Account account = getCurrentAccount();
		if (text.length() > 140)
		{
			highlightOverLimit(account, -1);
			Dialog dialog = DialogFactory.createTooLongDialog(this);
			dialog.show();
		} else  {
			hideKeyboardFrom(tweetText);
			if (sending) 
			{
				UCLogger.info(LOG_TAG,
						"::sendTweet  -Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
				return;
			}
			DmParams params = new DmParams(this);
			params.screenName = dmUserScreenName;
			params.text = text;

			if(!TextUtils.isEmpty(params.text)) {
			  UCLogger.info(LOG_TAG, "::sendTweet User selected: " + params.screenName);
			  new DmSendTask(this, manager, account).execute(params);
			}
		}
	}

	
	public void sendDirectMessageFromEditor() {
		if (tweetText != null) 
		{
			sendDirectMessage(tweetText.getText().toString());
		}
	}
	

	public void sendDirectMessage(String rawText) {
		if (TextUtils.isEmpty(dmUserScreenName)) {
			Strings.showDialogById(this, DIALOG_DM_CANT_SEND);
		} else {
			showSuggestions(dmUserScreenName, new DmCallback(this, rawText));
		}
	}
	
	/**
	 * Checks the text and sends it as a tweet, or as a direct message
	 * when it starts with a DM prefix.
	 */
	public void postTweet(boolean skipUrlCheck, boolean skipLengthCheck) {
		final com.jalrino.model.twitter.Account account = getCurrentAccount();
		hideKeyboard();
		if (pendingRequest == null || !(pendingRequest instanceof com.jalrino.net.api.request.TweetRequest)) {
			if (!skipLengthCheck) {
				if (!tweetText.getText().toString().contains(buildAttachmentSuffix()))
					tweetText.setText(tweetText.getText().toString().trim() + buildAttachmentSuffix());
				tweetText.reservedLength = 0;
				tweetText.updateCounter();
			}
		}
		String trimmed = tweetText.getText().toString().trim();

		if (trimmed.startsWith("d ") || trimmed.startsWith("Dm ") || trimmed.startsWith("D ")
				|| trimmed.startsWith("DM ") || trimmed.startsWith("dm ") || trimmed.startsWith("m ")
				|| trimmed.startsWith("M ")) {
			String[] tokens = trimmed.split(" ");
			String[] parts = {null, null};
			StringBuilder builder = new StringBuilder();
			boolean firstToken = true;

			for (String text : tokens) {
				if (!TextUtils.isEmpty(text)) {
					if (firstToken) {
						firstToken = false;
					} else {
						if (parts[0] == null)
							parts[0] = text;
						else builder.append(text).append(" ");
					}
				}
			}

			parts[1] = builder.toString().trim();
			if (TextUtils.isEmpty(parts[0]) || TextUtils.isEmpty(parts[1])) {
				Strings.showDialogById(this, DIALOG_DM_CANT_SEND);
				return;
			}

			dmUserScreenName = parts[0];

			
			sending = false;
			sendDirectMessage(parts[1]);
			return;
		}
		
		if (!skipUrlCheck && UrlShortener.hasLinks(tweetText.getText().toString().trim())) {
			Strings.showDialogById(this, DIALOG_SHORTEN_LINKS);
			return;
		}

		int actualLength = tweetText.getText().toString().trim().length();

		if (actualLength + countAttachmentChars() > 140
				&& (pendingRequest != null && pendingRequest instanceof com.jalrino.net.api.request.TweetRequest) && attachments != null && attachments.size() > 0) {
			alertMessage = getString(R.string.alert_cant_shorten_tweet);
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			Strings.showDialogById(this, DIALOG_CANT_SHORTEN);
		} else if (actualLength > 140 && !skipLengthCheck) {
			if (account.canUseTwitlonger() && !account.isProtected()) {
				if (preferences.isAutoShortenEnabled()) {
					shortenTweet();
				} else {
					highlightOverLimit(account, -1);
					Strings.showDialogById(this, DIALOG_TWITLONGER);
				}
			} else {
				if (account.isProtected()) {
					highlightOverLimit(account, -1);
					Strings.showDialogById(this, DIALOG_SHORTEN_PROTECTED);
				}
			}
		} else {
			if (actualLength == 140 && skipLengthCheck) {
				if (app.getAppSettings().getShortenerService().equals("Tmi.me")) {
					tweetText.setText(trimmed.replace("...", ".."));
				}
			}
		  	app.getTimelineManager().getSyncService().sync(account);
		    readyToSend = true;
			if (tweetText.getText().toString().trim().length() > 1
					|| (pendingRequest != null && pendingRequest instanceof com.jalrino.net.api.request.TweetRequest)) {
				sending = true;
				
				showProgress(true);
				statusIndicator.setText(com.jalrino.util.Strings.getString(this, R.string.info_sending));
				
				try {
					
					Thread thread = new Thread(new SendRunnable(this, account, skipUrlCheck, skipLengthCheck));
					thread.start();
					
				} catch (com.jalrino.net.api.exception.ApiException e) {
				}
			}
		}
	}

	private boolean isKindleFire() 
	{
		return Build.MODEL.equals("Kindle Fire");
	}

	void takePhoto() 
	{
		if (isKindleFire()) 
		{
			Toast.makeText(this, "This device does not have the camera", 0).show();
		} 
		else 
		{
			Intent trntIntent = new Intent(this, PluginTakePhoto.class);
			trntIntent.setType("application/bridavik-plugin.get.photo");
			startActivityForResult(trntIntent, 84);
			AnalyticsTracker.fromApp(app).trackEvent("tweet/photo", null);
		}
	}

	void pickImage() 
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, null), 84);
		AnalyticsTracker.fromApp(app).trackEvent("tweet/image", null);

	}

	public void shortenUrls(final boolean onSend) {
		Toast.makeText(getBaseContext(), com.jalrino.util.Strings.getString(this, R.string.info_shortening_urls), Toast.LENGTH_LONG).show();
		ShortenTask shortenTask =
				UrlShortener.create(this, app.getAppSettings().getShortenerName(), tweetText,
						app.getAppSettings().getShortenerLogin(), app.getAppSettings().getShortenerApiKey(),
						new ShortenCallback(this, onSend));
		ShortenTaskRunner shortenTaskRunner = new ShortenTaskRunner();
		shortenTaskRunner.execute(shortenTask);
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		switch (id) {
		 case DIALOG_ERROR:
				return new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut).setMessage(alertMessage)
						.setTitle(com.jalrino.util.Strings.getString(this, R.string.dialogtitle))
						.setPositiveButton(com.jalrino.R.string.general_ok, new ErrorOkListener(this))
						.setOnCancelListener(new ShortenOnCancelListener(this)).create();
		   case DIALOG_SHORTEN_LINKS:
				return new AlertDialog.Builder(this)
						.setIcon(R.drawable.appicon_ut)
						.setTitle(R.string.dialog_title_shorten_links)
						.setMessage(
								com.jalrino.util.Strings.getString(this, R.string.dialog_message_shorten_links).toString()
										.replace("%s", preferences.getShortenerName()))
						.setPositiveButton(R.string.alert_dialog_n_yes,
								new ShortenLinksPositiveListener(this)).setNegativeButton(R.string.alert_dialog_n_no,
								new ShortenLinksNegativeListener(this)).create();
		   case DIALOG_TWITLONGER:
				TwitlongerTask twitlonger = TwitlongerTask.create(this, tweetText, getCurrentAccount(), -1, null,
						app.getAppSettings().getShortenerService());

				return new AlertDialog.Builder(this)
						.setIcon(R.drawable.appicon_ut)
						.setTitle(R.string.dialog_twitlonger_shorten_text_title)
						.setMessage(
								getText(R.string.dialog_twitlonger_shorten_text).toString().replace("%s",
										twitlonger.getPreviewText()))
						.setPositiveButton(R.string.general_just_once,
								new TwitlongerPositiveListener(this)).setNeutralButton(R.string.general_always,
								new TwitlongerNeutralListener(this)).setNegativeButton(R.string.general_cancel,
								new TwitlongerNegativeListener(this)).create();
		   case DIALOG_SHORTEN_PROTECTED:
				return new AlertDialog.Builder(this)
						.setIcon(R.drawable.appicon_ut)
						.setTitle(R.string.dialogtitle_shorten_protected_tweet)
						.setMessage(getText(R.string.dialog_message_shorten_protected_tweet))
						.setPositiveButton(R.string.general_still_post_it,
								new ShortenProtectedPositiveListener(this)).setNegativeButton(R.string.general_cancel,
								new ShortenProtectedNegativeListener(this)).create();
			case DIALOG_CANT_SHORTEN:
				return new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut).setMessage(alertMessage)
						.setTitle(getText(R.string.dialogtitle))
						.setPositiveButton(R.string.general_ok, new CantShortenOkListener(this)).create();
		  case DIALOG_DM_CANT_SEND:
				String msg = Strings.getResourceText(this, R.string.dm_message_cantsend1) + " "
						+ (!TextUtils.isEmpty(dmUserScreenName) ? dmUserScreenName : "user") 
						+ " "
						+ Strings.getResourceText(this, R.string.dm_message_cantsend2);
				return new AlertDialog.Builder(this)
						.setIcon(R.drawable.appicon_ut)
						.setMessage(msg)
						.setTitle(R.string.dialogtitle)
						.setPositiveButton(R.string.general_ok, new DmCantSendOkListener(this))
						.create();

			case DIALOG_PROTECTED_ACCOUNT:
		   case DIALOG_PROTECTED_WARNING:
				CheckBox cb = new CheckBox(this);
				cb.setText(com.jalrino.util.Strings.getString(this,
						R.string.post_to_protected_account_show_message_in_future));
				cb.setTextColor(Color.GRAY);
				cb.setChecked(true);
				cb.setOnCheckedChangeListener(new ProtectedCheckChangedListener(this));
				return new AlertDialog.Builder(this)
						.setIcon(R.drawable.appicon_ut)
						.setMessage(R.string.post_to_protected_account_warning_message)
						.setTitle(R.string.post_to_protected_account_warning_title)
						.setPositiveButton(R.string.general_ok,
								new ProtectedPositiveListener(this, id)).setNegativeButton(R.string.general_cancel,
								new ProtectedNegativeListener(this)).setView(cb).create();
			case DIALOG_ALERT:
				return new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut).setMessage(alertMessage)
						.setTitle(com.jalrino.util.Strings.getString(this, R.string.dialogtitle))
						.setPositiveButton(R.string.general_ok, new AlertOkListener(this)).create();
			case DIALOG_SENDING:
				return new AlertDialog.Builder(this)
						.setIcon(R.drawable.appicon_ut)
						.setMessage(alertMessage)
						.setTitle(
								com.jalrino.util.Strings.getString(this, R.string.dialogtitle) + " "
										+ com.jalrino.util.Strings.getString(this, R.string.while_sending))
						.setPositiveButton(R.string.general_ok, new SendingOkListener(this)).create();
			case 2:
				progressDialog = new ProgressDialog(this);
				progressDialog.setIcon(R.drawable.appicon_ut);
				uploadTitle = "Uploading files";
				progressDialog.setTitle(uploadTitle);
				progressDialog.setMessage(com.jalrino.util.Strings.getString(this, R.string.info_uploading));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMax(progressMax);
				progressDialog.setProgress(1);
				progressDialog.setButton2(com.jalrino.util.Strings.getString(this, R.string.general_cancel),
						new UploadCancelButtonListener(this));
				progressDialog.setOnCancelListener(new UploadCancelListener(this));
				return progressDialog;
			default:
				return null;
		}
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) 
	{
		if (progressDialog != null && id == 2) 
		{
			progressDialog.setTitle(uploadTitle);
		}
		switch (id) 
		{
			case DIALOG_SENDING:
				((AlertDialog)dialog).setMessage(alertMessage);
				break;
		}
	}

	public void showProgress(boolean show) {
		try {			
			if (show) {
				setProgressBarVisibility(true);
				progressBar.setVisibility(View.VISIBLE);
			} else {
				setProgressBarVisibility(false);
				progressBar.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}

	protected void setAttachedUrl(String urlString, boolean fromPlugin) 
	{
		this.attachmentUrl = urlString;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		UCLogger.info(LOG_TAG, "BridavikActivity.onActivityResult: " + requestCode + " / " + resultCode);
		if (84 == requestCode) 
		{
			if (resultCode == RESULT_OK) {
				try 
				{
					Uri contentUri = data.getData();
					
					if (data.hasExtra(data.getStringExtra(Intent.EXTRA_TITLE))) {
						appendText(data.getStringExtra(Intent.EXTRA_TITLE) + " ");
					}
					if (data.hasExtra(data.getStringExtra(Intent.EXTRA_SUBJECT))) {
						appendText(data.getStringExtra(Intent.EXTRA_SUBJECT) + " ");
					}
					if (data.hasExtra(data.getStringExtra(Intent.EXTRA_TEXT))) {
						appendText(data.getStringExtra(Intent.EXTRA_TEXT) + " ");
					}
					if (contentUri.getScheme().equals("http")) {
						appendText(contentUri.toString());
						return;
					}
					if (contentUri.getScheme().equals("content")) {
						attachedFileUri = contentUri.toString();						
						attachFromUri(contentUri);
					}
					tweetText.requestFocus();
				} 
				catch (Exception e) 
				{
					UCLogger.error(e);
				}
			}
		} else if (329 == requestCode && RESULT_OK == resultCode) {        
		    app.getAppSettings().setBufferAccessToken(data.getStringExtra("access_token"));
		    app.getAppSettings().setBufferEnabled(true);
		    new BufferSyncTask(this).execute();
			AnalyticsTracker.fromApp(app).trackEvent("buffer/login", AnalyticsTracker.params("source", "composer"));
		}
		super.onActivityResult(requestCode, resultCode, data);
		UCLogger.info(LOG_TAG, "onActivity Result called");
	}

	private void attachFromUri(final Uri contentUri) 
	{
		readMediaAttachment(contentUri, new String[] { 
				MediaStore.MediaColumns.DATA, 
				MediaStore.MediaColumns.MIME_TYPE,
				MediaStore.MediaColumns._ID,
				MediaStore.Images.Media.ORIENTATION 
		},false);
	}
	
	private void readMediaAttachment(final Uri contentUri, String[] meta, boolean isVideo) 
	{
		int id = -1;
		int orientation = 0;
		String realPath = null;
		ContentResolver contentResolver = getContentResolver();
		Cursor cursor = contentResolver.query(contentUri, meta, null, null, null);
		if (cursor != null) 
		{
			cursor.moveToFirst();
			if (meta.length > 0) 
			{
				int columnIndex = cursor.getColumnIndex(meta[0]);
				if (columnIndex >= 0) {
					realPath = cursor.getString(columnIndex);
				}
			}
			if (meta.length > 2) 
			{
				int columnIndex = cursor.getColumnIndex(meta[2]);
				if (columnIndex >= 0) {
					id = cursor.getInt(columnIndex);
				}
			}
			if (meta.length > 3) 
			{
				int columnIndex = cursor.getColumnIndex(meta[3]);
				if (columnIndex >= 0) {
					orientation = cursor.getInt(columnIndex);
				}
			}
			cursor.close();
			if (realPath != null) {
				if (attachedPaths != null) {
					if (!attachedPaths.contains(realPath)) {
						attachedPaths.add(realPath);									// store file path
						attachMedia(contentUri, id, realPath, orientation, isVideo); 	// upload or just add
					} else {
						Toast.makeText(this, "This file already being attached", Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				Toast.makeText(this, "Can't process an image", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void processAttachment(Attachment attachment, Handler.Callback callback) {
		if (attachment != null && attachment.isReady()) {
			Thread thread = new Thread(new CallbackRunnable(this, callback));
			thread.start();
		} else {
			if (callback != null)
				callback.handleMessage(null);
		}
	}

	private void confirmRemoveAttachment(final View view) 
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(android.R.string.dialog_alert_title);
		builder.setMessage(R.string.remove_photo_message);
		builder.setPositiveButton(android.R.string.ok, new RemoveAttachmentPositiveListener(this, view));
		builder.setNegativeButton(android.R.string.cancel, null);
		final Dialog dialog = builder.create();
		dialog.show();
	}

	final boolean hasPendingAttachment() {
		return pendingAttachment != null;
	}

	private void removeAttachment(View view) {
		Object tag = view.getTag();
		if (tag != null && tag instanceof Attachment) {
			Attachment attachment = (Attachment)tag;
			cancelPendingWork();
			attachments.remove(attachment);
			tweetText.reservedLength = countAttachmentChars();
			tweetText.updateCounter();
			attachmentsHolder.removeView(view);
			processAttachment(attachment, null);
			if (attachedNames.contains(attachment.text)) 
			{
				attachedNames.remove(attachment.text);
			}
			if (attachedPaths != null && attachedPaths.contains(attachment.getPath())) 
			{
				attachedPaths.remove(attachment.getPath());
			}
			pendingAttachment = null;
		}
	}

	private void addAttachmentPreview(Attachment attachment) 
	{
		final float size = getResources().getDimension(R.dimen.attachment_def_preview_size);
		if (attachment != null) 
		{
			pendingAttachment = attachment;
			ImageView view = new ImageView(this);
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)size, (int)size);
			view.setLayoutParams(layoutParams);
			if (attachment.getThumbnail() != null) 
			{
				view.setImageBitmap(attachment.getThumbnail());
			} else {
				view.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_camera));
			}
			view.setAdjustViewBounds(true);
			view.setOnClickListener(new AttachmentClickListener(this));
			view.setTag(attachment);
			attachments.add(attachment);
			attachmentsHolder.addView(view);
			String cfg = getUploadServiceName();
			if (cfg != null && cfg.equals("native")) {
				attachment.text = new String(new char[app.getAppSettings().getMaxAttachmentLength()]);
			} else {
				attachment.text = "http://t.co/xxxxxxxxxx";
			}
			tweetText.post(new LayoutRunnable(this));
		}
		
	}

	private void deleteAttachment(Attachment attachment, boolean success) 
	{
		if (success) {
			ImageUtils.removeCache(attachment);
		}
		String path1 = attachment.getFilePath();
		deleteLocalFile(path1);
	}

	private boolean deleteLocalFile(String path1) 
	{
		boolean deleted = false;
		if (!TextUtils.isEmpty(path1)) {
			path1 = path1.replace("file://", "");
			final File file = new File(path1);
			if (file.exists()) {
				deleted = file.delete();
			}
		}
		return deleted;
	}

	private void attachMedia(Uri uri, int id, String path1, int orientation, boolean isVideo) 
	{
		if (id == -1) 
		{
			if(!isVideo) 	
				startUpload(uri,path1,0,id);			
		} else {
			if(!isVideo) {			
				startUpload(uri,path1,orientation,id);
			} else {
				Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
				if (bitmap != null && orientation != 0) {
					bitmap = ImageUtils.rotateBitmap(bitmap, orientation);
				}
				Attachment attachment = new Attachment(uri, path1, bitmap, path1, true, true);
				addAttachmentPreview(attachment);				
			}
		}
	}
	
	private void startUpload(Uri uri, String path1, int orientation,
			int id) {
		new AttachmentUploadTask(this).execute(path1, String.valueOf(orientation), String.valueOf(id), uri.toString());			
	}

	public void appendText(String text) {
		ErrorNotifier.insertText(tweetText, text);
	}

	public void setTextSelection(int start, int end) {
		if (tweetText != null) {
			int length = tweetText.length();
			if (start <= length && end <= length) 
				tweetText.setSelection(start, end);
		}
	}

	private void showAttachmentProgress() {
		uploadProgress.setVisibility(View.VISIBLE);
		uploadProgress.setProgress(1);
	}
	
	ProgressBar uploadProgress;
	
	public void startSendTask(com.jalrino.model.twitter.Account account) {
		if (sendTask == null || sendTask.getStatus() == com.jalrino.async.LoadStatus.FINISHED) {
			sendTask = new SendTask(this,false);
			sendTask.execute(account);
		}
	}
	
	boolean sendCancelled = false;
	private String attachmentFileUri(Attachment attachment) {
		return "file://"+attachment.getPath();
	}

	final String getUploadServiceName() {
		return useBuffer ? "twitpic" : (com.jalrino.AppConfig.USE_ACCOUNT_UPLOAD ? currentAccount.getUploadService() : preferences.getUploadService());
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		keyboardHidden = newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;
		registerLayoutListener();
		super.onConfigurationChanged(newConfig);
		showBufferHint();
		if (newConfig.orientation == 2){
				if (bufferHintDialog != null)
					bufferHintDialog.layoutLandscape();
		} else {
			if (bufferHintDialog != null)
				bufferHintDialog.layoutPortrait();
		}
	}

	void scheduleDelayedTask() {
        handler.postDelayed(new DelayedRunnable(this), 2500);
    }
	
	@Override
	public void finish() 
	{
			final BridavikMain localParent = (BridavikMain)getParent();
			if (localParent == null ) {
					super.finish();
			} 
	}
	
	final void updateLocationButtons() {
		if (locationEnabled) {
			attachLocationButton.setImageDrawable(locationOnIcon);
			updateLocation();
			if (!placeLoaded) {	
				loadPlaces();
			}
			if (locationLabelSwitch != null)
				locationLabelSwitch.setVisibility(View.VISIBLE);
			if (locationDividerLeft != null)
				locationDividerLeft.setVisibility(View.VISIBLE);
			locationLabel.setVisibility(View.VISIBLE);
		} else {
			attachLocationButton.setImageDrawable(locationOffIcon);
			if (locationLabelSwitch != null)
				locationLabelSwitch.setVisibility(View.GONE);
			if (locationDividerLeft != null)
				locationDividerLeft.setVisibility(View.GONE);
			locationLabel.setVisibility(View.GONE);
			locationLabel.setTag(null);
			locationLabel.setText("");
		}
		locationLabel.setOnClickListener(new LocationLabelClickListener(this));
		attachLocationButton.setOnClickListener(new AttachLocationClickListener(this));
	}

	final void showGeotaggingDialog() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialogtitle_geotagging);
		builder.setMessage(R.string.enable_geotagging_message);
		builder.setPositiveButton(R.string.general_continue,
				new GeotagPositiveListener(this));
		builder.setNegativeButton(android.R.string.cancel, null);
		Strings.showDialog(builder.create());
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		UCLogger.debug(LOG_TAG, "stopping...");
		saveDraftInBackground();
	}

	final void saveDraftInBackground() {
		Thread thread = new Thread(new StopRunnable(this));
		thread.start();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		if(placeLoader != null && placeLoader.getStatus() == com.jalrino.async.LoadStatus.RUNNING)
			 placeLoader.cancel(true);
		deleteAttachmentsAsync();
	}

	private void deleteAttachmentsAsync() {
		if (attachments != null)
			new CleanupTask(this).execute(attachments.toArray(new Attachment[attachments.size()]));
	}

	@Override
	protected void onPause() 
	{
		UCLogger.debug(LOG_TAG, "pausing...");
		super.onPause();
	}


	@Override
	protected void onResume() 
	{
		logStep("resuming... ");
		super.onResume();
		handler.postDelayed(new ResumeRunnable(this), 100);
	}

	private void applyPlace(Place place) {
		if (place == null) {
			placeName = null;
			locationLabel.setText(R.string.tweet_location_no_places);
			preferences.setPlaceCountry("unknown");
		} else {
			placeName = place.getId();
			locationLabel.setText(place.toString());
			preferences.setPlaceCountry(place.getAttributes() != null
					&& place.getAttributes().getCountryCode() != null
							&& !place.getAttributes().getCountryCode().equals("") ? place.getAttributes()
									.getCountryCode() : "unknown");
		}
	}

	private void loadPlaces() 
	{
		if (!placeLookupDisabled) 
		{
			if (savedLatitude == latitude && savedLongitude == longitude && latitude != 0.0D && longitude != 0.0D) 
			{
				UCLogger.verbose(LOG_TAG, "No point to load same place again!");
			} 
			else if (placeLoader == null || placeLoader.getStatus() == com.jalrino.async.LoadStatus.FINISHED) 
			{
				placeLoader = new com.jalrino.net.places.PlaceLoader(app);
				PlaceRequest placeRequest = new PlaceRequest();
				placeRequest.latitude = latitude;
				placeRequest.longitude = longitude;
				placeRequest.placeFilters = placeFilters;
				placeRequest.savedLatitude = savedLatitude;
				placeRequest.savedLongitude = savedLongitude;
				placeLoader.setListener(new PlaceLoadListener(this));
				placeLoader.execute(placeRequest);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		menu.add(0, MENU_SHRINK_URL, 0, R.string.shrink_url);
		return super.onCreateOptionsMenu(menu);
	}

	public void send() {
		if (!isDm) {
			sending = true;
			for (Attachment attachment : attachments)
				if (!attachment.isReady()) {
					Strings.showDialogById(this, 2);
					if (!sendCancelled) {
						if (requestListener != null)
							requestListener.setProgress(0);
						sendTask = new SendTask(this,true);
						sendTask.execute(getCurrentAccount());
					}
					sendTask.setSilent(true);
					return;
				}
			postTweet(false, false);
		} else {
			sendDirectMessageFromEditor();
		}	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean rev = false;
		switch (item.getItemId()) {
			case MENU_SHRINK_URL:
				shortenUrls(false);
				rev = true;
				break;
			case MENU_BUFFER:
			    if (preferences.getBufferAccessToken().length() > 0) {
                    new BufferSyncTask(this).execute();
			    }
			    else {
			        com.jalrino.net.api.buffer.UserCache.refresh(this);
			    }
				break;
			case android.R.id.home:
			case 0:
				handleUpPress();
				rev = true;
				break;
		}
		if(!rev)
		  rev = super.onOptionsItemSelected(item);
		return rev;
	}

	private static final int MENU_BUFFER = 3;
	
	final void shortenTweet() 
	{
		if (tweetText.getText().length() == 0) 
		{
			Toast.makeText(this, "Can't shorten empty tweet!", Toast.LENGTH_SHORT).show();
			UCLogger.debug(LOG_TAG, "Someone tried to shorten empty tweet...");
			return;
		}
		shortenedUrl = null;
		tweetText.setEnabled(false);
		TwitlongerTask twitlonger = TwitlongerTask.create(this, tweetText, getCurrentAccount(), -1, null,
				app.getAppSettings().getShortenerService());
		twitlonger.setListener(new TwitlongerListener(this));
		new TwitlongerRunner().execute(twitlonger);
	}
	
	final com.jalrino.model.twitter.Account getCurrentAccount() 
	{
		return com.jalrino.data.account.AccountManager.getInstance().getCurrentAccount();
	}
		
	public void createNetworkTask() {
		networkTask = new NetworkTask(this, "network", new NetworkListener(this));
	}

	public void stopNetworkTask() {
	   if (networkTask != null) {
		   networkTask.cancel();
	   }
	   handler.post(new ClearNetworkRunnable(this));
	}

}
