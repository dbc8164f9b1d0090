/*
 * Shows one direct-message conversation with another user and lets the active account reply with
 * text plus an optional single photo or video attachment. The conversation partner's id comes from
 * the arguments bundle, or else from the follower table or the latest stored message by screen
 * name. The thread is drawn from the local database first, then refreshed from the network in a
 * background task. Sending, refreshing and deleting all run as AsyncTasks that share the isLoading
 * flag, which blocks some overlapping work. Attachments come back through the ChoosePhoto
 * callbacks and are kept in attachedMedia, with a preview view in the attachments holder.
 */
package com.bridavik.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.creativesdk.aviary.AdobeImageIntent;
import com.bridavik.BridavikCustomization;
import com.bridavik.R;
import com.bridavik.SingleDirectMessageActivity;
import com.jalrino.activity.PluginVideoRecorder;
import com.jalrino.activity.SendTweet;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.dialog.AutoCompleteDialog;
import com.bridavik.dialog.DialogFactory;
import com.bridavik.dialog.DirectMessageDialog;
import com.bridavik.fragments.base.BaseTimelineFragment;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.NotificationHelper;
import com.bridavik.helper.PermissionHelper;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.helper.UIHelper;
import com.bridavik.model.NetworkException;
import com.jalrino.model.twitter.DirectMessage;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.model.twitter.User;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.AnalyticsHelper;
import com.bridavik.net.api.UberCoreAPI;
import com.bridavik.net.api.image.PhotoProvider;
import com.bridavik.net.api.video.NativeVideo;
import com.bridavik.ui.ChoosePhoto;
import com.bridavik.ui.adapter.MessageAdapter;
import com.jalrino.ui.widgets.MyEditText;
import android.os.AsyncTask;
import com.solronex.helper.MediaContentHelper;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ChoosePhoto calls back into this fragment through the attachment interface: addImage, addVideo,
 * addImageForUpload and addMediaForUpload all lead to a preview in attachmentsHolder.
 */
public class SingleDirectMessageFragment extends BaseTimelineFragment implements ChoosePhoto.AttachmentInterface {

	private static final String TAG = "SingleDirectMessageFragment";

	/**
	 * Argument keys read by handleIntentData; the id may be missing or not positive, and then it
	 * is resolved from the screen name.
	 */
	public static final String EXTRA_CONVERSATION_USER_SCREEN_NAME = "EXTRA_CONVERSATION_USER_SCREEN_NAME";
	public static final String EXTRA_CONVERSATION_USER_ID = "EXTRA_CONVERSATION_USER_ID";

	/**
	 * Action of the receiver that is registered in onResume and unregistered in onPause.
	 */
	public static final String NEW_MESSAGE_RECEIVED = "NEW_MESSAGE_RECEIVED";

	private static final int REFRESH_MENU_ID = 61;


	/**
	 * Item id of the delete-all entry added in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	private static final int DELETE_ALL_DM = 11;

	/**
	 * Upper bound on message length: sendTweet refuses longer text, and the input's counter is
	 * configured with it.
	 */
	public static final int DM_CHARS_LIMIT = 10000;
	
	/**
	 * Raw list holding the thread loaded by showContent; deleteAllDirectMessages walks it on a
	 * background thread.
	 */
	List messages = new ArrayList<>();

	private LinearLayout attachmentsHolder;
	
	String conversationScreenName;
	/**
	 * Zero means the partner is still unknown, and showContent then draws nothing.
	 */
	long conversationUserId;
	
	User recipientUser;
	MessageAdapter messageAdapter;
	
	MyEditText messageInput;
	
	/**
	 * Created in onCreateView on the main thread, so background code can post UI work to it; it is
	 * also passed to the upload provider.
	 */
	private Handler handler;
	TextView charCounterView;

	/**
	 * Origin URIs of picked media; any entry in the video set makes editImage do nothing.
	 */
	Set<String> addedImageUris = new HashSet<>();
	Set<String> addedVideoUris = new HashSet<>();

	/**
	 * File paths of selected media, added in handleMediaSelection and removed again in
	 * deleteAttachment.
	 */
	private ArrayList<String> filePaths = new ArrayList<String>();
	/**
	 * When true, finishActivity closes the host activity a few seconds after a successful send.
	 */
	private boolean closeAfterSend = false;

	ImageButton takePhotoButton;

	ImageButton attachVideoButton;

	/**
	 * The single pending attachment; null means a text-only message. While it is set, the photo
	 * and video buttons are hidden.
	 */
	SendTweet.MediaModel attachedMedia = null;

	/**
	 * Called from onDestroyView.
	 */
	private OnDissmissListener onDissmissListener;

	/** True while a refresh, send or delete runs. */
	boolean isLoading;

	/**
	 * The options menu is enabled so the delete-all item is shown. The instance is not retained,
	 * so onCreate reads the arguments again each time the fragment is created.
	 */
	public SingleDirectMessageFragment() {
		super();
		setHasOptionsMenu(true);
		setRetainInstance(false);
	}

	/**
	 * The listener is kept only in a field, not in the arguments bundle.
	 */
	public static SingleDirectMessageFragment newInstance(Bundle conversation_data, OnDissmissListener listener ) {
		SingleDirectMessageFragment messageFragment = new SingleDirectMessageFragment();
		messageFragment.setOnDissmissListener(listener);
		messageFragment.setArguments(conversation_data);
		return messageFragment;
	}

	public static SingleDirectMessageFragment newInstance(Bundle conversation_data) {
		SingleDirectMessageFragment messageFragment = new SingleDirectMessageFragment();
		messageFragment.setArguments(conversation_data);
		return messageFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before any view exists, so conversationUserId is resolved before onResume calls
		// showContent.
		handleIntentData(getArguments());
	}

	public void setOnDissmissListener(OnDissmissListener onDissmissListener) {
		this.onDissmissListener = onDissmissListener;
	}

	/**
	 * Resolves the partner in up to three steps, and a null bundle leaves the fields unchanged.
	 * Example: a bundle with only the screen name gives getLong a result of 0, so the follower
	 * table is tried. If no follower is found the id stays 0, and the latest stored message with
	 * that screen name supplies getOtherPartyId. If both lookups fail, the id stays 0.
	 */
	private void handleIntentData(Bundle bundle) {
		if (bundle != null) {

			conversationScreenName = bundle.getString(EXTRA_CONVERSATION_USER_SCREEN_NAME);
			conversationUserId = bundle.getLong(EXTRA_CONVERSATION_USER_ID);

			// getLong returns 0 for a missing key, so a missing id also takes this branch.
			if (conversationUserId <= 0) {
				User user = TwitterApiPlus.getInstance().DBgetFollower(conversationScreenName);
				if (user != null) {
					conversationUserId = user.getId();
				} else {
					// Negative ids are set to 0 so the screen-name lookup below still runs.
					conversationUserId = 0;
				}
			}

			// if it still not determined try to find by screen name
			if (conversationUserId == 0 && !TextUtils.isEmpty(conversationScreenName)) {
				DirectMessage message = api.getDirectMessage(conversationScreenName);
				if (message != null) {
					conversationUserId = message.getOtherPartyId();
				}
			}
		}
	}

	@Override
	public void onResume() {
		// The stored thread is drawn at once, the receiver is registered, and then the network
		// refresh runs; its result redraws the list later in onPostExecute.
		super.onResume();
		showContent();

		if (getActivity() != null) {
			// Registered on the activity as a global receiver with an IntentFilter, and always
			// paired with unregisterReceiver in onPause.
			getActivity().registerReceiver(newMessageBroadcastReceiver, new IntentFilter(NEW_MESSAGE_RECEIVED));
		}

		refreshIfNetworkAllowed();

		// messageInput is assigned in onCreateView, which has always run by the time the fragment
		// resumes.
		messageInput.requestFocus();
	}

	/**
	 * The skip flag is checked in two places, the host activity's intent and this fragment's
	 * arguments; either one being true skips the network call, and the list keeps only the
	 * database content.
	 */
	protected void refreshIfNetworkAllowed() {
		Intent intent = getActivity().getIntent();
		Bundle bundle = getArguments();
		Boolean skip = bundle != null ? bundle.getBoolean("EXTRA_NETWORK_UPDATE_CAN_BE_SKIPPED", false) : false;

		// skip if network update not needed
		if ((intent != null && intent.getBooleanExtra("EXTRA_NETWORK_UPDATE_CAN_BE_SKIPPED", false)) || skip) {
			UCLogger.i(TAG, "Network update skipped for this direct message");
		} else {
			updateContent();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDestroyView() {
		// The listener is told before the base class tears down the view.
		if (onDissmissListener != null) {
			onDissmissListener.onDismiss();
		}

		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (getActivity() != null) {
			getActivity().unregisterReceiver(newMessageBroadcastReceiver);
		}
	}

	/**
	 * Both choices lead to a picker. Recording uses the activity's startActivityForResult with
	 * code 84, so that result goes to the host activity's onActivityResult and not through the
	 * fragment's request-code routing. The gallery choice goes through ChoosePhoto with this
	 * fragment as the callback.
	 */
	private void showVideoDialog() {
		String[] items = {
				getString(R.string.dialog_picker_record),
				getString(R.string.dialog_picker_gallery)
		};

		DialogFactory.createChoiceDialog(getActivity(), "", items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					Intent intent = new Intent(SingleDirectMessageFragment.this.getActivity(), PluginVideoRecorder.class);
					SingleDirectMessageFragment.this.getActivity().startActivityForResult(intent, 84);

					break;
				case 1:
					ChoosePhoto.chooseVideo(getActivity(), SingleDirectMessageFragment.this);
					break;
				}
			}
		}, null).show();
	}

	/**
	 * Both the camera and gallery choices pass this fragment to ChoosePhoto, which reports the
	 * chosen image back through addImage.
	 */
	private void showPhotoDialog() {
		String[] items = {
				getString(R.string.dialog_picker_take_photo),
				getString(R.string.dialog_picker_gallery)
		};

		DialogFactory.createChoiceDialog(getActivity(), "", items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					ChoosePhoto.takePhoto(getActivity(), SingleDirectMessageFragment.this);
					break;
				case 1:
					ChoosePhoto.choosePhoto(getActivity(), SingleDirectMessageFragment.this);
					break;
				}
			}
		}, null).show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base class's list view, a FrameLayout, is placed inside the inflated conversation
		// layout instead of being returned directly.
		FrameLayout superView = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);
		RelativeLayout content = (RelativeLayout) inflater.inflate(R.layout.fragment_directmessage_fragment, null);
		
		View brl = content.findViewById(R.id.bottom_controls_holder);
		brl.setBackgroundDrawable(ThemeHelper.getBottomBarDrawable(prefs.getThemeName(), getActivity()));
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The ABOVE rule keeps the message list from covering the bottom input bar.
		lp.addRule(RelativeLayout.ABOVE, R.id.bottom_controls_holder);
		
		content.addView(superView, lp);
		takePhotoButton = (ImageButton) content.findViewById(R.id.bottom_take_photo);
		attachVideoButton = (ImageButton) content.findViewById(R.id.bottom_attach_video);

		ThemeHelper.applyIcon(takePhotoButton, ThemeHelper.getAdditionalThemeParameters().getTakePhotoDrawable());
		ThemeHelper.applyIcon(attachVideoButton, ThemeHelper.getAdditionalThemeParameters().getAttachVideoDrawable());


		takePhotoButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				// When a GIF is attached, the photo picker is refused with a toast.
				if(attachedMedia != null && attachedMedia.isGif()) {
					String text = getString(R.string.alert_only_one_animated_entity);
					Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
					return;
				}
				// Without storage permission, the request uses code 214 for photos and 213 for
				// videos; onRequestPermissionsResult maps these codes back to the matching dialog.
				if (ChoosePhoto.checkPermissions(getActivity(), SingleDirectMessageFragment.this, false)) {
					showPhotoDialog();
				} else {
					ChoosePhoto.askForPermissions(getActivity(), SingleDirectMessageFragment.this, 214);
				}
			}
		});

		attachVideoButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				if (ChoosePhoto.checkPermissions(getActivity(), SingleDirectMessageFragment.this, false)) {
					showVideoDialog();
				} else {
					ChoosePhoto.askForPermissions(getActivity(), SingleDirectMessageFragment.this, 213);
				}
			}
		});

		attachmentsHolder = (LinearLayout) content.findViewById(R.id.attachments_holder);
		
		messageInput = (MyEditText) content.findViewById(R.id.updateText);
		// This handler belongs to the main thread, because onCreateView runs there.
		handler = new Handler();
		messageInput.setTextColor(ThemeHelper.getAdditionalThemeParameters().getEditTextColor());
		messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {     
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's send action does the same as the send button; any other action
				// returns false, so the default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendTweet(AccountManager.getInstance().getActiveAccount());
					return true;
				}
				return false;
			}
		});

		// The counter view and the length limit let the input show the remaining characters
		// against DM_CHARS_LIMIT.
		messageInput.setCounterView(charCounterView);
		messageInput.setAllowedLength(DM_CHARS_LIMIT);

		if(prefs.isEnableAutocomplete()) {
			// Pressing the @ key opens a user picker; the chosen name is stripped of any @ and
			// inserted in one of three ways.
			messageInput.setATKeyListener(new MyEditText.OnATButtonListener() {
				@Override
				public void buttonPress(String word) {
					AutoCompleteDialog mAutoCompleteDialog = new AutoCompleteDialog(getActivity()) {
						@Override
						public void onUserSelect(String name) {
							// Text longer than one character that ends in @ gets the bare name
							// appended, e.g. "hi @" plus "bob" gives "hi @bob ". A lone "@" gets
							// the name added through addTweetText. Any other text gets "@bob "
							// inserted at the cursor.
							if(SingleDirectMessageFragment.this.messageInput.getText().length() > 1 && SingleDirectMessageFragment.this.messageInput.getText().subSequence(SingleDirectMessageFragment.this.messageInput.getText().length() - 1, SingleDirectMessageFragment.this.messageInput.getText().length()).toString().equals("@")) {
								SingleDirectMessageFragment.this.messageInput.setText(SingleDirectMessageFragment.this.messageInput.getText() + name.replace("@", "") + " ");
								SingleDirectMessageFragment.this.messageInput.moveCursorToEnd();
							} else if(SingleDirectMessageFragment.this.messageInput.getText().length() != 0 && SingleDirectMessageFragment.this.messageInput.getText().subSequence(SingleDirectMessageFragment.this.messageInput.getText().length() - 1, SingleDirectMessageFragment.this.messageInput.getText().length()).toString().equals("@")) {
								UIHelper.addTweetText(SingleDirectMessageFragment.this.messageInput, name.replace("@", "") + " ");
							} else {
								UIHelper.insertTweetText(SingleDirectMessageFragment.this.messageInput, "@" + name.replace("@", "") + " ", SingleDirectMessageFragment.this.messageInput.getSelectionStart());
							}
						}
					};
					// For text longer than one character, the dialog is seeded with the last
					// character.
					if(SingleDirectMessageFragment.this.messageInput.getText().length() > 1) {
						mAutoCompleteDialog.setText(SingleDirectMessageFragment.this.messageInput.getText().subSequence(SingleDirectMessageFragment.this.messageInput.getText().length() - 1, SingleDirectMessageFragment.this.messageInput.getText().length()).toString());
					}
					mAutoCompleteDialog.show();
				}
			});
		}
		
		ImageButton button = (ImageButton) content.findViewById(R.id.update);
		button.setImageDrawable(ThemeHelper.getAdditionalThemeParameters().getSendDrawable());
		button.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(android.view.View view) {
				sendTweet(AccountManager.getInstance().getActiveAccount());
			}
		});
		return content;
	}
	
	@Override
	protected void showContent() {
		if (conversationUserId != 0) {
			messages = api.DBgetDirectMessagesThread(AccountManager.getInstance().getActiveAccount(), conversationUserId);
			messageAdapter.setTweets(messages, -1);
			getListView().setSelection(messages.size() - 1);

			onContentShown();
		}
	}

	/**
	 * Unread counters are refreshed only when there was an unread DM count and the preference
	 * reset reports success, so a conversation with nothing unread skips the counter update.
	 */
	protected void onContentShown() {

		if (getActivity() == null) {
			return;
		}

		int dmCount = BridavikPreferences.getDirectCount(getActivity());
		if (dmCount > 0 && prefs.resetDirectMessageCount(getActivity())) {
			updateUnreadCounters();
		}
	}

	@Override
	protected void applyTheme() {
		super.applyTheme();
	}

	@Override
	public void updateContent() {
		showProgressBar();
		updateContentOnTop();
	}

	/**
	 * isLoading is set in onPreExecute and cleared in onPostExecute, both on the main thread, so a
	 * second refresh started while one is running only logs and returns.
	 */
	public void updateContentOnTop() {
		if (isLoading) {
			UCLogger.i(TAG, "::updateInbox Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
			return;
		}
		
		new AsyncTask () {
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				isLoading = true;
			}

			@Override
			protected Object doInBackground(Object... params) {
				// execute() passes no parameters, so the copy is an empty Void array; the
				// background step returns a TwitterException or null as its Object result.
				return fetchDirectMessages(java.util.Arrays.copyOf(params, params.length, Void[].class));
			}
			
			@Override
			protected void onPostExecute(Object result) {
				handleUpdateResult((Exception) result);
			}
			
			// The list is redrawn only on success, but the pull-to-refresh spinner is always
			// stopped.
			protected void handleUpdateResult(Exception error) {
				super.onPostExecute(error);
				hideProgressBar();
				isLoading = false;
				
				if (error == null) {
					showContent();
				}
				
				getPullToRefreshListView().onRefreshComplete();
			}
			
			protected Exception fetchDirectMessages(Void... params) {
				try {
					// Only messages newer than the last recorded check time are fetched for the
					// active account, and only TwitterException is caught here.
					long lastKnownTime = app.getPrefs().getLastDirectMessageCheck(app.getCachedApi().getDB());
					api.UpdateDirectMessagesForAccount(AccountManager.getInstance().getActiveAccount(), lastKnownTime, app.getCachedApi().getLatestDbForAccount(AccountManager.getInstance().getActiveAccount()));
					
				} catch (TwitterException e) {
					e.printStackTrace();
					
					if (getActivity() != null) {
						// The error is reported only while the fragment is attached, because
						// broadcastError needs the activity.
						NetworkManager.broadcastError(SingleDirectMessageFragment.this, e, getActivity());
					}
					
					return e;
				}
				
				return null;
			}
		}.execute();
	}
	
	/**
	 * Switches the conversation without a network call: the new bundle is resolved and the thread
	 * is redrawn from the database. A fragment that is not visible ignores the call.
	 */
	public void updateContent(Bundle conversation_data)
	{
		if (isVisible() == false)
			return;
		
		handleIntentData(conversation_data);
		
		showContent();
	}
	
	@Override
	protected void createListAdapter() {
		// The adapter starts with the initial empty list; showContent later replaces messages with
		// a new list and passes it in through setTweets.
		messageAdapter = new MessageAdapter(getActivity(), messages);
		messageAdapter.setmImageFetcher(imageFetcher);
		setListAdapter(messageAdapter);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(0, DELETE_ALL_DM, 1, CrashAvoidanceHelper.getText(this, R.string.menu_delete_allhreads))
		.setIcon(R.drawable.ic_content_discard_enabled_light);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		switch (id) {
		case REFRESH_MENU_ID:
			updateContent();
			return true;
		case DELETE_ALL_DM:
			deleteAllDirectMessages();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Deletes every message in the loaded thread, first on the server and then locally. If an
	 * exception occurs, the loop stops and messages already handled stay deleted in both places.
	 * On success, a SingleDirectMessageActivity host is finished; any other host gets a local
	 * "timelines.refresh" broadcast so that other lists reload.
	 */
	public void deleteAllDirectMessages() {
		new AsyncTask() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				isLoading = true;
				showProgressBar();
			}

			@Override
			protected Object doInBackground(Object... params) {
				return deleteMessages(java.util.Arrays.copyOf(params, params.length, Void[].class));
			}

			@Override
			protected void onPostExecute(Object result) {
				handleDeleteResult((Exception)result);
			}

			protected void handleDeleteResult(Exception error) {
				super.onPostExecute(error);
				hideProgressBar();
				isLoading = false;

				if (error == null) {
					showContent();
					updateUnreadCounters();
					Activity host = getActivity();
					if (host != null && host instanceof SingleDirectMessageActivity) {
						UCLogger.d(TAG, "Shown as new window, close activity");
						host.finish();
					} else {
						UCLogger.d(TAG, "Shown as preview, no need to close activity. But update broadcast needed!");

						LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
						Intent intent = new Intent("timelines.refresh");
						manager.sendBroadcast(intent);
					}
				}
			}

			protected Exception deleteMessages(Void... params) {
				try {
					for (DirectMessage msg : (List<DirectMessage>)messages) {
						// The server delete comes before the local delete, so a failing server
						// call leaves that message in the database.
						api.getTwitterApi().destroyDirectMessage(msg.getMessageId());
						api.deleteMessage(msg.getMessageId());
					}

					prefs.resetDirectMessageCount(getActivity());

				} catch (TwitterException e) {
					e.printStackTrace();
					return e;
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Checks run in this order: length, keyboard hide, isLoading, recipient, empty content.
	 * Example: 10001 characters opens the too-long dialog and nothing is sent. Empty text with an
	 * attachment passes, and only empty text with no attachment is rejected.
	 */
	public void sendTweet(final TwitterAccount account) {
		
		if(messageInput.getText().toString().length() > DM_CHARS_LIMIT) {
			DialogFactory.createMsgTooLongDialog(getActivity()).show();
			return;
		}

		// hide keyboard
		hideKeyboard(messageInput);

		if(isLoading){ 
			UCLogger.i(TAG, "::sendTweet  -Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
			this.showError(CrashAvoidanceHelper.getString(this, R.string.general_sending_please_wait));
			return;
		}
		
		// Holds the request fields; it is passed through execute, which is why doInBackground
		// copies the parameters into a SendMessageRequest array.
		class SendMessageRequest {
			long recipientId;
			String recipientScreenName;
			String text;
			SendTweet.MediaModel media;
		}
		
		final SendMessageRequest message = new SendMessageRequest();
		
		// Fallback for an unresolved partner: only the follower table is consulted, and the result
		// is not stored back into conversationUserId.
		if (conversationUserId <= 0) {
			User user = TwitterApiPlus.getInstance().DBgetFollower(conversationScreenName);
			if (user != null) {
				message.recipientId = user.getId();
			} else {
				this.showError(CrashAvoidanceHelper.getString(this, R.string.dm_message_unknown_user));
				return;
			}
		} else {
			message.recipientId = conversationUserId;
		}


		if (recipientUser != null) {
			message.recipientScreenName = recipientUser.screenName;
		}
		
		message.text = this.messageInput.getText().toString();
		
		if (TextUtils.isEmpty(message.text) && attachedMedia == null) {
			this.showError(CrashAvoidanceHelper.getString(this, R.string.dm_message_empty_msg_text));
			return;
		}
		
		UCLogger.i(TAG, "::sendTweet User selected: " + message.recipientId);
		
		new AsyncTask() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showProgressBar();
				isLoading = true;
			}

			@Override
			protected Object doInBackground(Object... params) {
				return sendMessage(java.util.Arrays.copyOf(params, params.length, SendMessageRequest[].class));
			}

			@Override
			protected void onPostExecute(Object result) {
				handleSendResult((Exception)result);
			}

			// On success the input and attachment are cleared, a toast is shown, the thread is
			// redrawn and the close timer may start. On failure a generic sending error is shown,
			// so the text stays for another try.
			protected void handleSendResult(Exception error) {
				super.onPostExecute(error);
				isLoading = false;
				hideProgressBar();

				if (error == null) {
					messageInput.setText("");
					clearAttachment();
					CrashAvoidanceHelper.showToast(getActivity(), CrashAvoidanceHelper.getText(SingleDirectMessageFragment.this, R.string.info_direct_sent).toString());
					showContent();
					finishActivity();
				} else {
					showError(CrashAvoidanceHelper.getText(SingleDirectMessageFragment.this, R.string.dm_message_sending_failed).toString());
				}
			}

			// Runs off the main thread. The API is pointed at the sending account, any attachment
			// is uploaded to get a URL, and the DM is sent with the text and that URL. The
			// returned message is stored as outbox, hashtags are recorded and an analytics event
			// is logged. Any exception is caught, handed to handleSendDMErrors and returned.
			protected Exception sendMessage(SendMessageRequest... params) {
				try {
					api.getTwitterApi().setAccount(account);

					String uploadedUrl = null;
					if (attachedMedia != null) {
						// Videos use the native video provider. Images use either the account's
						// own provider or the global preference, depending on the customization
						// flag. The image-quality preference applies only when no filter was
						// applied (getAppliedFilter() == 0); otherwise 0 is passed.
						PhotoProvider provider = attachedMedia.isVideo() ? NativeVideo.getInstance(account, "native_video", 100, true) :
								PhotoProvider.getInstance(account, (BridavikCustomization.INDIVIDUAL_PHOTO_UPLOAD_PREFERENCE) ? account.getImageProvider() : prefs.getImageProvider(), attachedMedia.getAppliedFilter() == 0 ? app.getPrefs().getImageQuality() : 0, true);

								// The upload listener's callbacks are empty, and the URL is taken
								// from uploadPhoto's return value.
								uploadedUrl = provider.uploadPhoto(account, ChoosePhoto.getMediaFileName(attachedMedia), getActivity(), prefs, handler, params[0].text, app.getCachedApi().getTwitterApi().getSignatureHeadersMap(account), new PhotoProvider.OnPhotoUploadListener() {
									@Override
									public void onPhotoUploadComplete(String url) {
									}

									@Override
									public void onProgress(int progress) {
									}

									@Override
									public void onError(String message, Exception e) {
									}
								}, false, 0, 0, "", -1);
					}

					DirectMessage newMsg = api.getTwitterApi().sendDirectMessage(account, params[0].recipientId, params[0].text, uploadedUrl);
					// Marking the message as outbox before inserting it lets the stored thread
					// show it as sent by this account.
					newMsg.outbox = true;
					api.insertMessage(newMsg, 1);
					api.parseAndInsertHashTags(messageInput.getText().toString());
					AnalyticsHelper.getInstance().event("DM", null);

				} catch (Exception e) {
					UCLogger.i(TAG, "::sendTweet DM messag failed reason: " + e.getMessage() + " Exception:  " + e);
					e.printStackTrace();

					handleSendDMErrors(e, params[0].recipientScreenName);

					return e;
				}
				return null;
			}
		}.execute(message);
	}

	public void hideSoftKeyboard()
	{
		if(messageInput != null)
		{
			hideKeyboard(messageInput);
		}
	}

	/**
	 * Removes the first view in the holder; when the holder is empty the view is null and
	 * deleteAttachment returns at once.
	 */
	private void clearAttachment() {
		android.view.View attachmentView = attachmentsHolder.getChildAt(0);
		deleteAttachment(attachmentView);
	}

	/**
	 * Finishes the host only when closeAfterSend is set, after 3000 ms, and only if the fragment
	 * is still attached then.
	 */
	private void finishActivity() {
		if (closeAfterSend) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (getActivity() != null) {
						getActivity().finish();
					}
				}
			}, 3000L);
		}
	}

	public void setCloseAfterSendFlag(boolean shouldClose) {
		closeAfterSend = shouldClose;
	}

	/**
	 * Runs on the background thread. A TwitterException with reason 14 while the network is up
	 * gets a dialog posted to the main thread, and isLoading is cleared there. Other
	 * TwitterExceptions produce nothing here, leaving only the generic message from
	 * handleSendResult. Non-Twitter exceptions are broadcast while attached.
	 */
	private void handleSendDMErrors(Exception ex, String screenName) {
		if (ex instanceof TwitterException) {

			if (NetworkManager.getInstance().isNetworkAvailable() && ((TwitterException) ex).getReason() == 14) {
				final String str = CrashAvoidanceHelper.getString(this, R.string.dm_message_cantsend1) + " " + screenName + " " + CrashAvoidanceHelper.getString(this, R.string.dm_message_cantsend2);
				handler.post(new Runnable() {
					@Override
					public void run() {
						showErrorDialog(str);
					}
				});
				isLoading = false;
			}

		} else if (getActivity() != null) {
			NetworkManager.broadcastError(this, ex, getActivity());
		}
	}

	/**
	 * Skipped when the application is already in an error state; otherwise the text is wrapped in
	 * a NetworkException and broadcast like a network error.
	 */
	private void showError(String alert_text){
		if (!UberCoreAPI.checkApplicationStatusIsError(getActivity()))
		{
			NetworkManager.broadcastError(SingleDirectMessageFragment.this, new NetworkException(alert_text), getActivity());
		}
	}


	/**
	 * Returns without effect when detached, because AlertDialog.Builder needs the activity.
	 */
	public void showErrorDialog(String message) {
		if (getActivity() == null) {
			return;
		}

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setMessage(message)
				.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.create().show();
	}
	
	@Override
	protected void onItemSelected(Object item) {
		DirectMessage message = (DirectMessage) item;
		showMessageDialog(message);
	}
	

	/**
	 * Acts only when the intent has a positive message id, a positive recipient id and a screen
	 * name. The recipient must also be the active account and the screen name must match this
	 * conversation. With the skip flag set, the stored thread is redrawn and the DM notification
	 * cleared; without it, a network refresh runs.
	 */
	private BroadcastReceiver newMessageBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
        	long msgID = intent.getLongExtra("EXTRA_MESSAGE_ID", -1);
        	long recipientId = intent.getLongExtra("EXTRA_ACTION_RECIPIENT_ID", -1);
        	String recipientScreenName = intent.getStringExtra("EXTRA_ACTION_SCREENNAME");
        	
        	if (msgID > 0 && recipientId > 0 && recipientScreenName != null) {
        		if (AccountManager.getInstance().getActiveAccount().getUserId() == recipientId && recipientScreenName.equals(conversationScreenName)) {
        		if (intent.getBooleanExtra("EXTRA_NETWORK_UPDATE_CAN_BE_SKIPPED", false)) {
                    showContent();

                    NotificationHelper.clearNotification(NotificationHelper.NOTIFICATION_TYPE.DM, intent.getLongExtra("EXTRA_MESSAGE_ID", 0), context);

                } else {
                    updateContentOnTop();
                }
            	}
        	}
            
        }
	};
	
	/**
	 * The dialog gets the base class's uiListener and this list's adapter, so actions inside it
	 * can act on the shown thread.
	 */
	protected void showMessageDialog(DirectMessage tweet) {
		if (getActivity() == null) {
			return;
		}
		
		DirectMessageDialog dialog = new DirectMessageDialog(getActivity(), tweet, uiListener);
		dialog.setMessagesAdapter(getListAdapter());
		dialog.show();
	}

	/**
	 * Swipe refresh is turned off; refreshing happens through the pull-to-refresh list's
	 * onRefresh.
	 */
	protected boolean isSwipeRefreshEnabled() {
		return false;
	}

	@Override
	public void onRefresh(boolean up2Down) {
		super.onRefresh(up2Down);
		updateContentOnTop();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] perms, @NonNull int[] grantResults) {
		if (grantResults.length > 1 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED &&
				grantResults[1] == PackageManager.PERMISSION_GRANTED) {
			//Now we already granted
			AnalyticsHelper.getInstance().event("permission/sdcard", AnalyticsHelper.asMap("permission", "granted"));
			switch (requestCode) {
				case 214:
				case 215:
					showPhotoDialog();
					break;
				case 213:
				case 216:
					showVideoDialog();
					break;
			}
		} else {
			//Access denied
			AnalyticsHelper.getInstance().event("permission/sdcard", AnalyticsHelper.asMap("permission", "denied"));
			PermissionHelper.showPermissionWarning(getActivity(), R.string.warning_sdcard_media);
		}
	}

	@Override
	public void addImage(Uri imageUri) {
		if(imageUri != null) {
			addedImageUris.add(imageUri.toString());
			String[] projection = {MediaStore.MediaColumns.DATA,
					MediaStore.MediaColumns.MIME_TYPE,
					MediaStore.Images.ImageColumns._ID,
					MediaStore.Images.Media.ORIENTATION};

			handleMediaSelection(imageUri, projection, false, null);
		}
	}

	@Override
	public void addVideo(Uri videoUri) {
		addedVideoUris.add(videoUri.toString());
		String[] projection = {MediaStore.MediaColumns.DATA,
				MediaStore.MediaColumns.MIME_TYPE,
				MediaStore.Video.VideoColumns._ID};
		handleMediaSelection(videoUri, projection, true, null);
	}

	@Override
	public void editImage(String url) {
		Uri uri = Uri.parse(url);
		if(addedVideoUris != null && !addedVideoUris.isEmpty()) {
			return;
		}
		startActivityForResult(new AdobeImageIntent.Builder(getActivity()).setData(uri).build(), 3375);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 3375 && data != null) {
			boolean outputExists = data.getBooleanExtra("bitmap-changed", false);
			Uri outputUri = data.getParcelableExtra("extra-output-uri");
			Uri originalUri = data.getParcelableExtra(Intent.EXTRA_STREAM);
			Uri srcImage = data.getData();
			if (!outputExists) {
				outputUri = data.getData();
			}


			if (!outputExists && originalUri != null) {
				deleteMedia(originalUri.toString());
			}

			if (outputUri != null) {
				int childCount = attachmentsHolder.getChildCount();
				if (childCount > 0) {
					for (int i = 0; i < childCount; i++) {
						android.view.View view = attachmentsHolder.getChildAt(i);
						if (view != null && ((SendTweet.MediaModel) view.getTag()).getOriginUri().toString().equals(srcImage.toString())) {
							deleteAttachment(view);
							break;
						}
					}
				}

				addedImageUris.clear();
				addImage(outputUri);
			}
		}
	}

	/**
	 * The string is treated as a file path; a missing file is skipped, and an existing one is
	 * removed from the media store before the file itself is deleted.
	 */
	private void deleteMedia(String path) {
		File photo = new File(path);
		if (photo.exists()) {
			ChoosePhoto.deleteFileFromMediaStore(getActivity().getContentResolver(), photo);
			if (photo.delete()) System.out.println("file Deleted :" + path);
			else System.out.println("file not Deleted :" + path);
		}
	}

	@Override
	public void addMediaForUpload(SendTweet.MediaModel media) {

		final float mediaSize = getResources().getDimension(R.dimen.attachment_def_preview_size);
		if (media != null) {
			ImageView iv = new ImageView(getActivity());
			iv.setAdjustViewBounds(true);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) mediaSize, (int) mediaSize);
			lp.setMargins((int) (8 * getResources().getDisplayMetrics().density), 0, (int) (4 * getResources().getDisplayMetrics().density), 0);
			iv.setLayoutParams(lp);
			if (media.getImage() != null) {
				iv.setImageDrawable(new BitmapDrawable(getResources(), media.getImage()));
			} else {
				iv.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_camera));
			}
			iv.setOnClickListener(v -> {
				if(((SendTweet.MediaModel)v.getTag()).isGif() || ((SendTweet.MediaModel)v.getTag()).isVideo()) {
					showRemoveMediaDialog(v);
				} else {
					editImage(((SendTweet.MediaModel)v.getTag()).getOriginUri().toString());
				}
			});

			iv.setOnLongClickListener(v -> {
				showRemoveMediaDialog(v);
				// Returning false leaves the long press unconsumed.
				return false;
			});

			iv.setTag(media);
			// Stored as the single attachment; hiding both buttons stops the user from picking
			// another one until deleteAttachment shows them again.
			attachedMedia = media;

			takePhotoButton.setVisibility(android.view.View.GONE);
			attachVideoButton.setVisibility(android.view.View.GONE);

			attachmentsHolder.setVisibility(android.view.View.VISIBLE);
			attachmentsHolder.addView(iv);

			String photo_provider = null;
			if(BridavikCustomization.INDIVIDUAL_PHOTO_UPLOAD_PREFERENCE) {
				photo_provider = AccountManager.getInstance().getActiveAccount().getImageProvider();
			} else {
				photo_provider = prefs.getImageProvider();
			}

			// uploadedUrl is given a string whose length matches the URL that the message will
			// contain. For the "native" provider, the length comes from getNativeImageUrlLength()
			// characters; otherwise it is a fixed literal.
			if (photo_provider != null && photo_provider.equals("native")) {
				media.uploadedUrl = new String(new char[app.getPrefs().getNativeImageUrlLength()]);
			} else {
				media.uploadedUrl = "http://t.co/xxxxxxxxxx";
			}
		}
	}

	private void showRemoveMediaDialog(final android.view.View v) {
		final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(android.R.string.dialog_alert_title);
		b.setMessage(R.string.remove_photo_message_dm);
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				deleteAttachment(v);
			}
		});
		b.setNegativeButton(android.R.string.cancel, null);
		b.create().show();
	}

	/**
	 * Ignores null views and views whose tag is not a MediaModel. Otherwise it clears
	 * attachedMedia and the reserved length, updates the counter, and hides the holder. The view's
	 * URI and path are dropped from their sets, and the picker buttons are shown again.
	 */
	private void deleteAttachment(android.view.View v) {
		if (v == null) {
			return;
		}

		Object tag = v.getTag();
		if (tag != null && tag instanceof SendTweet.MediaModel) {
			SendTweet.MediaModel media = (SendTweet.MediaModel)tag;

			attachedMedia = null;
			messageInput.reservedLength = 0;
			messageInput.updateCounter();
			attachmentsHolder.removeView(v);
			attachmentsHolder.setVisibility(android.view.View.GONE);
			if(addedVideoUris != null && !addedVideoUris.isEmpty() && addedVideoUris.contains(media.getOriginUri().toString())) {
				addedVideoUris.remove(media.getOriginUri().toString());
			}
			if(filePaths != null && filePaths.contains(media.getOriginalPath())) {
				filePaths.remove(media.getOriginalPath());
			}

			takePhotoButton.setVisibility(android.view.View.VISIBLE);
			attachVideoButton.setVisibility(android.view.View.VISIBLE);
		}
	}

	@Override
	public void addImageForUpload(Uri uri, String path, int orientation, int id) {
		new ChoosePhoto.GetImagePreviewAsyncTask(this, getActivity()).execute(path, String.valueOf(orientation), String.valueOf(id), uri.toString());
	}

	/**
	 * On success the file path is recorded before ChoosePhoto adds the attachment. Failure reasons
	 * 1 to 4 each show their own toast (resolution, size, duration, unreadable image), and any
	 * other reason is silent.
	 */
	private void handleMediaSelection(Uri uri, String[] projection, boolean isVideo, String photoProvider) {
		MediaContentHelper.handleMediaSelection(uri, projection, isVideo, getActivity(), new MediaContentHelper.MediaHandlerListener() {
			@Override
			public void result(Uri selectedImage, String filePath, int photoId, int orientation, boolean isVideo) {
				filePaths.add(filePath);
				ChoosePhoto.addAttachment(selectedImage, photoId, filePath, orientation, isVideo, SingleDirectMessageFragment.this, getActivity());
			}

			@Override
			public void fail(int reason) {
				switch (reason) {
					case 1:
						CrashAvoidanceHelper.showToast(getActivity(), getString(R.string.alert_video_resolution));
						break;
					case 2:
						CrashAvoidanceHelper.showToast(getActivity(), getString(R.string.alert_video_size));
						break;
					case 3:
						CrashAvoidanceHelper.showToast(getActivity(), getString(R.string.alert_video_duration));
						break;
					case 4:
						Toast.makeText(getActivity(), "Can't process an image", Toast.LENGTH_SHORT).show();
						break;
				}
			}
		}, photoProvider);
	}

	@Override
	public boolean canHaveAdvertismentUnitOnTop() {
		return false;
	}

	/**
	 * Implemented by whoever creates the fragment through newInstance; called once the fragment's
	 * view is being destroyed.
	 */
	public interface OnDissmissListener {
		void onDismiss();
	}

}
