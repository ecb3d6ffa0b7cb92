/*
 * Binds values to numbered statement parameters. bindLong and bindString take the value first and
 * the index second.
 */
package app.db;

import java.io.Closeable;

public interface SqlStatement extends Closeable {
    void bindNull(int index);

    void bindLong(long value, int index);

    void bindBlob(int index, byte[] value);

    void bindDouble(int index, double value);

    void bindString(String value, int index);
}
