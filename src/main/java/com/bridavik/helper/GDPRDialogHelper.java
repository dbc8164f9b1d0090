/*
 * Shows one consent dialog through the single enum instance, which holds the current dialog and a
 * showing flag as shared state. Either button saves the choice and the shown mark in app
 * preferences, then starts a background call that sends the saved choice. If that call returns
 * true, it marks the consent as sent. The caller's listener, if one was given, hears which button
 * was pressed.
 */
package com.bridavik.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.jalrino.BridavikApplication;
import com.bridavik.R;
import com.solronex.SolroNexDataCollectionCall;
import com.solronex.helper.UCLogger;

public enum GDPRDialogHelper {
    INSTANCE;

    /**
     * Set to true right after the dialog is shown and cleared by either button handler.
     */
    private boolean isShowingDialog = false;

    /**
     * Holds the dialog built by the latest ask, or null after dissmiss; a new ask replaces it.
     */
    private AlertDialog gdprDialog;

    public boolean isShowingDialog() {
        return isShowingDialog;
    }

    public void dissmiss() {
        if (gdprDialog != null) {
            gdprDialog.dismiss();
            gdprDialog = null;
        }
    }

    public void askGdprPermission(Context context, final GDPRDialogListener listener) {
        // A dialog left from an earlier ask is dismissed first, so at most one consent dialog is
        // held at a time.
        if (gdprDialog != null) {
            gdprDialog.dismiss();
            gdprDialog = null;
        } else if (gdprDialog != null) {
            gdprDialog = null;
        }

        gdprDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.gdpr_data_collection_dlg_title)
                .setMessage(R.string.gdpr_dlg_message)
                .setPositiveButton(R.string.gdpr_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons clear the flag, record the choice and mark the dialog as
                        // shown, send the stored choice, then notify the listener if one was given.
                        isShowingDialog = false;
                        // store the user's choice in the local prefs
                        BridavikApplication.getApp().getPrefs().setUserHasAllowedDataCollection(true);
                        // The choice is written before the send starts because the background task
                        // reads it back from preferences rather than taking it as an argument.
                        BridavikApplication.getApp().getPrefs().setGdprDialogWasShown();
                        sendGdprConsentDataToSolroNex();
                        if (listener != null)
                            listener.onPositiveReply();
                    }
                })
                .setNegativeButton(R.string.gdpr_decline, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        isShowingDialog = false;
                        // store the user's choice in the local prefs
                        BridavikApplication.getApp().getPrefs().setUserHasAllowedDataCollection(false);
                        BridavikApplication.getApp().getPrefs().setGdprDialogWasShown();
                        sendGdprConsentDataToSolroNex();
                        if (listener != null)
                            listener.onNegativeReply();
                    }
                })
                .setCancelable(false)
                .show();

        isShowingDialog = true;
        // make links in the message clickable
        ((TextView) gdprDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

    }


    public interface GDPRDialogListener {
        public void onPositiveReply();

        public void onNegativeReply();
    }


    /**
     * Runs the upload on a background thread; any exception is logged and counted as a failed
     * send, so the sent mark is only set when the call returns true.
     */
    public void sendGdprConsentDataToSolroNex() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    return SolroNexDataCollectionCall.sendDataCollectionConsent(
                            BridavikApplication.getApp().getPrefs().userHasAllowedDataCollection());
                } catch (Exception e) {
                    UCLogger.e("GDPR Dialog", "Cant send GDPR consent data", e);
                    return false;
                }
            }

            protected void onPostExecute(Boolean result) {
                // onPostExecute runs on the main thread, so the preference write after a
                // successful send happens there.
                logConsentResult(result);
            }

            protected void logConsentResult(Boolean result) {
                UCLogger.i("GDPR", "GDPR consent call returned " + result);
                if (result) {
                    BridavikApplication.getApp().getPrefs().setGdprDataConsentWasSent();
                }
            }
        }.execute();
    }
}
