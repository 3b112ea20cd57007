/*
 * Picks the name for a context: the activity's own manifest label when it has one, otherwise the
 * application's label. getDefaultNameId returns a string resource id, and getDefaultName turns
 * that id into text, falling back to the application's label when the id is 0.
 */
package com.cyritix.coolestnotificationsounds;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The name that share texts use when nothing is playing.
 */
public final class ListeningTextHelper {

    private ListeningTextHelper() {
    }

    /**
     * @return the string id of the screen's title (its label in the manifest), or of the app's
     * label when the context is not a screen.
     */
    public static int getDefaultNameId(Context context) {
        if (context instanceof Activity) {
            try {
                Activity activity = (Activity) context;
                // A labelRes of 0 means the activity has no label resource of its own, so control
                // falls through to the application's label.
                int labelRes = context.getPackageManager().getActivityInfo(activity.getComponentName(), 0).labelRes;
                if (labelRes != 0) {
                    return labelRes;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Fall back to the app's label.
            }
        }
        // This can also be 0 when the application label is not a resource, which getDefaultName
        // handles.
        return context.getApplicationInfo().labelRes;
    }

    public static String getDefaultName(Context context, int nameId) {
        // When nameId is 0 there is no resource to look up, but loadLabel still produces text from
        // the package manager.
        return nameId != 0 ? context.getString(nameId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
