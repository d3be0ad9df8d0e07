/*
 * Stand-in for com.bugsense.trace.BugSenseHandler, the outside crash-reporting library, which is
 * not in the tree. It reports nothing and sends nothing.
 */
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {

	public static void setup(Context context, String apiKey) {
	}
}
