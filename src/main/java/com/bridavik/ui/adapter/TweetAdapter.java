package com.bridavik.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalrino.BridavikApplication;
import com.bridavik.R;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.jalrino.fragments.base.TimelineGap;
import com.bridavik.fragments.preview.common.BaseFetcher;
import com.bridavik.fragments.preview.instagram.HTMLUrlFetcher;
import com.bridavik.fragments.preview.periscope.UrlFetcher;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.AvatarLoadingHelper;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.ImagePreviewHelper;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.helper.TweetSubItemsDetector;
import com.bridavik.helper.replies.ReplyRecieversViewController;
import com.bridavik.helper.replies.ReplyToExtractor;
import com.jalrino.model.twitter.CommunicationEntity;
import com.jalrino.model.twitter.DirectMessage;
import com.jalrino.model.twitter.Tweet;
import com.bridavik.net.ImageCache2;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.image.ImageFetcher;
import com.bridavik.net.image.ImageWorker;
import com.solronex.helper.UCLogger;
import com.solronex.helper.util.TimeFormatUtils;
import com.solronex.model.twitter.MediaEntity;
import com.solronex.model.twitter.VideoEntity;
import com.solronex.ui.MyLinkify;
import com.jalrino.ui.StringSpanInfo;
import com.solronex.ui.widgets.TextViewCrashSafe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * List adapter for tweet timelines. It keeps its own sorted copy of the entries and renders two
 * row kinds: "load more" gap rows for TimelineGap entries, and tweet rows for everything else.
 */
public class TweetAdapter extends BaseAdapter implements TweetSubItemsDetectorSupport{

    private final String TAG = "TweetAdapter";

    /**
     * Kept in the entities' natural sort order. Every method that adds entries sorts again
     * afterwards, except setTweets, which keeps the caller's order.
     */
    protected List<CommunicationEntity> tweets = new ArrayList<>(0);
    protected Hashtable<String, Boolean> booleanFlags = new Hashtable<>(0);

    protected final Activity activity;
    protected BridavikPreferences prefs;
    protected BridavikPreferences.ShowNameType nameType;

    protected int         tweetFontSize  = 12;
    protected int         smallFontSize  = 1;
    protected int         displayNameFontSize  = 12;
    protected int         avatarSize     = 10;
    protected int         previewSize    = 10;
    protected int         biggerAvatarSize     = 10;

    public int tweetplaintextColor;
    public int linkColor;
    public int usernameColor;
    public int smallTextColor;
    public int userScreenNameColor;

    public ForegroundColorSpan appHighlightColor;

    Long        lastTweetId = new Long(0L);
    LayoutInflater inflater;
    static String fromLabel = " from ";
    static String inReplyToLabel = " in reply to ";
    StyleSpan     boldSpan;
    boolean highResAvatars;

    protected static final int VIEW_TYPE_TWEET = 0;
    protected static final int VIEW_TYPE_GAP = 3;
    private static Map<Integer, HashSet<Long>> followers = new HashMap<>();
    private TweetSubItemsDetector mTweetSubItemsDetector;
    /**
     * Any value of zero or below turns the unread marker off, because getView only shows it when
     * lastReadMessageTimestamp > 0.
     */
    public static final int DEFAULT_LAST_MESSAGE_TIMESTAMP = -1;
    private long lastReadMessageTimestamp = 0;

    Linkify.TransformFilter urlTransformFilter;

    protected TwitterApiPlus api;

    NetworkManager networkManager;

    protected ImageFetcher imageFetcher;

    @Override
    public void setTweetSubItemsDetector(TweetSubItemsDetector tweetSubItemsDetector) {
        mTweetSubItemsDetector = tweetSubItemsDetector;
    }

    @Override
    public TweetSubItemsDetector getTweetSubItemsDetector() {
        return mTweetSubItemsDetector;
    }

    public Context getContext() {
        return activity;
    }

    public List<? extends CommunicationEntity> getTweets() {
        return tweets;
    }

    /**
     * The input list is copied, so later changes to the caller's list do not reach the adapter. A
     * null list gives an empty adapter.
     */
    public TweetAdapter(Activity activity, List<? extends CommunicationEntity> tweets, long lastReadMessageTimestamp) {
        this.lastReadMessageTimestamp = lastReadMessageTimestamp;
        this.tweets = new ArrayList<>();
        if (tweets != null) {
            this.tweets.addAll(tweets);
        }
        Collections.sort(this.tweets);
        this.activity = activity;

        inflater = LayoutInflater.from(activity);

        BridavikApplication app = (BridavikApplication) activity.getApplication();
        prefs = app.getPrefs();
        nameType = prefs.getEnabledNameType();
        tweetFontSize = prefs.getFontSize();
        smallFontSize = prefs.getSmallFontSize();
        displayNameFontSize = prefs.getDisplayNameFontSize();
        avatarSize = activity.getResources().getDimensionPixelSize(R.dimen.avatar_size);
        biggerAvatarSize = activity.getResources().getDimensionPixelSize(R.dimen.avatar_bigger_size);
        previewSize = activity.getResources().getDimensionPixelSize(R.dimen.preview_size);
        highResAvatars = prefs.useHighResAvatars();

        // The match is trimmed and its first character dropped, so " @bob " becomes "bob". A match
        // that is empty after trimming would make substring(1) throw.
        urlTransformFilter = new Linkify.TransformFilter() {
            public String transformUrl(final Matcher match, String url) {
                return url.trim().substring(1);
            }
        };
        // These labels are static, so every new adapter overwrites them for all instances. A
        // trailing space is added only when the label is non-empty, e.g. "from" becomes "from ".
        fromLabel = CrashAvoidanceHelper.getString(activity, R.string.general_from);
        if (!TextUtils.isEmpty(fromLabel)) {
            fromLabel += " ";
        }
        // Padded on both sides so it can sit between two names, e.g. "in reply to" becomes " in
        // reply to ".
        inReplyToLabel = CrashAvoidanceHelper.getString(activity, R.string.general_in_reply_to);
        if (!TextUtils.isEmpty(inReplyToLabel)) {
            inReplyToLabel = " " + inReplyToLabel + " ";
        }
        app.getCachedApi().getAccount();
        api = app.getCachedApi();
        applyThemeColors();

        networkManager = NetworkManager.getInstance();
    }

    /**
     * Reads the colors from the current theme. Call it again after a theme change, because the
     * colors are cached in fields and applied to each row when its holder is created.
     */
    protected void applyThemeColors() {
        BaseThemeParameters additionalParameters = ThemeHelper.getAdditionalThemeParameters();
        usernameColor = additionalParameters.getTweetNameColor();
        userScreenNameColor = additionalParameters.getSecondaryColor();
        smallTextColor = additionalParameters.getSmallTextColor();
        linkColor = additionalParameters.getLinkColor();
        tweetplaintextColor = additionalParameters.getPrimaryColor();
        appHighlightColor = new ForegroundColorSpan(usernameColor);
        boldSpan = new StyleSpan(Typeface.BOLD);
    }

    /**
     * Replaces the contents without sorting, so the caller's order is the display order. The list
     * must not be null, since ArrayList.addAll throws on null.
     */
    public void setTweets(List<? extends CommunicationEntity> tweets, long lastReadMessageTimestamp) {
        this.tweets.clear();
        this.tweets.addAll(tweets);
        this.lastReadMessageTimestamp = lastReadMessageTimestamp;
        notifyDataSetChanged();
    }

    public void updateLastReadTimestamp (long lastReadMessageTimestamp) {
        this.lastReadMessageTimestamp = lastReadMessageTimestamp;
        notifyDataSetChanged();
    }

    /**
     * Despite the name, the final position comes from the sort and not from insertion at index 0.
     * There is no duplicate check and no notifyDataSetChanged; the caller must notify.
     */
    public void addTweetsToTop(List<? extends CommunicationEntity> tweets) {
        if (tweets == null || tweets.size() == 0) {
            return;
        }
        this.tweets.addAll(0, tweets);
        Collections.sort(this.tweets);
    }

    /**
     * Skips entries already present (by equals), including repeats within the incoming list. It
     * sorts after each insert and does not notify.
     */
    public void addTweetsToBottom(List<? extends CommunicationEntity> tweets) {
        if (tweets == null || tweets.size() == 0) {
            return;
        }
        for (CommunicationEntity message : tweets) {
            if (!this.tweets.contains(message)) {
              this.tweets.add(message);
              Collections.sort(this.tweets);
          }
        }
    }

    public void addThreadedList(List<? extends CommunicationEntity> tweets) {

          addThreadedList(tweets, true);
    }

    /**
     * With purge, non-Tweet entries that end up at the tail after sorting are dropped. Example:
     * [T1, T2, Gap, DM] gives lastValidIndex 1, then indices 3 and 2 are removed, leaving [T1,
     * T2]. Index 0 is never removed, even if it is not a Tweet.
     */
    public void addThreadedList(List<? extends CommunicationEntity> tweets, boolean purge) {
        if (tweets != null && !tweets.isEmpty()) {

            this.tweets.addAll(tweets);
            Collections.sort(this.tweets);

            if (purge) {
                int lastValidIndex = this.tweets.size() - 1;
                for (; lastValidIndex > 0 ; --lastValidIndex) {
                    if (this.tweets.get(lastValidIndex) instanceof Tweet) {
                        break;
                    }
                }

                if (lastValidIndex < this.tweets.size() - 1) {
                    // Removes from the end backwards so the indices still to be visited stay
                    // valid.
                    for (int i = this.tweets.size() - 1; i > lastValidIndex; --i) {
                        this.tweets.remove(i);
                    }
                }
            }
        }

        UCLogger.i(TAG, "Total list size now: "+ this.tweets.size());
    }

    public int getCount() {
        return tweets.size();
    }

    public Object getItem(int position) {
        return tweets.get(position);
    }

    /**
     * Row ids are the entity ids, so stable selection depends on ids being unique within the list.
     */
    public long getItemId(int position) {
        return tweets.get(position).id;
    }

    /**
     * Looks up each child view once per inflated row. Views other than text and date may be
     * missing from a layout and are null-checked. Font sizes and colors are applied here, so later
     * preference changes only reach newly created holders.
     */
    @NonNull
    protected ViewHolder createViewHolder(final View view) {
        ViewHolder holder = new ViewHolder();

        holder.mainHolder = view.findViewById(R.id.main_holder);
        holder.text = (TextViewCrashSafe)view.findViewById(R.id.text);
        holder.username = (TextView)view.findViewById(R.id.username);

        holder.retweetedBy = (TextView)view.findViewById(R.id.retweetedby);
        holder.location = (TextView) view.findViewById(R.id.location);
        holder.source = (TextView) view.findViewById(R.id.source);

        holder.retweetedByHolder =  view.findViewById(R.id.retweetedby_holder);
        holder.locationHolder = view.findViewById(R.id.location_holder);

        holder.date = (TextView) view.findViewById(R.id.date);


        holder.imgPreview = (ImageView) view.findViewById(R.id.tweet_image);
        holder.imgPreviewContainer = (RelativeLayout) view.findViewById(R.id.tweet_image_container);
        holder.mediaCount = (TextView) view.findViewById(R.id.media_count);
        holder.imageHolder = view.findViewById(R.id.tweet_image_holder);
        holder.icon = (ImageView) view.findViewById(R.id.icon);
        holder.unread = (ImageView) view.findViewById(R.id.unread);
        holder.conversationIndicator = (TextView) view.findViewById(R.id.conversation_label);

        holder.quotedContent = (RelativeLayout) view.findViewById(R.id.quotedContent);
        holder.quotedText = (TextView) view.findViewById(R.id.quotedText);
        holder.quotedUsername = (TextView) view.findViewById(R.id.quotedUsername);

        holder.quotedImage = (ImageView) view.findViewById(R.id.quoted_image);
        holder.quotedImageContainer = (RelativeLayout) view.findViewById(R.id.quoted_image_container);
        holder.replyToContainer = (TextView) view.findViewById(R.id.reply_to);

        Resources res = getContext().getResources();
        Drawable icon = res.getDrawable(R.drawable.ic_stat_retweeted);
        Drawable location = res.getDrawable(R.drawable.ic_stat_location);
        View view1 = view.findViewById(R.id.retweetedby_icon);
        View view2 = view.findViewById(R.id.location_icon);
        // The icon view is sized to the drawable's intrinsic size so the background image is not
        // stretched.
        if (null !=  view1) {
            view1.setBackgroundDrawable(icon);
            ViewGroup.LayoutParams params = view1.getLayoutParams();
            params.width = icon.getIntrinsicWidth();
            params.height = icon.getIntrinsicHeight();
            view1.setLayoutParams(params);
        }
        if (null != view2) {
            view2.setBackgroundDrawable(location);
            ViewGroup.LayoutParams params = view2.getLayoutParams();
            params.width = location.getIntrinsicWidth();
            params.height = location.getIntrinsicHeight();
            view2.setLayoutParams(params);
        }

        ThemeHelper.getAdditionalThemeParameters();

        if (holder.username != null)
            holder.username.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tweetFontSize);

        if (holder.replyToContainer != null) {
            holder.replyToContainer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayNameFontSize);
            holder.replyToContainer.setLinkTextColor(linkColor);
        }

        // text and date are assumed present in every tweet layout; no null check is made.
        holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tweetFontSize);
        holder.date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayNameFontSize);
        if (holder.source != null) {
            holder.source.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallFontSize);
            holder.source.setTextColor(smallTextColor);
        }
        if (holder.retweetedBy != null) {
            holder.retweetedBy.setTextSize(TypedValue.COMPLEX_UNIT_DIP,smallFontSize);
            holder.retweetedBy.setTextColor(smallTextColor);
        }
        if (holder.location != null) {
            holder.location.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallFontSize);
            holder.location.setTextColor(smallTextColor);
        }

        if (holder.conversationIndicator != null) {
            holder.conversationIndicator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallFontSize);
            holder.conversationIndicator.setTextColor(smallTextColor);
        }
        holder.date.setTextColor(tweetplaintextColor);
        holder.text.setLinkTextColor(linkColor);

        if (holder.quotedText != null) {
            holder.quotedText.setLinkTextColor(linkColor);
        }

        holder.text.setTextColor(tweetplaintextColor);

        if (holder.unread != null) {
            holder.unread.setBackgroundColor(appHighlightColor.getForegroundColor());
        }

        return holder;
    }

    /**
     * Two row kinds: tweet rows and gap rows. The count must exceed the highest type, VIEW_TYPE_GAP.
     */
    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_GAP + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) instanceof TimelineGap ? VIEW_TYPE_GAP : VIEW_TYPE_TWEET;
    }

    protected Spannable buildUserNameSpannable(String userName, String userScreenName) {
        String username = null;
        switch (nameType) {
            case NAME_AND_SCREENNAME:
                if (userName != null) {
                    username = userName;
                    return getSpannable(username, "@"+userScreenName, userScreenNameColor, appHighlightColor, boldSpan);
                } else {
                    if (userScreenName != null) {
                        return getSpannable(userScreenName, "@"+userScreenName, userScreenNameColor, appHighlightColor, boldSpan);
                    } else {
                        return new SpannableString("");
                    }
                }

            case NAME_ONLY:
                if (userName != null && !userName.equals("") ) {
                    username = userName;
                    return getSpannable(username, null, userScreenNameColor, appHighlightColor, boldSpan);
                }  else if (userScreenName != null) {
                    return getSpannable(userScreenName, null, userScreenNameColor, appHighlightColor, boldSpan);
                } else {
                    return new SpannableString("");
                }

            case SCREENNAME_ONLY:
                if (userScreenName != null) {
                    return getSpannable(userScreenName, null, userScreenNameColor, appHighlightColor, boldSpan);
                } else {
                    return new SpannableString("");
                }
        }
        return new SpannableString("");
    }

    /**
     * Gap rows are built without a ViewHolder and returned early. All other rows go through the
     * holder, then bindTweetDetails and addSelectorIfNeeded.
     */
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        View view = convertView;

        final int itemViewType = getItemViewType(position);

        // inline gap
        if (itemViewType == VIEW_TYPE_GAP) {
            TimelineGap gap = (TimelineGap) tweets.get(position);
            if (view == null) view = inflater.inflate(R.layout.item_timelinegap, null);
            TextView text = (TextView) view.findViewById(R.id.text);
            ProgressBar progress = (ProgressBar) view.findViewById(R.id.spinner);
            if (gap.isLoading()) {
                text.setText(R.string.gap_loading);
                progress.setVisibility(View.VISIBLE);
            } else {
                text.setText(R.string.gap_loadmore);
                progress.setVisibility(View.GONE);
            }
            return view;
        }

        // everything else
        final Tweet status = getItem(position) instanceof Tweet? (Tweet) getItem(position) : null;
        if (view == null) {
            if (getItemViewType(position) == VIEW_TYPE_TWEET) {
                view = inflater.inflate(R.layout.list_item_tweet, null);
            }
            holder = createViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Rows are recycled, so the preview is hidden and the avatar shown before binding.
        // bindMediaPreview shows the preview again only if one is found.
        if (holder.imgPreview != null) {
            holder.imgPreviewContainer.setBackground(null);
            if (holder.imgPreviewContainer != null) {
                holder.imgPreviewContainer.setVisibility(View.GONE);
            }
            holder.imgPreview.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
        }
        if (status != null) {
            // user name
            holder.username.setText(buildUserNameSpannable(status.userName, status.userScreenName));

            holder.text.setTag(new Long(status.getId()));
            holder.date.setText(TimeFormatUtils.getCreatedAsDistance(status.getSortOrder()));

            // Any reply id of 0 or more counts as a reply here, while the conversation indicator
            // below needs an id above 0.
            if (status.inReplyToStatusId > -1) {
                if (holder.replyToContainer != null) {
                    holder.replyToContainer.setVisibility(View.VISIBLE);

                    ReplyRecieversViewController replyRecievers = new ReplyRecieversViewController(getContext());
                    ReplyToExtractor extractor = new ReplyToExtractor();
                    // The direct reply target is put in front of the text so it is among the
                    // extracted users even when the text does not mention it. Example: reply_user
                    // "bob" and text "hi" give "@bob hi".
                    extractor.extract("@" + status.inReplyToScreenName + " " + status.getText());
                    List<String> users = extractor.getReplyToUsers();

                    // The extracted reply users are filtered out of the displayed text; they
                    // appear in replyToContainer instead.
                    holder.text.setText(ReplyToExtractor.filterSpannable(status.getDisplayText(), users));


                    replyRecievers.init(getContext(), "@" + status.inReplyToScreenName + " " + status.getText(), users,
                            (receivers, fullSpan, ranges) -> {
                                if (holder.mainHolder != null) {
                                    // The callback is marshalled onto the UI thread through
                                    // View.post before it touches the TextView.
                                    holder.mainHolder.post(() -> {
                                        if (holder.replyToContainer != null
                                                && new Long(status.getId()).equals(holder.text.getTag())) {
                                            holder.replyToContainer.setText(fullSpan);
                                        }
                                    });
                                }
                            });

                }
            } else {
                holder.text.setText(status.getDisplayText());
                // Hidden again because a recycled row may still show a previous reply header.
                if (holder.replyToContainer.getVisibility() == View.VISIBLE) {
                    holder.replyToContainer.setVisibility(View.GONE);
                }

            }

            // When an ImageFetcher is set it handles the avatar; otherwise AvatarLoadingHelper
            // loads it.
            if (status.avatarUrl != null) {
                if (imageFetcher != null) {
                    imageFetcher.loadImage(status.getUserAvatarForResolution(), holder.icon);
                } else {
                    AvatarLoadingHelper.loadProfileImage(TweetAdapter.this,
                            holder.icon,
                            status.getAvatarHash(),
                            status.getUserAvatarForResolution());
                }
            }

            if (status.getQuotedId() > 0) {
                holder.quotedContent.setVisibility(View.VISIBLE);
                CharSequence span = status.getQuotedSpan();
                holder.quotedText.setText(span == null ? status.getQuotedText() : span);
                holder.quotedUsername.setText(buildUserNameSpannable(status.getQuotedUserName(), status.getQuotedScreenName()));
                holder.quotedText.setTextColor(tweetplaintextColor);
                // Quoted text is drawn at 80% of the size, truncated to an int: 12 gives 9.6,
                // which becomes 9.
                holder.quotedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (tweetFontSize * 0.8f));
                holder.quotedUsername.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (displayNameFontSize * 0.8f));
                holder.quotedContent.setTag(status.getQuotedId());
            } else {
                holder.quotedContent.setVisibility(View.GONE);
            }

            if (getTweetSubItemsDetector() != null) {
                getTweetSubItemsDetector().detect(view, holder.text, holder.quotedContent, status.getDisplayText(), position);
            }

            // The marker uses INVISIBLE rather than GONE so it keeps its space and rows stay
            // aligned.
            holder.unread.setVisibility(lastReadMessageTimestamp > 0 && status.getSortOrder() > lastReadMessageTimestamp ? View.VISIBLE : View.INVISIBLE);
            holder.conversationIndicator.setVisibility(status.inReplyToStatusId > 0 ? View.VISIBLE : View.GONE);
        }

        if (status != null) {
            bindTweetDetails(holder, status);
        }

        addSelectorIfNeeded(position, viewGroup, view);

        return view;
    }

    /**
     * Only acts before Honeycomb. There it paints the checked background itself, because the
     * activated state is not available. Header views shift positions: adapter position 2 with one
     * header is list item 3.
     */
    public static void addSelectorIfNeeded(int position, ViewGroup parent, View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (parent instanceof ListView) {
                ListView listView = (ListView) parent;
                int checkedItem = position + listView.getHeaderViewsCount();
                if (listView.isItemChecked(checkedItem)) {
                    setViewBackgroundWithoutResettingPadding(view, R.drawable.list_selector_activated_holo_dark);
                } else {
                    // Resource id 0 removes the background.
                    setViewBackgroundWithoutResettingPadding(view, 0);
                }
            }
        }
    }

    /**
     * Setting a background can replace the view's padding with the drawable's padding. Saving the
     * padding first and restoring it afterwards keeps the layout's own padding.
     */
    public static void setViewBackgroundWithoutResettingPadding(final View v, final int backgroundResId) {
        final int paddingBottom = v.getPaddingBottom(), paddingLeft = v.getPaddingLeft();
        final int paddingRight = v.getPaddingRight(), paddingTop = v.getPaddingTop();
        v.setBackgroundResource(backgroundResId);
        v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

    }

    /**
     * Finds one previewable image, in this order: the tweet's native media entities, then link
     * spans that are StringSpanInfo and not already media URLs, then raw URLs matched in the plain
     * text. Each later stage runs only if the earlier ones set no image. Returns null when nothing
     * matches. The EMPTY_REMOTE_IMAGE sentinel is compared by identity.
     */
    public static ImagePreviewHelper.RemoteImage extractMediaUrl(CommunicationEntity status) {
        URLSpan[] spans = status.getDisplayText().getSpans();
        List<String> mediaEntityUrls = new ArrayList<String>();

        String img = null;
        ImagePreviewHelper.RemoteImage preview = null;
        ImagePreviewHelper.RemoteImage previewImg = null;
        ImagePreviewHelper.RemoteImage ret = null;

        if (status instanceof Tweet) {
            MediaEntity[] ents = ((Tweet) status).getMediaEntities();
            if (ents != null) {
                for (MediaEntity ent : ents) {
                    previewImg = ImagePreviewHelper.getPreviewImage(ent.getMediaUrl(), 200);
                    if (previewImg != ImagePreviewHelper.EMPTY_REMOTE_IMAGE && img == null) {
                        img = previewImg.getImgName();
                        if (ret == null) {
                            ret = previewImg;
                        }
                    }
                    mediaEntityUrls.add(ent.getMediaUrl());
                }
            }
        }

        if (img == null) {
            for (URLSpan span : spans) {
                if (span instanceof StringSpanInfo && !mediaEntityUrls.contains(span.getURL())) {
                    preview = ImagePreviewHelper.getPreviewImage(span.getURL(), 200);
                    if (preview != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                        if (previewImg == null) {
                            if (img == null) {
                                img = preview.getSourceUrl();
                                if (ret == null) {
                                    ret = preview;
                                }
                            }
                        } else {
                            preview = previewImg;
                        }
                        previewImg = preview;
                    }
                }
            }
        }
        if (img == null) {
            Matcher matcher = MyLinkify.WEB_URL_PATTERN2.matcher(status.getSpansText());
            // try other urls
            while (matcher.find()) {
                String url = "http://" + matcher.group();
                preview = ImagePreviewHelper.getPreviewImage(url, 200);
                if (preview != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                    img = preview.getImgName();
                    if (ret == null) {
                        ret = preview;
                    }
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Returns the preview of the last media entity of a Tweet or DirectMessage, which can be
     * EMPTY_REMOTE_IMAGE. Returns null for other types or when there are no entities.
     */
    public static ImagePreviewHelper.RemoteImage extractNativeMediaUrl(CommunicationEntity status) {
        status.getDisplayText().getSpans();
        List<String> mediaEntityUrls = new ArrayList<String>();

        String img = null;
        ImagePreviewHelper.RemoteImage preview = null;
        if (status instanceof Tweet) {
            MediaEntity[] ents = ((Tweet) status).getMediaEntities();
            if (ents != null) {
                for (MediaEntity ent : ents) {
                    preview = ImagePreviewHelper.getPreviewImage(ent.getMediaUrl(), 200);
                    if (preview != ImagePreviewHelper.EMPTY_REMOTE_IMAGE && img == null) {
                        img = preview.getImgName();
                    }
                    mediaEntityUrls.add(ent.getMediaUrl());
                }
            }
        } else if (status instanceof DirectMessage) {
            DirectMessage message = ((DirectMessage) status);
            MediaEntity[] ents = message.getMediaEntities();
            if (ents != null) {
                for (MediaEntity ent : ents) {
                    preview = ImagePreviewHelper.getPreviewImage(ent.getMediaUrl(), 200);
                    if (preview != ImagePreviewHelper.EMPTY_REMOTE_IMAGE && img == null) {
                        img = preview.getImgName();
                    }
                    mediaEntityUrls.add(ent.getMediaUrl());
                }
            }
        }


        return preview;
    }

    /**
     * large selects 400-pixel full images, otherwise 200-pixel previews. Site-specific fetchers
     * resolve some links asynchronously before the image is loaded.
     */
    protected void bindMediaPreview(final CommunicationEntity status, final ViewHolder holder, final boolean meAuthor, final boolean large) {

        final ImagePreviewHelper.RemoteImage preview = extractMediaUrl(status);

        if (preview != null && preview != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
            // The source URL is stored as mediaCount's tag. The asynchronous fetchImage overload
            // compares against this tag to tell whether the row still shows the same tweet.
            if (holder.mediaCount != null) holder.mediaCount.setTag(preview.getSourceUrl());
            // Cleared by every branch that loads the image some other way, so the default fetch at
            // the end does not run as well.
            boolean fetch = true;
            holder.imgPreview.setImageResource(R.drawable.ic_photo_loading);
            if (holder.imgPreviewContainer != null) {
                holder.imgPreviewContainer.setVisibility(View.VISIBLE);
            }
            holder.imgPreview.setVisibility(View.VISIBLE);

            if (status.getMediaEntities() != null && status.getMediaEntities().length > 0) {
                // A play badge is shown when the first native entity is a video or the link is a
                // YouTube video.
                if (status.getMediaEntities()[0] instanceof VideoEntity ||
                        (preview.getSourceUrl() != null &&
                                ImagePreviewHelper.isYoutubeVideo(preview.getSourceUrl()))) {
                    holder.mediaCount.setText("");
                    holder.mediaCount.setVisibility(View.VISIBLE);
                    holder.mediaCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_arrow_white_18dp, 0);
                } else if (holder.mediaCount != null) {
                    holder.mediaCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    holder.mediaCount.setVisibility(View.GONE);
                }

                if (holder.imgPreviewContainer != null) {
                    // The multiple-image background is only set or cleared when it differs from
                    // the current one.
                    if (status.getMediaEntities().length > 1) {
                        if (holder.imgPreviewContainer.getBackground() == null) {
                            holder.imgPreviewContainer.setBackgroundResource(R.drawable.multiple_image_indicator);
                        }
                    } else {
                        if (holder.imgPreviewContainer.getBackground() != null) {
                            holder.imgPreviewContainer.setBackground(null);
                        }
                    }
                }
            } else {
                // instagram handler
                if (null != preview.getSourceUrl() &&
                        ImagePreviewHelper.isPosibleInstagramVideo(preview.getSourceUrl())) {
                    fetch = false;
                    holder.mediaCount.setVisibility(View.GONE);
                    // Resolves the page to its image. On failure it falls back to the plain
                    // preview image.
                    HTMLUrlFetcher.getInstance().fetch(BaseFetcher.ViewHolder.fromHolder(holder), preview.getSourceUrl(), new BaseFetcher.OnHtmlFetchedListener() {
                        @Override
                        public void onSuccess(BaseFetcher.ViewHolder mHolder, HashMap<String, Object> map) {
                            boolean video = false;
                            if (map != null && map.containsKey("video")) {
                                video = true;
                                ImagePreviewHelper.RemoteImage remoteImage = ImagePreviewHelper.getPreviewImage((String) map.get("image"), 200);
                                fetchImage(large, remoteImage, mHolder, video, preview.getSourceUrl());
                            } else {
                                ImagePreviewHelper.RemoteImage remoteImage = ImagePreviewHelper.getPreviewImage((String) map.get("image"), 200);
                                fetchImage(large, remoteImage, mHolder, video, preview.getSourceUrl());
                            }


                        }

                        @Override
                        public void onFail() {
                            if (holder.mediaCount != null) {
                                holder.mediaCount.setVisibility(View.GONE);
                            }
                            fetchImage(large, preview, holder, false);
                        }
                    });
                } else if (null != preview.getSourceUrl() &&
                        ImagePreviewHelper.isPosiblePeriscopeVideo(preview.getSourceUrl())) {
                    fetch = false;
                    holder.mediaCount.setVisibility(View.GONE);
                    UrlFetcher.getInstance().fetch(BaseFetcher.ViewHolder.fromHolder(holder), preview.getSourceUrl(), new BaseFetcher.OnHtmlFetchedListener() {
                        @Override
                        public void onSuccess(BaseFetcher.ViewHolder mHolder, HashMap<String, Object> map) {
                            boolean video = false;
                            if (map != null && map.containsKey("video")) {
                                video = true;
                                ImagePreviewHelper.RemoteImage remoteImage = ImagePreviewHelper.getPreviewImage((String) map.get("image"), 200);
                                fetchImage(large, remoteImage, mHolder, video, preview.getSourceUrl());
                            } else {
                                ImagePreviewHelper.RemoteImage remoteImage = ImagePreviewHelper.getPreviewImage((String) map.get("image"), 200);
                                fetchImage(large, remoteImage, mHolder, video, preview.getSourceUrl());
                            }


                        }

                        @Override
                        public void onFail() {
                            if (holder.mediaCount != null) {
                                holder.mediaCount.setVisibility(View.GONE);
                            }
                            fetchImage(large, preview, holder, false);
                        }
                    });
                } else if ((null != preview.getSourceUrl() &&
                        ImagePreviewHelper.isPosibleMobyVideo(preview.getSourceUrl()))
                        || ImagePreviewHelper.isPosibleVineVideo(preview.getSourceUrl())) {
                    fetch = false;
                    if (holder.mediaCount != null) {
                        holder.mediaCount.setVisibility(View.GONE);
                    }
                    BaseFetcher fetcher;
                    if (ImagePreviewHelper.isPosibleMobyVideo(preview.getSourceUrl())) {
                        fetcher = com.bridavik.fragments.preview.moby.UrlFetcher.getInstance();
                    } else {
                        fetcher = com.bridavik.fragments.preview.vine.UrlFetcher.getInstance();
                    }
                    fetcher.fetch(BaseFetcher.ViewHolder.fromHolder(holder), preview.getSourceUrl(), new BaseFetcher.OnHtmlFetchedListener() {
                        @Override
                        public void onSuccess(BaseFetcher.ViewHolder mHolder, HashMap<String, Object> map) {
                            boolean video = false;
                            if (map != null && map.containsKey("video") ||
                                    map.containsKey("html")) {
                                video = true;
                                ImagePreviewHelper.RemoteImage remoteImage = ImagePreviewHelper.getPreviewImage((String) map.get("image"), 200);
                                fetchImage(large, remoteImage, mHolder, video, preview.getSourceUrl());
                            } else {
                                ImagePreviewHelper.RemoteImage remoteImage = ImagePreviewHelper.getPreviewImage((String) map.get("image"), 200);
                                fetchImage(large, remoteImage, mHolder, video, preview.getSourceUrl());
                            }


                        }

                        @Override
                        public void onFail() {

                        }
                    });
                } else if (preview.getSourceUrl() != null && ImagePreviewHelper.isYoutubeVideo(preview.getSourceUrl())) {
                    holder.mediaCount.setText("");
                    holder.mediaCount.setVisibility(View.VISIBLE);
                    holder.mediaCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_arrow_white_18dp, 0);

                } else {

                    // Any other source URL hides the badge and relies on the default fetch. Video
                    // URLs on video.twimg are drawn directly with Glide, with a play badge.
                    if (!preview.getSourceUrl().contains("video.twimg")) {
                        if (holder.mediaCount != null) {
                            holder.mediaCount.setVisibility(View.GONE);
                        }
                    } else {
                        fetch = false;
                        holder.imgPreview.setTag(null);
                        holder.mediaCount.setText("");
                        holder.mediaCount.setVisibility(View.VISIBLE);

                        holder.mediaCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_arrow_white_18dp, 0);
                        Glide.with(getContext()).
                                asBitmap().
                                load(NetworkManager.resolveUrl(preview.getSourceUrl()))
                                .into(holder.imgPreview);

                    }

                }

            }

            if (holder.imageHolder != null) {
                holder.imageHolder.setVisibility(View.VISIBLE);
            }

            if (fetch) {
                fetchImage(large, preview, holder, false);
            }

            // With a preview, the username ends left of the image; without one, it ends left of
            // the date.
            if (holder.username != null) {
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) holder.username.getLayoutParams();
                rlp.addRule(RelativeLayout.LEFT_OF, holder.imgPreview.getId());
                holder.username.setLayoutParams(rlp);
            }


        } else {
            if (holder.mediaCount != null) {
                holder.mediaCount.setVisibility(View.GONE);
            }

            if (holder.username != null) {
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) holder.username.getLayoutParams();
                rlp.addRule(RelativeLayout.LEFT_OF, holder.date.getId());
                holder.username.setLayoutParams(rlp);
            }
            if (holder.imgPreview != null) {
                if (holder.imgPreviewContainer != null) {
                    holder.imgPreviewContainer.setVisibility(View.GONE);
                }
                holder.imgPreview.setVisibility(View.GONE);
            }
            if (holder.imageHolder != null) {
                holder.imageHolder.setVisibility(View.GONE);
            }
        }

        // Quoted-tweet pictures are bound separately from the main preview, with the same 400/200
        // size rule.
        if (status instanceof Tweet) {
            Tweet instance = (Tweet)status;
            if (instance.getQuotedId() > 0) {
                if (!TextUtils.isEmpty(instance.getQuotedPicture())) {
                    if (holder.quotedImageContainer != null) {
                        holder.quotedImageContainer.setVisibility(View.VISIBLE);
                    }
                    holder.quotedImage.setImageResource(R.drawable.ic_photo_loading);
                    holder.quotedImage.setVisibility(View.VISIBLE);

                    if (imageFetcher != null) {
                        UCLogger.d(TAG, "Using ImageFetcher for preview.");
                        imageFetcher.loadImage(instance.getQuotedPicture(), large ? 400 : 200, holder.quotedImage);
                    } else {
                        ImageCache2.getPicture(instance.getQuotedPicture(), null, new ImageCache2.ImageCacheListener() {
                            @Override
                            public void pictureDownloaded(Bitmap picture, String deviceId, String meta) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        holder.quotedImage.setImageBitmap(picture);
                                    }
                                });
                            }

                            @Override
                            public void pictureDownloadedFailed() {

                            }
                        });
                    }

                    // holder.quotedImageContainer is null-checked here but not in the else branch.
                    if (instance.getQuotedMediaCount() > 1 && holder.quotedImageContainer != null) {
                        holder.quotedImageContainer.setBackgroundResource(R.drawable.multiple_image_indicator);
                    } else {
                        holder.quotedImageContainer.setBackground(null);
                    }

                } else {
                    if (holder.quotedImageContainer != null) {
                        holder.quotedImageContainer.setVisibility(View.GONE);
                    }
                    holder.quotedImage.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Loads the preview into a holder that the caller has just bound. The badge is shown only for
     * video, and the image view shows the loading drawable until the bitmap arrives.
     */
    private void fetchImage(final boolean large, ImagePreviewHelper.RemoteImage preview, final ViewHolder holder, final boolean video) {
        holder.imgPreview.setImageResource(R.drawable.ic_photo_loading);
        if (imageFetcher != null) {
            UCLogger.d(TAG, "Using ImageFetcher for preview.");
            if (video && holder.mediaCount != null) {
                holder.mediaCount.setText("");
                holder.mediaCount.setVisibility(View.VISIBLE);
                holder.mediaCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_arrow_white_18dp, 0);
            }
            imageFetcher.loadImage(large ? preview.getFullImageUrl() : preview.getPreviewUrl(),
                    large ? 400 : 200,
                    holder.imgPreview,
                    R.drawable.ic_photo_loading);
        } else {
            ImageCache2.getPicture(large ? preview.getFullImageUrl() : preview.getPreviewUrl(), null, new ImageCache2.ImageCacheListener() {
                @Override
                public void pictureDownloaded(Bitmap picture, String deviceId, String meta) {
                    // ImageCache2 reports back through a listener, and the views are only changed
                    // on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (video) {
                                holder.mediaCount.setText("");
                                holder.mediaCount.setVisibility(View.VISIBLE);
                                holder.mediaCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_arrow_white_18dp, 0);
                            }
                            holder.imgPreview.setImageBitmap(picture);
                            holder.mediaCount.setText("");
                        }
                    });
                }

                @Override
                public void pictureDownloadedFailed() {

                }
            });
        }
    }

    /**
     * Completes an asynchronous page fetch. If mediaCount's tag no longer equals sourceUrl, the
     * row has been rebound to another tweet. The image is then loaded with no view target, which
     * only fills the cache, and the method returns without touching the views.
     */
    private void fetchImage(final boolean large,
                            ImagePreviewHelper.RemoteImage preview,
                            final BaseFetcher.ViewHolder mHolder,
                            final boolean video,
                            String sourceUrl) {
        // Assumes the holder has a count view with a non-null tag.
        boolean equals = mHolder.getCount().getTag().equals(sourceUrl);

        if (!equals) {
            if (imageFetcher != null) {
                imageFetcher.loadImage(large ? preview.getFullImageUrl() : preview.getPreviewUrl(),
                        large ? 400 : 200,
                        new ImageWorker.ImageListener() {
                            @Override
                            public void onLoaded(Bitmap mBitmap) {

                            }

                            @Override
                            public void onFail() {

                            }
                        });
            } else {
                ImageCache2.getPicture(large ? preview.getFullImageUrl() : preview.getPreviewUrl(), null, new ImageCache2.ImageCacheListener() {
                    @Override
                    public void pictureDownloaded(Bitmap picture, String deviceId, String meta) {

                    }

                    @Override
                    public void pictureDownloadedFailed() {

                    }
                });
            }
            return;
        }
        mHolder.getImagePreview().setImageResource(R.drawable.ic_photo_loading);
        if (imageFetcher != null) {
            UCLogger.d(TAG, "Using ImageFetcher for preview.");
            if (video) {
                if (mHolder.getCount() != null) {
                    mHolder.getCount().setText("");
                    mHolder.getCount().setVisibility(View.VISIBLE);
                    mHolder.getCount().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_arrow_white_18dp, 0);
                }
            } else {
                if (mHolder.getCount() != null) {
                    mHolder.getCount().setText("");
                    mHolder.getCount().setVisibility(View.GONE);
                }
            }

            imageFetcher.loadImage(large ? preview.getFullImageUrl() : preview.getPreviewUrl(),
                    large ? 400 : 200,
                    mHolder.getImagePreview(),
                    R.drawable.ic_photo_loading);
        } else {
            ImageCache2.getPicture(large ? preview.getFullImageUrl() : preview.getPreviewUrl(), null, new ImageCache2.ImageCacheListener() {
                @Override
                public void pictureDownloaded(Bitmap picture, String deviceId, String meta) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (video) {
                                mHolder.getCount().setText("");
                                mHolder.getCount().setVisibility(View.VISIBLE);
                                mHolder.getCount().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_arrow_white_18dp, 0);
                            }
                            mHolder.getImagePreview().setImageBitmap(picture);
                            mHolder.getCount().setText("");
                        }
                    });
                }

                @Override
                public void pictureDownloadedFailed() {

                }
            });
        }
    }

    private class Preview {
        public String mUrl;
        public boolean mIsVideo;

        public Preview(String url, boolean bool) {
            mUrl = url;
            mIsVideo = bool;
        }
    }

    /**
     * Binds the parts shared by all tweet rows. The source line is always hidden.
     */
    protected void bindTweetDetails(final ViewHolder holder, final Tweet status) {
        bindMediaPreview(status, holder, false, false);
        holder.source.setVisibility(View.GONE);

        if (status.retweetedStatusId > 0) {
            holder.retweetedByHolder.setVisibility(View.VISIBLE);
            String retweetedByLabel = CrashAvoidanceHelper.getString(getContext(), R.string.general_retweeted_by);
            holder.retweetedBy.setText(retweetedByLabel + " " + status.retweeterName);
            // Opens the retweeter's profile with the account that loaded the tweet.
            holder.retweetedBy.setOnClickListener((v) -> {
                ActivityHelper.showProfile(getContext(), "@" + status.screenName, status.account);
            });
        } else {
            holder.retweetedByHolder.setVisibility(View.GONE);
        }
        // location
        if (status.hasPlaceName()) {
            holder.locationHolder.setVisibility(View.VISIBLE);
            String fromLabel = CrashAvoidanceHelper.getString(getContext(), R.string.general_from);
            holder.location.setText(fromLabel + " " + status.placeName);
        } else if (status.hasCoordinates()) {
            holder.locationHolder.setVisibility(View.VISIBLE);
            holder.location.setText(status.latitude + "/" + status.longitude);
        } else {
            holder.locationHolder.setVisibility(View.GONE);
        }

        // Records the id of the row bound most recently, not the newest or oldest id in the list.
        lastTweetId = status.id;
        holder.icon.setTag(lastTweetId);
    }

    public Long getOldestId() {
        return getOldestId(Tweet.class);
    }

    public Long getNewestId() {
        return getNewestId(Tweet.class);
    }

    /**
     * Scans from the end of the sorted list and returns the id of the last entry whose class is
     * exactly statusType; subclasses do not match. Returns null when there is none.
     */
    public Long getOldestId(Class<? extends CommunicationEntity> statusType) {
        for (int i= tweets.size()-1; i >= 0; i--) {
            if (statusType == tweets.get(i).getClass()) {
                return tweets.get(i).getId();
            }
        }
        return null;
    }

    /**
     * Same exact-class match as getOldestId, but returns the first entry from the start of the
     * list.
     */
    public Long getNewestId(Class<? extends CommunicationEntity> statusType) {
        for (int i=0;i < tweets.size(); i++) {
            if (statusType == tweets.get(i).getClass()) {
                return tweets.get(i).getId();
            }
        }
        return null;
    }

	public static Spannable getSpannable(String label, String other, int usernameColor, ForegroundColorSpan appHighlightColor, StyleSpan boldSpan) {
        Spannable real;

        if (other != null) {
            real = new SpannableString(label + " " + other);
        } else {
            real = new SpannableString(label);
        }

        int name_length = label.length();

        StyleSpan bold = new StyleSpan(Typeface.BOLD);
        real.setSpan(bold, 0, name_length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan foreColorSpan = new ForegroundColorSpan(usernameColor);
        // The base color covers the whole text first; the highlight set next overrides it on the
        // name part.
        real.setSpan(foreColorSpan, 0, real.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        real.setSpan(appHighlightColor, 0, name_length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        real.setSpan(boldSpan, 0, name_length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (name_length + 1 <= real.length()) {
            RelativeSizeSpan smallerSpan = new RelativeSizeSpan(0.8f);
            real.setSpan(smallerSpan, name_length, real.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            AlignmentSpan span = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
            real.setSpan(span, name_length, real.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return real;
    }

    /**
     * Does not notify; the caller must call notifyDataSetChanged before the list draws again.
     */
    public void clear() {
        tweets.clear();
    }

    public void clearWithNotify() {
        tweets.clear();
        notifyDataSetChanged();
    }

    public void removeTweet(Tweet tweet) {
        tweets.remove(tweet);
        notifyDataSetChanged();
    }

    /**
     * When set, every image load goes through this fetcher. When null, loads fall back to
     * ImageCache2 or AvatarLoadingHelper.
     */
    public void setmImageFetcher(ImageFetcher fetcher) {
        this.imageFetcher = fetcher;
    }

    /**
     * Cached child views of one tweet row, stored as the row's tag. Fields stay null when the
     * inflated layout has no such view.
     */
    public static class ViewHolder {
        public View mainHolder;
        public TextViewCrashSafe text;
        public TextView username;
        public TextView retweetedBy;
        public TextView location;
        public TextView source;

        public View retweetedByHolder;
        public View locationHolder;


        public TextView date;
        public TextView conversationIndicator;

        public RelativeLayout imgPreviewContainer;
        public ImageView imgPreview;
        public TextView mediaCount;

        public View imageHolder;
        public ImageView icon;
        public ImageView unread;

        public RelativeLayout quotedImageContainer;
        public TextView replyToContainer;
        public TextView quotedText;
        public TextView quotedUsername;
        public ImageView quotedImage;
        public RelativeLayout quotedContent;


        public ViewHolder () {

        }
    }

}
