/*
 * Stand-in for net.londatiga.android.ActionItem, the item class of the outside QuickAction popup
 * menu library, which is not in the tree. Only what the app and QuickAction use is here.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction: the id passed back to the listener, a title and an icon.
 */
public class ActionItem {
	private int mActionId;
	private String mTitle;
	private Drawable mIcon;

	public ActionItem(int actionId, String title, Drawable icon) {
		mActionId = actionId;
		mTitle = title;
		mIcon = icon;
	}

	public int getActionId() {
		return mActionId;
	}

	public String getTitle() {
		return mTitle;
	}

	public Drawable getIcon() {
		return mIcon;
	}
}
