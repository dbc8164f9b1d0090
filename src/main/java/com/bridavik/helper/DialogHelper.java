/*
 * Lets code react to taps on views inside the dialog that a PreferenceScreen opens, such as its
 * action bar home button. bindActionToPreferenceScreenDialogView stores a ClickListener per view
 * id in one static map and wraps the screen's click listener once. When the screen is clicked and
 * its dialog exists, that wrapper enables the home button if one is bound, installs a
 * Window.Callback wrapper on the dialog window and looks up each bound view by id. On every touch
 * release the window wrapper compares the raw touch point with each bound view's on-screen bounds
 * and calls the matching listeners before passing the event on.
 */
package com.bridavik.helper;

import android.app.ActionBar;
import android.app.Dialog;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.bridavik.net.image.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class DialogHelper {
    private static final String TAG = "DialogHelper";

    // If dialog contains window with initialized CallbacksInterceptor
    private static boolean hasCallbacksInterceptor(Dialog dialog) {
        // Used so that a second click on the screen does not wrap the window callback again around
        // an existing wrapper.
        return dialog != null
                && (dialog.getWindow() != null)
                && (dialog.getWindow().getCallback() instanceof CallbacksInterceptor);
    }

    /**
     * Both calls are made: one shows the up arrow and the other makes the home item clickable. A
     * null bar is ignored.
     */
    public static void setHomeButtonState(ActionBar supportActionBar, boolean enabled) {
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(enabled);
            supportActionBar.setHomeButtonEnabled(enabled);
        }
    }

    //
    // Callbacks interceptor
    //
    private static HashMap<Integer, ArrayList<ViewAction>> mBindedViewsActions;

    /**
     * Keyed by view resource id; each list holds one ViewAction per bind call. The map is shared
     * by every screen until clearBindedListeners empties it.
     */
    private static HashMap<Integer, ArrayList<ViewAction>> getBindedViewsActions() {
        if (mBindedViewsActions == null) {
            mBindedViewsActions = new HashMap<>();
        }

        return mBindedViewsActions;
    }

    /**
     * Duplicates are kept: binding the same id twice adds two actions, so both listeners fire on
     * one tap.
     */
    private static void bindActionTo(int viewId, ClickListener listener) {
        ArrayList<ViewAction> views;
        if (getBindedViewsActions().containsKey(viewId)) {
            views = getBindedViewsActions().get(viewId);
        } else {
            views = new ArrayList<>();
            getBindedViewsActions().put(viewId, views);
        }

        views.add(new ViewAction(listener));
    }

    /**
     * Removes the bound actions of every screen. Window wrappers that are already installed stay
     * in place but then find nothing to call.
     */
    public static void clearBindedListeners() {
        getBindedViewsActions().clear();
    }

    // Whether an action is bound to the home button
    private static boolean hasBindedHomeButtonAction() {
        return getBindedViewsActions().containsKey(android.R.id.home);
    }

    /**
     * Runs on every screen click, so views are looked up again each time the dialog is reopened.
     * An id not found in the dialog keeps the action's earlier view reference, if it has one.
     */
    private static void assignActionsToViews(Dialog dialog) {
        // Capture all childs views for binded actions
        for (Integer key : getBindedViewsActions().keySet()) {
            ArrayList<ViewAction> views = getBindedViewsActions().get(key);
            if (views != null) {
                for (ViewAction vAction : views) {
                    vAction.assignActionToView(dialog, key);
                }
            }
        }
    }

    /**
     * Forwards Window.Callback methods to the callback it wraps, so the dialog keeps its
     * behaviour. The anonymous subclass below overrides dispatchTouchEvent to add the tap
     * handling.
     */
    private static class CallbacksInterceptor implements Window.Callback {
        private Window.Callback mCallback;

        public CallbacksInterceptor(Window.Callback mCallback) {
            this.mCallback = mCallback;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            return mCallback.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return mCallback.dispatchKeyShortcutEvent(event);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            return mCallback.dispatchTouchEvent(event);
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return mCallback.dispatchTrackballEvent(event);
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return mCallback.dispatchGenericMotionEvent(event);
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            return mCallback.dispatchPopulateAccessibilityEvent(event);
        }

        @Override
        public View onCreatePanelView(int featureId) {
            return mCallback.onCreatePanelView(featureId);
        }

        @Override
        public boolean onCreatePanelMenu(int featureId, Menu menu) {
            return mCallback.onCreatePanelMenu(featureId, menu);
        }

        @Override
        public boolean onPreparePanel(int featureId, View view, Menu menu) {
            return mCallback.onPreparePanel(featureId, view, menu);
        }

        @Override
        public boolean onMenuOpened(int featureId, Menu menu) {
            return mCallback.onMenuOpened(featureId, menu);
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            return mCallback.onMenuItemSelected(featureId, item);
        }

        @Override
        public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
            mCallback.onWindowAttributesChanged(attrs);
        }

        @Override
        public void onContentChanged() {
            mCallback.onContentChanged();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            mCallback.onWindowFocusChanged(hasFocus);
        }

        @Override
        public void onAttachedToWindow() {
            mCallback.onAttachedToWindow();
        }

        @Override
        public void onDetachedFromWindow() {
            mCallback.onDetachedFromWindow();
        }

        @Override
        public void onPanelClosed(int featureId, Menu menu) {
            mCallback.onPanelClosed(featureId, menu);
        }

        @Override
        public boolean onSearchRequested() {
            return mCallback.onSearchRequested();
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            return mCallback.onWindowStartingActionMode(callback);
        }

        @Override
        public void onActionModeStarted(ActionMode mode) {
            mCallback.onActionModeStarted(mode);
        }

        @Override
        public void onActionModeFinished(ActionMode mode) {
            mCallback.onActionModeFinished(mode);
        }

        /**
         * These two overloads are not forwarded: this one always reports the search as not
         * handled, and the next one always returns null.
         */
        @Override
        public boolean onSearchRequested(SearchEvent searchEvent) {
            return false;
        }

        @Nullable
        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
            return null;
        }
    }

    public interface ClickListener {
        void performed();
    }

    /**
     * Pairs a listener with the view currently found for its id. The view is held through a
     * WeakReference, so a stored action does not keep a closed dialog's views alive.
     */
    private static class ViewAction {
        private ClickListener mListener;
        private WeakReference<View> mView;

        /**
         * Looks the view up in the dialog's window. Until a lookup finds the view, isMineCoords
         * returns false.
         */
        public void assignActionToView(Dialog dialog, int id) {
            View view = dialog.findViewById(id);
            if (view != null) {
                mView = new WeakReference<>(view);
            }
        }

        /**
         * Takes raw screen coordinates, and the bounds are exclusive on all sides. For a view at
         * (100, 200) that is 50 wide and 40 tall, x must lie strictly between 100 and 150 and y
         * strictly between 200 and 240, so x = 100 or x = 150 does not match.
         */
        public boolean isMineCoords(float x, float y) {
            View view = null;
            if (mView != null) {
                view = mView.get();
            }

            if (view == null) {
                return false;
            }

            int[] res = new int[2];
            view.getLocationOnScreen(res); // Getting this view absolute coords on screen
            // True if the point lies inside the view's bounds
            return x > res[0] && x < res[0] + view.getWidth()
                    && y > res[1] && y < res[1] + view.getHeight();
        }

        public ClickListener getListener() {
            return mListener;
        }

        public ViewAction(ClickListener listener) {
            this.mListener = listener;
        }
    }

    //
    // OnPreferenceClickListenerInterceptor begin
    //
    private static class OnPreferenceClickListenerInterceptor implements Preference.OnPreferenceClickListener {
        private Preference.OnPreferenceClickListener mListener;

        /**
         * Read by the constructor to unwrap an interceptor it is given.
         */
        public Preference.OnPreferenceClickListener getOriginListener() { return mListener; }

        // Unwraps an existing interceptor so interceptors are not nested
        public OnPreferenceClickListenerInterceptor(Preference.OnPreferenceClickListener clickListener) {
            // Example: wrapping an interceptor that wraps listener L stores L itself, so one click
            // calls L once instead of going through a chain of wrappers.
            if (clickListener != null && clickListener instanceof OnPreferenceClickListenerInterceptor) {
                clickListener = ((OnPreferenceClickListenerInterceptor) clickListener).getOriginListener();
            }

            this.mListener = clickListener;
        }

        /**
         * With no wrapped listener, the click is reported as not handled.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (mListener != null) {
                return mListener.onPreferenceClick(preference);
            }

            return false;
        }


    }
    //
    // OnPreferenceClickListenerInterceptor end
    //

    public static void bindActionToPreferenceScreenDialogView(PreferenceScreen preferenceScreen, int resourceId, ClickListener clickListener) {
        // Sanity check
        if (preferenceScreen == null || resourceId <= 0)
            return;

        // Ignores a null screen, a non-positive resource id, a null listener, or a platform where
        // Utils.hasHoneycomb() is false, before anything is stored.
        if (clickListener == null)
            return;

        if (!Utils.hasHoneycomb())
            return;

        // Check whether the screen's listener is already wrapped
        Preference.OnPreferenceClickListener clickListener1 = preferenceScreen.getOnPreferenceClickListener();
        // Checked before the new action is stored and before the screen's listener is replaced.
        boolean alreadyWrapped = clickListener1 != null
                && clickListener1 instanceof OnPreferenceClickListenerInterceptor;

        // The action is stored even when the screen is already wrapped, because the existing
        // wrapper reads the shared map at click time and at touch time.
        bindActionTo(resourceId, clickListener);

        // The existing interceptor already dispatches all bound actions
        if (alreadyWrapped)
            return;

        OnPreferenceClickListenerInterceptor listener =
                new OnPreferenceClickListenerInterceptor(preferenceScreen.getOnPreferenceClickListener()) {
            // Runs when the screen is clicked. The dialog is null when it has not been created
            // yet, and then only the wrapped listener is called.
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Getting top-level screen dialog
                Dialog dialog = preferenceScreen.getDialog();

                // Preference screen dialog has been called
                if (dialog != null) {
                    ActionBar supportActionBar = dialog.getActionBar();
                    // Without an action bar nothing is installed and the original listener is
                    // skipped, so the click returns false.
                    if (supportActionBar == null) {
                        // Do nothing
                        return false;
                    }

                    if (hasBindedHomeButtonAction()) {
                        // Allow close settings screen from home button
                        setHomeButtonState(supportActionBar, true);
                    }

                    // Installed once per dialog window. Later clicks reuse it, since it reads the
                    // shared map on each touch.
                    if (!hasCallbacksInterceptor(dialog)) {
                        // First time we create callback interceptor
                        Window.Callback callbackInterceptor = new CallbacksInterceptor(dialog.getWindow().getCallback()) {
                            @Override
                            public boolean dispatchTouchEvent(MotionEvent event) {
                                // A null event is passed straight on without checking any actions.
                                if (event == null)
                                    return super.dispatchTouchEvent(event);

                                // Only the release of a touch triggers actions, so one tap calls
                                // each matching listener once rather than also on press and move.
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    // Launching only MotionEvent.ACTION_UP actions
                                    for (Integer key : getBindedViewsActions().keySet()) {
                                        // Find the views whose bounds contain the touch
                                        ArrayList<ViewAction> views = getBindedViewsActions().get(key);

                                        // Every action whose view contains the point fires, so
                                        // overlapping bound views all get their listeners called.
                                        // Lists are never null here, because bindActionTo creates
                                        // one for each key.
                                        for (ViewAction vAction : views) {
                                            if (vAction.isMineCoords(event.getRawX(), event.getRawY())) {
                                                // Click performed on this action
                                                if (vAction.getListener() != null) {
                                                    vAction.getListener().performed();
                                                }
                                            }
                                        }
                                    }
                                }

                                // The event is forwarded after the listeners run, so the dialog's
                                // own handling of the tap still happens.
                                return super.dispatchTouchEvent(event);
                            }
                        };

                        // The wrapped callback is whatever the window held when the interceptor
                        // was created.
                        dialog.getWindow().setCallback(callbackInterceptor);
                    }

                    // Finding actions VIEWS, links them to ViewAction handles when
                    // They occurs
                    assignActionsToViews(dialog);
                }

                // Passes the click on to the listener that was on the screen before wrapping, if
                // there was one.
                return super.onPreferenceClick(preference);
            }
        };

        // Replaces the screen's listener. Later bind calls for this screen see alreadyWrapped and
        // only add to the map.
        preferenceScreen.setOnPreferenceClickListener(listener);
    } // End bindActionToPreferenceScreenDialogView
}
