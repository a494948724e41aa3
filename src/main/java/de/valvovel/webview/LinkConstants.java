/*
 * Builds broadcast or intent action names by prefixing a key with the running application's
 * package name, and holds the string keys for link extras and the linked-activity action.
 */
package de.valvovel.webview;

import android.content.Context;

import androidx.annotation.NonNull;

public class LinkConstants {
    @NonNull
    public static String getAction(@NonNull final Context context, @NonNull final String action) {
        return getQualifiedKey(context, action);
    }

    @NonNull
    private static String getQualifiedKey(@NonNull final Context context, @NonNull final String key) {
        String packageName = context.getApplicationContext().getPackageName();
        // The dot is added only when missing, so package x.y and key START_LINKED_ACTIVITY give
        // x.y.START_LINKED_ACTIVITY, never a doubled dot.
        if (!packageName.endsWith(".")) {
            packageName = packageName + ".";
        }
        return packageName + key;
    }

    public interface Extra {
        String PARAM_SITE = "de.valvovel.webview.PARAM_SITE";
        String PARAM_TRACK = "de.valvovel.webview.PARAM_TRACK";
        String DONE = "de.valvovel.webview.DONE";
    }

    public interface LinkAction {
        String START_LINKED_ACTIVITY = "START_LINKED_ACTIVITY";
    }
}
