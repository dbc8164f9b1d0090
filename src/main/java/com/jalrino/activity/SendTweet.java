/*
 * Runs the compose screen for tweets and direct messages. It fills the text field from what the
 * starting intent carries, lets the user attach photos and a location, and sends the text to
 * Twitter, to the Buffer queue, or to the outbox when there is no connection. onCreate builds
 * everything in a fixed order: theme and adapters, layout, StatusHandler, editor, intent extras,
 * then action bar. The small nested classes each hold the activity and act on its package-private
 * fields. A tweet goes from send() through SendTask when attachments still need uploading, then to
 * postTweet, which checks for a DM prefix, links and the 140-character limit before SendRunnable
 * posts on its own thread and reports through StatusHandler on the main thread.
 */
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
import com.bridavik.dialog.BufferHintDialog;
import com.bridavik.dialog.DialogFactory;
import com.jalrino.model.twitter.Place;
import com.bridavik.net.api.AnalyticsHelper;
import com.jalrino.net.places.PlaceRequest;
import com.jalrino.net.tasks.NetworkTask;
import com.jalrino.net.tasks.ShortenTask;
import com.jalrino.net.tasks.ShortenTaskRunner;
import com.jalrino.net.tasks.TwitlongerRunner;
import com.jalrino.net.tasks.TwitlongerTask;
import com.jalrino.net.tasks.UrlShortener;
import com.jalrino.ui.widgets.ActionBarHeaderView;
import com.jalrino.ui.widgets.MyEditText;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.buffer.BufferAPI;
import com.bridavik.helper.UIHelper;
import com.jalrino.util.ImageUtils;
import com.jalrino.util.LocationHelper;
import com.bridavik.helper.NotificationHelper;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.jalrino.util.Theme2;
import com.jalrino.widget.CustomRelativeLayout;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SendTweet extends SherlockActivity 
{
	/**
	 * The upload progress dialog built by onCreateDialog for id 2. It stays null until that dialog
	 * is first created; SendRequestListener checks for null before setting its progress.
	 */
	ProgressDialog progressDialog;
	
	/**
	 * Dialog ids passed to CrashAvoidanceHelper.showDialog and matched in the switch of
	 * onCreateDialog, so each must stay distinct. The upload dialog uses the literal id 2 instead
	 * of a constant.
	 */
	static final int DIALOG_CANT_SHORTEN = 401;
	static final int DIALOG_SHORTEN_PROTECTED = 392;
	static final int DIALOG_TWITLONGER = 390;
	static final String LOG_TAG = "com.jalrino.SendTweet";
	static final int DIALOG_SHORTEN_LINKS= 391;
	static final int DIALOG_ALERT = 1;
	static final int DIALOG_ERROR = 5;
	/**
	 * Options menu item id; onOptionsItemSelected tells it apart from MENU_BUFFER (3) and from 0,
	 * which is treated like the up button.
	 */
	static final int MENU_SHRINK_URL = 2;
	static final int DIALOG_SENDING = 375;
	static final int DIALOG_PROTECTED_WARNING = 692;
	static final int DIALOG_PROTECTED_ACCOUNT = 693;
	/**
	 * Longest side a thumbnail is aimed at. AttachmentUploadTask doubles the sample size while the
	 * sampled side would still reach this value, so a 4000 px photo is decoded at 1/4, giving 1000
	 * px, always below twice this limit.
	 */
	public static final int MAX_PREVIEW_PX = 640;

    private final int startupMode;

	private final static int ATTACHMENT_MARK_B = 1196381263;
	private final static int ATTACHMENT_MARK_A = 1380275282;
	BridavikApplication app;
	SendTask sendTask;
	/**
	 * Taken from AccountManager when the activity object is built, and replaced only when the
	 * intent switches the account by user id. getCurrentAccount() instead asks AccountManager on
	 * every call.
	 */
	TwitterAccount currentAccount = AccountManager.getInstance().getActiveAccount();
	/**
	 * True only when REPLY_STATUS_ID_EXTRA gave a value other than -1. SendRunnable copies
	 * replyStatusId into the request only while this is true, and ReplyResetListener clears both
	 * fields when the field is emptied.
	 */
	boolean hasReplyId = false;
	long replyStatusId;
	/**
	 * Both flags are set by the AtListener constructor from the autocomplete setting;
	 * setAutocompleteMode copies them into the adapters it switches to.
	 */
	boolean mentionsEnabled;
	boolean hashtagsEnabled;
	public String attachedFileUri;
	ImageButton attachLocationButton;
	TextView locationLabel;
	private ImageButton bufferButton;
	/**
	 * Filled by updateLocation only from a fix accurate to under 1000 metres; they keep their last
	 * values when a later fix is rejected.
	 */
	double latitude;
	double longitude;
	/**
	 * Stays null until updateLocation accepts a fix; SendRunnable attaches coordinates only when
	 * the location is enabled and this is non-null.
	 */
	Location lastLocation = null;
	/**
	 * When true, SendRunnable queues the text with Buffer instead of posting it,
	 * getUploadServiceName answers "twitpic", and the tweet button first asks about the location.
	 */
	boolean useBuffer = false;
	BridavikPreferences preferences;
	private NetworkTask networkTask;
	private Drawable locationOnIcon;
	Drawable locationOffIcon;
	/**
	 * When true, loadPlaces does nothing, so no place is looked up for the position.
	 */
	boolean placeLookupDisabled;
	/**
	 * The location toggle. It is changed by the location button, the geotagging dialog and the
	 * Buffer location dialog, and updateLocationButtons redraws the bar from it.
	 */
	boolean locationEnabled = false;
	TextView statusIndicator;
	Intent intent;
	private com.jalrino.ui.adapters.SuggestionAdapter suggestionAdapter;
	com.jalrino.ui.adapters.MentionAdapter mentionAdapter;
	com.jalrino.ui.adapters.HashtagAdapter hashtagAdapter;
	private com.jalrino.ui.adapters.PlainAdapter plainAdapter;
	private int themeId;
	ProgressBar progressBar;
	/**
	 * True while a tweet or message is on its way. sendTweet returns early while it is set, and
	 * StopRunnable saves no draft then. StatusHandler, DmSendTask, ClearStateRunnable and the
	 * cancel buttons of several dialogs clear it.
	 */
	boolean sending = false;
	/**
	 * Text shared by the error, alert, can't-shorten and sending dialogs; it must be set before
	 * the dialog is shown. Because onCreateDialog builds each dialog once, callers removeDialog
	 * first so the new text is used; the sending dialog instead gets it in onPrepareDialog.
	 */
	String alertMessage = "Twitter connection failed";
	/**
	 * Built by the field initializer, so it exists before onCreate; onCreate attaches it to the
	 * application context. Its progress updates go through the handler and are dropped while that
	 * is still null.
	 */
	final com.jalrino.net.api.request.RequestListener requestListener = new SendRequestListener(this);
	/**
	 * Maximum of the upload dialog; UploadProgressListener reports progress as a percentage of all
	 * uploads, so 100 matches.
	 */
	int progressMax = 100;
	/**
	 * Set in onConfigurationChanged from hardKeyboardHidden; DelayedKeyboardTask does not open the
	 * soft keyboard while it is true.
	 */
	boolean keyboardHidden = false;
	boolean readyToSend = true;
	/**
	 * Despite its name, applyPlace stores the chosen place's id here, and SendRunnable sends it as
	 * the request's placeId.
	 */
	String placeName = null;
	String pendingPlaceId = null;
	/**
	 * StatusHandler on the main looper, created in onCreate. Helpers post runnables to it, so code
	 * that runs before onCreate reaches that point must not use it.
	 */
	public Handler handler;
	/**
	 * Attachments in the order they were added. buildAttachmentSuffix and countAttachmentChars
	 * walk this list, and SendTask uploads the ones not ready yet.
	 */
	ArrayList<MediaModel> attachments = new ArrayList<MediaModel>();
	/**
	 * The TweetRequest in flight. SendRunnable sets it on its own thread and clears it in a
	 * finally block. While it is set, postTweet neither appends the attachment text nor requires
	 * more than one character.
	 */
	com.jalrino.net.api.request.Request pendingRequest;
	private View counterLabelView;
	private View tweetView;
	/**
	 * The custom action bar view inflated in setupActionBar; it holds the top set of buttons, the
	 * title, the counter and the tweet button.
	 */
	ViewGroup actionBarView;
	/**
	 * Holds a second set of the toolbar buttons, shown instead of the top ones when the top bar is
	 * too narrow and hidden for direct messages.
	 */
	ViewGroup bottomBar;
	private View splitterView;
	/**
	 * The top bar's button row. Its measure listeners, set in onCreate, decide between the top and
	 * the bottom bar.
	 */
	private CustomRelativeLayout topBarButtonsHolder;
	private ActionBarHeaderView titleView;
	/**
	 * An UploadProgressListener; SendTask casts it back to that type when it hands it to the photo
	 * provider.
	 */
	com.jalrino.net.tasks.upload.UploadListener uploadListener;
	private LinearLayout attachmentsHolder;
	/**
	 * Paths of the files already attached. readMediaAttachment refuses a path already here, and
	 * removeAttachment takes the path out so the same file can be attached again.
	 */
	private ArrayList attachedPaths = new ArrayList();
	/**
	 * The top bar's views that hide together when the bottom bar is in use or the screen sends a
	 * direct message.
	 */
	private final ArrayList<View> toolbarButtons = new ArrayList<View>();
	MyEditText tweetText;
	/**
	 * Number of attachments the running SendTask has finished. UploadProgressListener combines it
	 * with the current file's progress, and SendTask.reset sets it back to 0.
	 */
	int uploadedCount = 0;
	/**
	 * True once PlaceLoadListener has results. updateLocationButtons loads places only while it is
	 * false, and turning the location off clears it so the next enable loads again.
	 */
	boolean placeLoaded = false;
	public String shortenedUrl = null;
	long startTime = 0;
	String uploadTitle;
	/**
	 * The running or last place lookup. loadPlaces starts a new one only when none exists or the
	 * last has finished, and onDestroy cancels one that is still running.
	 */
	com.jalrino.net.places.PlaceLoader placeLoader;
	/**
	 * Holds the Buffer profile ids that addMentionedUser adds for the account. SendRunnable sends
	 * the first one as the Buffer profile, and updateBufferIcon treats a non-empty list as a
	 * linked account.
	 */
	List mentionedUserIds = new ArrayList();
	/**
	 * removeAttachment drops an attachment's text from this list when it is there.
	 */
	List attachedNames = new ArrayList();
	/**
	 * The text StopRunnable last saved; it is null when the screen stopped while sending.
	 */
	String draftText;
	/**
	 * The attachment most recently previewed; removeAttachment clears it, and hasPendingAttachment
	 * reports whether one is set.
	 */
	private MediaModel pendingAttachment;
	/**
	 * Makes updateLocation send the location analytics event once per screen, however often the
	 * location refreshes.
	 */
	private boolean locationLogged = false;
	/**
	 * highlightOverLimit reuses these two span objects. Setting a span object that is already
	 * attached moves it, so repeated highlighting never piles up spans.
	 */
	final ForegroundColorSpan overLimitColor = new ForegroundColorSpan(0xFFFF0000);
	final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
	/**
	 * Direct-message mode comes only from IS_DM_EXTRA. It hides the toolbar and bottom bar, puts
	 * the recipient in the title, and makes send() take the message path.
	 */
	boolean isDm;
	/**
	 * Intent extra keys used to start this screen; the strings must match what callers put into
	 * the intent.
	 */
	public static final String DM_USER_SCREEN_NAME_EXTRA = "EXTRA_DM_USER_SCREEN_NAME";
	public static final String IS_DM_EXTRA = "EXTRA_IS_DM";
	public static final String REPLY_STATUS_ID_EXTRA = "EXTRA_REPLY_STATUS_ID";
	public static final String SELECTION_EXTRA = "EXTRA_SELECTION";
	public static final String USE_BUFFER_EXTRA = "EXTRA_USE_BUFFER";
	public static final String USER_ID_EXTRA = "EXTRA_USER_ID";
	/**
	 * Same string as the platform's Intent.EXTRA_TEXT, so text shared from other apps lands in the
	 * field.
	 */
	public static final String INTENT_EXTRA_TEXT = "android.intent.extra.TEXT";
	public static final String QUOTE_ID_EXTRA = "EXTRA_QUOTE_ID";
	public static final String QUOTE_SCREEN_NAME_EXTRA = "EXTRA_QUOTE_SCREENNAME";
	/**
	 * Passed unchanged to each TweetRequest this screen sends.
	 */
	public static final String EXCLUDE_REPLY_USER_IDS_EXTRA = "EXTRA_EXCLUDE_REPLY_USER_IDS";
	String excludeReplyUserIds;
	private static final int DIALOG_DM_CANT_SEND = 398;
	AutocompleteMode autocompleteMode;
	/**
	 * Recipient of a direct message. It comes from DM_USER_SCREEN_NAME_EXTRA or from a "d name
	 * text" prefix, and DmCallback may replace it with the stored spelling.
	 */
	String dmUserScreenName;
	/**
	 * String form of the shared EXTRA_STREAM value, or of what setAttachedUrl was given.
	 */
	String attachmentUrl;
	/**
	 * Built once, on the first showBufferHint that gets past its checks, and reused for later
	 * showings.
	 */
	BufferHintDialog bufferHintDialog;
	/**
	 * Point to the top-bar or bottom-bar views, depending on applyLocationLayout. The bottom bar
	 * has no left divider, so that field is null there and its users check for null.
	 */
	View locationDividerLeft;
	View locationLabelSwitch;
	int selectionStart;
	int selectionEnd;
	/**
	 * Position the last place lookup answered for. loadPlaces skips a new lookup when the current
	 * position equals it and is not zero.
	 */
	double savedLatitude;
	double savedLongitude;
	/**
	 * The places found by the last lookup. LocationLabelClickListener offers them as a choice when
	 * there are at least two.
	 */
	List placeFilters;
	private double fallbackLatitude = 0.0D;
	private double fallbackLongitude = 0.0D;

    private void logStep(String text) {
    }
    
	public SendTweet() 
	{   
		startupMode = 2;
	}
	
	/**
	 * The results come back asynchronously through the listener; DmCallback, the only listener
	 * given here, clears it again once it has the results.
	 */
	private void showSuggestions(String targetText, com.jalrino.ui.adapters.SuggestionListener listener) 
	{
		// the listener goes first: the filter may deliver its results at once
		suggestionAdapter.setListener(listener);
		suggestionAdapter.getFilter().filter(targetText);
	}
	
	/**
	 * Builds the four suggestion adapters once per screen. setAutocompleteMode swaps the field
	 * between the mention, hashtag and plain ones, while the suggestion adapter is used only to
	 * look up a message recipient. It runs before super.onCreate, which is possible because only
	 * the activity context is needed.
	 */
	private void initAdapters() 
	{
		suggestionAdapter = new com.jalrino.ui.adapters.SuggestionAdapter(this, false);

		hashtagAdapter = new com.jalrino.ui.adapters.HashtagAdapter(this);
		hashtagAdapter.setCompact(true);
		
		mentionAdapter = new com.jalrino.ui.adapters.MentionAdapter(this);
		mentionAdapter.setCompact(true);
		
		plainAdapter = new com.jalrino.ui.adapters.PlainAdapter(this);
	}
	
	/**
	 * Remembers the mode and points the field at the matching adapter. Mention and hashtag
	 * suggestions follow their enabled flags; any other mode means no suggestions.
	 */
	private void setAutocompleteMode(AutocompleteMode mode) {
		autocompleteMode = mode;
		switch (mode) {			
			case MENTION:
				// The adapter is replaced only when it differs, so typing another '@' in the same
				// mode keeps the current adapter and its filter state.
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
				// The popup is dismissed first so a list from the previous adapter does not stay
				// on screen over plain typing.
				if (tweetText.isPopupShowing()) {
					tweetText.dismissDropDown();
				}
				if (tweetText.getAdapter() != plainAdapter) {
					tweetText.setAdapter(plainAdapter);				
				}
				break;
		}
	}

	/**
	 * Sets up the screen. The order matters: the theme before super.onCreate, the layout before
	 * any findViewById, the handler before handleIntentExtras posts to it, and the editor before
	 * the intent extras and action bar use tweetText.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) 
	{
		// Start of screen creation, taken before anything else runs.
		startTime = System.currentTimeMillis();
	  
		UCLogger.d(LOG_TAG, "onCreate...");
		
		app = BridavikApplication.fromActivity(this);
		initAdapters();
		
		themeId = app.getAppSettings().getThemeId();
		// The theme must be applied before super.onCreate and setContentView for the window and
		// the inflated views to use it.
		setTheme(themeId);
		
		UCLogger.d(LOG_TAG, "application...");
		super.onCreate(savedInstanceState);
		
		UCLogger.d(LOG_TAG, "super.onCreate...");		
		// Without any account there is nothing to send from, so the main screen opens instead. The
		// return skips the rest of the setup, leaving fields such as preferences and handler null.
		if (AccountManager.getInstance().getAccounts().size() == 0)
		{
			Intent mainIntent = new Intent(getApplicationContext(), BridavikMain.class);
			startActivity(mainIntent);
			finish();
			return;
		}
		
		// Reads the starting intent once; handleIntentExtras works on this same object and may
		// remove an extra from it.
		intent = getIntent();

		preferences = new BridavikPreferences(this);

		UCLogger.d(LOG_TAG, "BridavikPreferences...");
		
		app.getAvatarCache().warmUp();

		// Both DM extras are read only when present, so isDm stays false and dmUserScreenName null
		// otherwise.
		if (intent.hasExtra(IS_DM_EXTRA)) {
			isDm = intent.getBooleanExtra(IS_DM_EXTRA, false);
		}
		
		if (intent.hasExtra(DM_USER_SCREEN_NAME_EXTRA)) {
			dmUserScreenName = intent.getStringExtra(DM_USER_SCREEN_NAME_EXTRA);
		}
		
		setContentView(R.layout.main_compose_screen);
		logStep("setContentView");

		// Attached to the application context so it does not hold the activity's context.
		requestListener.attach(getApplicationContext());
		handler = new StatusHandler(this);
		
		statusIndicator = (TextView)findViewById(R.id.status_indicator);

		// The upload listener must exist before SendTask runs, since SendTask passes it to the
		// photo provider.
		initUploadListener();
		// setupEditor must run before handleIntentExtras, which appends to the field, and before
		// setupActionBar, which gives the field its counter view.
		setupEditor(getIntent());
		logStep("assignLayoutVariables");	

		handleIntentExtras();

		// Builds the custom action bar and both button sets, and sets topBarButtonsHolder, which
		// is used further down.
		setupActionBar();

		Theme2 theme = com.jalrino.util.ThemeManager.getCurrentTheme();

		locationOffIcon = theme.getLocationIcon();
		locationOnIcon = theme.getLocationActiveIcon();

		// The row the attachment thumbnails are added to by addAttachmentPreview.
		attachmentsHolder = (LinearLayout)findViewById(R.id.attachments_holder);
		
		// The small spinner shown while a thumbnail is made; its maximum of 100 matches the
		// percentages SendRequestListener posts.
		uploadProgress = (ProgressBar)findViewById(R.id.send_tweet_media_progress);
		uploadProgress.setMax(100);
		logStep("oncreate done");
		
		// A shared file is attached as an image through MediaStore; handleIntentExtras has already
		// recorded its URL in attachmentUrl.
		if (intent.hasExtra(Intent.EXTRA_STREAM)) {
			final Uri videoUri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
			attachFromUri(videoUri);
		}
		// When the caller asks for Buffer, the profiles are synced if a token is stored; otherwise
		// the Buffer connect dialog is shown.
		if (intent.hasExtra(USE_BUFFER_EXTRA)) {
            useBuffer = intent.getBooleanExtra(USE_BUFFER_EXTRA, false);
		    if (useBuffer) {
		        if (preferences.getBufferAccessToken().length() > 0) {
		            new BufferSyncTask(this).execute();
		        }
		        else {
		            BufferAPI.showBufferDialog(this);
		        }
		    }
		}
		
		// Only the tweet screen watches the top bar's measuring, so only it can move its buttons
		// to the bottom bar.
		if (!isDm) {
			topBarButtonsHolder.setPreMeasureListener(new ActionBarPreMeasure(this));
			topBarButtonsHolder.setPostMeasureListener(new ActionBarPostMeasure(this));
		} else { // DMs do not use the toolbar buttons, so hide them all
			for (View view : toolbarButtons)
				view.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
		}
		// Fits the title between the action bar's buttons once the first layout is done.
		registerLayoutListener();
	}
	  
	/**
	 * Shows the Buffer hint above the bottom bar's Buffer button. Its preferences, the dialog's
	 * state and the screen orientation decide whether and where it appears.
	 */
	final void showBufferHint()
	{
		// Once the user suppressed the hint with its button, it never shows again.
		if (!preferences.isBufferHintSuppressed()) {
			int[] loc = new int[2];
			findViewById(R.id.bottom_buffer).getLocationInWindow(loc);
			// Goes on only when the bottom Buffer button sits at a non-zero x in the window, and
			// when either the hint was never shown or Buffer is enabled.
			if (loc[0] != 0 && (!preferences.isBufferHintShown() || preferences.isBufferEnabled())) {
				// The dialog is given the bottom bar's height when it is built.
				if(bufferHintDialog == null) {
					bufferHintDialog = new BufferHintDialog(this, new BufferHintCallback(this), findViewById(R.id.bottom_bar).getHeight());
				}
				if (!bufferHintDialog.isShowing()) {
					// Showing can fail when the window is already gone; the early return then also
					// skips markBufferHintShown, so the hint may show on a later call.
					try{
						bufferHintDialog.show();
					} catch(WindowManager.BadTokenException e) {
						UCLogger.e(LOG_TAG, "activity already closed", e);
						return;
					} catch (IllegalStateException e) {
						UCLogger.e(LOG_TAG, "Dialog Already shown?", e);
						return;
					}
					// After the hint appears the field takes the focus back, and FocusRunnable
					// closes the hint after 15 seconds.
					tweetText.requestFocus();
					handler.postDelayed(new FocusRunnable(this), 15000);
					preferences.markBufferHintShown();
				}
				// Orientation 2 is landscape: there the hint is centred without its arrow;
				// otherwise it sits bottom-left with the arrow at the button's x.
				if (getResources().getConfiguration().orientation == 2) {
					bufferHintDialog.findViewById(R.id.buffer_hint_arrow).setVisibility(View.INVISIBLE);
					bufferHintDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
				} else {
					bufferHintDialog.findViewById(R.id.buffer_hint_arrow).setVisibility(View.VISIBLE);
					bufferHintDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.LEFT;
					bufferHintDialog.setArrowPosition(loc[0]);
				}
			}
		}
	}
	
	/**
	 * Every focus change, gained or lost, schedules DelayedKeyboardTask 3 seconds later; that task
	 * checks whether the screen is finishing.
	 */
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        handler.postDelayed(new DelayedKeyboardTask(this), 3000);
    }

	/**
	 * Called from onCreate and from each configuration change. The listener removes itself after
	 * one run, so each call fits the title once.
	 */
	private void registerLayoutListener() {
		if (actionBarView != null) {
			ViewTreeObserver vto = actionBarView.getViewTreeObserver();
			if (vto != null) {
				vto.addOnGlobalLayoutListener(new LayoutChangeListener(this));
			}
		}
	}
	
	/**
	 * Gives the title the width the action bar has left. Example: a 720 px bar, a tweet button of
	 * 96 px with 8 px margins on both sides, a 60 px counter with a 4 px right margin and a 2 px
	 * splitter leave 720 - 112 - 64 - 2 = 542 px.
	 */
	final void layoutActionBarHeader() {
		if (actionBarView == null || titleView == null)
			return;
		int measuredWidth = actionBarView.getWidth();
		int w = 0;
		if (tweetView != null) {
			w += tweetView.getWidth();
			// The cast requires these views' layout params to be margin params, as their parent
			// layout gives them.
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
		// With an UNSPECIFIED width there is no limit to fit into, so the bottom bar is chosen.
		int mode = View.MeasureSpec.getMode(widthMeasureSpec);
		if (mode == View.MeasureSpec.UNSPECIFIED)
			return true;
		// Sums the measured widths of every child except the label and its two dividers; the
		// label's own width does not count.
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
		// The label gets what is left after the other buttons and both dividers, but never less
		// than the minimum width dimension.
		nw = measuredWidth - w - dividerLeftWidth - dividerRightWidth;
		int labelMinWidth = getResources().getDimensionPixelSize(R.dimen.location_field_min_width);
		if (nw < labelMinWidth) {
			nw = labelMinWidth;
		}
		locationLabel.setMaxWidth(nw);
		// Example: a 480 px bar with 300 px of buttons and 2 px dividers gives the label 176 px,
		// and 300 + 176 = 476 fits, so false. With 400 px of buttons the label is raised to its
		// minimum, say 120 px, and 520 > 480 gives true. The dividers are left out of this sum.
		if ((w + nw) > measuredWidth) {
			return true;
		}
		else 
		{
			return false;
		}
	}
	
	/**
	 * Called after each measure of the top bar. It shows either the top or the bottom set of
	 * buttons and points the label, location, divider and Buffer fields at the visible set, so
	 * updateBufferIcon and updateLocationButtons act on the views on screen.
	 */
	final void applyLocationLayout(int widthMeasureSpec, int heightMeasureSpec) {
		boolean needBottomBar = measureLocationLabel(widthMeasureSpec, heightMeasureSpec);
		if (needBottomBar) {
			for (View view : toolbarButtons)
				view.setVisibility(View.GONE);
			// The bottom bar has no left divider, so locationDividerLeft is set to null below.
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
		// Both updates run after the fields are re-pointed so the newly visible buttons show the
		// right icon and location state.
		updateBufferIcon();
		updateLocationButtons();
	}
	
	/**
	 * Inflates the custom action bar and wires both the top and the bottom sets of buttons to the
	 * same listeners. Only the top ones are collected into toolbarButtons.
	 */
	private void setupActionBar() {
		Theme2 theme = com.jalrino.util.ThemeManager.getCurrentTheme();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);// enable navigation
														// back

		actionBarView = (ViewGroup)getLayoutInflater().inflate(R.layout.actionbar_customview_compose, null);
		// The custom view fills the whole bar, so the title, the counter and the buttons share one
		// width that layoutActionBarHeader divides up.
		getSupportActionBar().setCustomView(actionBarView,
				new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		titleView = ((ActionBarHeaderView)actionBarView.findViewById(R.id.custom_title));
		// Direct messages show the recipient in the title; tweets show the compose title.
		if (isDm) {
			titleView.setTitle(
					CrashAvoidanceHelper.getString(this, R.string.message_to) + " " + dmUserScreenName);
		} else {
			titleView.setTitle(CrashAvoidanceHelper.getString(this, R.string.compose_tweet));
		}
		
		counterLabelView = actionBarView.findViewById(R.id.counter_label);
		tweetView = actionBarView.findViewById(R.id.tweet);
		splitterView = actionBarView.findViewById(R.id.splitter);

		// The subtitle shows the active account as "@" plus its username.
		titleView.setSubTitle("@" + getCurrentAccount().getUsername());
		// The field writes its character count into this view, so tweetText must already exist.
		tweetText.setCounterView(counterLabelView);
		View tweet = tweetView;
		com.jalrino.util.ThemeManager.applyDrawable(tweet, theme.getTweetBackground());
		tweet.setOnClickListener(new TweetClickListener(this));
		
		bottomBar = (ViewGroup)findViewById(R.id.bottom_bar);
		
		// One listener of each kind serves both the top and the bottom button, so either set
		// behaves alike.
		final View.OnClickListener photoOnClickListener = new TakePhotoClickListener(this);
		final View.OnClickListener attachListener = new AttachPhotoClickListener(this);
		final View.OnClickListener bufferOnClickListener = new BufferClickListener(this,theme);
		Drawable locationSwitchDivider = com.jalrino.util.ThemeManager.getDividerDrawable(preferences.getDividerColor(),this);

		// The bottom bar's buttons get the theme's icons and the same listeners; the bottom
		// location button gets its click listener later, in updateLocationButtons.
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
		
		// Each top button is added to toolbarButtons so applyLocationLayout and the DM setup can
		// hide them together.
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

		// Once the hint was shown and Buffer is off, the top Buffer button is left out of
		// toolbarButtons, so the layout switch never changes its visibility.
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
		
		// The location label hides and shows with the other top-bar views.
		View locationLabel = actionBarView.findViewById(R.id.location_label);
		
		toolbarButtons.add(locationLabel);
		
		// onCreate installs the measure listeners on this holder, so setupActionBar must run
		// before them.
		topBarButtonsHolder = ((CustomRelativeLayout)actionBarView.findViewById(R.id.top_bar_buttons_holder));
		logStep("action bar done");
		// Applied last so the theme covers the custom view just set.
		com.jalrino.util.ThemeManager.applyActionBarTheme(app, this, getSupportActionBar(), true);
	}

	/**
	 * Gives a Buffer button its icon and click listener. With Buffer off it gets the default icon;
	 * with Buffer on it is made visible and shows the default icon when the account has a cached
	 * Buffer profile, the alternative icon otherwise.
	 */
	private void setupBufferButton(View view, Theme2 theme,
			 android.view.View.OnClickListener listener) {
		// addMentionedUser also records the account's profile id in mentionedUserIds, or empties
		// the list when there is no profile.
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

	/**
	 * Picks the icon for the visible Buffer button, in this order: Buffer off gives the default,
	 * queueing on gives the active one, a known profile gives the default, and anything else the
	 * alternative.
	 */
	private void updateBufferIcon() {
		Theme2 theme = com.jalrino.util.ThemeManager.getCurrentTheme();

		// The cached profile is only looked up when no profile id is known yet.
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

	/**
	 * Looks up the cached Buffer profile of acc. A null account returns false and leaves the list
	 * alone; a found profile adds its id and returns true; a missing profile empties the list and
	 * returns false.
	 */
	private boolean addMentionedUser(TwitterAccount acc) {
		if (acc == null) 
			return false;
		BufferAPI.BufferProfile profile = BufferAPI.getCachedBufferProfileForAccount(acc);
		if (profile != null) {
			mentionedUserIds.add(profile.id);
			return true;
		}
		mentionedUserIds.clear();
		return false;
	}

	/**
	 * Uses the last known location only, without asking for a new fix. A location without
	 * accuracy, or with accuracy of 1000 metres or more, is ignored and the previous coordinates
	 * stay.
	 */
	final void updateLocation() {
		Location location = LocationHelper.getLastKnownLocation(this);
		if (location != null && location.hasAccuracy() && location.getAccuracy() < 1000) {
			lastLocation = location;
			latitude = lastLocation.getLatitude();
			longitude = lastLocation.getLongitude();
			if (!locationLogged) {
				AnalyticsHelper.getInstance().event("tweet/location", null);
				locationLogged = true;
			}
		}
	}

	/**
	 * Turns the starting intent's extras into screen state: the text, the text selection, the
	 * account, the reply id and the attachment. Without credentials it shows the error dialog and
	 * goes no further; with the silent-send extra it posts at once and leaves.
	 */
	private void handleIntentExtras() {
		try 
		{
			// Text extras are only added to an empty field, so a message already set by
			// setupEditor wins.
			if (tweetText.getText().toString().length() == 0) 
			{
				// Subject and text are each followed by a space, so a shared subject and a link
				// come out as "subject link ".
				if (intent.hasExtra(Intent.EXTRA_SUBJECT)) 
				{
					appendText(intent.getStringExtra(Intent.EXTRA_SUBJECT) + " ");
				}
				if (intent.hasExtra(INTENT_EXTRA_TEXT)) 
				{
					appendText(intent.getStringExtra(INTENT_EXTRA_TEXT) + " ");
				}
				// A quote becomes a link to the quoted status, built from the screen name and id
				// extras.
				if (intent.hasExtra(QUOTE_ID_EXTRA)) 
				{
					appendText("https://twitter.com/" + intent.getStringExtra(QUOTE_SCREEN_NAME_EXTRA) + "/statuses/"
							+ intent.getLongExtra(QUOTE_ID_EXTRA, 0));
				}
				
				
				// Opening from a mention notification clears that notification, found by the reply
				// status id.
				if (intent.hasExtra("notification_id")) 
				{
					NotificationHelper.clearNotification(NotificationHelper.NOTIFICATION_TYPE.MENTION,
							intent.getLongExtra(SendTweet.REPLY_STATUS_ID_EXTRA, 1), this);
				}
				
				// The selection is applied after 300 ms so the text is laid out first. The extra
				// is removed from the intent so it is not applied a second time.
				if (intent.hasExtra(SELECTION_EXTRA)) 
				{
					int[] selection = intent.getIntArrayExtra(SELECTION_EXTRA);
					if (handler != null)
						handler.postDelayed(new SelectionRunnable(this, selection), 300);
					intent.removeExtra(SELECTION_EXTRA);
				}
				
				// Only a positive user id switches the active account; currentAccount is then
				// refreshed to match.
				if (intent.hasExtra(USER_ID_EXTRA) && intent.getLongExtra(USER_ID_EXTRA, -1) > 0) 
				{
					AccountManager.getInstance().setAccountByUserId(
							intent.getLongExtra(USER_ID_EXTRA, -1));
					currentAccount = AccountManager.getInstance().getActiveAccount();
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		// A share addressed to e-mail recipients cannot be sent here, so the user is told and the
		// screen finishes.
		try 
		{
			if (intent.getStringArrayExtra(Intent.EXTRA_EMAIL) != null && intent.getStringArrayExtra(Intent.EXTRA_EMAIL).length > 0) 
			{
				Toast.makeText(this, R.string.cant_send_messages_to_e_mail_recipients, Toast.LENGTH_LONG).show();
				finish();
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		// Read even when absent, in which case it is null and SendRunnable passes null on.
		excludeReplyUserIds = intent.getStringExtra(EXCLUDE_REPLY_USER_IDS_EXTRA);
		// -1 is the default meaning no reply, so only another value marks the tweet as a reply.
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
					UCLogger.i(LOG_TAG, "Bridavik:// URI called: "+URLDecoder.decode(data.getQuery()));
					tweetText.setText(URLDecoder.decode(data.getQuery()));			
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// The default alert names the account that failed; DIALOG_SENDING shows it with the
		// server's message added.
		alertMessage = getCurrentAccount().getUserFullName() + ": " + CrashAvoidanceHelper.getString(this,
				R.string.alert_connection_failed);
		// Without credentials nothing can be sent, so the error dialog appears; its OK button and
		// its cancel both close the screen.
		if (!currentAccount.hasCredentials()) 
		{
			alertMessage = CrashAvoidanceHelper.getString(this, R.string.send_tweet_info_no_account)
					.toString();
			CrashAvoidanceHelper.showDialog(this, DIALOG_ERROR);
		} 
		else 
		{
			try 
			{
				if (intent.hasExtra(Intent.EXTRA_STREAM)) 
				{
					attachmentUrl = intent.getExtras().get(Intent.EXTRA_STREAM).toString();
					UCLogger.i(LOG_TAG, "URL: " + attachmentUrl);
					if (attachmentUrl.contains("content://") || attachmentUrl.contains("file://")) 
					{
						if (currentAccount.hasCredentials()) 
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
				UCLogger.w(LOG_TAG, "no fattached file");
				UCLogger.e(e);
			}
			try {
				// The silent-send extra posts at once with both checks on and opens the main
				// screen; the return skips the length highlight below.
				if (intent.getBooleanExtra("com.jalrino.extra.SILENTSEND", false)) 
				{
					UCLogger.i(LOG_TAG, "Send Background");
					postTweet(false, false);
					navigateHome();
					return;
				}
			} 
			catch (Exception e) 
			{
				UCLogger.i(LOG_TAG, "Send Background failed: " + e.toString());
			}
			// Text already over 140 characters is marked from character 140 on.
			if (tweetText.getText().toString().length() > 140) {
				highlightOverLimit(currentAccount, -1);
			}
		}
	}

	/**
	 * Finds the field and installs its listeners. AtListener also installs the popup and hashtag
	 * listeners and reads the autocomplete setting.
	 */
	private void setupEditor(Intent intent) 
	{
		
		tweetText = ((MyEditText)findViewById(R.id.tweettext));
		// setReplaceSuppressed is given true here.
		tweetText.setReplaceSuppressed(true);
		final HashtagListener hashtagListener = new HashtagListener(this);
		final PopupListener popupListener = new PopupListener(this);
		tweetText.setAtListener(new AtListener(this, popupListener, hashtagListener));
		tweetText.setOnItemClickListener(new SuggestionItemClickListener(this));
		// TextView keeps a single editor action listener, so EditorActionDoneListener, set below,
		// is the one in effect; it sends on both Send and Done.
		tweetText.setOnEditorActionListener(new EditorActionSendListener(this));
		tweetText.setShowCharsLeft(false);
		
		// Adding IME_ACTION_SEND to the options gives the keyboard a Send key.
		tweetText.setImeOptions(tweetText.getImeOptions() | android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
		tweetText.setOnEditorActionListener(new EditorActionDoneListener(this));
		tweetText.setGravity(Gravity.TOP);
		// The listener that clears the reply id when the field empties is only installed when
		// autocomplete is enabled.
		if (app.getAppSettings().isEnableAutocomplete())
			tweetText.setReplyResetListener(new ReplyResetListener(this));
		try
		{
			// Fills the field from the com.jalrino.extra.MESSAGE extra; any exception here is
			// caught and the field is left as it is.
			tweetText.setText(intent.getStringExtra("com.jalrino.extra.MESSAGE"));
		}
		catch(Exception e)
		{
			
		}
	
	}

	
	/**
	 * Hides the soft keyboard for the field's window; unlike hideKeyboardFrom, it does not check
	 * for a hardware keyboard.
	 */
	final void hideKeyboard()
	{
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(tweetText.getWindowToken(), 0);
	}

	/**
	 * Stops whatever send is under way: the request, the upload task and the upload count. The
	 * screen's sending state is cleared through ClearStateRunnable on the main thread, since this
	 * may be reached from a dialog callback.
	 */
	final void cancelPendingWork() {
		if (pendingRequest != null)
			pendingRequest.cancel();
		if (sendTask != null) {
			// Setting running to false makes SendTask's upload loop stop before the next file even
			// if the thread does not react to the interrupt.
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
		for (MediaModel attachment : attachments) {
			builder.append(' ');
			builder.append(attachment.text);
		}
		return builder.toString();
	}

	/**
	 * Sums the lengths of the attachments' texts without the separating spaces. Example: two
	 * 22-character placeholders give 44; the field shows this as reserved characters.
	 */
	final int countAttachmentChars() 
	{
		int length = 0;
		for (MediaModel attachment : attachments) {
			length += attachment.text.length();
		}
		return length;
	}

	/**
	 * Text that is not blank, or any attachment, asks before discarding; otherwise pending work
	 * stops and the screen closes. The keyboard is hidden in both cases.
	 */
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
	
	/**
	 * Same check as the Back key, but an empty screen goes to the main screen instead of just
	 * finishing.
	 */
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
	
	/**
	 * Before Jelly Bean, NavUtils decides whether the task must be rebuilt with the main screen
	 * under it. From Jelly Bean on, the main screen starts with NEW_TASK and CLEAR_TOP, which
	 * brings back an existing instance instead of stacking a new one.
	 */
	final void navigateHome() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			final Intent upIntent = new Intent(this, BridavikMain.class);
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				TaskStackBuilder.create(this).addNextIntent(upIntent).startActivities();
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
	
	/**
	 * Only the Back key is consumed, through handleBackPress; for any other key the method returns
	 * false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) 
	{
		UCLogger.d(LOG_TAG, "onKeyDown");
		boolean handled = false;
		switch (keyCode) {
		  case KeyEvent.KEYCODE_BACK:
				handleBackPress();
				handled = true;
				break;
		}
		return handled;
	}
	
	/**
	 * Yes clears the field, stops pending work and closes the screen; no just closes the dialog.
	 */
	private void showDiscardDialog() {
		new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut)
		.setTitle(R.string.dialog_discard_tweet)
				.setPositiveButton(R.string.alert_dialog_n_yes, new ConfirmDiscardPositiveListener(this))
				.setNegativeButton(R.string.alert_dialog_n_no, new ConfirmDiscardNegativeListener(this)).create().show();		
	}

	/**
	 * Buffer queues no location, so the user confirms posting without one. The skip flags are
	 * carried to the positive button so the send goes on with the same checks.
	 */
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

	/**
	 * Marks the text from cutAt to the end in bold red; a toCut of zero or less means 140.
	 * Example: 150 characters with toCut -1 mark characters 140 to 150. The text must be longer
	 * than cutAt, or setSpan throws, and every call in this class comes only when it is over 140.
	 */
	public void highlightOverLimit(TwitterAccount account, int toCut)
	{
		Spannable counterText = tweetText.getText();
		int cutAt = toCut > 0 ? toCut : 140;
		counterText.setSpan(boldSpan, cutAt, counterText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		counterText.setSpan(overLimitColor, (toCut <= 0 ? 140 : toCut),
				counterText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Setting the same spannable back makes the field redraw with the spans.
		tweetText.setText(counterText);
	}

	protected void hideKeyboardFrom(EditText editText) {
		// Returns without hiding anything when the configuration reports the hardware keyboard
		// hidden.
		if (getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
			return;
		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null)
			inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Sends text as a direct message to dmUserScreenName. More than 140 characters shows the
	 * too-long dialog; a send already in progress or empty text does nothing.
	 */
	final void sendTweet(String text) 
	{
		BridavikApplication application = (BridavikApplication)getApplication();
		com.jalrino.data.account.DataStore manager = application.getTimelineManager();
		TwitterAccount account = getCurrentAccount();
		if (text.length() > 140)
		{
			highlightOverLimit(account, -1);
			Dialog dialog = DialogFactory.createMsgTooLongDialog(this);
			dialog.show();
		} else  {
			hideKeyboardFrom(tweetText);
			// A second tap while a message is on its way is ignored.
			if (sending) 
			{
				UCLogger.i(LOG_TAG,
						"::sendTweet  -Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
				return;
			}
			// The recipient and the text travel to DmSendTask in one object, since AsyncTask takes
			// one kind of parameter.
			DmParams params = new DmParams(this);
			params.screenName = dmUserScreenName;
			params.text = text;

			if(!TextUtils.isEmpty(params.text)) {
			  UCLogger.i(LOG_TAG, "::sendTweet User selected: " + params.screenName);
			  new DmSendTask(this, manager, account).execute(params);
			}
		}
	}

	
	/**
	 * Sends the field's text as a direct message; used by send() in DM mode.
	 */
	public void sendDirectMessageFromEditor() {
		if (tweetText != null) 
		{
			sendDirectMessage(tweetText.getText().toString());
		}
	}
	

	/**
	 * Without a recipient the can't-send dialog explains it. Otherwise the name is first looked up
	 * among stored users, so DmCallback can use their spelling, and the message is sent from
	 * there.
	 */
	public void sendDirectMessage(String rawText) {
		if (TextUtils.isEmpty(dmUserScreenName)) {
			CrashAvoidanceHelper.showDialog(this, DIALOG_DM_CANT_SEND);
		} else {
			showSuggestions(dmUserScreenName, new DmCallback(this, rawText));
		}
	}
	
	/**
	 * Checks the text and sends it as a tweet, or as a direct message
	 * when it starts with a DM prefix.
	 */
	public void postTweet(boolean skipUrlCheck, boolean skipLengthCheck) {
		// The account is read once, so all checks and the send use the same account even if the
		// active one changes.
		final TwitterAccount account = getCurrentAccount();
		hideKeyboard();
		// Unless a TweetRequest is in flight or the length check is skipped, the attachments'
		// texts are appended once and the counter stops reserving them, since they are now part of
		// the text. With no attachments the suffix is "" and nothing changes.
		if (pendingRequest == null || !(pendingRequest instanceof com.jalrino.net.api.request.TweetRequest)) {
			if (!skipLengthCheck) {
				if (!tweetText.getText().toString().contains(buildAttachmentSuffix()))
					tweetText.setText(tweetText.getText().toString().trim() + buildAttachmentSuffix());
				tweetText.reservedLength = 0;
				tweetText.updateCounter();
			}
		}
		// The DM prefix is checked on the trimmed text, so leading spaces do not hide it.
		String trimmed = tweetText.getText().toString().trim();

		// Each prefix needs its trailing space. Example: "d alice hi there" gives the recipient
		// alice and the text "hi there"; empty tokens from doubled spaces are skipped.
		if (trimmed.startsWith("d ") || trimmed.startsWith("Dm ") || trimmed.startsWith("D ")
				|| trimmed.startsWith("DM ") || trimmed.startsWith("dm ") || trimmed.startsWith("m ")
				|| trimmed.startsWith("M ")) {
			String[] tokens = trimmed.split(" ");
			String[] parts = {null, null};
			StringBuilder builder = new StringBuilder();
			boolean firstToken = true;

			// The first token is the prefix itself, the second the recipient, and all later ones
			// make up the text.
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
			// A prefix without a recipient or without text cannot be sent, and the can't-send
			// dialog tells the user why.
			if (TextUtils.isEmpty(parts[0]) || TextUtils.isEmpty(parts[1])) {
				CrashAvoidanceHelper.showDialog(this, DIALOG_DM_CANT_SEND);
				return;
			}

			dmUserScreenName = parts[0];

			
			// sendTweet returns early while sending is set, so it is cleared before the message
			// path starts.
			sending = false;
			sendDirectMessage(parts[1]);
			return;
		}
		
		// Links not yet shortened first raise a dialog: yes shortens them and sends, no sends them
		// as they are; both continue with the link check skipped.
		if (!skipUrlCheck && UrlShortener.hasLinks(tweetText.getText().toString().trim())) {
			CrashAvoidanceHelper.showDialog(this, DIALOG_SHORTEN_LINKS);
			return;
		}

		int actualLength = tweetText.getText().toString().trim().length();

		// Still over 140 with the attachments counted, while a TweetRequest is pending with
		// attachments, the text cannot be shortened any further, so sending stops with a dialog.
		if (actualLength + countAttachmentChars() > 140
				&& (pendingRequest != null && pendingRequest instanceof com.jalrino.net.api.request.TweetRequest) && attachments != null && attachments.size() > 0) {
			alertMessage = getString(R.string.alert_cant_shorten_tweet);
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			CrashAvoidanceHelper.showDialog(this, DIALOG_CANT_SHORTEN);
		} else if (actualLength > 140 && !skipLengthCheck) {
			if (account.isTwitter() && !account.isProtected()) {
				if (preferences.isAutoShortenEnabled()) {
					shortenTweet();
				} else {
					highlightOverLimit(account, -1);
					CrashAvoidanceHelper.showDialog(this, DIALOG_TWITLONGER);
				}
			} else {
				if (account.isProtected()) {
					highlightOverLimit(account, -1);
					CrashAvoidanceHelper.showDialog(this, DIALOG_SHORTEN_PROTECTED);
				}
			}
		} else {
			// Exactly 140 characters after the long-tweet service with the shortener service named
			// in the literal below: each "..." is cut to "..".
			if (actualLength == 140 && skipLengthCheck) {
				if (app.getAppSettings().getShortenerService().equals("Tmi.me")) {
					tweetText.setText(trimmed.replace("...", ".."));
				}
			}
		  	if (account.isSyncDesktop()) {
		  		// the sync point (where the timeline was left) is stored in the background
		  		final BridavikPreferences syncSettings = app.getAppSettings();
		  		new Thread(new Runnable() {
		  			public void run() {
		  				com.jalrino.net.sync.SyncPointTask.put(syncSettings, account);
		  			}
		  		}).start();
		  	}
		    // readyToSend is set true here before each send.
		    readyToSend = true;
			// Only text longer than one character after trimming is sent, unless a TweetRequest is
			// already pending.
			if (tweetText.getText().toString().trim().length() > 1
					|| (pendingRequest != null && pendingRequest instanceof com.jalrino.net.api.request.TweetRequest)) {
				// Set before the thread starts so a second tap cannot start a second send.
				sending = true;
				
				showProgress(true);
				statusIndicator.setText(CrashAvoidanceHelper.getString(this, R.string.info_sending));
				
				try {
					
					// The network call runs on its own thread; SendRunnable reports the outcome
					// through the handler.
					Thread thread = new Thread(new SendRunnable(this, account, skipUrlCheck, skipLengthCheck));
					thread.start();
					
				} catch (com.jalrino.net.api.net.ApiException e) {
				}
			}
		}
	}

	/**
	 * Compares Build.MODEL with one fixed model name; takePhoto uses it to refuse the camera on
	 * that model.
	 */
	private boolean isKindleFire() 
	{
		return Build.MODEL.equals("Kindle Fire");
	}

	/**
	 * Opens the photo plugin. Its result arrives with request code 84, the same as pickImage, so
	 * onActivityResult handles both alike.
	 */
	void takePhoto() 
	{
		if (isKindleFire()) 
		{
			Toast.makeText(this, "This device does not have the camera", Toast.LENGTH_SHORT).show();
		} 
		else 
		{
			Intent trntIntent = new Intent(this, PluginTakePhoto.class);
			trntIntent.setType("application/bridavik-plugin.get.photo");
			// Request code 84 tells onActivityResult that a photo comes back.
			startActivityForResult(trntIntent, 84);
			AnalyticsHelper.getInstance().event("tweet/photo", null);
		}
	}

	/**
	 * Lets the user pick any image through the system chooser; the result comes back with request
	 * code 84.
	 */
	void pickImage() 
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, null), 84);
		AnalyticsHelper.getInstance().event("tweet/image", null);

	}

	/**
	 * Shortens the links in the field with the configured shortener. When onSend is true,
	 * ShortenCallback posts the tweet afterwards with the link check skipped, whether shortening
	 * worked or not.
	 */
	public void shortenUrls(final boolean onSend) {
		Toast.makeText(getBaseContext(), CrashAvoidanceHelper.getString(this, R.string.info_shortening_urls), Toast.LENGTH_LONG).show();
		ShortenTask shortenTask =
				UrlShortener.create(this, app.getAppSettings().getShortenerName(), tweetText,
						app.getAppSettings().getShortenerLogin(), app.getAppSettings().getShortenerApiKey(),
						new ShortenCallback(this, onSend));
		// The task runs through its own runner rather than on this thread.
		ShortenTaskRunner shortenTaskRunner = new ShortenTaskRunner();
		shortenTaskRunner.execute(shortenTask);
	}

	/**
	 * The Activity builds each dialog once per id and keeps it until removeDialog. That is why
	 * code that changes alertMessage removes the dialog first, and why onPrepareDialog refreshes
	 * the sending dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		switch (id) {
		 // Shown when the account has no credentials; OK or cancelling it closes the screen.
		 case DIALOG_ERROR:
				return new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut).setMessage(alertMessage)
						.setTitle(CrashAvoidanceHelper.getString(this, R.string.dialogtitle))
						.setPositiveButton(com.jalrino.R.string.general_ok, new ErrorOkListener(this))
						.setOnCancelListener(new ShortenOnCancelListener(this)).create();
		   // Asks before sending links that are not shortened; the message names the configured
		   // shortener in place of "%s".
		   case DIALOG_SHORTEN_LINKS:
				return new AlertDialog.Builder(this)
						.setIcon(R.drawable.appicon_ut)
						.setTitle(R.string.dialog_title_shorten_links)
						.setMessage(
								CrashAvoidanceHelper.getString(this, R.string.dialog_message_shorten_links).toString()
										.replace("%s", preferences.getShortenerName()))
						.setPositiveButton(R.string.alert_dialog_n_yes,
								new ShortenLinksPositiveListener(this)).setNegativeButton(R.string.alert_dialog_n_no,
								new ShortenLinksNegativeListener(this)).create();
		   // A long-tweet task is made here only for its preview text; the buttons start a new one
		   // through shortenTweet.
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
		   // A protected account's long text would become a public link, so the user must confirm
		   // before it goes to the long-tweet service.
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
		  // Names the recipient, or "user" when there is none, between the two parts of the
		  // message.
		  case DIALOG_DM_CANT_SEND:
				String msg = CrashAvoidanceHelper.getText(this, R.string.dm_message_cantsend1) + " "
						+ (!TextUtils.isEmpty(dmUserScreenName) ? dmUserScreenName : "user") 
						+ " "
						+ CrashAvoidanceHelper.getText(this, R.string.dm_message_cantsend2);
				return new AlertDialog.Builder(this)
						.setIcon(R.drawable.appicon_ut)
						.setMessage(msg)
						.setTitle(R.string.dialogtitle)
						.setPositiveButton(R.string.general_ok, new DmCantSendOkListener(this))
						.create();

			// Both ids share one dialog. The positive button removes the dialog with the id it was
			// built for, so it is rebuilt with a fresh checkbox next time.
			case DIALOG_PROTECTED_ACCOUNT:
		   case DIALOG_PROTECTED_WARNING:
				CheckBox cb = new CheckBox(this);
				cb.setText(CrashAvoidanceHelper.getString(this,
						R.string.post_to_protected_account_show_message_in_future));
				cb.setTextColor(Color.GRAY);
				// Checked means the warning shows again; each change is saved at once by
				// ProtectedCheckChangedListener.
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
						.setTitle(CrashAvoidanceHelper.getString(this, R.string.dialogtitle))
						.setPositiveButton(R.string.general_ok, new AlertOkListener(this)).create();
			// Shown when sending failed; onPrepareDialog puts the current alertMessage in each
			// time.
			case DIALOG_SENDING:
				return new AlertDialog.Builder(this)
						.setIcon(R.drawable.appicon_ut)
						.setMessage(alertMessage)
						.setTitle(
								CrashAvoidanceHelper.getString(this, R.string.dialogtitle) + " "
										+ CrashAvoidanceHelper.getString(this, R.string.while_sending))
						.setPositiveButton(R.string.general_ok, new SendingOkListener(this)).create();
			// Id 2 is the upload progress dialog that send() opens; SendTask removes it when the
			// uploads are done.
			case 2:
				progressDialog = new ProgressDialog(this);
				progressDialog.setIcon(R.drawable.appicon_ut);
				uploadTitle = "Uploading files";
				progressDialog.setTitle(uploadTitle);
				progressDialog.setMessage(CrashAvoidanceHelper.getString(this, R.string.info_uploading));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMax(progressMax);
				progressDialog.setProgress(1);
				// The cancel button and the Back key both stop the uploads and set sendCancelled,
				// so nothing is posted afterwards.
				progressDialog.setButton2(CrashAvoidanceHelper.getString(this, R.string.general_cancel),
						new UploadCancelButtonListener(this));
				progressDialog.setOnCancelListener(new UploadCancelListener(this));
				return progressDialog;
			default:
				return null;
		}
	}

	/**
	 * Runs before every showing of a cached dialog, so the upload title and the sending error
	 * reflect the current state.
	 */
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

	/**
	 * Shows or hides both the window's progress indicator and progressBar; any exception from
	 * these calls is caught and ignored.
	 */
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

	/**
	 * Request code 84 is a photo from the camera plugin or the picker; 329 is the Buffer login.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		UCLogger.i(LOG_TAG, "BridavikActivity.onActivityResult: " + requestCode + " / " + resultCode);
		if (84 == requestCode) 
		{
			if (resultCode == RESULT_OK) {
				try 
				{
					Uri contentUri = data.getData();
					
					// Title, subject and text extras from the result are inserted into the field,
					// each followed by a space.
					if (data.hasExtra(Intent.EXTRA_TITLE)) {
						appendText(data.getStringExtra(Intent.EXTRA_TITLE) + " ");
					}
					if (data.hasExtra(Intent.EXTRA_SUBJECT)) {
						appendText(data.getStringExtra(Intent.EXTRA_SUBJECT) + " ");
					}
					if (data.hasExtra(Intent.EXTRA_TEXT)) {
						appendText(data.getStringExtra(Intent.EXTRA_TEXT) + " ");
					}
					// An http result is inserted as a link instead of being attached; the return
					// skips the focus request and the super call.
					if (contentUri.getScheme().equals("http")) {
						appendText(contentUri.toString());
						return;
					}
					// Only content URIs are attached; any other scheme adds nothing.
					if (contentUri.getScheme().equals("content")) {
						attachedFileUri = contentUri.toString();						
						attachFromUri(contentUri);
					}
					tweetText.requestFocus();
				} 
				catch (Exception e) 
				{
					UCLogger.e(e);
				}
			}
		} else if (329 == requestCode && RESULT_OK == resultCode) {        
		    app.getAppSettings().setBufferAccessToken(data.getStringExtra("access_token"));
		    app.getAppSettings().setBufferEnabled(true);
		    new BufferSyncTask(this).execute();
			AnalyticsHelper.getInstance().event("buffer/login", AnalyticsHelper.asMap("source", "composer"));
		}
		super.onActivityResult(requestCode, resultCode, data);
		UCLogger.i(LOG_TAG, "onActivity Result called");
	}

	/**
	 * Attaches the file behind a content URI as an image, asking MediaStore for its path, type, id
	 * and orientation.
	 */
	private void attachFromUri(final Uri contentUri) 
	{
		readMediaAttachment(contentUri, new String[] { 
				MediaStore.MediaColumns.DATA, 
				MediaStore.MediaColumns.MIME_TYPE,
				MediaStore.MediaColumns._ID,
				MediaStore.Images.Media.ORIENTATION 
		},false);
	}
	
	/**
	 * Reads the path, id and orientation of the file behind contentUri and attaches it once.
	 * meta[0] must be the path column, meta[2] the id and meta[3] the orientation; missing columns
	 * leave -1, 0 or null.
	 */
	private void readMediaAttachment(final Uri contentUri, String[] meta, boolean isVideo) 
	{
		int id = -1;
		int orientation = 0;
		String realPath = null;
		ContentResolver contentResolver = getContentResolver();
		// A null cursor means the provider answered nothing, and the method then ends without a
		// message.
		Cursor cursor = contentResolver.query(contentUri, meta, null, null, null);
		if (cursor != null) 
		{
			try {
			// Only the first row is read.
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
			} catch (Exception e) {
				UCLogger.e(e);
			} finally {
				// The cursor is closed whether the reads worked or not.
				cursor.close();
			}
			// Without a real file path nothing can be attached, so the user is told; a path
			// already attached is refused with a message instead.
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

	/**
	 * A ready attachment runs the callback on a new thread with a message aimed at the handler;
	 * any other attachment calls it at once with null. removeAttachment passes a null callback.
	 */
	private void processAttachment(MediaModel attachment, Handler.Callback callback) {
		if (attachment != null && attachment.isReady()) {
			Thread thread = new Thread(new CallbackRunnable(this, callback));
			thread.start();
		} else {
			if (callback != null)
				callback.handleMessage(null);
		}
	}

	/**
	 * Asks before removing the attachment shown by view; only the positive button removes it.
	 */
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

	/**
	 * Takes an attachment off the screen: pending work stops, the counter gives the characters
	 * back and the name and path are forgotten, so the same file can be attached again.
	 */
	private void removeAttachment(View view) {
		Object tag = view.getTag();
		if (tag != null && tag instanceof MediaModel) {
			MediaModel attachment = (MediaModel)tag;
			// Cancelling first stops an upload or send that would still use this attachment.
			cancelPendingWork();
			attachments.remove(attachment);
			// The reserved count is computed again from the attachments left.
			tweetText.reservedLength = countAttachmentChars();
			tweetText.updateCounter();
			attachmentsHolder.removeView(view);
			processAttachment(attachment, null);
			if (attachedNames.contains(attachment.text)) 
			{
				attachedNames.remove(attachment.text);
			}
			if (attachedPaths != null && attachedPaths.contains(attachment.getOriginalPath())) 
			{
				attachedPaths.remove(attachment.getOriginalPath());
			}
			pendingAttachment = null;
		}
	}

	/**
	 * Shows a thumbnail for attachment and adds it to the list. Its text becomes a placeholder as
	 * long as the link it will produce, so the counter reserves those characters until the upload
	 * answers.
	 */
	private void addAttachmentPreview(MediaModel attachment) 
	{
		final float size = getResources().getDimension(R.dimen.attachment_def_preview_size);
		if (attachment != null) 
		{
			pendingAttachment = attachment;
			ImageView view = new ImageView(this);
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)size, (int)size);
			view.setLayoutParams(layoutParams);
			// Without a thumbnail, for example when the image could not be decoded, the platform's
			// camera icon stands in.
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
				attachment.text = new String(new char[app.getAppSettings().getNativeImageUrlLength()]);
			} else {
				// Other hosts give a link, so a 22-character placeholder of that shape reserves
				// its length.
				attachment.text = "http://t.co/xxxxxxxxxx";
			}
			// The counter is updated after the view is added, in a posted runnable.
			tweetText.post(new LayoutRunnable(this));
		}
		
	}

	/**
	 * Deletes the file made for the attachment; a successful upload also removes the image from
	 * ImageUtils' cache.
	 */
	private void deleteAttachment(MediaModel attachment, boolean success) 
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

	/**
	 * An id of -1 means MediaStore gave no id: images are still processed with orientation 0, and
	 * videos are not attached. With an id, a video gets MediaStore's micro thumbnail and is ready
	 * at once, since nothing is uploaded for it here.
	 */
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
				MediaModel attachment = new MediaModel(uri, path1, bitmap, path1, true, true);
				addAttachmentPreview(attachment);				
			}
		}
	}
	
	/**
	 * Starts the thumbnail task; AsyncTask takes strings, so orientation and id are passed as
	 * text.
	 */
	private void startUpload(Uri uri, String path1, int orientation,
			int id) {
		new AttachmentUploadTask(this).execute(path1, String.valueOf(orientation), String.valueOf(id), uri.toString());			
	}

	/**
	 * Inserts at the cursor rather than at the end, using UIHelper.
	 */
	public void appendText(String text) {
		UIHelper.insertTweetText(tweetText, text, tweetText.getSelectionStart());
	}

	public void setTextSelection(int start, int end) {
		if (tweetText != null) {
			int length = tweetText.length();
			// A start or end beyond the text's length leaves the selection as it is.
			if (start <= length && end <= length) 
				tweetText.setSelection(start, end);
		}
	}

	private void showAttachmentProgress() {
		uploadProgress.setVisibility(View.VISIBLE);
		uploadProgress.setProgress(1);
	}
	
	/**
	 * The spinner shown while a thumbnail is made; onCreate sets its maximum to 100.
	 */
	ProgressBar uploadProgress;
	
	/**
	 * Starts an upload-only task unless one is still running, so two never upload the same
	 * attachments at once.
	 */
	public void startSendTask(TwitterAccount account) {
		if (sendTask == null || sendTask.getStatus() == android.os.AsyncTask.Status.FINISHED) {
			sendTask = new SendTask(this,false);
			sendTask.execute(account);
		}
	}
	
	/**
	 * Set by the upload dialog's cancel. SendTask then does not post after its uploads, and send()
	 * starts no new task.
	 */
	boolean sendCancelled = false;
	private String attachmentFileUri(MediaModel attachment) {
		return "file://"+attachment.getOriginalPath();
	}

	/**
	 * Buffer always uses "twitpic"; otherwise the account's image host or the app-wide one is
	 * used, depending on AppConfig. The answer "native" means Twitter's own upload.
	 */
	final String getUploadServiceName() {
		return useBuffer ? "twitpic" : (com.jalrino.AppConfig.USE_ACCOUNT_UPLOAD ? currentAccount.getImageProvider() : preferences.getImageProvider());
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		// A hidden hardware keyboard here keeps DelayedKeyboardTask from opening the soft
		// keyboard.
		keyboardHidden = newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;
		// The title is fitted again after the next layout, since the bar's width changes with the
		// orientation.
		registerLayoutListener();
		super.onConfigurationChanged(newConfig);
		showBufferHint();
		// Orientation 2 is landscape, where the hint's arrow is hidden.
		if (newConfig.orientation == 2){
				if (bufferHintDialog != null)
					bufferHintDialog.hideArrow();
		} else {
			if (bufferHintDialog != null)
				bufferHintDialog.showArrow();
		}
	}

	/**
	 * The status line is cleared 2.5 seconds after the last message.
	 */
	void scheduleDelayedTask() {
        handler.postDelayed(new DelayedRunnable(this), 2500);
    }
	
	/**
	 * Finishes only when the screen has no parent activity; inside a parent it stays open.
	 */
	@Override
	public void finish() 
	{
			final BridavikMain localParent = (BridavikMain)getParent();
			if (localParent == null ) {
					super.finish();
			} 
	}
	
	/**
	 * Redraws the location controls from locationEnabled. On, it refreshes the position and loads
	 * places once; off, it hides the label and dividers and clears the label's text and tag. The
	 * click listeners are set again on each call because applyLocationLayout may have swapped
	 * which views are in use.
	 */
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

	/**
	 * Asks once for consent to geotagging; continuing saves it and turns the location on.
	 */
	final void showGeotaggingDialog() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialogtitle_geotagging);
		builder.setMessage(R.string.enable_geotagging_message);
		builder.setPositiveButton(R.string.general_continue,
				new GeotagPositiveListener(this));
		builder.setNegativeButton(android.R.string.cancel, null);
		CrashAvoidanceHelper.showDialog(builder.create());
	}

	/**
	 * The draft is saved after the screen stops, on a background thread.
	 */
	@Override
	public void onStop() 
	{
		super.onStop();
		UCLogger.d(LOG_TAG, "stopping...");
		saveDraftInBackground();
	}

	/**
	 * StopRunnable reads the text in its constructor, on this thread, before the new thread only
	 * stores it.
	 */
	final void saveDraftInBackground() {
		Thread thread = new Thread(new StopRunnable(this));
		thread.start();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// A place lookup still running is cancelled when the screen goes away.
		if(placeLoader != null && placeLoader.getStatus() == android.os.AsyncTask.Status.RUNNING)
			 placeLoader.cancel(true);
		// The files made for attachments are deleted in the background.
		deleteAttachmentsAsync();
	}

	/**
	 * The list is copied into an array, so the task does not read the live list.
	 */
	private void deleteAttachmentsAsync() {
		if (attachments != null)
			new CleanupTask(this).execute(attachments.toArray(new MediaModel[attachments.size()]));
	}

	@Override
	protected void onPause() 
	{
		UCLogger.d(LOG_TAG, "pausing...");
		super.onPause();
	}


	@Override
	protected void onResume() 
	{
		logStep("resuming... ");
		super.onResume();
		// The delay lets the window settle before the field takes the focus and the Buffer hint is
		// considered.
		handler.postDelayed(new ResumeRunnable(this), 100);
	}

	/**
	 * Puts a place on the label. null shows "no places" and records the country as "unknown"; a
	 * place stores its id for sending and its country code, or "unknown" when that is null or
	 * empty.
	 */
	private void applyPlace(Place place) {
		if (place == null) {
			placeName = null;
			locationLabel.setText(R.string.tweet_location_no_places);
			preferences.setPlaceCountry("unknown");
		} else {
			placeName = place.getId();
			locationLabel.setText(place.toString());
			preferences.setPlaceCountry(place.getCountryCode() != null
							&& !place.getCountryCode().equals("") ? place.getCountryCode() : "unknown");
		}
	}

	/**
	 * Looks up the places near the position, skipping a lookup for the same non-zero position as
	 * last time and never running two lookups at once.
	 */
	private void loadPlaces() 
	{
		if (!placeLookupDisabled) 
		{
			if (savedLatitude == latitude && savedLongitude == longitude && latitude != 0.0D && longitude != 0.0D) 
			{
				UCLogger.v(LOG_TAG, "No point to load same place again!");
			} 
			else if (placeLoader == null || placeLoader.getStatus() == android.os.AsyncTask.Status.FINISHED) 
			{
				// The request carries the current and the last position and the last places, so
				// the loader can compare them.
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

	/**
	 * Only the shrink-URL item is added to the menu here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		menu.add(0, MENU_SHRINK_URL, 0, R.string.shrink_url);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The send entry point for the keyboard, the tweet button and the protected-account dialog.
	 * Direct messages go straight to the message path; tweets wait until their attachments are
	 * uploaded.
	 */
	public void send() {
		if (!isDm) {
			sending = true;
			// The first attachment not yet uploaded opens the upload dialog, and one SendTask
			// uploads all the unready ones and then calls postTweet itself; the return keeps the
			// tweet from going out first.
			for (MediaModel attachment : attachments)
				if (!attachment.isReady()) {
					CrashAvoidanceHelper.showDialog(this, 2);
					if (!sendCancelled) {
						if (requestListener != null)
							requestListener.setProgress(0);
						sendTask = new SendTask(this,true);
						sendTask.execute(getCurrentAccount());
					}
					// setSilent still takes effect after execute, since it is read only in
					// onPostExecute on the main thread.
					sendTask.setSilent(true);
					return;
				}
			// With every attachment ready the tweet goes out at once, with both checks on.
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
			// Shrinking from the menu only rewrites the text; nothing is sent.
			case MENU_SHRINK_URL:
				shortenUrls(false);
				rev = true;
				break;
			// Buffer syncs its profiles when a token is stored and asks to connect otherwise; the
			// superclass handles the item as well.
			case MENU_BUFFER:
			    if (preferences.getBufferAccessToken().length() > 0) {
                    new BufferSyncTask(this).execute();
			    }
			    else {
			        BufferAPI.showBufferDialog(this);
			    }
				break;
			// The up button and item 0 both go through handleUpPress.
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
	
	/**
	 * Hands the whole text to the long-tweet service. The field is disabled until
	 * TwitlongerListener gets the answer and posts the result.
	 */
	final void shortenTweet() 
	{
		// An empty field is refused, so the service is never called without text.
		if (tweetText.getText().length() == 0) 
		{
			Toast.makeText(this, "Can't shorten empty tweet!", Toast.LENGTH_SHORT).show();
			UCLogger.d(LOG_TAG, "Someone tried to shorten empty tweet...");
			return;
		}
		shortenedUrl = null;
		tweetText.setEnabled(false);
		TwitlongerTask twitlonger = TwitlongerTask.create(this, tweetText, getCurrentAccount(), -1, null,
				app.getAppSettings().getShortenerService());
		twitlonger.setListener(new TwitlongerListener(this));
		new TwitlongerRunner().execute(twitlonger);
	}
	
	/**
	 * Asks AccountManager each time, so it follows account switches that the currentAccount field
	 * may not reflect.
	 */
	final TwitterAccount getCurrentAccount() 
	{
		return AccountManager.getInstance().getActiveAccount();
	}
		
	/**
	 * Starts watching the connection; NetworkListener shows the state in the status line.
	 */
	public void createNetworkTask() {
		networkTask = new NetworkTask(this, "network", new NetworkListener(this));
	}

	/**
	 * The field is cleared on the main thread through ClearNetworkRunnable.
	 */
	public void stopNetworkTask() {
	   if (networkTask != null) {
		   networkTask.cancel();
	   }
	   handler.post(new ClearNetworkRunnable(this));
	}

	// --- the screen's helpers: the send engine, attachments, listeners and runnables ---

	/** Which suggestions the compose field offers. */
	enum AutocompleteMode {
		MENTION, HASHTAG, PLAIN
	}

	/**
	 * A photo (or video) attached to a tweet or message: the picked file, its thumbnail, and once
	 * uploaded what the photo host answered. text is what the attachment adds to a tweet's text,
	 * uploadedUrl what it adds to a direct message's.
	 */
	public static class MediaModel {
		private final Uri originUri;
		private final String originalPath;
		private final Bitmap image;
		private final String filePath;
		private final boolean video;
		/**
		 * False until an upload answered, or true from the start when nothing is left to upload,
		 * such as a video.
		 */
		private boolean ready;
		private int appliedFilter;
		/** The id Twitter's upload gave the photo; null for other hosts. */
		String mediaId;
		public String text = "";
		/**
		 * The upload's answer unchanged, link or media id.
		 */
		public String uploadedUrl;

		/**
		 * @param filePath a file made for the upload, deleted when the composer closes; null when
		 *        the original is sent
		 * @param ready true when nothing is left to upload
		 */
		public MediaModel(Uri originUri, String originalPath, Bitmap image, String filePath, boolean video, boolean ready) {
			this.originUri = originUri;
			this.originalPath = originalPath;
			this.image = image;
			this.filePath = filePath;
			this.video = video;
			this.ready = ready;
		}

		public Uri getOriginUri() {
			return originUri;
		}

		/** The picked file. */
		public String getOriginalPath() {
			return originalPath;
		}

		/** The folder of the picked file, ending in '/'. */
		public String getPath() {
			// Everything up to and including the last '/'. Example: "/sdcard/DCIM/a.jpg" gives
			// "/sdcard/DCIM/"; a path without '/' gives "".
			return originalPath == null ? "" : originalPath.substring(0, originalPath.lastIndexOf('/') + 1);
		}

		/** The picked file's name. */
		public String getName() {
			// Everything after the last '/'. Example: "/sdcard/DCIM/a.jpg" gives "a.jpg"; a path
			// without '/' is returned whole.
			return originalPath == null ? "" : originalPath.substring(originalPath.lastIndexOf('/') + 1);
		}

		public String getFilePath() {
			return filePath;
		}

		public Bitmap getImage() {
			return image;
		}

		public Bitmap getThumbnail() {
			return image;
		}

		public boolean isVideo() {
			return video;
		}

		public boolean isGif() {
			// The extension check ignores case, so ".GIF" counts as well.
			return originalPath != null && originalPath.toLowerCase().endsWith(".gif");
		}

		/** The filter applied to the photo before upload; 0 for none. */
		public int getAppliedFilter() {
			return appliedFilter;
		}

		public boolean isReady() {
			return ready;
		}

		/**
		 * Records the upload's answer: a media id from Twitter's own upload (the tweet carries it,
		 * so the text gets nothing), or a link that goes into the text.
		 */
		void setUploaded(String answer, boolean isMediaId) {
			if (isMediaId) {
				mediaId = answer;
				text = "";
			} else {
				text = answer;
			}
			// The attachment is ready in both cases, so SendTask does not upload it again.
			uploadedUrl = answer;
			ready = true;
		}
	}

	/** Makes a thumbnail of a picked photo and shows it among the attachments. */
	static class AttachmentUploadTask extends android.os.AsyncTask<String, Void, MediaModel> {
		private final SendTweet activity;

		AttachmentUploadTask(SendTweet activity) {
			this.activity = activity;
		}

		/**
		 * Shows the spinner on the main thread before the decoding starts.
		 */
		@Override
		protected void onPreExecute() {
			activity.showAttachmentProgress();
		}

		/** path, orientation in degrees, MediaStore id, content URI */
		@Override
		protected MediaModel doInBackground(String... params) {
			String path = params[0];
			// The first decode reads only the size, without allocating pixels.
			android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			android.graphics.BitmapFactory.decodeFile(path, bounds);
			android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
			// The sample size starts at 1 and only ever doubles, since the decoder works best with
			// powers of two.
			options.inSampleSize = 1;
			// Example: a 4000 px photo goes 1 to 2 (2000 still at least 640) to 4 (1000 still at
			// least 640), and stops at 4 (500 is not); it is decoded at 1000 px. A file that
			// cannot be read has a size of -1, so the loop does not run.
			while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_PREVIEW_PX) {
				options.inSampleSize *= 2;
			}
			// Returns null when the file cannot be decoded; the preview then shows the camera
			// icon.
			Bitmap thumbnail = android.graphics.BitmapFactory.decodeFile(path, options);
			// The orientation arrives as text because all parameters are strings.
			int orientation = Integer.parseInt(params[1]);
			if (thumbnail != null && orientation != 0) {
				thumbnail = ImageUtils.rotateBitmap(thumbnail, orientation);
			}
			// Not ready and with no file of its own: SendTask uploads the picked file itself.
			return new MediaModel(Uri.parse(params[3]), path, thumbnail, null, false, false);
		}

		@Override
		protected void onPostExecute(MediaModel media) {
			// The spinner goes away before the thumbnail is added.
			activity.uploadProgress.setVisibility(View.GONE);
			activity.addAttachmentPreview(media);
		}
	}

	/**
	 * Uploads the attachments not uploaded yet to the photo host chosen for the account and, when
	 * postAfterUpload, posts the tweet afterwards. Progress goes to the upload dialog.
	 */
	static class SendTask extends android.os.AsyncTask<TwitterAccount, Integer, Exception> {
		private final SendTweet activity;
		private final boolean postAfterUpload;
		/**
		 * The attachments to upload, collected once in onPreExecute so the background loop reads a
		 * fixed list.
		 */
		private final List<MediaModel> pending = new ArrayList<MediaModel>();
		/**
		 * volatile because cancelPendingWork clears it on the main thread while the loop reads it
		 * on the background thread.
		 */
		public volatile boolean running;
		private boolean silent;

		SendTask(SendTweet activity, boolean postAfterUpload) {
			this.activity = activity;
			this.postAfterUpload = postAfterUpload;
		}

		/** A silent task says nothing when the uploads are done. */
		void setSilent(boolean silent) {
			this.silent = silent;
		}

		/** Forgets the uploads counted so far. */
		void reset() {
			activity.uploadedCount = 0;
		}

		/**
		 * Runs on the main thread before the uploads, so the attachment list is read where the UI
		 * changes it.
		 */
		@Override
		protected void onPreExecute() {
			running = true;
			reset();
			// Attachments already uploaded, and videos, are left out.
			for (MediaModel media : activity.attachments) {
				if (!media.isReady()) {
					pending.add(media);
				}
			}
		}

		@Override
		protected Exception doInBackground(TwitterAccount... accounts) {
			TwitterAccount account = accounts[0];
			try {
				// One provider serves all the uploads, chosen by the host name and the account's
				// image quality.
				com.bridavik.net.api.image.PhotoProvider provider = com.bridavik.net.api.image.PhotoProvider.getInstance(account,
						activity.getUploadServiceName(), account.getImageQuality(), true);
				for (MediaModel media : pending) {
					// Checked before each file, so a cancel stops the loop at the next attachment,
					// not in the middle of an upload.
					if (isCancelled() || !running) {
						return null;
					}
					// Progress for this file reaches the upload listener while it uploads.
					String answer = provider.uploadPhoto(account, media.getOriginalPath(), activity, activity.preferences,
							activity.handler, null, null, (UploadProgressListener) activity.uploadListener);
					// Only Twitter's own upload gives a media id; every other host gives a link
					// that goes into the text.
					media.setUploaded(answer, provider instanceof com.bridavik.net.api.image.NativeImage);
					// Counted after each upload so UploadProgressListener can add this file's
					// share to the total.
					activity.uploadedCount++;
				}
				return null;
			} catch (Exception e) {
				// Any exception ends the uploads and is handed to onPostExecute, which shows it.
				UCLogger.e(LOG_TAG, "upload failed", e);
				return e;
			}
		}

		@Override
		protected void onPostExecute(Exception error) {
			running = false;
			// The upload dialog goes away whatever the outcome.
			activity.removeDialog(2);
			// A failed upload stops the send and shows an alert, with the exception's message when
			// it has one.
			if (error != null) {
				activity.sending = false;
				activity.alertMessage = activity.getString(R.string.alert_upload_failed)
						+ (error.getMessage() != null ? " " + error.getMessage() : "");
				activity.removeDialog(DIALOG_ALERT);
				CrashAvoidanceHelper.showDialog(activity, DIALOG_ALERT);
				return;
			}
			// A silent task, as started by send(), shows no toast; the tweet that follows says
			// enough.
			if (!silent) {
				Toast.makeText(activity, R.string.info_upload_done, Toast.LENGTH_SHORT).show();
			}
			// A cancel from the upload dialog keeps the tweet from going out after the uploads.
			if (postAfterUpload && !activity.sendCancelled) {
				activity.postTweet(false, false);
			}
		}

		/**
		 * AsyncTask calls this instead of onPostExecute after a cancel, so the dialog is not
		 * removed here.
		 */
		@Override
		protected void onCancelled() {
			running = false;
		}
	}

	/** Passes each attachment's upload progress on as the progress of all uploads. */
	static class UploadProgressListener implements com.jalrino.net.tasks.upload.UploadListener,
			com.bridavik.net.api.image.PhotoProvider.OnPhotoUploadListener {
		private final SendTweet activity;

		UploadProgressListener(SendTweet activity) {
			this.activity = activity;
		}

		/**
		 * Turns the current file's percentage into a percentage of all attachments.
		 */
		@Override
		public void onProgress(int progress) {
			// Never below 1, so no attachments do not divide by zero.
			int count = Math.max(1, activity.attachments.size());
			// Example: three attachments, one done and the second at 50 percent give (100 + 50) /
			// 3 = 50.
			activity.requestListener.setProgress((activity.uploadedCount * 100 + progress) / count);
		}

		@Override
		public void onPhotoUploadComplete(String result) {
			UCLogger.d(LOG_TAG, "upload complete");
		}

		@Override
		public void onError(String message, Exception e) {
			UCLogger.e(LOG_TAG, message, e);
		}
	}

	/** Shows the progress of the uploads in the upload dialog and the progress bar. */
	static class SendRequestListener extends com.jalrino.net.api.request.RequestListener {
		private final SendTweet activity;

		SendRequestListener(SendTweet activity) {
			this.activity = activity;
		}

		/**
		 * May be called from an upload thread, so the UI update is posted to the main thread.
		 */
		@Override
		public void setProgress(final int progress) {
			Handler handler = activity.handler;
			// Before onCreate has made the handler, progress is dropped.
			if (handler == null) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (activity.progressDialog != null) {
						activity.progressDialog.setProgress(progress);
					}
					if (activity.uploadProgress != null) {
						activity.uploadProgress.setProgress(progress);
					}
				}
			});
		}
	}

	/**
	 * Sends the tweet: to Twitter (statuses/update, with the reply id, location, place, media and
	 * quote), or with Buffer on to the Buffer queue. Without a connection the tweet goes to the
	 * outbox, sent when the connection comes back. The outcome goes to the StatusHandler.
	 */
	static class SendRunnable implements Runnable {
		private final SendTweet activity;
		private final TwitterAccount account;
		private final com.jalrino.net.api.request.TweetRequest request;
		private final boolean useBuffer;
		private final List<String> bufferProfileIds = new ArrayList<String>();
		private final String bufferToken;

		/**
		 * Built on the main thread in postTweet, so it copies everything the send needs now; later
		 * edits on the screen do not change what goes out.
		 */
		SendRunnable(SendTweet activity, TwitterAccount account, boolean skipUrlCheck, boolean skipLengthCheck) {
			this.activity = activity;
			this.account = account;
			// The text is trimmed as postTweet checked it.
			request = new com.jalrino.net.api.request.TweetRequest(account, activity.tweetText.getText().toString().trim());
			if (activity.hasReplyId) {
				request.replyToStatusId = activity.replyStatusId;
			}
			// Coordinates and place go only when the location is on and a fix was accepted.
			if (activity.locationEnabled && activity.lastLocation != null) {
				request.hasLocation = true;
				request.latitude = activity.latitude;
				request.longitude = activity.longitude;
				request.placeId = activity.placeName;
			}
			// Only attachments uploaded to Twitter itself have a media id; the others' links are
			// already in the text.
			for (MediaModel media : activity.attachments) {
				if (media.mediaId != null) {
					request.mediaIds.add(media.mediaId);
				}
			}
			request.excludeReplyUserIds = activity.excludeReplyUserIds;
			useBuffer = activity.useBuffer;
			// Ids are turned into strings for the Buffer request.
			for (Object id : activity.mentionedUserIds) {
				bufferProfileIds.add(String.valueOf(id));
			}
			bufferToken = activity.preferences.getBufferAccessToken();
		}

		/**
		 * Runs on its own thread and reports only through the handler, which does the UI work on
		 * the main thread.
		 */
		@Override
		public void run() {
			Handler handler = activity.handler;
			// Without a connection the tweet is kept in the outbox and the screen closes as if
			// sent.
			if (!com.bridavik.net.NetworkManager.getInstance().isNetworkAvailable()) {
				storeInOutbox(null);
				handler.sendEmptyMessage(StatusHandler.MSG_OUTBOX);
				return;
			}
			// Setting the pending request lets postTweet see that a tweet is on its way.
			activity.pendingRequest = request;
			try {
				// Buffer queues the text; Twitter posts it and returns the new tweet.
				if (useBuffer) {
					postToBuffer();
				} else {
					// The tweet's hashtags are stored for later suggestions.
					com.jalrino.model.twitter.Tweet tweet = request.execute(activity.app.getCachedApi().getTwitterApi());
					activity.app.getCachedApi().parseAndInsertHashTags(request.text);
					// A request cancelled meanwhile reports nothing, since the screen has already
					// been reset.
					if (request.isCancelled()) {
						return;
					}
					// The sent tweet travels as the message's object.
					handler.obtainMessage(StatusHandler.MSG_SENT, tweet).sendToTarget();
					return;
				}
				// Only the Buffer path reaches this; it has no tweet to hand on.
				handler.sendEmptyMessage(StatusHandler.MSG_SENT);
			} catch (com.solronex.net.api.twitter.TwitterException e) {
				// A connection failure during the call also goes to the outbox, with the error
				// kept; any other refusal is shown to the user.
				if (e.getReason() == com.solronex.net.api.twitter.TwitterException.REASON_CONNECTION) {
					storeInOutbox(e.getMessage());
					handler.sendEmptyMessage(StatusHandler.MSG_OUTBOX);
				} else {
					handler.obtainMessage(StatusHandler.MSG_FAILED, errorText(e)).sendToTarget();
				}
			} catch (java.io.IOException e) {
				// Only the Buffer call throws IOException here.
				handler.obtainMessage(StatusHandler.MSG_FAILED, activity.getString(R.string.alert_buffer_failed)).sendToTarget();
			} finally {
				// Cleared on every exit, so a failed or cancelled send does not block the next
				// one.
				activity.pendingRequest = null;
			}
		}

		/**
		 * Turns a refusal into alert text: duplicate, too long and rate limit have their own
		 * messages; anything else is the account's alert with the server's message in brackets.
		 */
		private String errorText(com.solronex.net.api.twitter.TwitterException e) {
			switch (e.getReason()) {
				case com.solronex.net.api.twitter.TwitterException.REASON_DUPLICATE:
					return activity.getString(R.string.alert_duplicate_status);
				case com.solronex.net.api.twitter.TwitterException.REASON_TOO_LONG:
					return activity.getString(R.string.alert_tweet_too_long);
				case com.solronex.net.api.twitter.TwitterException.REASON_RATE_LIMIT:
					return DialogFactory.getRateLimitMessage(activity);
				default:
					return activity.alertMessage + (e.getMessage() != null ? " (" + e.getMessage() + ")" : "");
			}
		}

		/** Queues the tweet in Buffer for the account's Buffer profile. */
		private void postToBuffer() throws java.io.IOException {
			// Sends the access token, the text and the first profile id, or null when none is
			// known; no location is sent.
			com.solronex.net.HttpTransport.HttpReturnCode code = new com.solronex.net.HttpTransport.HttpReturnCode();
			String body = com.solronex.net.HttpTransport.httpPost(BufferAPI.API_URL + "updates/create.json",
					com.solronex.net.HttpTransport.asMap("access_token", bufferToken, "text", request.text, "profile_ids[]",
							bufferProfileIds.isEmpty() ? null : bufferProfileIds.get(0)), null, code);
			try {
				// Any status of 300 or more, or a body without "success": true, counts as refused.
				if (code.getReturncode() >= 300 || !new org.json.JSONObject(body).optBoolean("success")) {
					throw new java.io.IOException("Buffer refused the update: " + body);
				}
			} catch (org.json.JSONException e) {
				throw new java.io.IOException(e);
			}
		}

		/**
		 * Stores the tweet so it can be sent once the connection is back; error is null when there
		 * was no connection to begin with.
		 */
		private void storeInOutbox(String error) {
			com.bridavik.dao.sqlite.TwitterApiPlus.OutboxItem item = new com.bridavik.dao.sqlite.TwitterApiPlus.OutboxItem();
			item.message = request.text;
			item.account = account.getAccountId();
			// -1 means not a reply.
			item.recipientId = request.replyToStatusId > 0 ? request.replyToStatusId : -1;
			if (request.hasLocation) {
				item.latitude = request.latitude;
				item.longitude = request.longitude;
				item.placeId = request.placeId;
			}
			// Media ids are joined with commas, for example "11,12"; no media gives "".
			item.mediaUrl = TextUtils.join(",", request.mediaIds);
			item.errorMessage = error;
			activity.app.getDatabase().insertOutboxItem(item);
			// Starts watching the connection so the outbox can be sent when it returns.
			com.jalrino.service.ConnectionAvailableReceiver.watchConnectivity(activity.getApplicationContext());
		}
	}

	/** Shows how sending went and closes the screen once the tweet is on its way. */
	static class StatusHandler extends Handler {
		static final int MSG_SENT = 1;
		static final int MSG_FAILED = 2;
		static final int MSG_OUTBOX = 3;

		private final SendTweet activity;

		StatusHandler(SendTweet activity) {
			// Bound to the main looper, so messages and posted runnables run on the UI thread
			// whichever thread sends them.
			super(android.os.Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			// Every outcome ends the send, so the flag and the progress are cleared first.
			activity.sending = false;
			activity.showProgress(false);
			switch (msg.what) {
				case MSG_SENT:
					activity.statusIndicator.setText(R.string.info_tweet_sent);
					Toast.makeText(activity.getApplicationContext(), activity.useBuffer ? R.string.info_buffer_queued
							: R.string.info_tweet_sent, Toast.LENGTH_SHORT).show();
					// The field is emptied before finishing, so the draft saved in onStop is
					// empty.
					activity.tweetText.setText("");
					activity.finish();
					break;
				case MSG_OUTBOX:
					activity.statusIndicator.setText(R.string.info_stored_in_outbox);
					Toast.makeText(activity.getApplicationContext(), R.string.info_stored_in_outbox, Toast.LENGTH_LONG).show();
					activity.finish();
					break;
				case MSG_FAILED:
					activity.statusIndicator.setText("");
					// The failure text comes with the message; onPrepareDialog puts it into the
					// cached sending dialog.
					activity.alertMessage = (String) msg.obj;
					CrashAvoidanceHelper.showDialog(activity, DIALOG_SENDING);
					break;
				default:
					break;
			}
			// Whatever happened, the status line is cleared 2.5 seconds later.
			activity.scheduleDelayedTask();
		}
	}

	/** The recipient and text of a direct message. */
	static class DmParams {
		String screenName;
		String text;

		DmParams(SendTweet activity) {
		}
	}

	/** Sends a direct message to the user with the screen name, and closes the screen when it went. */
	static class DmSendTask extends android.os.AsyncTask<DmParams, Void, Exception> {
		private final SendTweet activity;
		private final com.jalrino.data.account.DataStore dataStore;
		private final TwitterAccount account;

		DmSendTask(SendTweet activity, com.jalrino.data.account.DataStore dataStore, TwitterAccount account) {
			this.activity = activity;
			this.dataStore = dataStore;
			this.account = account;
		}

		/**
		 * Runs on the main thread before the network call, so the progress shows at once.
		 */
		@Override
		protected void onPreExecute() {
			activity.sending = true;
			activity.showProgress(true);
			activity.statusIndicator.setText(R.string.info_sending);
		}

		@Override
		protected Exception doInBackground(DmParams... params) {
			try {
				com.bridavik.net.api.twitter.TwitterApiWrapper api = activity.app.getCachedApi().getTwitterApi();
				api.setAccount(account);
				// The recipient is looked up by screen name first, since the message is sent to
				// the user's id.
				com.jalrino.model.twitter.User recipient = api.show(params[0].screenName);
				api.sendDirectMessage(account, recipient.id, params[0].text, null);
				return null;
			} catch (Exception e) {
				return e;
			}
		}

		/**
		 * Success closes the screen. A recipient who cannot be messaged or does not exist gets the
		 * can't-send dialog, and anything else an alert with the error's message.
		 */
		@Override
		protected void onPostExecute(Exception error) {
			activity.sending = false;
			activity.showProgress(false);
			activity.statusIndicator.setText("");
			if (error == null) {
				Toast.makeText(activity.getApplicationContext(), R.string.info_message_sent, Toast.LENGTH_SHORT).show();
				activity.finish();
			} else if (error instanceof com.solronex.net.api.twitter.TwitterException
					&& (((com.solronex.net.api.twitter.TwitterException) error).getReason() == com.solronex.net.api.twitter.TwitterException.REASON_CANT_MESSAGE
					|| ((com.solronex.net.api.twitter.TwitterException) error).getReason() == com.solronex.net.api.twitter.TwitterException.REASON_NOT_FOUND)) {
				// Removed first so the dialog is built again with the current recipient's name.
				activity.removeDialog(DIALOG_DM_CANT_SEND);
				CrashAvoidanceHelper.showDialog(activity, DIALOG_DM_CANT_SEND);
			} else {
				activity.alertMessage = activity.getString(R.string.alert_message_not_sent)
						+ (error.getMessage() != null ? " (" + error.getMessage() + ")" : "");
				activity.removeDialog(DIALOG_ALERT);
				CrashAvoidanceHelper.showDialog(activity, DIALOG_ALERT);
			}
		}
	}

	/**
	 * Picks the recipient among the stored users matching the typed name (its spelling there
	 * wins), then sends the message.
	 */
	static class DmCallback implements com.jalrino.ui.adapters.SuggestionListener {
		private final SendTweet activity;
		private final String text;

		DmCallback(SendTweet activity, String text) {
			this.activity = activity;
			this.text = text;
		}

		@Override
		public void onSuggestionsLoaded(List<?> suggestions) {
			// The listener is cleared first so later filter results do not send the message again.
			activity.suggestionAdapter.setListener(null);
			for (Object suggestion : suggestions) {
				// A case-insensitive match takes the stored spelling of the name; with no match
				// the typed name is kept.
				if (suggestion instanceof com.jalrino.model.twitter.User
						&& ((com.jalrino.model.twitter.User) suggestion).screenName.equalsIgnoreCase(activity.dmUserScreenName)) {
					activity.dmUserScreenName = ((com.jalrino.model.twitter.User) suggestion).screenName;
				}
			}
			// Sends through sendTweet, which applies the length and sending checks.
			activity.sendTweet(text);
		}
	}

	/** Loads the user's Buffer profiles and marks the account's as the one to queue with. */
	static class BufferSyncTask extends android.os.AsyncTask<Void, Void, Boolean> {
		private final SendTweet activity;

		BufferSyncTask(SendTweet activity) {
			this.activity = activity;
		}

		/**
		 * Runs on a background thread because it asks Buffer over the network.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				BufferAPI.refreshProfiles(activity.preferences.getBufferAccessToken());
				return true;
			} catch (Exception e) {
				UCLogger.e(LOG_TAG, "Buffer profiles failed", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean loaded) {
			// The old ids are dropped before the account's profile is looked up in the refreshed
			// cache.
			activity.mentionedUserIds.clear();
			if (!loaded) {
				Toast.makeText(activity, R.string.alert_buffer_failed, Toast.LENGTH_SHORT).show();
			} else if (!activity.addMentionedUser(activity.getCurrentAccount())) {
				// The account has no Buffer profile, so the user is told which account is not
				// linked.
				Toast.makeText(activity, activity.getString(R.string.buffer_account_not_linked,
						"@" + activity.getCurrentAccount().getUsername()), Toast.LENGTH_SHORT).show();
			}
			// The icon is updated only once a Buffer button has been assigned by the layout.
			if (activity.bufferButton != null) {
				activity.updateBufferIcon();
			}
		}
	}

	/** Turns queueing with Buffer on and off, or offers to connect Buffer first. */
	static class BufferClickListener implements View.OnClickListener {
		private final SendTweet activity;
		private final Theme2 theme;

		BufferClickListener(SendTweet activity, Theme2 theme) {
			this.activity = activity;
			this.theme = theme;
		}

		@Override
		public void onClick(View v) {
			// Without Buffer enabled and a token, the click offers to connect Buffer instead of
			// toggling.
			if (!activity.preferences.isBufferEnabled() || activity.preferences.getBufferAccessToken().length() == 0) {
				BufferAPI.showBufferDialog(activity);
				return;
			}
			activity.useBuffer = !activity.useBuffer;
			// Turning queueing on without a known profile syncs the profiles first.
			if (activity.useBuffer && activity.mentionedUserIds.isEmpty()) {
				new BufferSyncTask(activity).execute();
			}
			activity.updateBufferIcon();
			Toast.makeText(activity, activity.useBuffer ? R.string.info_buffer_on : R.string.info_buffer_off, Toast.LENGTH_SHORT).show();
		}
	}

	/** The hint's button: the hint is not shown again. */
	static class BufferHintCallback implements View.OnClickListener {
		private final SendTweet activity;

		BufferHintCallback(SendTweet activity) {
			this.activity = activity;
		}

		/**
		 * Suppressing it makes showBufferHint return early from now on.
		 */
		@Override
		public void onClick(View v) {
			activity.preferences.setBufferHintSuppressed(true);
			if (activity.bufferHintDialog != null) {
				activity.bufferHintDialog.dismiss();
			}
		}
	}

	/** The field's '@': suggest friends and followers. It also hands the field the other listeners. */
	static class AtListener implements MyEditText.MentionListener {
		private final SendTweet activity;

		/**
		 * Besides storing the activity, the constructor gives the field its popup and hashtag
		 * listeners and reads the autocomplete setting for both mentions and hashtags, so it must
		 * be built after tweetText is set.
		 */
		AtListener(SendTweet activity, PopupListener popupListener, HashtagListener hashtagListener) {
			this.activity = activity;
			activity.tweetText.setPopupListener(popupListener);
			activity.tweetText.setHashListener(hashtagListener);
			activity.mentionsEnabled = activity.app.getAppSettings().isEnableAutocomplete();
			activity.hashtagsEnabled = activity.mentionsEnabled;
		}

		/**
		 * An '@' switches to mention suggestions only when they are enabled.
		 */
		@Override
		public void onAtDetected(String text) {
			if (activity.mentionsEnabled) {
				activity.setAutocompleteMode(AutocompleteMode.MENTION);
			}
		}
	}

	/** The field's '#': suggest the stored hashtags. */
	static class HashtagListener implements MyEditText.HashtagListener {
		private final SendTweet activity;

		HashtagListener(SendTweet activity) {
			this.activity = activity;
		}

		/**
		 * A '#' switches to hashtag suggestions only when they are enabled.
		 */
		@Override
		public void onHashDetected(String text) {
			if (activity.hashtagsEnabled) {
				activity.setAutocompleteMode(AutocompleteMode.HASHTAG);
			}
		}
	}

	/** The composer's hold on the field's suggestion popup. */
	static class PopupListener implements MyEditText.PopupListener {
		PopupListener(SendTweet activity) {
		}
	}

	/** A picked suggestion completes the word; then no more suggestions until the next '@' or '#'. */
	static class SuggestionItemClickListener implements android.widget.AdapterView.OnItemClickListener {
		private final SendTweet activity;

		SuggestionItemClickListener(SendTweet activity) {
			this.activity = activity;
		}

		/**
		 * After a pick the plain adapter takes over, so suggestions stop until the next trigger.
		 */
		@Override
		public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
			activity.setAutocompleteMode(AutocompleteMode.PLAIN);
		}
	}

	/** An emptied field is no reply any more. */
	static class ReplyResetListener implements MyEditText.ReplyResetListener {
		private final SendTweet activity;

		ReplyResetListener(SendTweet activity) {
			this.activity = activity;
		}

		/**
		 * -1 matches what an absent reply id reads as.
		 */
		@Override
		public void onReplyReset() {
			activity.hasReplyId = false;
			activity.replyStatusId = -1;
		}
	}

	/** The keyboard's Send key sends. */
	static class EditorActionSendListener implements TextView.OnEditorActionListener {
		private final SendTweet activity;

		EditorActionSendListener(SendTweet activity) {
			this.activity = activity;
		}

		/**
		 * Handles only the Send action and returns false for anything else.
		 */
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEND) {
				activity.send();
				return true;
			}
			return false;
		}
	}

	/** The keyboard's Send or Done key sends. */
	static class EditorActionDoneListener implements TextView.OnEditorActionListener {
		private final SendTweet activity;

		EditorActionDoneListener(SendTweet activity) {
			this.activity = activity;
		}

		/**
		 * setupEditor installs this listener last, so it is the one the field uses.
		 */
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEND
					|| actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
				activity.send();
				return true;
			}
			return false;
		}
	}

	/** The action bar's tweet button; with Buffer, a location is first asked about. */
	static class TweetClickListener implements View.OnClickListener {
		private final SendTweet activity;

		TweetClickListener(SendTweet activity) {
			this.activity = activity;
		}

		/**
		 * Buffer posts no location, so with the location on the user is asked first.
		 */
		@Override
		public void onClick(View v) {
			if (activity.useBuffer && activity.locationEnabled) {
				activity.showBufferLocationDialog(false, false);
			} else {
				activity.send();
			}
		}
	}

	/**
	 * Starts the camera plugin through takePhoto.
	 */
	static class TakePhotoClickListener implements View.OnClickListener {
		private final SendTweet activity;

		TakePhotoClickListener(SendTweet activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.takePhoto();
		}
	}

	/**
	 * Opens the image picker through pickImage.
	 */
	static class AttachPhotoClickListener implements View.OnClickListener {
		private final SendTweet activity;

		AttachPhotoClickListener(SendTweet activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.pickImage();
		}
	}

	/** A tapped thumbnail asks whether to remove the attachment. */
	static class AttachmentClickListener implements View.OnClickListener {
		private final SendTweet activity;

		AttachmentClickListener(SendTweet activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.confirmRemoveAttachment(v);
		}
	}

	/** Turns the location off, or on once the user agreed to geotagging. */
	static class AttachLocationClickListener implements View.OnClickListener {
		private final SendTweet activity;

		AttachLocationClickListener(SendTweet activity) {
			this.activity = activity;
		}

		/**
		 * Turning off also forgets the place, so the next enable looks places up again. The first
		 * enable needs the geotagging consent.
		 */
		@Override
		public void onClick(View v) {
			if (activity.locationEnabled) {
				activity.locationEnabled = false;
				activity.placeLoaded = false;
				activity.placeName = null;
				activity.updateLocationButtons();
			} else if (!activity.preferences.isGeotaggingConfirmed()) {
				activity.showGeotaggingDialog();
			} else {
				activity.locationEnabled = true;
				activity.updateLocationButtons();
			}
		}
	}

	/** The place label offers the other places found at the position. */
	static class LocationLabelClickListener implements View.OnClickListener {
		private final SendTweet activity;

		LocationLabelClickListener(SendTweet activity) {
			this.activity = activity;
		}

		/**
		 * With fewer than two places there is nothing to choose from, so the tap does nothing.
		 */
		@Override
		public void onClick(View v) {
			final List places = activity.placeFilters;
			if (places == null || places.size() < 2) {
				return;
			}
			CharSequence[] names = new CharSequence[places.size()];
			for (int i = 0; i < names.length; i++) {
				// Each place is listed by its toString, the same text the label shows.
				names[i] = String.valueOf(places.get(i));
			}
			new AlertDialog.Builder(activity).setTitle(R.string.dialogtitle_choose_place)
					.setItems(names, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(android.content.DialogInterface dialog, int which) {
							// The list holds Place objects, so the chosen entry is applied as a
							// place.
							activity.applyPlace((Place) places.get(which));
						}
					}).show();
		}
	}

	/** Shows the nearest place found at the position. */
	static class PlaceLoadListener implements com.jalrino.net.places.PlaceLoader.Listener {
		private final SendTweet activity;

		PlaceLoadListener(SendTweet activity) {
			this.activity = activity;
		}

		/**
		 * The results are kept even when the location was turned off meanwhile, so turning it on
		 * again reuses them.
		 */
		@Override
		public void onPlacesLoaded(com.bridavik.net.tasks.GetPlacesAsyncTask.GetPlacesResult result) {
			activity.placeLoaded = true;
			activity.placeFilters = result.lastPlacesSet;
			activity.savedLatitude = result.placesLastLatitude;
			activity.savedLongitude = result.placesLastLongitude;
			// The label changes only while the location is on, and shows the first place or "no
			// places".
			if (activity.locationEnabled) {
				activity.applyPlace(result.lastPlacesSet == null || result.lastPlacesSet.isEmpty() ? null
						: result.lastPlacesSet.get(0));
			}
		}

		/**
		 * A failed lookup shows "no places" while the location is on.
		 */
		@Override
		public void onPlacesFailed(Exception e) {
			UCLogger.e(LOG_TAG, "places failed", e);
			if (activity.locationEnabled) {
				activity.applyPlace(null);
			}
		}
	}

	/** The shortened text replaces the field's; when sending, the tweet goes on. */
	static class ShortenCallback implements com.jalrino.net.tasks.ShortenTask.Listener {
		private final SendTweet activity;
		private final boolean onSend;

		ShortenCallback(SendTweet activity, boolean onSend) {
			this.activity = activity;
			this.onSend = onSend;
		}

		/**
		 * The shortened text replaces the field and the cursor moves to its end; when sending, the
		 * tweet goes on with the link check skipped.
		 */
		@Override
		public void onShortened(String text) {
			activity.tweetText.setText(text);
			activity.tweetText.moveCursorToEnd();
			if (onSend) {
				activity.postTweet(true, false);
			}
		}

		@Override
		public void onShortenFailed(Exception e) {
			UCLogger.e(LOG_TAG, "shortening failed", e);
			Toast.makeText(activity, R.string.alert_shortening_failed, Toast.LENGTH_SHORT).show();
			// Even on failure the send goes on, with the links as typed.
			if (onSend) {
				activity.postTweet(true, false);
			}
		}
	}

	/** The long-tweet service's text replaces the field's and is tweeted. */
	static class TwitlongerListener implements TwitlongerTask.Listener {
		private final SendTweet activity;

		TwitlongerListener(SendTweet activity) {
			this.activity = activity;
		}

		/**
		 * The field is enabled again, the service's link kept, and the result posted with both
		 * checks skipped, so it is neither sent back to the service nor extended with the
		 * attachment text.
		 */
		@Override
		public void onShortened(String tweetText, String url) {
			activity.tweetText.setEnabled(true);
			activity.shortenedUrl = url;
			activity.tweetText.setText(tweetText);
			activity.postTweet(true, true);
		}

		/**
		 * A failure ends the send and shows the alert; the field keeps the long text.
		 */
		@Override
		public void onShortenFailed(Exception e) {
			activity.tweetText.setEnabled(true);
			activity.sending = false;
			activity.alertMessage = activity.getString(R.string.alert_twitlonger_failed);
			activity.removeDialog(DIALOG_ALERT);
			CrashAvoidanceHelper.showDialog(activity, DIALOG_ALERT);
		}
	}

	/** Watches the connection while the screen needs it. */
	static class NetworkListener implements NetworkTask.Listener {
		private final SendTweet activity;

		NetworkListener(SendTweet activity) {
			this.activity = activity;
		}

		/**
		 * No connection shows a message in the status line; a connection clears it.
		 */
		@Override
		public void onNetworkChanged(boolean available) {
			activity.statusIndicator.setText(available ? "" : activity.getString(R.string.info_no_connection));
		}
	}

	/** Lays out the location label before the top bar's buttons are measured again. */
	static class ActionBarPreMeasure implements CustomRelativeLayout.OnMeasureListener {
		private final SendTweet activity;

		ActionBarPreMeasure(SendTweet activity) {
			this.activity = activity;
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Only sets the label's maximum width here; the result is used after measuring.
			activity.measureLocationLabel(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/** Moves the buttons to the bottom bar when the top bar is too narrow for them. */
	static class ActionBarPostMeasure implements CustomRelativeLayout.OnMeasureListener {
		private final SendTweet activity;

		ActionBarPostMeasure(SendTweet activity) {
			this.activity = activity;
		}

		/**
		 * After measuring, the top or the bottom bar is chosen for the buttons.
		 */
		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			activity.applyLocationLayout(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/** Fits the title between the action bar's buttons once, after the first layout. */
	static class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private final SendTweet activity;

		LayoutChangeListener(SendTweet activity) {
			this.activity = activity;
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onGlobalLayout() {
			// The listener removes itself first, so it fits the title once per registration.
			if (activity.actionBarView != null) {
				activity.actionBarView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			activity.layoutActionBarHeader();
		}
	}

	/** Counts the attachments' characters once one is added. */
	static class LayoutRunnable implements Runnable {
		private final SendTweet activity;

		LayoutRunnable(SendTweet activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// The counter reserves the attachments' characters until postTweet appends them.
			activity.tweetText.reservedLength = activity.countAttachmentChars();
			activity.tweetText.updateCounter();
		}
	}

	/** Selects the part of the text the caller asked for (the names of a reply). */
	static class SelectionRunnable implements Runnable {
		private final SendTweet activity;
		private final int[] selection;

		SelectionRunnable(SendTweet activity, int[] selection) {
			this.activity = activity;
			this.selection = selection;
		}

		@Override
		public void run() {
			// Anything other than exactly a start and an end is ignored.
			if (selection != null && selection.length == 2) {
				activity.setTextSelection(selection[0], selection[1]);
			}
		}
	}

	/** Opens the keyboard for the field, unless a hardware keyboard is out. */
	static class DelayedKeyboardTask implements Runnable {
		private final SendTweet activity;

		DelayedKeyboardTask(SendTweet activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// The soft keyboard opens only while no hardware keyboard is out, the screen is not
			// finishing and the field exists.
			if (!activity.keyboardHidden && !activity.isFinishing() && activity.tweetText != null) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(activity.tweetText, 0);
			}
		}
	}

	/** Closes the Buffer hint after a while and gives the field the focus. */
	static class FocusRunnable implements Runnable {
		private final SendTweet activity;

		FocusRunnable(SendTweet activity) {
			this.activity = activity;
		}

		/**
		 * Runs 15 seconds after the hint appears; a hint already closed is left alone.
		 */
		@Override
		public void run() {
			if (activity.bufferHintDialog != null && activity.bufferHintDialog.isShowing()) {
				activity.bufferHintDialog.dismiss();
			}
			activity.tweetText.requestFocus();
		}
	}

	/** Back to the state before sending: no progress, no pending request. */
	static class ClearStateRunnable implements Runnable {
		private final SendTweet activity;

		ClearStateRunnable(SendTweet activity) {
			this.activity = activity;
		}

		/**
		 * Runs on the main thread after cancelPendingWork, so every view change happens on the UI
		 * thread.
		 */
		@Override
		public void run() {
			activity.sending = false;
			activity.pendingRequest = null;
			activity.showProgress(false);
			activity.statusIndicator.setText("");
			if (activity.uploadProgress != null) {
				activity.uploadProgress.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Forgets the connection watcher; stopNetworkTask posts this to the main thread.
	 */
	static class ClearNetworkRunnable implements Runnable {
		private final SendTweet activity;

		ClearNetworkRunnable(SendTweet activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.networkTask = null;
		}
	}

	/** Clears the status line a while after a message. */
	static class DelayedRunnable implements Runnable {
		private final SendTweet activity;

		DelayedRunnable(SendTweet activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.statusIndicator.setText("");
		}
	}

	/** Back on screen: the field has the focus and the counter is right; the Buffer hint may show. */
	static class ResumeRunnable implements Runnable {
		private final SendTweet activity;

		ResumeRunnable(SendTweet activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// A screen that is finishing, or one whose onCreate returned early, is left alone.
			if (activity.isFinishing() || activity.tweetText == null) {
				return;
			}
			activity.tweetText.requestFocus();
			activity.tweetText.updateCounter();
			activity.showBufferHint();
		}
	}

	/** Keeps the text of a tweet left unsent as a draft. */
	static class StopRunnable implements Runnable {
		private final SendTweet activity;
		private final String text;

		StopRunnable(SendTweet activity) {
			this.activity = activity;
			// Read on the creating thread; while sending it is null, so a tweet already on its way
			// is not saved as a draft.
			this.text = activity.sending || activity.tweetText == null ? null : activity.tweetText.getText().toString();
		}

		@Override
		public void run() {
			activity.draftText = text;
			// Preferences are null when onCreate returned early for lack of accounts, so nothing
			// is stored then.
			if (activity.preferences != null) {
				activity.preferences.setDraftText(text);
			}
		}
	}

	/** Deletes the files made for the attachments. */
	static class CleanupTask extends android.os.AsyncTask<MediaModel, Void, Void> {
		private final SendTweet activity;

		CleanupTask(SendTweet activity) {
			this.activity = activity;
		}

		/**
		 * Runs on a background thread, since it deletes files.
		 */
		@Override
		protected Void doInBackground(MediaModel... attachments) {
			for (MediaModel attachment : attachments) {
				// A ready attachment has also been cached, so its cache entry is removed too.
				activity.deleteAttachment(attachment, attachment.isReady());
			}
			return null;
		}
	}

	/** Tells the callback, off the main thread, that the attachment was dealt with. */
	static class CallbackRunnable implements Runnable {
		private final SendTweet activity;
		private final Handler.Callback callback;

		CallbackRunnable(SendTweet activity, Handler.Callback callback) {
			this.activity = activity;
			this.callback = callback;
		}

		@Override
		public void run() {
			if (callback != null) {
				// The message is handed to the callback directly, not sent through the handler.
				callback.handleMessage(android.os.Message.obtain(activity.handler));
			}
		}
	}

	// --- dialog buttons ---

	static class AlertOkListener implements android.content.DialogInterface.OnClickListener {
		AlertOkListener(SendTweet activity) {
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** Without an account there is nothing to do here. */
	static class ErrorOkListener implements android.content.DialogInterface.OnClickListener {
		private final SendTweet activity;

		ErrorOkListener(SendTweet activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.finish();
		}
	}

	/**
	 * Cancelling the no-account error closes the screen, just as OK does.
	 */
	static class ShortenOnCancelListener implements android.content.DialogInterface.OnCancelListener {
		private final SendTweet activity;

		ShortenOnCancelListener(SendTweet activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(android.content.DialogInterface dialog) {
			activity.finish();
		}
	}

	/** The failed tweet stays in the field to be sent again. */
	static class SendingOkListener implements android.content.DialogInterface.OnClickListener {
		SendingOkListener(SendTweet activity) {
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/**
	 * The tweet cannot go out as it is, so the send ends and the text stays to be edited.
	 */
	static class CantShortenOkListener implements android.content.DialogInterface.OnClickListener {
		private final SendTweet activity;

		CantShortenOkListener(SendTweet activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.sending = false;
			dialog.dismiss();
		}
	}

	static class DmCantSendOkListener implements android.content.DialogInterface.OnClickListener {
		DmCantSendOkListener(SendTweet activity) {
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/**
	 * Discards the text and attachments and closes the screen.
	 */
	static class ConfirmDiscardPositiveListener implements android.content.DialogInterface.OnClickListener {
		private final SendTweet activity;

		ConfirmDiscardPositiveListener(SendTweet activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// Emptied first so the draft saved in onStop is empty.
			activity.tweetText.setText("");
			activity.cancelPendingWork();
			activity.finish();
		}
	}

	static class ConfirmDiscardNegativeListener implements android.content.DialogInterface.OnClickListener {
		ConfirmDiscardNegativeListener(SendTweet activity) {
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** Buffer posts no location: the tweet goes without it. */
	static class BufferLocationPositiveListener implements android.content.DialogInterface.OnClickListener {
		private final SendTweet activity;
		private final boolean skipUrlCheck;
		private final boolean skipLengthCheck;

		BufferLocationPositiveListener(SendTweet activity, boolean skipUrlCheck, boolean skipLengthCheck) {
			this.activity = activity;
			this.skipUrlCheck = skipUrlCheck;
			this.skipLengthCheck = skipLengthCheck;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// The location is turned off and redrawn before posting, so no coordinates go with the
			// tweet.
			activity.locationEnabled = false;
			activity.placeName = null;
			activity.updateLocationButtons();
			activity.sending = true;
			activity.postTweet(skipUrlCheck, skipLengthCheck);
		}
	}

	/**
	 * Cancelling ends the send; the location stays on.
	 */
	static class BufferLocationNegativeListener implements android.content.DialogInterface.OnClickListener {
		private final SendTweet activity;

		BufferLocationNegativeListener(SendTweet activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.sending = false;
		}
	}

	/** The user agreed to geotagging: the location is attached from now on. */
	static class GeotagPositiveListener implements android.content.DialogInterface.OnClickListener {
		private final SendTweet activity;

		GeotagPositiveListener(SendTweet activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.preferences.setGeotaggingConfirmed(true);
			activity.locationEnabled = true;
			activity.updateLocationButtons();
		}
	}

	/**
	 * Unchecking stops the protected-account warning from showing in future.
	 */
	static class ProtectedCheckChangedListener implements android.widget.CompoundButton.OnCheckedChangeListener {
		private final SendTweet activity;

		ProtectedCheckChangedListener(SendTweet activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
			activity.preferences.setProtectedWarningEnabled(isChecked);
		}
	}

	/** Post anyway. */
	static class ProtectedPositiveListener implements android.content.DialogInterface.OnClickListener {
		private final SendTweet activity;
		private final int dialogId;

		ProtectedPositiveListener(SendTweet activity, int dialogId) {
			this.activity = activity;
			this.dialogId = dialogId;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// Removed so the dialog is built anew, with its checkbox checked, the next time.
			activity.removeDialog(dialogId);
			activity.send();
		}
	}

	/**
	 * Cancel ends the send.
	 */
	static class ProtectedNegativeListener implements android.content.DialogInterface.OnClickListener {
		private final SendTweet activity;

		ProtectedNegativeListener(SendTweet activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.sending = false;
		}
	}

	/**
	 * Confirms the removal of the attachment whose thumbnail was tapped.
	 */
	static class RemoveAttachmentPositiveListener implements android.content.DialogInterface.OnClickListener {
		private final SendTweet activity;
		private final View view;

		RemoveAttachmentPositiveListener(SendTweet activity, View view) {
			this.activity = activity;
			this.view = view;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.removeAttachment(view);
		}
	}

	/** Shorten the links, then send. */
	static class ShortenLinksPositiveListener implements android.content.DialogInterface.OnClickListener {
		private final SendTweet activity;

		ShortenLinksPositiveListener(SendTweet activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.shortenUrls(true);
		}
	}

	/** Send with the links as they are. */
	static class ShortenLinksNegativeListener implements android.content.DialogInterface.OnClickListener {
		private final SendTweet activity;

		ShortenLinksNegativeListener(SendTweet activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// The links go as typed, with the link check skipped so the question does not come
			// back.
			activity.postTweet(true, false);
		}
	}

	/** Post the protected account's long text through the long-tweet service all the same. */
	static class ShortenProtectedPositiveListener implements android.content.DialogInterface.OnClickListener {
		private final SendTweet activity;

		ShortenProtectedPositiveListener(SendTweet activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// Sends the long text to the long-tweet service after the user agreed.
			activity.shortenTweet();
		}
	}

	/**
	 * Cancel ends the send; the text stays as it is.
	 */
	static class ShortenProtectedNegativeListener implements android.content.DialogInterface.OnClickListener {
		private final SendTweet activity;

		ShortenProtectedNegativeListener(SendTweet activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.sending = false;
		}
	}

	/** Use the long-tweet service this once. */
	static class TwitlongerPositiveListener implements android.content.DialogInterface.OnClickListener {
		private final SendTweet activity;

		TwitlongerPositiveListener(SendTweet activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// Removed so the preview is built from the current text next time.
			activity.removeDialog(DIALOG_TWITLONGER);
			activity.shortenTweet();
		}
	}

	/** Always use the long-tweet service for long texts. */
	static class TwitlongerNeutralListener implements android.content.DialogInterface.OnClickListener {
		private final SendTweet activity;

		TwitlongerNeutralListener(SendTweet activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.removeDialog(DIALOG_TWITLONGER);
			// Saving "always" makes later long tweets go to the service without this dialog.
			activity.preferences.setAutoShortenEnabled(true);
			activity.shortenTweet();
		}
	}

	/** Cancel: the text stays, to be cut by the user. */
	static class TwitlongerNegativeListener implements android.content.DialogInterface.OnClickListener {
		private final SendTweet activity;

		TwitlongerNegativeListener(SendTweet activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// The dialog is removed and the send ends, so the user can cut the text.
			activity.removeDialog(DIALOG_TWITLONGER);
			activity.sending = false;
		}
	}

	/** Stops the uploads. */
	static class UploadCancelButtonListener implements android.content.DialogInterface.OnClickListener {
		private final SendTweet activity;

		UploadCancelButtonListener(SendTweet activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// Stops the uploads, and sendCancelled keeps the tweet from being posted once they
			// end.
			activity.sendCancelled = true;
			activity.cancelPendingWork();
		}
	}

	/**
	 * Cancelling the upload dialog with Back stops the uploads like its cancel button.
	 */
	static class UploadCancelListener implements android.content.DialogInterface.OnCancelListener {
		private final SendTweet activity;

		UploadCancelListener(SendTweet activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(android.content.DialogInterface dialog) {
			activity.sendCancelled = true;
			activity.cancelPendingWork();
		}
	}
}
