/*
 * Sets the operations a wrapped database must offer: opening checks, transaction control, compiled
 * statements, queries, updates and raw SQL execution. It is Closeable, so callers release it by
 * calling close.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.emoji2.text.o_2;

import java.io.Closeable;

import statement.CompiledStatement;

public interface SupportDatabase extends Closeable {
    boolean isOpen();

    void beginTransactionNonExclusive();

    void releaseMemory();

    int update(ContentValues values, Object[] bindArgs);

    void endTransaction();

    CompiledStatement compileStatement(String sql);

    void setTransactionSuccessful();

    void beginTransaction();

    Cursor query(o_2 query);

    void executeWithArgs(Object[] bindArgs);

    boolean inTransaction();

    boolean isWriteAheadLoggingEnabled();

    void execSQL(String sql);
}
