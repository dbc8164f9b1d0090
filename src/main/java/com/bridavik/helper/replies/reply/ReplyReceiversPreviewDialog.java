/*
 * Shows the same user list as plain single-line rows with only a Cancel button, so nothing can be
 * checked visibly. The owner's row is disabled. A tap on any other row reports its position to the
 * listener with checked set to true.
 */
package com.bridavik.helper.replies.reply;

import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bridavik.R;

public class ReplyReceiversPreviewDialog {

    private AlertDialog dialog;
    /**
     * Compared with each entry using equals; the empty default matches only an empty name.
     */
    private String owner = "";

    /**
     * Listener for row taps, where position is the index into users.
     */
    public interface OnDialogStateChanged {
        void onSelectionChanged(int position, boolean checked);
        void onApply();
    }

    public ReplyReceiversPreviewDialog setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    public void show(Context context, final String[] users, final boolean[] checked, ReplyReceiversPreviewDialog.OnDialogStateChanged changed){
        dialog = new AlertDialog.Builder(context)
                .setIcon(R.drawable.logo_splash_bridavik)
                .setTitle(R.string.reply_view_users_title)
                .setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, users) {
                        @Override
                        public boolean isEnabled(int position) {
                            // The list does not dispatch clicks for disabled positions, so the
                            // owner's row can't be tapped.
                            if (users[position].equals(owner)) {
                                return false;
                            } else {
                                return super.isEnabled(position);
                            }
                        }

                        @NonNull
                        @Override
                        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                            // Reuses the base adapter's row view and changes only its enabled
                            // state, so the owner's row is drawn as disabled.
                            View v = super.getView(position, convertView, parent);

                            if (users[position].equals(owner)) {
                                v.setEnabled(false);
                            } else {
                                v.setEnabled(true);
                            }

                            return v;
                        }
                    }, null)
                .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                }).create();

        ListView listView = dialog.getListView();
        // The list still records check states internally, but simple_list_item_1 rows are not
        // Checkable, so nothing is shown as checked.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            if (changed != null) {
                TextView textView = (TextView) view;
                // Reports true on every tap, so the listener gets a selection event rather than a
                // toggle.
                changed.onSelectionChanged(i, true);
            }
        });
        listView.setDivider(null);
        listView.setDividerHeight(-1);
        dialog.show();
    }

}
