/*
 * Keeps a pixel scroll position, draws the adapter's items around it, and turns touches into
 * drags, flings and a final settle on a whole item. Every move goes through scrollToPosition,
 * which clamps the position and updates the current item. On release, a fling runs through the
 * Scroller and the animator runnable; justify and smoothScrollTo then animate to the nearest item,
 * and finishScrolling returns to IDLE. mode tells the animator whether to keep running, and
 * scrollNotified pairs each scroll-started call with one scroll-finished call.
 */
package com.melvorio.widget.wv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical scroll-wheel picker. It draws the items of its {@link WheelAdapter} around the current
 * one, which sits in the highlighted middle row followed by the label. Dragging scrolls the items,
 * a fling keeps them moving, and on release the wheel settles on the nearest item; tapping a row
 * above or below the middle scrolls to it.
 * <p>
 * {@link OnWheelChangedListener#onChanged} is called each time the current item changes, whether
 * by scrolling or by {@link #setCurrentItem(int)}. {@link OnWheelScrollListener} is told when a
 * scroll starts and when the wheel has settled.
 */
public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;
	private static final int SCROLL_DURATION = 300;
	private static final int TEXT_SIZE_SP = 18;
	private static final int ITEM_PADDING_DP = 10;
	private static final int LABEL_GAP_DP = 6;
	private static final int SIDE_PADDING_DP = 8;

	/**
	 * Values of mode: IDLE does nothing, DRAGGING follows the finger, FLINGING runs the Scroller's
	 * fling and JUSTIFYING runs its settle animation.
	 */
	private static final int IDLE = 0;
	private static final int DRAGGING = 1;
	private static final int FLINGING = 2;
	private static final int JUSTIFYING = 3;

	private WheelAdapter adapter;
	private int currentItem = 0;
	private String label;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private TextPaint itemsPaint;
	private TextPaint valuePaint;
	private Paint bandPaint;
	private Paint linePaint;
	private float textSize;
	private int itemHeight;
	private int labelGap;
	private int sidePadding;

	/** Scroll position in pixels: item i is centred when scrollY == i * itemHeight. */
	private int scrollY;
	private int mode = IDLE;
	/**
	 * Set when scroll-started has been sent and cleared when scroll-finished is sent, so each call
	 * of the pair is sent once.
	 */
	private boolean scrollNotified;
	private float lastTouchedY;
	/**
	 * downY is where the touch began, used for the slop test; lastTouchedY is the point that the
	 * next drag step is measured from.
	 */
	private float downY;
	private boolean moved;
	private int touchSlop;
	private int minFlingVelocity;
	private int maxFlingVelocity;
	private VelocityTracker velocityTracker;
	private Scroller scroller;

	/** Runs a fling or a settle, one animation frame at a time. */
	private final Runnable animator = new Runnable() {
		@Override
		public void run() {
			// A runnable still posted after stopScrolling or a new touch finds mode changed and
			// stops.
			if (mode != FLINGING && mode != JUSTIFYING) {
				return;
			}
			if (scroller.computeScrollOffset()) {
				scrollToPosition(scroller.getCurrY());
				postOnAnimation(this);
			} else if (mode == FLINGING) {
				justify();
			} else {
				finishScrolling();
			}
		}
	};

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
				context.getResources().getDisplayMetrics());
		float density = context.getResources().getDisplayMetrics().density;

		itemsPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		itemsPaint.setTextSize(textSize);
		itemsPaint.setColor(0xFF888888);

		valuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		valuePaint.setTextSize(textSize);
		valuePaint.setColor(0xFF222222);
		valuePaint.setFakeBoldText(true);

		bandPaint = new Paint();
		bandPaint.setColor(0x14000000);
		linePaint = new Paint();
		linePaint.setColor(0xFFCCCCCC);
		linePaint.setStrokeWidth(Math.max(1f, density));

		Paint.FontMetricsInt fm = valuePaint.getFontMetricsInt();
		// Row height is the text's full height plus 10dp above and below, e.g. 48px text at
		// density 2 gives 48 + 40 = 88px.
		itemHeight = (fm.descent - fm.ascent) + (int) (2 * ITEM_PADDING_DP * density);
		labelGap = (int) (LABEL_GAP_DP * density);
		sidePadding = (int) (SIDE_PADDING_DP * density);

		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		scroller = new Scroller(context, new DecelerateInterpolator());
		setBackgroundColor(Color.WHITE);
	}

	/**
	 * Sets the items. The current index is kept as it is (even past the new end); callers clamp it
	 * with {@link #setCurrentItem(int)}.
	 */
	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		stopScrolling();
		// The scroll position follows the kept index, so the same index stays in the middle with
		// the new items.
		scrollY = currentItem * itemHeight;
		requestLayout();
		invalidate();
	}

	/** Text drawn after the current item, e.g. "月". */
	public void setLabel(String newLabel) {
		if (label == null || !label.equals(newLabel)) {
			label = newLabel;
			requestLayout();
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Moves to item index at once; an index outside the items is ignored. */
	public void setCurrentItem(int index) {
		int count = itemsCount();
		if (count == 0 || index < 0 || index >= count) {
			return;
		}
		stopScrolling();
		scrollY = index * itemHeight;
		updateCurrent(index);
		invalidate();
	}

	private int itemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private void updateCurrent(int index) {
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			// Listeners are called on a copy, so one of them may add or remove listeners while
			// being called.
			for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
				listener.onChanged(this, old, index);
			}
		}
	}

	private int maxScroll() {
		return Math.max(0, itemsCount() - 1) * itemHeight;
	}

	/** Moves to scroll position y and makes the item nearest the middle the current one. */
	private void scrollToPosition(int y) {
		int count = itemsCount();
		if (count == 0) {
			scrollY = 0;
			invalidate();
			return;
		}
		// Half a row of overscroll is allowed at both ends, e.g. itemHeight 80 and 10 items give
		// -40..760; the index is then rounded, so 119 gives item 1 and 120 gives item 2.
		int over = itemHeight / 2;
		scrollY = Math.max(-over, Math.min(y, maxScroll() + over));
		int index = Math.round(scrollY / (float) itemHeight);
		index = Math.max(0, Math.min(index, count - 1));
		updateCurrent(index);
		invalidate();
	}

	private void startScrollingNotify() {
		if (!scrollNotified) {
			scrollNotified = true;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		mode = IDLE;
		if (scrollNotified) {
			scrollNotified = false;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingFinished(this);
			}
		}
		invalidate();
	}

	private void stopScrolling() {
		// Stopping the Scroller and removing the runnable halts a fling or settle at once;
		// finishScrolling then sends scroll-finished if it is due.
		scroller.forceFinished(true);
		removeCallbacks(animator);
		if (mode != IDLE) {
			finishScrolling();
		}
	}

	/** Settles on the item nearest the middle. */
	private void justify() {
		int count = itemsCount();
		if (count == 0) {
			finishScrolling();
			return;
		}
		// Rounds to the nearest item inside the list, so an overscroll past either end settles
		// back on the first or last item.
		int index = Math.max(0, Math.min(Math.round(scrollY / (float) itemHeight), count - 1));
		smoothScrollTo(index * itemHeight);
	}

	private void smoothScrollTo(int target) {
		// The wheel is already in place, e.g. a drag released exactly on an item, so the scroll
		// ends without animating.
		if (target == scrollY) {
			finishScrolling();
			return;
		}
		startScrollingNotify();
		mode = JUSTIFYING;
		scroller.forceFinished(true);
		scroller.startScroll(0, scrollY, 0, target - scrollY, SCROLL_DURATION);
		removeCallbacks(animator);
		postOnAnimation(animator);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false when disabled or empty leaves the touch to the parent.
		if (!isEnabled() || itemsCount() == 0) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			mode = IDLE;
			lastTouchedY = event.getY();
			downY = lastTouchedY;
			moved = false;
			// Keeps a scrolling parent from taking over the vertical drag until the finger lifts.
			disallowParentIntercept(true);
			return true;

		case MotionEvent.ACTION_MOVE:
			if (!moved && Math.abs(event.getY() - downY) > touchSlop) {
				moved = true;
				startScrollingNotify();
				mode = DRAGGING;
				lastTouchedY = event.getY();
			}
			if (moved) {
				// delta is cut to whole pixels and lastTouchedY moves by that same amount, so the
				// dropped fraction carries over to the next move; e.g. two moves of 0.6px give 0
				// and then 1.
				int delta = (int) (event.getY() - lastTouchedY);
				if (delta != 0) {
					// A downward drag brings the earlier items into the middle.
					scrollToPosition(scrollY - delta);
					lastTouchedY += delta;
				}
			}
			return true;

		case MotionEvent.ACTION_UP:
			if (moved) {
				// Velocity in pixels per second, capped at the system maximum.
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				float velocity = velocityTracker.getYVelocity();
				if (Math.abs(velocity) > minFlingVelocity) {
					mode = FLINGING;
					// The velocity is negated because a downward fling must lower scrollY; the
					// fling is bounded to 0..maxScroll, so it never runs into the overscroll band.
					scroller.fling(0, scrollY, 0, (int) -velocity, 0, 0, 0, maxScroll());
					removeCallbacks(animator);
					postOnAnimation(animator);
				} else {
					justify();
				}
			} else {
				// A tap on another row scrolls to that row.
				int rows = Math.round((event.getY() - getHeight() / 2f) / itemHeight);
				int target = Math.max(0, Math.min(currentItem + rows, itemsCount() - 1));
				// Also settles when the wheel sits off-centre on the current item, even if the tap
				// picks that same item.
				if (target != currentItem || scrollY != currentItem * itemHeight) {
					smoothScrollTo(target * itemHeight);
				}
				performClick();
			}
			recycleVelocityTracker();
			disallowParentIntercept(false);
			return true;

		case MotionEvent.ACTION_CANCEL:
			if (moved) {
				// A cancelled drag still settles on a whole item; a cancelled tap does nothing.
				justify();
			}
			recycleVelocityTracker();
			disallowParentIntercept(false);
			return true;

		default:
			return true;
		}
	}

	private void recycleVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	private void disallowParentIntercept(boolean disallow) {
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(disallow);
		}
	}

	/** Width of the widest item text. */
	private int itemsWidth() {
		int count = itemsCount();
		float width = 0;
		// getMaximumLength sets a floor of that many digit widths, so the width does not depend
		// only on the items measured.
		if (adapter != null && adapter.getMaximumLength() > 0) {
			width = adapter.getMaximumLength() * valuePaint.measureText("0");
		}
		// Measuring a bounded number of items keeps this cheap for long adapters.
		for (int i = 0; i < count && i < 100; i++) {
			String text = adapter.getItem(i);
			if (text != null) {
				width = Math.max(width, valuePaint.measureText(text));
			}
		}
		// Measured with valuePaint's current size, so after fitTextSize shrinks the text this
		// width shrinks too, and onDraw centres what it actually draws.
		return (int) Math.ceil(width);
	}

	private int labelWidth() {
		return label == null || label.length() == 0 ? 0
				: (int) Math.ceil(valuePaint.measureText(label)) + labelGap;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Text sizes are reset first because onDraw may have shrunk them, which would understate
		// the wanted width.
		itemsPaint.setTextSize(textSize);
		valuePaint.setTextSize(textSize);
		int wantedWidth = itemsWidth() + labelWidth() + 2 * sidePadding
				+ getPaddingLeft() + getPaddingRight();
		int wantedHeight = VISIBLE_ITEMS * itemHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(wantedWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(wantedHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	/** Uses the normal text size, or a smaller one when the items and label would not fit. */
	private void fitTextSize(int availableWidth) {
		itemsPaint.setTextSize(textSize);
		valuePaint.setTextSize(textSize);
		int needed = itemsWidth() + labelWidth();
		if (needed > availableWidth && availableWidth > 0) {
			// Scales the size by the shortfall, e.g. textSize 36 with 180px available and 240
			// needed gives 27.
			float size = textSize * availableWidth / needed;
			itemsPaint.setTextSize(size);
			valuePaint.setTextSize(size);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		// Called on every draw, so the text shrinks only while the view has less width than it
		// asked for.
		fitTextSize(width - getPaddingLeft() - getPaddingRight() - 2 * sidePadding);
		float centerY = getPaddingTop() + (height - getPaddingTop() - getPaddingBottom()) / 2f;

		// Highlighted middle row.
		float bandTop = centerY - itemHeight / 2f;
		float bandBottom = centerY + itemHeight / 2f;
		canvas.drawRect(0, bandTop, width, bandBottom, bandPaint);
		canvas.drawLine(0, bandTop, width, bandTop, linePaint);
		canvas.drawLine(0, bandBottom, width, bandBottom, linePaint);

		int count = itemsCount();
		if (count == 0) {
			return;
		}

		int itemsWidth = itemsWidth();
		int labelWidth = labelWidth();
		float contentLeft = getPaddingLeft()
				+ (width - getPaddingLeft() - getPaddingRight() - itemsWidth - labelWidth) / 2f;
		float itemsCenterX = contentLeft + itemsWidth / 2f;

		Paint.FontMetrics fm = valuePaint.getFontMetrics();
		// Moves the baseline so that the text's middle lies on the row's centre.
		float baselineShift = -(fm.ascent + fm.descent) / 2f;
		// Rows from one above the top edge to one below the bottom edge are drawn; e.g. scrollY
		// 160, centerY 200 and itemHeight 80 give first -2 (clamped to 0) and last 6.
		int first = (int) Math.floor((scrollY - centerY) / itemHeight) - 1;
		int last = (int) Math.ceil((scrollY + (height - centerY)) / itemHeight) + 1;
		float halfVisible = Math.max(1f, height / 2f);

		canvas.save();
		canvas.clipRect(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(),
				height - getPaddingBottom());
		for (int i = Math.max(0, first); i <= last && i < count; i++) {
			String text = adapter.getItem(i);
			if (text == null) {
				continue;
			}
			// E.g. with scrollY 160 and itemHeight 80, item 2 lands at centerY and item 3 one row
			// below it.
			float y = centerY + i * itemHeight - scrollY;
			float distance = Math.abs(y - centerY);
			boolean selected = distance < itemHeight / 2f;
			TextPaint paint = selected ? valuePaint : itemsPaint;
			// Rows fade as they move away from the middle.
			int alpha = (int) (255 * Math.max(0.25f, 1f - distance / halfVisible));
			// E.g. height 400 gives halfVisible 200; a row 80px away gets 0.6 (alpha 153), and one
			// 160px away is held at the 0.25 floor (alpha 63).
			paint.setAlpha(selected ? 255 : alpha);
			float textWidth = paint.measureText(text);
			canvas.drawText(text, itemsCenterX - textWidth / 2f, y + baselineShift, paint);
		}
		canvas.restore();
		// The paints are shared with the label and with the next frame, so their alpha is restored
		// to full.
		itemsPaint.setAlpha(255);
		valuePaint.setAlpha(255);

		if (labelWidth > 0) {
			canvas.drawText(label, contentLeft + itemsWidth + labelGap, centerY + baselineShift,
					valuePaint);
		}
	}
}
