/*
 * Shows the emoticon buttons in a PopupWindow next to an anchor view. The constructor inflates the
 * emoticons_fragment layout, wires each button and sets it as content. Each call to showAt then
 * configures the window, measures the content and places it above the anchor, or below it if there
 * is no room above. Clicking a button reports the button's view id to the listener and closes the
 * popup. A touch outside the popup also closes it.
 */
package com.novell.messenger.android;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base code for displaying a pop-up window containing the emoticon buttons.
 */
public class EmoticonPopup {

	protected final View anchor;
	private final PopupWindow popup;
	private FragmentActivity activity;
	private View contentView;
	private final WindowManager windowManager;
	private android.graphics.drawable.Drawable background = null;
	/**
	 * Receives the clicked view's id. These ids are the same R.id values that
	 * Emoticon.fromButtonId switches on.
	 */
	EmoticonSelectListener listener = null;

	public EmoticonPopup(FragmentActivity activity, View anchor,
			EmoticonSelectListener listener) {
		this.activity = activity;
		this.anchor = anchor;
		this.popup = new PopupWindow(activity);
		this.listener = listener;
		// ACTION_OUTSIDE arrives because prepareWindow sets the popup outside-touchable. Returning
		// true consumes that touch after dismissing, and every other touch is passed on.
		popup.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popup.dismiss();
					return true;
				}
				return false;
			}
		});

		this.windowManager = (WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE);

		// Runs from the constructor, so contentView is set before any show call can reach
		// prepareWindow's check.
		initButtons();
	}

	/**
	 * Runs on every show, calling the onPrepare hook first and then setting the background, size,
	 * touch flags and content each time.
	 */
	private void prepareWindow() {
		// setContentView must have been called before showing the window
		if (contentView == null) {
			throw new IllegalStateException(
					"setContentView was not called with a view to display.");
		}
		onPrepare();

		// With no background set, an empty BitmapDrawable is given to the window instead.
		if (background == null) {
			popup.setBackgroundDrawable(new BitmapDrawable());
		} else {
			popup.setBackgroundDrawable(background);
		}

		popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setTouchable(true);
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		popup.setContentView(contentView);
	}

	protected void initButtons() {
		// inflate layout
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View emoticonsView = inflater.inflate(R.layout.emoticons_fragment, null);
		assert emoticonsView != null;

		emoticonsView.findViewById(R.id.smileButton)
				.setOnClickListener(new EmoticonClickListener());
		emoticonsView.findViewById(R.id.bigsmileButton)
				.setOnClickListener(new EmoticonClickListener());
		emoticonsView.findViewById(R.id.frownButton)
				.setOnClickListener(new EmoticonClickListener());
		emoticonsView.findViewById(R.id.angryButton)
				.setOnClickListener(new EmoticonClickListener());
		emoticonsView.findViewById(R.id.winkButton)
				.setOnClickListener(new EmoticonClickListener());
		emoticonsView.findViewById(R.id.cryingButton)
				.setOnClickListener(new EmoticonClickListener());
		emoticonsView.findViewById(R.id.embarrassedButton)
				.setOnClickListener(new EmoticonClickListener());
		emoticonsView.findViewById(R.id.innocentButton)
				.setOnClickListener(new EmoticonClickListener());
		emoticonsView.findViewById(R.id.lipsaresealedButton)
				.setOnClickListener(new EmoticonClickListener());
		emoticonsView.findViewById(R.id.surprisedButton)
				.setOnClickListener(new EmoticonClickListener());
		emoticonsView.findViewById(R.id.undecidedButton)
				.setOnClickListener(new EmoticonClickListener());
		emoticonsView.findViewById(R.id.footinmouthButton)
				.setOnClickListener(new EmoticonClickListener());
		setContentView(emoticonsView);
	}

	public void showAt(int xVariance, int yVariance) {
		prepareWindow();

		popup.setAnimationStyle(R.style.Animations_PopUpMenu_Center);

		int[] location = new int[2];

		// Screen coordinates of the anchor's top-left corner. Together with the anchor's size,
		// they make the rectangle used for placement.
		anchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ anchor.getWidth(), location[1] + anchor.getHeight());

		// The content is measured here so its height is known before choosing a position.
		contentView.measure(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		int rootWidth = contentView.getMeasuredWidth();
		int rootHeight = contentView.getMeasuredHeight();

		int screenWidth = windowManager.getDefaultDisplay().getWidth();

		// The left edge lines up with the anchor plus xVariance. By default, the popup's bottom
		// meets the anchor's top: an anchor top of 300 and a content height of 120 give yPos 180.
		int xPos = (anchorRect.left + xVariance);
		int yPos = anchorRect.top - rootHeight + yVariance;

		// display above or below the anchor
		// are we too close to the top?
		if (rootHeight > anchorRect.top) {
			// Example: a content height of 350 with an anchor top of 300 does not fit above, so
			// the popup starts at the anchor's bottom edge.
			yPos = anchorRect.bottom + yVariance;
		}

		popup.showAtLocation(this.anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	/**
	 * Keeps the view for prepareWindow's null check and for measuring in showAt, and hands it to
	 * the window right away.
	 */
	public void setContentView(View root) {
		contentView = root;
		popup.setContentView(contentView);

	}

	/**
	 * Hook that subclasses can override; it is called on each show before the window is
	 * configured.
	 */
	protected void onPrepare() {
		// Default implementation does nothing.
	}

	public void show() {
		showAt(0, 0);
	}

	public void dismiss() {
		popup.dismiss();
	}

	/**
	 * One instance is created per button. The listener must be set before any click, because it is
	 * called without a null check.
	 */
	class EmoticonClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			listener.onEmoticonSelected(v.getId());
			dismiss();
		}
	}
}
