/*
 * Static string helpers: plain concatenation of strings, ints or a Fragment's toString, trimmed
 * EditText text, and a StringBuilder factory, plus a helper that shuts down an AndroidHttpClient.
 */
package app.text;

import android.net.http.AndroidHttpClient;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

public class StringUtils {

    public static String getTrimmedText(EditText e) {
        return e.getText().toString().trim();
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String concat3(String first, String second, String third) {
        return first + second + third;
    }

    public static String concatFragment(String prefix, Fragment fragment, String suffix) {
        return prefix + fragment + suffix;
    }

    /**
     * Mutates the given builder by appending the view, its adapter, layout manager and context,
     * then returns the builder's whole content.
     */
    public static String appendExceptionLabel(RecyclerView view, StringBuilder builder) {
        String exception = " " + view + ", adapter:" + view.getAdapter() + ", layout:" + view.getLayoutManager() + ", context:" + view.getContext();
        builder.append(exception);

        return builder.toString();
    }

    public static String concatInt(String text, int number) {
        return text + number;
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder().append(text);
    }

    /**
     * The connection manager is shut down before the client itself is closed.
     */
    public static void shutdownClient(AndroidHttpClient client) {
        client.getConnectionManager().shutdown();
        client.close();
    }
}
