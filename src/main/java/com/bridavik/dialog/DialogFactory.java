/*
 * Builds the app's dialogs through static factory methods: simple OK prompts, Yes/No
 * confirmations, a cancelable item chooser, a rate-limit report, a username search prompt and a
 * login/password form. Each method returns a created but not yet shown Dialog, so the caller must
 * call show(). Two private helpers do the involved work. EllipsisItemsAdapter draws the chooser
 * rows with an optional font size. CredentialsAlertDialogBuilder fills a custom layout in
 * create(), keeps the dialog it built, and reports Save or Cancel through
 * CredentialsDialogResultListener after dismissing that dialog.
 */
package com.bridavik.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrino.BridavikApplication;
import com.bridavik.BridavikCustomization;
import com.jalrino.BridavikMain;
import com.bridavik.R;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.ThemeHelper;
import com.jalrino.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.AnalyticsHelper;
import com.bridavik.net.api.buffer.BufferAPI;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.net.legacytasks.TwitterHandler;
import com.bridavik.net.legacytasks.base.UIInteractionListener;
import com.bridavik.ui.adapter.TweetAdapter;
import com.solronex.helper.util.StringUtils;

import java.text.Format;
import java.text.SimpleDateFormat;

public class DialogFactory {

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private DialogFactory()
	{
		
	}
	
    
    /**
     * Tells the user a message is too long. The empty OK listener is enough, because an
     * AlertDialog button dismisses the dialog after its listener runs.
     */
    public static final Dialog createMsgTooLongDialog(Context context) {
        return new AlertDialog.Builder(context).setIcon(R.drawable.appicon_ut)
                .setMessage(R.string.dialog_mesage_too_long_text)
                .setTitle(R.string.dialog_mesage_too_long_title).setPositiveButton(
                        R.string.general_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();
    }
    
    /**
     * A trailing newline is added to the message text, and OK only closes the dialog.
     */
    public static final Dialog createErrorDialog(Context context,
            String errorMessageText,
            String errorMessageTitle) {
		return new AlertDialog.Builder(context).setIcon(R.drawable.appicon_ut)
             .setMessage(errorMessageText + "\n")
             .setTitle(errorMessageTitle)
             .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                 }
             })
             .create();
	}
    
    /**
     * Returns null for a null context. Otherwise the title, the prefilled login and password, and
     * the login field label are stored on the builder, and its create() writes them into the
     * inflated form. Save and Cancel are wired only when listener is non-null.
     */
    public static final Dialog createCredentialsDialog(Context context,
                                                       String title,
                                                       String loginFieldtitle,
                                                       String login,
                                                       String password,
                                                       CredentialsDialogResultListener listener) {
    	if (context == null) {
    		return null;
    	}
    	CredentialsAlertDialogBuilder builder = new CredentialsAlertDialogBuilder(context);
        builder.setTitle(title);
        builder.setLogin(login);
        builder.setPassword(password);
        builder.setLoginTitle(loginFieldtitle);
        
        builder.setButtonsListener(listener);

        return builder.create();
    }
    
    /**
     * Delegates with fontSize -1, so the rows keep the layout's own text size, because the adapter
     * applies a size only when it is above zero.
     */
    public static final Dialog createChoiceDialog(Context context, 
    											  String title, 
    											  CharSequence[] items, 
    											  final OnClickListener clickListener, 
    											  final OnClickListener cancelClickListener) {
    	return createChoiceDialog(context, title, items, -1, clickListener, cancelClickListener);
    }
    
    /**
     * Returns null for a null context. A row click and Cancel both dismiss the dialog first and
     * then call the caller's listener if one was given. For a row, which is its position; for
     * Cancel, it is the negative button constant.
     */
    public static final Dialog createChoiceDialog(Context context, 
            String title, 
            CharSequence[] items, 
            int fontSize,
            final OnClickListener clickListener, 
            final OnClickListener cancelClickListener) {
        if (context == null) {
            return null;
        }
        // A null clickListener still closes the dialog, because the dismiss comes first.
        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (clickListener != null) {
                    clickListener.onClick(dialog, which);
                }
            }
        };
        
        OnClickListener onCancelListener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (cancelClickListener != null) {
                    cancelClickListener.onClick(dialog, which);
                }
            }
        };
        
    
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setNegativeButton(CrashAvoidanceHelper.getString(context, R.string.general_cancel), onCancelListener);
        EllipsisItemsAdapter adapter = new EllipsisItemsAdapter(context);
        adapter.setItems(items);
        adapter.setFontSize(fontSize);
        
        // setAdapter makes the rows the dialog's content. Tapping the third entry of items calls
        // onClickListener with which = 2.
        builder.setAdapter(adapter, onClickListener);
    
        return builder.create();
	}
    

    /**
     * Yes starts the retweet through BufferAPI when isBuffer is set, and through TwitterHandler
     * otherwise. The activity's application must be an BridavikApplication, or the cast fails.
     */
    public static final Dialog createRetweetAreYouSureDialog(final Activity activity,
            final Tweet tweet, final TwitterAccount account, final UIInteractionListener listener, final boolean isBuffer) {
        return new AlertDialog.Builder(activity).setIcon(R.drawable.appicon_ut)
        .setTitle(isBuffer ? R.string.dialog_retweet_buffer : R.string.dialog_retweet)
        .setMessage(R.string.dialog_are_you_sure)
        .setPositiveButton(R.string.alert_dialog_n_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // This path runs the retweet as an async task and logs a "buffer/post" analytics
                // event. The event has hasPicture false, hasLink set by whether the tweet text
                // contains a URL, and isRetweet true.
                if (isBuffer) {
                    BufferAPI.RetweetViaBufferTask task = new BufferAPI.RetweetViaBufferTask(activity);
                    task.execute(new BufferAPI.RetweetViaBufferParams(tweet, account));
                    
                    AnalyticsHelper.getInstance().event("buffer/post", 
                            AnalyticsHelper.asMap("hasPicture", false,
                                            "hasLink", StringUtils.hasUrls(tweet.getText()),
                                            "isRetweet", true));
                } else {
                    // The other path lets TwitterHandler perform the retweet, passing the listener
                    // and account along.
                    TwitterHandler.reTweet((BridavikApplication)activity.getApplication(), activity, tweet, account, listener);
                }
            }
        })
        .setNegativeButton(R.string.alert_dialog_n_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	dialog.dismiss();
            	
            }
        })
        .create();
    }
    
	/**
	 * The message resource is used as a format string whose single argument is
	 * BRIDAVIK_TWITTER_NAME. Formatting is skipped when the string is null. The dialog has only a
	 * close button.
	 */
	public static final Dialog createUnlicensedDialog(Activity activity,
            int messageId, OnClickListener closeClickListener) {
		// If the resolved string has no format placeholder, String.format returns it unchanged and
		// ignores the extra argument.
		String message = CrashAvoidanceHelper.getString(activity, messageId);
		if (message != null) {
		    message = String.format(message, BridavikCustomization.BRIDAVIK_TWITTER_NAME);
		}
		
		return new AlertDialog.Builder(activity).setIcon(R.drawable.appicon_ut)
             .setTitle(R.string.dialog_license_title)
             .setMessage(message)
             .setNegativeButton(R.string.general_close, closeClickListener)
             .create();
    }
	
	/**
	 * Retry and Cancel both go straight to the caller's listeners. Unlike createUnlicensedDialog,
	 * the message string is used as-is, with no formatting.
	 */
	public static final Dialog createLicenseRetryDialog(Activity activity,
                               int messageId, OnClickListener retryClickListener, OnClickListener closeClickListener) {
        return new AlertDialog.Builder(activity).setIcon(R.drawable.appicon_ut)
             .setTitle(R.string.dialog_license_title)
             .setMessage(CrashAvoidanceHelper.getString(activity, messageId))
             .setPositiveButton(R.string.general_retry, retryClickListener)
             .setNegativeButton(R.string.general_cancel, closeClickListener)
             .create();
    }
    
    /**
     * Reads the static rate counters on TwitterApiWrapper as they are at call time. The reset
     * value is multiplied by 1000 to give the milliseconds the formatter expects. The L suffix
     * keeps that product in long arithmetic, so it cannot overflow an int. "h:mma" prints the hour
     * without a leading zero and an AM/PM marker, for example 3:05PM, in the device's default time
     * zone.
     */
    public static String getRateLimitMessage(Context context) {
        Format formatter = new SimpleDateFormat("h:mma");        
        return context.getText(R.string.alert_rate_limit) 
               + "\n\nMaximum Requests: " + TwitterApiWrapper.server_rate_max
               + "\nRequests Left: " + TwitterApiWrapper.server_rate_limit
               + "\nReset at: " + formatter.format(TwitterApiWrapper.server_rate_reset*1000L);
    }
    
    /**
     * The counters in the message are those at creation time; they do not refresh while the dialog
     * stays open.
     */
    public static final Dialog createRateLimitDialog(Context context) {
        return new AlertDialog.Builder(context).setIcon(R.drawable.appicon_ut)
                .setMessage(getRateLimitMessage(context))
                .setTitle(R.string.alert_rate_limit_title).setPositiveButton(
                        R.string.general_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();
    }

    /**
     * Yes hands the tweet, listener and adapter to TwitterHandler.doReportSpam. The cast requires
     * the activity's application to be a BridavikApplication. No only closes the dialog.
     */
    public static final Dialog createReportSpamDialog(final Activity activity,
                                                      final Tweet tweet, final UIInteractionListener listener, final TweetAdapter adapter) {
        return new AlertDialog.Builder(activity).setIcon(R.drawable.appicon_ut)
        .setTitle(R.string.dialog_reportspam)
        .setMessage(R.string.dialog_are_you_sure)
        .setPositiveButton(R.string.alert_dialog_n_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                TwitterHandler.doReportSpam((BridavikApplication)activity.getApplication(), activity, tweet, listener, adapter);
            }
        })
        .setNegativeButton(R.string.alert_dialog_n_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        })
        .create();
}

    /**
     * OK opens the profile named by the trimmed input, so " abc " opens "abc". OK starts disabled.
     * A text watcher enables it only while the trimmed text is non-empty, so whitespace alone
     * keeps it off.
     */
    public static final Dialog createSearchUserDialog(final BridavikMain activity) {
        final View view = LayoutInflater.from(activity).inflate(R.layout.simple_text_entry_single_line, null);
        final EditText text = (EditText)view.findViewById(R.id.text_edit);
        text.setText("");
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setIcon(R.drawable.appicon_ut)
                .setTitle(R.string.dialog_title_search_user)
                .setMessage(R.string.dialog_message_search_user)
                .setView(view)
             .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                     // Reads the field from the inflated view when OK is clicked, so it gets the
                     // current text.
                     EditText text = (EditText)view.findViewById(R.id.text_edit);
                     ActivityHelper.showProfile(activity, text.getText().toString().trim());
                 }
             })
             .setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                       
                 }
             })
             .create();
        
        // An AlertDialog's buttons exist only once it is shown, so disabling OK and attaching the
        // watcher are done in onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
          @Override
          public void onShow(DialogInterface dialogInterface) {
            final Button b = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
            if(b != null) {
              b.setEnabled(false);
            }
            
        	text.addTextChangedListener(new TextWatcher() {

        	    @Override
        	    public void afterTextChanged(Editable s) {
        	        // Without a positive button there is nothing to toggle, so the watcher does
        	        // nothing.
        	        if(b == null) return;
        	        
        	        // Trimming makes whitespace-only input count as empty.
        	        String value = s.toString().trim();
        	        if (value.length() > 0) {
        	        	b.setEnabled(true);
        	        } else {
          	          b.setEnabled(false);
        	        }
        	    }

        	    @Override
        	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        	    }

        	    @Override
        	    public void onTextChanged(CharSequence s, int start, int before, int count) {
        	    }
      	    });
          }
        });

        return dialog;
    }
 
    /**
     * Adapter for the chooser rows. Each item goes into a list_item_ellipsis row, colored with the
     * current theme's edit-text color, and resized only when a positive font size was set.
     */
    private static final class EllipsisItemsAdapter extends BaseAdapter {
        
        /**
         * The items to show; when null the list has zero rows.
         */
        private CharSequence[] mItems;
        private Context mContext;
        private LayoutInflater mLayoutInflator;
        /**
         * Text size in dip. Zero, the default, or a negative value keeps the layout's size.
         */
        private int mFontSize;
        
        public int getFontSize() {
            return mFontSize;
        }

        public void setFontSize(int fontSize) {
            mFontSize = fontSize;
        }

        public void setItems(CharSequence[] items) {
            mItems = items;
        }

        public EllipsisItemsAdapter(Context context) {
            super();
            mContext = context;
            mLayoutInflator = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            // A null array counts as empty instead of failing.
            return mItems == null ? 0 : mItems.length;
        }

        @Override
        public CharSequence getItem(int position) {
            return mItems[position];
        }

        @Override
        public long getItemId(int position) {
            // The position also serves as the id, which is the which value the chooser's click
            // listener receives.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list passes one and inflates only when none is given.
            if (convertView == null) {
                convertView = mLayoutInflator.inflate(R.layout.list_item_ellipsis, null);
            }
            
            TextView textView = (TextView)convertView.findViewById(R.id.text);
            textView.setText(this.getItem(position));
            
            // The color is applied on every bind, so a recycled row also gets the current theme
            // color.
            textView.setTextColor(ThemeHelper.getAdditionalThemeParameters().getEditTextColor());
            if (getFontSize() > 0) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getFontSize());
                // getTextSize returns pixels after the dip conversion, so each row is at least
                // three text heights tall. For example, 16 dip at density 2 gives 32 px text and a
                // 96 px minimum height.
                textView.setMinimumHeight((int)(textView.getTextSize() * 3));
            }
            return convertView;
        }
        
    }
    
    /**
     * An AlertDialog.Builder that keeps the title, login label and prefilled values in its own
     * fields and applies them to the dialog_credentials layout only inside create(). All setters
     * must therefore be called before create().
     */
    private static class CredentialsAlertDialogBuilder extends AlertDialog.Builder {

        protected CredentialsAlertDialogBuilder(Context context) {
            super(context);
            
            mContext = context;
            if (mContext != null) {
                mLayoutInflater = LayoutInflater.from(mContext);
            }
        }

        private Context mContext = null;
        
        /**
         * The dialog returned by the last create(); closeDialog dismisses it.
         */
        private AlertDialog mCreatedDialog = null;
        
        private LayoutInflater mLayoutInflater = null;
        
        private CredentialsDialogResultListener mListener = null;
        
        /**
         * The login and password fields, found during create() and read by the Save handler.
         */
        private EditText mLoginView = null;
        
        private EditText mPasswordView = null;
        
        private CharSequence mLoginTitle = null;

        private CharSequence mTitle = null;
        
        private CharSequence mLogin = null;
        
        private CharSequence mPassword = null;
        
        /**
         * Returns the context given to the constructor.
         */
        @Override
        public Context getContext() {
            return mContext;
        }
        
        public AlertDialog.Builder setButtonsListener(CredentialsDialogResultListener listener) {
            mListener = listener;
            return this;
        }
        
        /**
         * Only stores the title for the layout's alertTitle view. super.setTitle is not called, so
         * the standard AlertDialog title area stays unset.
         */
        @Override
        public AlertDialog.Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }
        
        public AlertDialog.Builder setLoginTitle(CharSequence title) {
            mLoginTitle = title;
            return this;
        }
        
        public AlertDialog.Builder setLogin(CharSequence login) {
            mLogin = login;
            return this;
        }
        
        public AlertDialog.Builder setPassword(CharSequence password) {
            mPassword = password;
            return this;
        }

        /**
         * Dismisses only a dialog that exists and is on screen.
         */
        private void closeDialog() {
            if (mCreatedDialog != null && mCreatedDialog.isShowing()) {
                mCreatedDialog.dismiss();
            }
        }
        
        @Override
        public AlertDialog create() {
            // Without an inflater, which happens for a null context, the dialog is built without
            // the credentials form.
            if (mLayoutInflater != null) {
                View contentView = mLayoutInflater.inflate(R.layout.dialog_credentials, null);
                setView(contentView);
                if (contentView != null) {
                    if (mListener != null) {
                        ((Button)contentView.findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                               // Both values are read before the dialog closes. A field that was
                               // not found yields null.
                               String login = mLoginView != null ? mLoginView.getText().toString() : null;
                               String password = mPasswordView != null ? mPasswordView.getText().toString() : null;
                               closeDialog();
                               mListener.onSave(login, password);
                                
                            }
                        });
                        ((Button)contentView.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                closeDialog();
                                mListener.onCancel();
                            }
                        });
                    }
    
                    // Set dialog title if exist, else hide topPanel
                    if (!TextUtils.isEmpty(mTitle)) {
                        ((TextView)contentView.findViewById(R.id.alertTitle)).setText(mTitle);
                    } else {
                        // With an empty title the whole title area is hidden instead of showing a
                        // blank heading.
                        contentView.findViewById(R.id.topPanel).setVisibility(View.GONE);
                    }
    
                    // Set login-title
                    TextView loginTitleView = ((TextView)contentView.findViewById(R.id.loginTitle));
                    if (!TextUtils.isEmpty(mLoginTitle)) {
                        loginTitleView.setText(mLoginTitle);
                    } else {
                        // Falls back to the general login label when no login title was given.
                        loginTitleView.setText(CrashAvoidanceHelper.getString(getContext(), R.string.general_login));
                    }
                    
                    // Set Email/Username
                    
                    mLoginView = ((EditText)contentView.findViewById(R.id.credentials_login));
                    // Only non-empty values are prefilled, so an empty login leaves the field's
                    // hint or blank state in place.
                    if (!TextUtils.isEmpty(mLogin)) {
                        mLoginView = ((EditText)contentView.findViewById(R.id.credentials_login));
                        mLoginView.setText(mLogin);
                    }
                    
                    // Set Password
                    
                    mPasswordView = ((EditText)contentView.findViewById(R.id.credentials_password));
                    if (!TextUtils.isEmpty(mPassword)) {
                        mPasswordView.setText(mPassword);
                    }
                    
                    ((CheckBox)contentView.findViewById(R.id.credentials_show_password)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Checked shows the password as plain visible text; unchecked masks it
                            // again.
                            if (isChecked) {
                                mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT  | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            } else {
                                mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT  | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            }
                        }
                    });
                }
                
            }
            
            // Keeps the built dialog so the Save and Cancel handlers can dismiss it.
            mCreatedDialog = super.create();
            
            return mCreatedDialog;
        }
    }
    
    /**
     * Receives the result of the credentials dialog. Both methods run after the dialog has been
     * dismissed: onSave receives the typed login and password, and onCancel runs when Cancel is
     * pressed.
     */
    public interface CredentialsDialogResultListener {
        public void onSave(String login, String password);
        
        public void onCancel();
    }
}
