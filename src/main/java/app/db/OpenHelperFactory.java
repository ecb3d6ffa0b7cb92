/*
 * Turns a DatabaseConfiguration into a ContentView through create.
 */
package app.db;

public interface OpenHelperFactory {
    ContentView create(DatabaseConfiguration configuration);
}
