/*
 * Builds one playable playlist entry from an XML element. It reads the source, region, duration,
 * sound level, a log id from the first param child, and optional date, time and weekday conditions
 * from the expr attribute. canPlay tests the current clock against every parsed condition. play2
 * resets the elapsed time and reads the duration again. tick adds clock deltas while state is 1
 * and stops the item with reason 2 once the duration in seconds has passed.
 */
package app.playlist;

import android.util.Log;

import timebase.WallclockDuration;
import app.storage.FileUtils;
import wallclock.WallclockSpan;
import wallclock.WallclockTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public final class ContentPlaylistItem extends PlaylistItem {
    /**
     * Required: the constructor throws when the element has no src attribute.
     */
    public final String source;
    public String region;
    /**
     * Seconds read from dur; 0 means tick never stops the item on time.
     */
    public int duration;
    /**
     * Read by getType: 0 audio, 1 image, 2 local website, 3 video, any other value website.
     */
    public int mediaType;
    /**
     * Percentage from 0 to 100; defaults to 100 when soundLevel is absent.
     */
    public int soundLevel;
    /**
     * Maps each Condition to a WallclockTime (datetimes), a WallclockSpan (times of day) or an
     * ArrayList of Integer weekdays, matching the casts in canPlay.
     */
    public HashMap conditions;
    /**
     * Taken from the value of the first param child when that child is named logContentId;
     * otherwise empty.
     */
    public final String logContentId;
    /**
     * Milliseconds counted while playing; play2 sets it back to 0.
     */
    public long elapsedMs;
    /**
     * Kept so that play2 can parse dur again from the same element.
     */
    public Element element;

    /**
     * Throws RuntimeException on a missing src, an unknown or unparsable expr part, a badly formed
     * or out-of-range soundLevel, or a dur that does not parse.
     */
    public ContentPlaylistItem(Element element, byte inheritRegion) {
        this.region = "";
        soundLevel = 100;
        elapsedMs = 0;
        this.element = null;
        conditions = new HashMap();

        this.element = element;
        // The id is optional; without it itemId keeps the value set in the superclass.
        if (element.hasAttribute("id")) {
            itemId = element.getAttribute("id");
        }
        if (!element.hasAttribute("src")) {
            throw new RuntimeException(androidx.activity.result.c.i(element,
                    new StringBuilder("Missing 'src' attribute on playlist item! XML=")));
        }
        source = element.getAttribute("src");
        if (element.hasAttribute("region")) {
            region = element.getAttribute("region");
        }

        // Conditions are AND-ed and can include one or more of:
        // adapi-compare(adapi-date(),'<datetime>')>=0
        // adapi-compare(adapi-date(),'<datetime>')<=0
        // adapi-compare(substring-after(adapi-date(), 'T'),'<time>')>=0
        // adapi-compare(substring-after(adapi-date(), 'T'),'<time>')<=0
        // adapi-weekday()=NUMBER
        if (element.hasAttribute("expr")) {
            // The string splits on " and " with exactly one space on each side, so all parts must
            // hold together.
            String exprAll = element.getAttribute("expr");
            // Filled locally and stored in the field only after every part has parsed.
            HashMap conditions = new HashMap();
            try {
                for (String expr : exprAll.split("[ ]" +
                        Pattern.quote("and") + "[ ]")) {
                    // Strips the first and last character on the assumption that a closing
                    // parenthesis ends the part: "(x)" becomes "x".
                    if (expr.startsWith("(")) {
                        expr = expr.substring(1, expr.length() - 1);
                    }
                    // Looks only for "=0" through "=6". For example, "(adapi-weekday()=1 or
                    // adapi-weekday()=3)" yields [1, 3], because "or" does not split.
                    if (expr.startsWith("adapi-weekday()")) {
                        ArrayList<Integer> vals = new ArrayList<Integer>();
                        for (int n = 0; n < 7; n++) {
                            if (expr.contains("adapi-weekday()=" + n)) {
                                vals.add(n);
                            }
                        }
                        conditions.put(Condition.WEEKDAY, vals);
                    } else if (expr.startsWith("adapi-compare(adapi-date(),'") &&
                            (expr.endsWith("')&gt;=0") || expr.endsWith("')>=0"))) {
                        // Takes the text between the first and last single quote, that is, the
                        // '<datetime>' literal.
                        String val = expr.substring(expr.indexOf('\'') + 1,
                                expr.lastIndexOf('\''));
                        conditions.put(Condition.START_DATETIME,
                                FileUtils.parseDateTime(val));
                    } else if (expr.startsWith("adapi-compare(adapi-date(),'") &&
                            (expr.endsWith("')&lt;=0") || expr.endsWith("')<=0"))) {
                        String val = expr.substring(expr.indexOf('\'') + 1,
                                expr.lastIndexOf('\''));
                        conditions.put(Condition.END_DATETIME, FileUtils.parseDateTime(val));
                    } else if (expr.startsWith("adapi-compare(substring-after(adapi-date(), " +
                            "'T'),'") && (expr.endsWith("')&gt;=0") || expr.endsWith("')>=0"))) {
                        // The first quote surrounds 'T', so the value starts after the ",'" that
                        // follows "'T')" and ends at the last quote.
                        String val = expr.substring(expr.indexOf(",'") + 2,
                                expr.lastIndexOf('\''));
                        // If a full datetime was given, only the part after 'T' is kept as the
                        // time of day.
                        if (val.contains("T")) {
                            val = val.substring(val.indexOf('T') + 1, val.length());
                        }
                        conditions.put(Condition.START_TIME, FileUtils.parseTime(val));
                    } else if (expr.startsWith("adapi-compare(substring-after(adapi-date(), " +
                            "'T'),'") && (expr.endsWith("')&lt;=0") || expr.endsWith("')<=0"))) {
                        String val = expr.substring(expr.indexOf(",'") + 2, expr.lastIndexOf('\''));
                        if (val.contains("T")) {
                            val = val.substring(val.indexOf('T') + 1, val.length());
                        }
                        conditions.put(Condition.END_TIME, FileUtils.parseTime(val));
                    } else {
                        throw new RuntimeException("Unrecognized expression pattern! = " +
                                expr);
                    }
                }
            } catch (Exception e) {
                // Any failure inside the loop, including the unknown-pattern exception, is
                // rethrown with the whole expr string and the cause's message.
                throw new RuntimeException(androidx.activity.result.c.j(
                        "Failed parsing expressions string! Some elements seem unknown to the " +
                                "current player. String=", exprAll, ", error=")
                        .append(e.getMessage()).toString());
            }
            this.conditions = conditions;
        }

        duration = parseDuration(element);

        if (element.hasAttribute("soundLevel")) {
            String v = element.getAttribute("soundLevel");
            // "0" is accepted without a percent sign. Any other value must end in '%', and an
            // empty value fails in charAt with an index exception.
            if (v.equals("0")) {
                soundLevel = 0;
            } else {
                if (v.charAt(v.length() - 1) != '%') {
                    throw new RuntimeException(
                            "Attribute 'soundLevel' must be specified in format 'XX%', " +
                                    "such as '80%'.");
                }
                // "80%" gives 80. A non-numeric value throws NumberFormatException.
                soundLevel = Integer.parseInt(v.substring(0, v.length() - 1));
                // The range is checked after parsing, so "150%" is rejected here.
                if (soundLevel < 0 || soundLevel > 100) {
                    throw new RuntimeException(
                            "Attribute 'soundLevel' must be in range 0% - 100%!");
                }
            }
        }

        // Only the first param child is examined. If it lacks name="logContentId", the item logs a
        // message and keeps an empty id.
        if (element.getElementsByTagName("param").getLength() == 0 ||
                !((Element) element.getElementsByTagName("param").item(0)).hasAttribute("name") ||
                !((Element) element.getElementsByTagName("param").item(0)).
                        getAttribute("name").equals("logContentId")) {
            Log.i("ContentPlaylistItem",
                    "Missing <param> tag as a child of on playlist item, expecting attribute " +
                            "'name'='logContentId'! This message is only for information " +
                            "purposes, in case you want to send Playlogs. Otherwise, it is " +
                            "optional. XML=" + element.toString());
            logContentId = "";
        } else {
            logContentId = ((Element) element.getElementsByTagName("param").item(0)).
                    getAttribute("value");
        }
    }

    public ContentPlaylistItem(Element el, int mediaType) {
        this(el, (byte) 0);
        // mediaType is set after the chained constructor has finished parsing.
        this.mediaType = mediaType;
    }

    public ContentPlaylistItem(Element el) {
        this(el, (byte) 0);
        // Local websites need a nonzero dur, because tick stops the item only on a time limit.
        mediaType = 2;
        if (duration == 0) {
            throw new RuntimeException(androidx.activity.result.c.i(el,
                    new StringBuilder("Duration must not be '0' for local website elements! XML=")));
        }
    }

    /**
     * "15s" returns 15 and a missing dur returns 0. "15" without the trailing 's' throws, and an
     * empty value fails in charAt.
     */
    public static int parseDuration(Element el) {
        if (el.hasAttribute("dur")) {
            String v = el.getAttribute("dur");
            if (v.charAt(v.length() - 1) != 's') {
                throw new RuntimeException("Attribute 'dur' must be specified in format " +
                        "'XXs', such as '15s'.");
            }
            return Integer.parseInt(v.substring(0, v.length() - 1));
        } else {
            return 0;
        }
    }

    @Override
    public final boolean canPlay() {
        // A pending reset blocks playback before any condition is checked.
        if (resetPending) {
            return false;
        }
        WallclockTime t = new WallclockTime(
                FileUtils.clockMillis);
        // Built from the same instant as t, and used for the time-of-day comparisons.
        WallclockDuration wd = new WallclockSpan(t.millis, t.streamUtils);
        // Conditions are AND-ed: the first failing one returns false, and an empty map lets the
        // item play.
        Iterator it = conditions.entrySet().iterator();
        while (it.hasNext()) {
            HashMap.Entry pair = (HashMap.Entry) it.next();
            boolean did_match = true;
            switch ((Condition) pair.getKey()) {
                case START_DATETIME: {
                    // Both bounds are inclusive: a start equal to now still matches.
                    did_match = !t.isBefore((WallclockTime) pair.getValue());
                    break;
                }
                case END_DATETIME: {
                    did_match = !t.isAfter((WallclockTime) pair.getValue());
                    break;
                }
                case START_TIME: {
                    did_match = !wd.isBefore((WallclockSpan) pair.getValue());
                    break;
                }
                case END_TIME: {
                    did_match = !wd.isAfter((WallclockSpan) pair.getValue());
                    break;
                }
                case WEEKDAY: {
                    // Matches if any listed weekday equals today's.
                    did_match = false;
                    Iterator<Integer> dayIt = ((ArrayList<Integer>) pair.getValue()).iterator();
                    while (dayIt.hasNext()) {
                        Integer day = dayIt.next();
                        // Day of week 7 is matched as 0
                        if (day.equals(t.streamUtils.getCalendar().getDayOfWeek(t.millis) == 7 ? 0 : t.streamUtils.getCalendar().getDayOfWeek(t.millis))) {
                            did_match = true;
                            break;
                        }
                    }
                    break;
                }
                default: {
                    throw new IllegalStateException("Unsupported condition!");
                }
            }
            if (!did_match) return false;
        }
        return true;
    }

    @Override
    public final void dispose() {
        super.dispose();
        // The map is set to null afterwards, so canPlay must not run after dispose.
        conditions.clear();
        conditions = null;
    }

    @Override
    public final String getType() {
        switch (mediaType) {
            case 0:
                return "audio";
            case 1:
                return "image";
            case 2:
                return "local_website";
            case 3:
                return "video";
            default:
                return "website";
        }
    }

    @Override
    public final void play2() {
        // Restarts the timer and restores duration from dur before the base class starts playing.
        elapsedMs = 0;
        duration = parseDuration(element);
        super.play2();
    }

    @Override
    public final long tick() {
        long frameTime = FileUtils.clockMillis;
        // The delta is measured from the previous tick, whatever the state, and returned to the
        // caller.
        long timeDiff = frameTime - lastTickTime;
        lastTickTime = frameTime;
        if (state == 1) {
            elapsedMs += timeDiff;
            // With duration 15, the item stops once elapsedMs reaches 15000.
            if (duration != 0 &&
                    elapsedMs >= duration * 1000) {
                stop2(2);
            }
        }
        return timeDiff;
    }
}
