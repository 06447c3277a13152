/*
 * Saves SharedPreferences edits with Editor.apply when the runtime has that method; the static
 * block looks it up once by reflection. It falls back to the blocking commit when the method is
 * missing or the reflective call throws.
 */
package app.util;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PrefsCompat {
	
	public static final Method applyMethod;

	static {
		Method m = null;
		try {
			m = SharedPreferences.Editor.class.getMethod("apply", new Class[]{});
		} 
		catch (NoSuchMethodException e) {}
		applyMethod = m;
	}
	
	public static void applyChanges(SharedPreferences.Editor prefsEditor) {
		boolean applied = false;
		if (applyMethod != null) {
			try {
				applyMethod.invoke(prefsEditor);
				applied = true;
			} 
			catch (InvocationTargetException e) {} 
			catch (IllegalAccessException e) {}
		}
		if (!applied) {
			prefsEditor.commit();
		}
	}
	
}
