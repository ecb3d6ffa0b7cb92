package com.syvolio.oxygenapp.player.model.smil.item;

import android.util.Log;

import com.syvolio.oxygenapp.player.model.smil.time.SmilTime;
import com.sysara.framework.util.CheckUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.w3c.dom.Element;

/**
 * Base class for content items, such as audio, image, video, etc.
 */
public abstract class ContentPlaylistItem extends PlaylistItem {

	private static final String TAG = "ContentPlaylistItem";

	/**
	 * A duration of 0 means no 'dur' was given. update() then never stops the item on time.
	 */
	public static final int IMPLICIT_DURATION = 0;
	
	public static final int VOLUME_MIN = 0;
	public static final int DFAULT_VOLUME = 100;
	public static final int VOLUME_MAX = 100;
	
	protected String _src;
	protected int _duration;
	protected String _region = "";
	protected int _volume = DFAULT_VOLUME;
	protected String _logContentId;
	protected long _playhead = 0;
	protected Element _element = null;
	/**
	 * Conditions are combined with AND. An empty map leaves the item always playable.
	 */
	protected HashMap<PlaybackCondition, Object> _playbackConditions = new HashMap<PlaybackCondition, Object>();
	
	public static enum PlaybackCondition {
		START_DATETIME, END_DATETIME, START_TIME, END_TIME, WEEKDAY
	}
	
	/**
	 * Throws RuntimeException when the element is missing 'src' or holds malformed 'dur',
	 * 'soundLevel' or 'expr' values.
	 */
	public ContentPlaylistItem(Element elem) {
		CheckUtil.checkArg((elem != null));
		parseContentItemElement(elem);
	}

	@Override
	public void dispose() {
		super.dispose();
		this._playbackConditions.clear();
		// canPlay() must not be called after dispose(), because the condition map is gone by then.
		this._playbackConditions = null;
	}

	// -----------------------------------------------------------------
	// Public methods
	// -----------------------------------------------------------------

	@Override
	public void play() {
		this._playhead = 0;
		// Duration is re-read from the XML on every play, so a value set through setDuration()
		// lasts only until the next play().
		this._duration = getDuration(this._element);
		
		super.play();
	}

	@Override
	public long update() {
		long diff = super.update();

		if (this._playbackState == PlaybackState.PLAYING) {
			this._playhead += diff;

			// If we've prepared an item to finish playing at a certain duration 
			// (but not all are 'implicit duration' type of object like for instance video files)
			// then check if this item can be stopped after this update. Otherwise keep on playing...  
			if (this._duration != IMPLICIT_DURATION && this._playhead >= this._duration * 1000) {
				stop(PlaybackStopReason.FINISHED_PLAYBACK);
			}
		}
		return diff;
	}

	@Override
	public boolean canPlay() {
		// Items played continuously are never playable through their playback conditions
		if (IsPlayedContinuous) {
			return false;
		}

		// All conditions are checked against the master clock. Bounds are inclusive, so an
		// END_TIME of 23:00:00 still plays at exactly 23:00:00.
		LocalDateTime currDateTime = new LocalDateTime(SmilTime.getMasterTime());
		LocalTime currTime = currDateTime.toLocalTime();
		
		for (Map.Entry<PlaybackCondition, Object> condition : this._playbackConditions.entrySet()) {
			switch (condition.getKey()) {
			case START_DATETIME:
				LocalDateTime conditionDateTime1 = (LocalDateTime) condition.getValue();
				if (currDateTime.isBefore(conditionDateTime1)) {
					return false;
				}
				break;
			case END_DATETIME:
				LocalDateTime conditionDateTime2 = (LocalDateTime) condition.getValue();
				if (currDateTime.isAfter(conditionDateTime2)) {
					return false;
				}
				break;
			// START_TIME and END_TIME are checked separately. A window that crosses midnight, such
			// as 22:00 to 02:00, never passes both checks.
			case START_TIME:
				LocalTime conditionTime1 = (LocalTime) condition.getValue();
				if (currTime.isBefore(conditionTime1)) {
					return false;
				}
				break;
			case END_TIME:
				LocalTime conditionTime2 = (LocalTime) condition.getValue();
				if (currTime.isAfter(conditionTime2)) {
					return false;
				}
				break;
			case WEEKDAY:
				boolean anyValidDays = false;
				@SuppressWarnings("unchecked")
				ArrayList<Integer> validWeekDays = (ArrayList<Integer>)condition.getValue();
				for (Integer dayOfWeek : validWeekDays) {
					// Joda numbers the days Monday=1 to Sunday=7. Sunday is remapped to 0 to match
					// the 0-6 values in 'expr'. For example, Sunday (7) becomes 0 and Wednesday
					// stays 3.
					int iso8601DoW = 0;
					if ( currDateTime.getDayOfWeek() == DateTimeConstants.SUNDAY ) iso8601DoW = 0;else iso8601DoW = currDateTime.getDayOfWeek();
					if (dayOfWeek.equals(iso8601DoW)) {
						anyValidDays = true;
						break;
					}	
				}
				if (!anyValidDays) {
					return false;
				}				
				break;
			default:
				throw new IllegalStateException("Unsupported condition!");
			}
		}
		return true;
	}

	// -----------------------------------------------------------------
	// Private methods
	// -----------------------------------------------------------------


	private void parseContentItemElement(Element elem) {

		// Keep the XML element so we can extract duration when, and if, the file 
		// is downloaded and the Resource filetype is known.
		this._element = elem;

		// Extract and validate element's attributes
		if (elem.hasAttribute("id")) {
			// The id is optional. Without it, _id keeps whatever PlaylistItem set.
			this._id = elem.getAttribute("id");
		}

		if (!elem.hasAttribute("src")) {
			throw new RuntimeException("Missing 'src' attribute on playlist item! XML=" + elem.toString());
		}

		_src = elem.getAttribute("src");

		if (elem.hasAttribute("region")) {
			_region = elem.getAttribute("region");
		}

		if (elem.hasAttribute("expr")) {
			this._playbackConditions = evaluateExpressionString(elem.getAttribute("expr"));
		}

		_duration = getDuration(elem);

		if (elem.hasAttribute("soundLevel")) 
		{	
			String str = elem.getAttribute("soundLevel");
			// "0" is the only value accepted without a '%'. Any other value must look like "80%",
			// which gives 80. An empty string or a non-numeric value throws.
			if(str.equals("0")){
				this._volume = 0;	
			}
			else 
			{
				if (str.charAt(str.length() - 1) != '%') {
					throw new RuntimeException("Attribute 'soundLevel' must be specified in format 'XX%', such as '80%'.");
				} 
				
			
				this._volume = Integer.parseInt(str.substring(0, str.length() - 1));

				if (this._volume < VOLUME_MIN || this._volume > VOLUME_MAX) {
					throw new RuntimeException("Attribute 'soundLevel' must be in range 0% - 100%!");
				}
			}
		}
		
		// getElementsByTagName searches every descendant, and only the first <param> found is
		// checked. A different name gives an empty log id instead of an error.
		if (elem.getElementsByTagName("param").getLength() == 0 ||
				!((Element)elem.getElementsByTagName("param").item(0)).hasAttribute("name") ||
				!((Element)elem.getElementsByTagName("param").item(0)).getAttribute("name").equals("logContentId")) {
			Log.i(TAG, "Missing <param> tag as a child of on playlist item, expecting attribute 'name'='logContentId'! " +
					"This message is only for information purposes, in case you want to send Playlogs. Otherwise, it is optional. XML=" + 
					elem.toString());		
			this._logContentId = "";
		} else {
			this._logContentId = ((Element)elem.getElementsByTagName("param").item(0)).getAttribute("value");
		}
	}

	// Parse block of expressions, return a
	// map with the value of each recognized playback condition
	protected HashMap<PlaybackCondition, Object> evaluateExpressionString(String expr) {

		/*
		 * 
		 * Example strings, parts are 'and'-ed together
		 * 
		 * "(adapi-weekday()=0) and (adapi-weekday()=1) and (adapi-weekday()=2) and (adapi-weekday()=3) and (adapi-weekday()=4) and (adapi-weekday()=5) and (adapi-weekday()=6) and (adapi-compare(adapi-date(),'2016-09-19T00:00:00')&gt;=0) and (adapi-compare(adapi-date(),'2016-11-25T00:00:00')&lt;=0) and (adapi-compare(substring-after(adapi-date(), 'T'),'07:00:00')&gt;=0) and (adapi-compare(substring-after(adapi-date(), 'T'),'23:00:00')&lt;=0) and (1=1)"  
		 * "(adapi-weekday()=0) and (adapi-weekday()=1) and (adapi-weekday()=2) and (adapi-weekday()=3) and (adapi-weekday()=4) and (adapi-weekday()=5) and (adapi-weekday()=6) and (1=1)" 
		 */

		HashMap<PlaybackCondition, Object> ret = new HashMap<PlaybackCondition, Object>();

		try {
			// Fragments are split on " and " with single spaces. Each fragment's first and last
			// characters are removed when it starts with '('.
			String[] fragments = expr.split("[ ]" + Pattern.quote("and") + "[ ]");
			for (String fragment : fragments) {

				// Remove any paranthesis
				if (fragment.startsWith("(")) {
					fragment = fragment.substring(1, fragment.length() - 1);
				}

				if (fragment.startsWith("adapi-weekday()")) {
					// Each weekday fragment adds its day to the days of the earlier ones.
					@SuppressWarnings("unchecked")
					ArrayList<Integer> daysList = ret.containsKey(PlaybackCondition.WEEKDAY) ?
							(ArrayList<Integer>) ret.get(PlaybackCondition.WEEKDAY) : new ArrayList<Integer> ();
					for (int d = 0; d < 7; d++) {
						if (fragment.contains("adapi-weekday()=" + d)) {
							daysList.add(d);
						}
					}
					ret.put(PlaybackCondition.WEEKDAY, daysList);
				}

				else if (fragment.startsWith("adapi-compare(adapi-date()," + "\'") && (fragment.endsWith("\')&gt;=0") || fragment.endsWith("\')>=0"))) {
					String dateTime = fragment.substring(fragment.indexOf('\'') + 1, fragment.lastIndexOf('\''));
					ret.put(PlaybackCondition.START_DATETIME, SmilTime.getLocalDateTimeFromString(dateTime));
				}

				else if (fragment.startsWith("adapi-compare(adapi-date()," + "\'") && (fragment.endsWith("\')&lt;=0") || fragment.endsWith("\')<=0"))) {
					String dateTime = fragment.substring(fragment.indexOf('\'') + 1, fragment.lastIndexOf('\''));
					ret.put(PlaybackCondition.END_DATETIME, SmilTime.getLocalDateTimeFromString(dateTime));
				}

				else if (fragment.startsWith("adapi-compare(substring-after(adapi-date(), 'T')," + "\'") && (fragment.endsWith("\')&gt;=0") || fragment.endsWith("\')>=0"))) {
					// The search uses ",'" because the first quote in this fragment belongs to
					// 'T', not to the time value. If a full date-time is given, only the part
					// after 'T' is kept.
					String time = fragment.substring(fragment.indexOf(",\'") + 2, fragment.lastIndexOf('\''));
					if (time.contains("T")) time = time.substring(time.indexOf('T') + 1, time.length());
					ret.put(PlaybackCondition.START_TIME, SmilTime.getLocalTimeFromString(time));
				}

				else if (fragment.startsWith("adapi-compare(substring-after(adapi-date(), 'T')," + "\'") && (fragment.endsWith("\')&lt;=0") || fragment.endsWith("\')<=0"))) {
					String time = fragment.substring(fragment.indexOf(",\'") + 2, fragment.lastIndexOf('\''));
					if (time.contains("T")) time = time.substring(time.indexOf('T') + 1, time.length());
					ret.put(PlaybackCondition.END_TIME, SmilTime.getLocalTimeFromString(time));
				} else if (fragment.equals("1=1")) {
					// The always-true term that ends the expression adds no condition
				} else {
					throw new RuntimeException("Unrecognized expression pattern! = " + fragment);
				}
			} 
		} catch (Exception e) {
			// Every parse failure, including an unknown fragment, is rethrown with the whole
			// expression attached.
			throw new RuntimeException("Failed parsing expressions string! Some elements seem unknown to the current player. " +
					"String=" + expr + ", error=" + e.getMessage());
		}

		return ret;
	}

	public String getSrc() {
		return _src;
	}

	public int getDuration() {
		return _duration;
	}

	public void setDuration(int duration) {
		this._duration = duration;
	}
	
	public String getRegion() {
		return _region;
	}


	public int getVolume() {
		return this._volume;
	}

	public String getLogContentId() {
		return this._logContentId;
	}

	public long getPlayhead() {
		return this._playhead;
	}

	/**
	 * Parses "15s" as 15. A missing 'dur' returns 0 (IMPLICIT_DURATION). A value without a
	 * trailing 's' throws, and so does a non-integer such as "1.5s".
	 */
	private int getDuration (Element elem) {
		
		// Extract duration length, expected in format <number>'s', example: '15s', '75s'
		if (!elem.hasAttribute("dur")) { // element may not have a duration set because it's an implicit duration type such as audio, video, etc.
			return IMPLICIT_DURATION;
		}
		
		String str = elem.getAttribute("dur");
		if (str.charAt(str.length() - 1) != 's') {
			throw new RuntimeException("Attribute 'dur' must be specified in format 'XXs', such as '15s'.");
		}
		return Integer.parseInt(str.substring(0, str.length() - 1));
	}
}
