/*
 * Holds the settings used to open a database: an Android context, the database name, a callback,
 * and two flags for allowing data loss and for invalidation across instances. Every field is final
 * and is set once in the constructor.
 */
package app.db;

import android.content.Context;

import helper.Callback;

public final class DatabaseConfiguration {
    public final Callback callback;
    public final Context context;
    public final String databaseName;
    public final boolean allowDataLoss;
    public final boolean multiInstanceInvalidation;

    public DatabaseConfiguration(Context context, String name, Callback callback,
            boolean allowDataLoss, boolean multiInstanceInvalidation) {
        this.context = context;
        this.databaseName = name;
        this.callback = callback;
        this.allowDataLoss = allowDataLoss;
        this.multiInstanceInvalidation = multiInstanceInvalidation;
    }
}
