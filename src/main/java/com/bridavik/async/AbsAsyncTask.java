package com.bridavik.async;

import android.os.AsyncTask;

import com.bridavik.fragments.base.BaseBridavikFragment;

import java.lang.ref.WeakReference;

/**
 * An AsyncTask working for a fragment (its receiver), which it holds weakly so that a closed
 * screen can go. On the UI thread it calls onPreExecute(receiver) before the work, and after it
 * onPostExecute(receiver, result) (receiver null once gone), then onResult(receiver, result) and
 * onFinished(receiver) while the receiver is still held (after a cancel: onCancelled(receiver),
 * then onFinished). With shouldDeliverResult() true (the default) onResult is called only while
 * the fragment is added to its activity; false hands the result to any receiver still held.
 */
public abstract class AbsAsyncTask<R extends BaseBridavikFragment, Params, Progress, Result>
		extends AsyncTask<Params, Progress, Result> {

	protected final WeakReference<R> fragmentRef;
	/** The same reference as fragmentRef, under the name the helper tasks use. */
	protected final WeakReference<R> receiverReference;

	public AbsAsyncTask(R receiver) {
		fragmentRef = new WeakReference<R>(receiver);
		receiverReference = fragmentRef;
	}

	@Override
	protected void onPreExecute() {
		onPreExecute(fragmentRef.get());
	}

	protected void onPreExecute(R receiver) {
	}

	@Override
	protected void onPostExecute(Result result) {
		R receiver = fragmentRef.get();
		onPostExecute(receiver, result);
		if (receiver != null) {
			if (!shouldDeliverResult() || receiver.isAdded()) {
				onResult(receiver, result);
			}
			onFinished(receiver);
		}
	}

	@Override
	protected void onCancelled() {
		R receiver = fragmentRef.get();
		if (receiver != null) {
			onCancelled(receiver);
			onFinished(receiver);
		}
	}

	/** Called instead of the result hooks when the task was cancelled, while the receiver is held. */
	protected void onCancelled(R receiver) {
	}

	/** Called after the work with the receiver, or null when it is gone. */
	protected void onPostExecute(R receiver, Result result) {
	}

	/** The result for a receiver still there (see shouldDeliverResult). */
	protected void onResult(BaseBridavikFragment fragment, Result result) {
	}

	/** Called last, after the result or a cancel, while the receiver is still held. */
	protected void onFinished(BaseBridavikFragment fragment) {
	}

	/** True to hand the result only to a fragment still added to its activity. */
	protected boolean shouldDeliverResult() {
		return true;
	}
}
