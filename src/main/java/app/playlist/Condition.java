/*
 * Lists the kinds of time and weekday playback condition.
 */
package app.playlist;

public enum Condition {
    START_DATETIME,
    END_DATETIME,
    START_TIME,
    END_TIME,
    WEEKDAY
}
