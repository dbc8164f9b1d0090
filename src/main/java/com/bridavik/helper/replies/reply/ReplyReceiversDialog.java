/*
 * Shows a multiple-choice list of user names in an alert dialog and reports each toggle and the OK
 * press to a caller-supplied listener. The row whose name equals owner is disabled, so it can't be
 * toggled. Each row's check state is set from the caller's checked array whenever the row is
 * drawn. The dialog keeps no selection of its own, so the caller has to update its array from
 * onSelectionChanged, because a redraw restores whatever that array holds. The owner is read each
 * time a row is drawn or queried, and setOwner returns this for chaining.
 */
package com.bridavik.helper.replies.reply;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.bridavik.R;

public class ReplyReceiversDialog {

    /**
     * Kept in a field so the adapter's getView, which is created before the dialog exists, can
     * reach the dialog's ListView once rows are drawn.
     */
    private AlertDialog dialog;
    /**
     * With the empty default, a row is disabled only if a user name is itself empty.
     */
    private String owner = "";

    /**
     * Callbacks for a row toggle, given by its position in users and its new check state, and for
     * the OK button.
     */
    public interface OnDialogStateChanged {
        void onSelectionChanged(int position, boolean checked);
        void onApply();
    }

    public ReplyReceiversDialog setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    public void show(Context context, final String[] users, final boolean[] checked, ReplyReceiversDialog.OnDialogStateChanged changed){
        dialog = new AlertDialog.Builder(context)
                .setIcon(R.drawable.logo_splash_bridavik)
                .setTitle(R.string.reply_view_users_title)
                .setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, users) {
                    // A disabled position is not dispatched as an item click, so the owner's check
                    // state can't be changed by tapping it.
                    @Override
                    public boolean isEnabled(int position) {
                        if (users[position].equals(owner)) {
                            return false;
                        } else {
                            return super.isEnabled(position);
                        }
                    }

                    @NonNull
                    @Override
                    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);

                        if (users[position].equals(owner)) {
                            v.setEnabled(false);
                        } else {
                            v.setEnabled(true);
                            dialog.getListView().setItemChecked(position, checked[position]);
                        }

                        // Applied to every row, the owner's included, so a disabled owner row
                        // still shows the value held in checked.
                        dialog.getListView().setItemChecked(position, checked[position]);

                        return v;
                    }
                }, null)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                    // OK only notifies the listener, which applies the change from its own state;
                    // the dialog closes itself after the button handler runs.
                    if (changed != null) {
                        changed.onApply();
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                }).create();

        // The ListView exists only after create(), so choice mode and the click listener are set
        // up here, before show.
        ListView listView = dialog.getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            if (changed != null) {
                // In multiple-choice mode the list updates the row's check state before calling
                // this listener, so isChecked already gives the new value.
                changed.onSelectionChanged(i, ((CheckedTextView) view).isChecked());
            }
        });
        listView.setDivider(null);
        listView.setDividerHeight(-1);
        dialog.show();
    }

}
