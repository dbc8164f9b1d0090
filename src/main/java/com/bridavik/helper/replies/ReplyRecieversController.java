/*
 * Tracks which leading @mentions of a tweet a reply goes to, and builds the clickable "replying
 * to" label. The setters for owner, mention vocabulary and display range must run before init.
 * init parses the text, or takes a given list, into an ordered name-to-selected map and reports it
 * to the listener. Clicking the label's span calls onClick, which opens a checkbox dialog over a
 * copy of the map; applying it writes the choices back and notifies the listener again. The string
 * getters read the same map to give selected or unselected names or ids.
 */
package com.bridavik.helper.replies;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import com.jalrino.BridavikApplication;
import com.bridavik.R;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.helper.replies.reply.ReplyReceiversDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.internal.StringUtil;

/**
 * might return null text when no recievers are selected
 */

public class ReplyRecieversController implements View.OnClickListener {

    private Context mContext;
    /**
     * Empty by default, which StringUtil.isBlank treats as no owner in the list builders, but
     * which still passes the null checks in getText and getSelectedReceiversString.
     */
    private String owner = "";
    private String mText;
    OnReceieversListChangedListener listener;
    /**
     * Keys are mention names in the order they were found, values whether each is selected; every
     * getter and the dialog rely on this iteration order to line up indexes.
     */
    LinkedHashMap<String, Boolean> receiverSelections = new LinkedHashMap<>();
    //pairs user screen name and id
    private HashMap<String, String> mentionsVocabulary;
    /**
     * Set by init and read when the span draws, so the span must not be drawn before init runs.
     */
    private BaseThemeParameters theme;
    /**
     * Result of getAllReceiversList; null means not built yet, and also stays null when the built
     * list was null, so the next call rebuilds it.
     */
    private List<String> mCachedList;
    /**
     * Display text range of the tweet
     */
    private DisplayTextRange displayTextRange;

    public ReplyRecieversController() {
    }

    /**
     * Read by parseReceivers, so it must be set before the three-argument init to take effect.
     */
    public ReplyRecieversController setDisplayTextRange(DisplayTextRange displayTextRange) {
        this.displayTextRange = displayTextRange;
        return this;
    }

    /**
     * Used by isValidMention during parsing; when null, every leading mention is accepted.
     */
    public ReplyRecieversController setMentionsVocabulary(HashMap<String, String> mentionsVocabulary) {
        this.mentionsVocabulary = mentionsVocabulary;
        return this;
    }

    /**
     * Also read by getText and the getters, so set it before init; a non-blank owner is moved to
     * the front of the label and of the all-receivers list.
     */
    public ReplyRecieversController setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    public void reset() {
    }

    /**
     * Initiates parsing of receivers string, and calls the listener if one is set
     */
    public void init(Context context, String text, OnReceieversListChangedListener listener) {
        // The map is replaced below, so without clearing the cache getAllReceiversList would keep
        // returning the previous text's names.
        mCachedList = null;
        mContext = context;
        mText = text;
        this.listener = listener;
        // parseReceivers returns null for blank text; an empty map keeps the later isEmpty checks
        // and loops from failing.
        receiverSelections = parseReceivers(text);
        if (receiverSelections == null) {
            receiverSelections = new LinkedHashMap<>();
        }
        theme = ThemeHelper.getAdditionalThemeParameters();

        if (this.listener != null) {
            List<String> selected = getSelectedReceivers();
            // selected is evaluated before getText runs, and getText reorders that same list in
            // place, so the listener gets the owner-first version; selected is null when nothing
            // is chosen.
            this.listener.onReceieversListChanged(selected, getText(selected), getAllReceiversList());
        }
    }

    /**
     * Unlike the other init, this keeps the current map and adds each given name as selected. A
     * name already present keeps its old position but becomes selected, and no vocabulary or
     * display-range filtering is applied.
     */
    public void init(Context context, String text, List<String> replyRecieversList, OnReceieversListChangedListener listener) {
        mCachedList = null;
        mContext = context;
        mText = text;
        this.listener = listener;
        theme = ThemeHelper.getAdditionalThemeParameters();

        //hydrate receiver selections from replyRecieversList
        if (replyRecieversList != null) {
            for (String id : replyRecieversList) {
                receiverSelections.put(id, true);
            }
        }
        if (this.listener != null) {
            List<String> selected = getSelectedReceivers();
            this.listener.onReceieversListChanged(selected, getText(selected), getAllReceiversList());
        }
    }

    /**
     * Returns the selected keys in map order, or null rather than an empty list when none are
     * selected, which getText then treats as the owner-only case.
     */
    private List<String> getSelectedReceivers() {
        List<String> selected = null;
        if (!receiverSelections.isEmpty()) {
            for (Map.Entry<String, Boolean> entry : receiverSelections.entrySet()) {
                if (entry.getValue()) {
                    if (selected == null) {
                        selected = new ArrayList<>();
                    }
                    selected.add(entry.getKey());
                }
            }
        }
        return selected;
    }

    public List<String> getAllReceiversList() {

        // The key set changes only in init, so a dialog apply leaves the cached list valid. Both
        // init methods clear the cache.
        if (mCachedList != null)
            return mCachedList;

        List<String> allRecieversIds = null;
        if (!receiverSelections.isEmpty()) {
            for (Map.Entry<String, Boolean> entry : receiverSelections.entrySet()) {
                if (allRecieversIds == null) {
                    allRecieversIds = new ArrayList<>();
                }
                allRecieversIds.add(entry.getKey());
            }
            if (!StringUtil.isBlank(owner)) {
                allRecieversIds.remove(owner);
                allRecieversIds.add(0, owner);
            }
        } else if (!StringUtil.isBlank(owner)) {
            allRecieversIds = new ArrayList<>();
            allRecieversIds.add(owner);
        }
        mCachedList = allRecieversIds;
        return mCachedList;
    }

    /**
     * Gets all recievers all parsed mention entities from tweet text
     */
    public String getAllReceivers() {

        // Joins every key with single spaces whatever its selection, without moving the owner; an
        // empty map gives an empty string.
        String allRecieversLabel = "";
        if (!receiverSelections.isEmpty()) {
            for (Map.Entry<String, Boolean> entry : receiverSelections.entrySet()) {
                if (allRecieversLabel.length() > 0) {
                    allRecieversLabel += " ";
                }
                allRecieversLabel += entry.getKey();
            }
        }
        return allRecieversLabel;
    }

    /**
     * Gets all selected recievers
     */
    public String getSelectedReceiversString() {

        String selectedRecieversLabel = "";
        if (!receiverSelections.isEmpty()) {
            // Whenever the map has entries the owner leads the string, even if its own entry is
            // unselected, and the loop skips the owner's key so it is not listed twice; e.g. owner
            // @o with @a selected and @b not gives "@o @a".
            if (owner != null) {
                selectedRecieversLabel += owner;
            }
            for (Map.Entry<String, Boolean> entry : receiverSelections.entrySet()) {

                if (entry.getValue() && !entry.getKey().equals(owner)) {
                    if (selectedRecieversLabel.length() > 0) {
                        selectedRecieversLabel += " ";
                    }
                    selectedRecieversLabel += entry.getKey();
                }
            }
        }
        return selectedRecieversLabel;
    }

    /**
     * Gets all un selected recievers
     */
    public String getUnSelectedReceiversString() {

        // Comma-separated, unlike the space-separated selected string, and the owner is never
        // included.
        String unselectedRecieversIds = "";
        if (!receiverSelections.isEmpty()) {
            for (Map.Entry<String, Boolean> entry : receiverSelections.entrySet()) {

                if (!entry.getValue() && !entry.getKey().equals(owner)) {
                    if (unselectedRecieversIds.length() > 0) {
                        unselectedRecieversIds += ",";
                    }
                    unselectedRecieversIds += entry.getKey();


                }
            }
        }
        return unselectedRecieversIds;
    }

    /**
     * return ids instead of name
     */
    public String getUnSelectedReceiversIdsString(HashMap<String, String> vocabulary) {

        // Maps each unselected non-owner name through the given vocabulary and skips names whose
        // id is missing or blank; e.g. @a→1 and an unknown @b, both unselected, give "1". The
        // vocabulary must be non-null whenever such a name exists.
        String selUnselectedReceiversIDs = "";
        if (!receiverSelections.isEmpty()) {
            for (Map.Entry<String, Boolean> entry : receiverSelections.entrySet()) {

                if (!entry.getValue() && !entry.getKey().equals(owner)) {
                    String id = vocabulary.get(entry.getKey());
                    if (!StringUtil.isBlank(id)) {
                        if (selUnselectedReceiversIDs.length() > 0) {
                            selUnselectedReceiversIDs += ",";
                        }
                        selUnselectedReceiversIDs += id;
                    }
                }
            }
        }
        return selUnselectedReceiversIDs;
    }

    private SpannableStringBuilder getText(List<String> mentionEntities) {
        String receiversLabel = null;
        String receivers = "";
        if (mentionEntities != null && !mentionEntities.isEmpty()) {

            if (!StringUtil.isBlank(owner)) {
                // Mutates the caller's list: the owner is moved to, or inserted at, index 0, so it
                // is the first name shown.
                mentionEntities.remove(owner);
                mentionEntities.add(0, owner);
            }
            String replyingToLabel = BridavikApplication.getApp().getResources().getString(R.string.replying_to);
            int size = mentionEntities.size();
            receiversLabel = "";
            for (int i = 0; i < size; i++) {
                if (size == 2 && i == 1) {
                    receiversLabel += " " + BridavikApplication.getApp().getResources().getString(R.string.and);
                } else if (i == 1 && size > 2) {
                    receiversLabel += " " + String.format(BridavikApplication.getApp().getResources().getString(R.string.and_others), size - 1);
                    break;
                }
                if (receiversLabel.length() > 0) {
                    receiversLabel += " ";
                }
                receiversLabel += mentionEntities.get(i);

            }
            receivers = receiversLabel;
            receiversLabel = replyingToLabel + " " + receiversLabel;
        } else if (owner != null) {
            receiversLabel = owner;
            receivers = receiversLabel;
            String replyingToLabel = BridavikApplication.getApp().getResources().getString(R.string.replying_to);
            receiversLabel = replyingToLabel + " " + receiversLabel;
        }
        // A null label, from no selection together with a null owner, gives null without building
        // a span.
        return !StringUtil.isBlank(receiversLabel) ? createSpananble(receiversLabel, receivers) : null;
    }

    /**
     * Will return the leading mentions as key and selection status as value (all initially selected)
     */
    private LinkedHashMap<String, Boolean> parseReceivers(String replyToText) {

        if (!StringUtil.isBlank(replyToText)) {
            String replyTo = null;

            // only consider the text before the display text range
            if (displayTextRange != null && displayTextRange.start > 0) {
                // Cuts the text just before the character preceding the display start; e.g. "@a @b
                // hi" with start 6 gives "@a @b".
                replyTo = replyToText.substring(0, displayTextRange.start - 1);
            } else {
                replyTo = replyToText;
            }
            // Splitting on runs of whitespace means text that begins with whitespace yields an
            // empty first token, which hits the break below and leaves the map empty.
            String[] mentions = replyTo.split("\\s+");
            if (mentions != null && mentions.length > 0) {

                LinkedHashMap<String, Boolean> mentionsFiltered = new LinkedHashMap<>();
                for (String mention : mentions) {
                    // Tokens are read only while they start with @, and the first other token ends
                    // the scan. An @ token failing isValidMention is skipped without stopping the
                    // scan, and a repeated name keeps its first position.
                    if (mention != null && mention.length() > 0 && mention.substring(0, 1).equals("@")) {

                        if (isValidMention(mention)) {
                            mentionsFiltered.put(mention, true);
                        }
                    } else {
                        break;
                    }
                }
                return mentionsFiltered;
            }
        }
        return null;
    }

    /**
     * Check if the mention is known (or is the owner) so we don't get the ones that user manually typed.
     */
    private boolean isValidMention(String mentionLabel) {
        // A null vocabulary or a null owner turns the filter off so every @ token passes;
        // otherwise only names in the vocabulary, or the owner itself, are kept.
        if (mentionsVocabulary == null || mentionsVocabulary.get(mentionLabel) != null || owner == null || mentionLabel.equals(owner)) {
            return true;
        }
        return false;
    }

    /**
     * This will create a spannable so that on click method will be called onClick(View)
     */
    private SpannableStringBuilder createSpananble(String htmlString, final String urlString) {
        // Stays null when the receivers part is blank.
        SpannableStringBuilder spannable = null;
        if (!StringUtil.isBlank(urlString)) {
            spannable = new SpannableStringBuilder(htmlString);
            // Overriding onClick sends taps to this controller's dialog instead of the URL action,
            // and updateDrawState colours the link from the theme with no underline.
            URLSpan span = new URLSpan((urlString)) {

                @Override
                public void onClick(@NonNull View v) {
                    ReplyRecieversController.this.onClick(v);
                }

                @Override
                public void updateDrawState(TextPaint textPaint) {
                    textPaint.setColor(theme.getLinkColor());
                    textPaint.setUnderlineText(false);
                }
            };
            // indexOf finds the receivers part after the replying-to prefix, and the span runs to
            // its end.
            int start = htmlString.indexOf(urlString);
            int end = start + urlString.length();
            spannable.setSpan(span, start, end, 0);
        }
        return spannable;
    }

    @Override
    public void onClick(View v) {
        showMultipleRepliesDialog();
    }

    private void showMultipleRepliesDialog() {
        // Does nothing when the map is empty.
        if (!receiverSelections.isEmpty()) {
            // Copies the map into parallel arrays in iteration order, so the dialog's row index
            // maps back to the same key.
            final String[] receivers = new String[receiverSelections.size()];
            final boolean[] selected = new boolean[receiverSelections.size()];

            int i = 0;
            for (Map.Entry<String, Boolean> entry : this.receiverSelections.entrySet()) {
                receivers[i] = entry.getKey();
                selected[i] = entry.getValue();
                i++;
            }

            // mContext comes from init, so init must have run before the span is clicked.
            new ReplyReceiversDialog().setOwner(owner).show(mContext, receivers, selected, new ReplyReceiversDialog.OnDialogStateChanged() {
                @Override
                public void onSelectionChanged(int which, boolean isChecked) {
                    // Only the local array changes while the dialog is open; the map stays as it
                    // was until onApply.
                    selected[which] = isChecked;
                }

                @Override
                public void onApply() {
                    // Putting back every existing key keeps the map's order and key set, changing
                    // only the selection values; the listener then gets the new selection and
                    // label.
                    int index = 0;
                    for (CharSequence key : receivers) {
                        receiverSelections.put(key.toString(), selected[index]);
                        index++;
                    }
                    if (ReplyRecieversController.this.listener != null) {
                        List<String> selected = getSelectedReceivers();
                        ReplyRecieversController.this.listener.onReceieversListChanged(selected, getText(selected), getAllReceiversList());
                    }
                }
            });
        }
    }

    /**
     * receiversById may be null when none are selected; the callback also fires from both init
     * methods, not only after the dialog.
     */
    public interface OnReceieversListChangedListener {
        /**
         * Called when recieverSelections list has updated. i.e. when dialog with options is closed.
         */
        void onReceieversListChanged(List<String> receiversById, SpannableStringBuilder spanned, List<String> allRecieversList);
    }
}
