/*
 * Stand-in for net.londatiga.android.QuickAction, the outside popup action menu library, which is
 * not in the tree. Only the members that the app calls are here. It is a PopupWindow whose
 * content is a ScrollView holding a vertical LinearLayout with one row per item (an icon and a
 * title, built in code); tapping a row calls the listener, then closes the popup.
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

public class QuickAction {

	/**
	 * Called with the popup, the row's position in the order the items were added, and the
	 * item's action id.
	 */
	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private Context mContext;
	private PopupWindow mWindow;
	private LinearLayout mTrack;
	private int mCount = 0;
	private OnActionItemClickListener mListener;
	private View mAnchor;
	private Object mTag;

	public QuickAction(Context context) {
		mContext = context;
		mTrack = new LinearLayout(context);
		mTrack.setOrientation(LinearLayout.VERTICAL);

		ScrollView scroller = new ScrollView(context);
		scroller.addView(mTrack);

		// A focusable window with a background closes on a touch outside it or on Back.
		mWindow = new PopupWindow(scroller, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		mWindow.setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem action) {
		final int pos = mCount++;
		int pad = dp(8);

		LinearLayout row = new LinearLayout(mContext);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(pad, pad, pad * 2, pad);
		row.setMinimumHeight(dp(48));

		ImageView icon = new ImageView(mContext);
		icon.setImageDrawable(action.getIcon());
		row.addView(icon, new LinearLayout.LayoutParams(dp(32), dp(32)));

		TextView title = new TextView(mContext);
		title.setText(action.getTitle());
		title.setTextColor(Color.BLACK);
		title.setTextSize(16);
		title.setPadding(pad, 0, 0, 0);
		row.addView(title);

		row.setClickable(true);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at tap time, since some callers set it after show().
				if (mListener != null) {
					mListener.onItemClick(QuickAction.this, pos, action.getActionId());
				}
				dismiss();
			}
		});

		mTrack.addView(row);
	}

	public int getActionItemsCount() {
		return mCount;
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	public void show(View anchor) {
		mAnchor = anchor;
		mWindow.showAsDropDown(anchor);
	}

	public void dismiss() {
		mWindow.dismiss();
	}

	public View getAnchor() {
		return mAnchor;
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	public Object getTag() {
		return mTag;
	}

	private int dp(int value) {
		return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
	}
}
