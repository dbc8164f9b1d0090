package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for Android-PullToRefresh's PullToRefreshBase (the library is not served): a vertical
 * layout holding a label above and below the refreshable view. Pulling the view down at its top
 * (or up at its end) far enough and letting go starts a refresh, as does {@link #setRefreshing()};
 * {@link #onRefreshComplete()} resets it. The layout attribute {@code ptrMode} (the library's
 * {@code PullToRefresh} styleable, in {@code stubs/res}) sets the mode; the default is from start.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** Which pulls start a refresh. */
	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		public static final Mode PULL_DOWN_TO_REFRESH = PULL_FROM_START;
		public static final Mode PULL_UP_TO_REFRESH = PULL_FROM_END;

		boolean permitsPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsPullFromEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}

		static Mode mapIntToValue(int value) {
			switch (value) {
				case 0x0:
				case 0x4:
					return DISABLED;
				case 0x2:
					return PULL_FROM_END;
				case 0x3:
					return BOTH;
				default:
					return PULL_FROM_START;
			}
		}
	}

	/** Where a pull stands; each change is reported to the {@link OnPullEventListener}. */
	public enum State {
		RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, MANUAL_REFRESHING
	}

	/** Told which way a refresh was pulled. */
	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** Told of each state change. */
	public interface OnPullEventListener<V extends View> {
		void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction);
	}

	/** A pulled distance is halved; a refresh needs this much (in dp) after halving. */
	private static final float FRICTION = 2.0f;
	private static final int RELEASE_DISTANCE_DP = 64;

	private Mode mode = Mode.PULL_FROM_START;
	private Mode currentMode = Mode.PULL_FROM_START;
	private State state = State.RESET;
	private boolean scrollingWhileRefreshingEnabled;

	private T refreshableView;
	private FrameLayout refreshableViewWrapper;
	private TextView headerLabel;
	private TextView footerLabel;
	private CharSequence headerPullLabel = "Pull to refresh\u2026";
	private CharSequence footerPullLabel = "Pull up to refresh\u2026";

	private OnRefreshListener2<T> onRefreshListener;
	private OnPullEventListener<T> onPullEventListener;

	private int touchSlop;
	private float initialY;
	private float lastY;
	private boolean beingDragged;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
		if (a.hasValue(R.styleable.PullToRefresh_ptrMode)) {
			mode = Mode.mapIntToValue(a.getInteger(R.styleable.PullToRefresh_ptrMode, 0));
		}
		a.recycle();
		init(context, attrs);
	}

	public PullToRefreshBase(Context context, Mode mode) {
		super(context);
		this.mode = mode;
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		currentMode = mode == Mode.PULL_FROM_END ? Mode.PULL_FROM_END : Mode.PULL_FROM_START;

		headerLabel = createLabel(context);
		footerLabel = createLabel(context);
		refreshableView = createRefreshableView(context, attrs);
		refreshableViewWrapper = new FrameLayout(context);
		refreshableViewWrapper.addView(refreshableView,
				new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		super.addView(headerLabel, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		super.addView(refreshableViewWrapper, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		super.addView(footerLabel, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private static TextView createLabel(Context context) {
		TextView label = new TextView(context);
		int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
		label.setPadding(padding, padding, padding, padding);
		label.setGravity(Gravity.CENTER);
		label.setVisibility(GONE);
		return label;
	}

	/** Creates the view that is pulled; called once, from the constructor. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the view shows its very start, so a pull down may begin. */
	protected abstract boolean isReadyForPullStart();

	/** Whether the view shows its very end, so a pull up may begin. */
	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return refreshableView;
	}

	/** The frame around the refreshable view, which also holds an empty view. */
	protected FrameLayout getRefreshableViewWrapper() {
		return refreshableViewWrapper;
	}

	public final Mode getMode() {
		return mode;
	}

	public final void setMode(Mode mode) {
		this.mode = mode;
		if (!isRefreshing()) {
			currentMode = mode == Mode.PULL_FROM_END ? Mode.PULL_FROM_END : Mode.PULL_FROM_START;
		}
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		onRefreshListener = listener;
	}

	public final void setOnPullEventListener(OnPullEventListener<T> listener) {
		onPullEventListener = listener;
	}

	/** Whether the refreshable view may be scrolled while a refresh runs (default false). */
	public final void setScrollingWhileRefreshingEnabled(boolean allowScrollingWhileRefreshing) {
		scrollingWhileRefreshingEnabled = allowScrollingWhileRefreshing;
	}

	/** Older form of {@link #setScrollingWhileRefreshingEnabled(boolean)}, inverted. */
	public final void setDisableScrollingWhileRefreshing(boolean disableScrollingWhileRefreshing) {
		setScrollingWhileRefreshingEnabled(!disableScrollingWhileRefreshing);
	}

	/** The label shown while pulling in the given direction(s). */
	public void setPullLabel(CharSequence pullLabel, Mode mode) {
		if (mode.permitsPullFromStart()) {
			headerPullLabel = pullLabel;
		}
		if (mode.permitsPullFromEnd()) {
			footerPullLabel = pullLabel;
		}
		if (state == State.PULL_TO_REFRESH) {
			showLabel();
		}
	}

	public final boolean isRefreshing() {
		return state == State.REFRESHING || state == State.MANUAL_REFRESHING;
	}

	/**
	 * Starts a refresh as if pulled: from the end where the mode allows only that, else from the
	 * start.
	 */
	public final void setRefreshing() {
		if (!isRefreshing()) {
			currentMode = mode == Mode.PULL_FROM_END ? Mode.PULL_FROM_END : Mode.PULL_FROM_START;
			setState(State.MANUAL_REFRESHING);
		}
	}

	/** Ends a refresh and hides its label. */
	public final void onRefreshComplete() {
		if (isRefreshing()) {
			setState(State.RESET);
		}
	}

	private void setState(State newState) {
		state = newState;
		showLabel();
		if (onPullEventListener != null) {
			onPullEventListener.onPullEvent(this, state, currentMode);
		}
		if (isRefreshing() && onRefreshListener != null) {
			if (currentMode == Mode.PULL_FROM_END) {
				onRefreshListener.onPullUpToRefresh(this);
			} else {
				onRefreshListener.onPullDownToRefresh(this);
			}
		}
	}

	private void showLabel() {
		TextView label = currentMode == Mode.PULL_FROM_END ? footerLabel : headerLabel;
		TextView other = label == headerLabel ? footerLabel : headerLabel;
		other.setVisibility(GONE);
		switch (state) {
			case RESET:
				label.setVisibility(GONE);
				return;
			case PULL_TO_REFRESH:
				label.setText(label == headerLabel ? headerPullLabel : footerPullLabel);
				break;
			case RELEASE_TO_REFRESH:
				label.setText("Release to refresh\u2026");
				break;
			default:
				label.setText("Loading\u2026");
				break;
		}
		label.setVisibility(VISIBLE);
	}

	private boolean isPullEnabled() {
		return mode != Mode.DISABLED;
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		if (!isPullEnabled()) {
			return false;
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			beingDragged = false;
			return false;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			initialY = lastY = event.getY();
			beingDragged = false;
			return false;
		}
		if (beingDragged) {
			return true;
		}
		if (action == MotionEvent.ACTION_MOVE) {
			if (!scrollingWhileRefreshingEnabled && isRefreshing()) {
				return true;
			}
			if (isRefreshing()) {
				return false;
			}
			float diff = event.getY() - lastY;
			if (Math.abs(diff) > touchSlop) {
				if (diff > 0 && mode.permitsPullFromStart() && isReadyForPullStart()) {
					currentMode = Mode.PULL_FROM_START;
					beingDragged = true;
				} else if (diff < 0 && mode.permitsPullFromEnd() && isReadyForPullEnd()) {
					currentMode = Mode.PULL_FROM_END;
					beingDragged = true;
				}
				if (beingDragged) {
					initialY = lastY = event.getY();
				}
			}
		}
		return beingDragged;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (!isPullEnabled()) {
			return false;
		}
		if (!scrollingWhileRefreshingEnabled && isRefreshing()) {
			return true;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				initialY = lastY = event.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				if (beingDragged) {
					lastY = event.getY();
					onPull();
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (beingDragged) {
					beingDragged = false;
					if (state == State.RELEASE_TO_REFRESH) {
						setState(State.REFRESHING);
					} else if (!isRefreshing()) {
						setState(State.RESET);
					}
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	private void onPull() {
		float pulled = currentMode == Mode.PULL_FROM_END ? initialY - lastY : lastY - initialY;
		pulled = Math.max(0, pulled) / FRICTION;
		float releaseDistance = RELEASE_DISTANCE_DP * getResources().getDisplayMetrics().density;
		if (pulled >= releaseDistance) {
			if (state != State.RELEASE_TO_REFRESH) {
				setState(State.RELEASE_TO_REFRESH);
			}
		} else if (state != State.PULL_TO_REFRESH) {
			setState(State.PULL_TO_REFRESH);
		}
	}
}
