/*
 * Wraps an Android Context in a public, reassignable field so it can be passed around.
 */
package app.local.storage;

import android.content.Context;

/**
 * Holds a Context.
 */
public class AppContext {
	public Context context;

	public AppContext(Context context) {
		this.context = context;
	}
}
