/*
 * Plays SMIL playlist trees built from XML by PlayerHarness.element, with SmilTime's master clock
 * set by hand. play fixes the start time and calls play; advance moves the clock and calls update
 * once, as the player's loop would. The test is its own event handler and records each content
 * item's start as "+src" and each stop as "-src:reason", so a run reads as a list of transitions.
 * The tests cover seq order and repeat, par end rules and restarts, excl priority classes with
 * wallclock begins, adapi date and weekday conditions, and the attributes each media element
 * needs.
 */
package com.syvolio.oxygenapp.player.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static com.syvolio.oxygenapp.player.PlayerHarness.element;

import com.syvolio.oxygenapp.player.model.smil.item.ContentPlaylistItem;
import com.syvolio.oxygenapp.player.model.smil.item.PlaylistItem;
import com.syvolio.oxygenapp.player.model.smil.item.PlaylistItemEventHandler;
import com.syvolio.oxygenapp.player.model.smil.item.SequentialPlaylist;
import com.syvolio.oxygenapp.player.model.smil.time.SmilTime;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Playback rules of the playlist tree, driven by the master clock as the player drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistPlaybackTest implements PlaylistItemEventHandler
{
	/**
	 * Playback transitions in order; containers are skipped, so only media items appear.
	 */
	private final List<String> _events = new ArrayList<>();
	/**
	 * Current master time in milliseconds, kept here because advance adds to it before every
	 * update.
	 */
	private long _now;

	@Override
	public void onPlaybackEvent(PlaylistItem item, PlaylistItem.PlaybackEvent event)
	{
		if (item instanceof ContentPlaylistItem)
		{
			String src = ((ContentPlaylistItem) item).getSrc();
			_events.add(event == PlaylistItem.PlaybackEvent.NOW_PLAYING ? "+" + src : "-" + src + ":" + item.getPlaybackStopReason());
		}
	}

	private SequentialPlaylist play(String seqXml, LocalDateTime start) throws Exception
	{
		_now = start.toDateTime().getMillis();
		SmilTime.setMasterTime(_now);
		SequentialPlaylist seq = new SequentialPlaylist(element(seqXml));
		seq.setEventHandler(this);
		seq.play();
		return seq;
	}

	private void advance(PlaylistItem playlist, long ms)
	{
		_now += ms;
		SmilTime.setMasterTime(_now);
		playlist.update();
	}

	private static String img(String src, int seconds)
	{
		return "<img src=\"" + src + "\" dur=\"" + seconds + "s\"/>";
	}

	/**
	 * A Monday, so expressions that require weekday 3 never hold at this time.
	 */
	private static final LocalDateTime MONDAY_NOON = new LocalDateTime(2026, 12, 14, 12, 0, 0);

	@Test
	public void seqPlaysItsItemsInOrderForTheirDurations() throws Exception
	{
		SequentialPlaylist seq = play("<seq repeatCount=\"indefinite\">" + img("a", 2) + img("b", 3) + "</seq>", MONDAY_NOON);
		assertEquals(List.of("+a"), _events);

		// At 1999 ms "a" (2 s) still plays. The next millisecond ends it and starts "b", and after
		// b's 3 s the indefinite repeat starts "a" again.
		advance(seq, 1999);
		assertEquals(1, _events.size());
		advance(seq, 1);
		advance(seq, 3000);
		assertEquals(List.of("+a", "-a:FINISHED_PLAYBACK", "+b", "-b:FINISHED_PLAYBACK", "+a"), _events);
	}

	@Test
	public void seqWithoutRepeatFinishesAfterItsItemsOrItsPickNumber() throws Exception
	{
		SequentialPlaylist once = play("<seq>" + img("a", 1) + img("b", 1) + "</seq>", MONDAY_NOON);
		advance(once, 1000);
		// Without repeat, two one-second items end the seq with FINISHED_PLAYBACK after 2 s.
		advance(once, 1000);
		assertTrue(once.isStopped());
		assertEquals(PlaylistItem.PlaybackStopReason.FINISHED_PLAYBACK, once.getPlaybackStopReason());
		assertEquals(List.of("+a", "-a:FINISHED_PLAYBACK", "+b", "-b:FINISHED_PLAYBACK"), _events);

		_events.clear();
		// pickNumber 1 plays only the first child per run, so the seq stops after "a".
		SequentialPlaylist pickOne = play("<seq><metadata><meta name=\"adapi:pickNumber\" content=\"1\"/></metadata>"
			+ img("a", 1) + img("b", 1) + "</seq>", MONDAY_NOON);
		advance(pickOne, 1000);
		assertTrue(pickOne.isStopped());
		assertEquals(List.of("+a", "-a:FINISHED_PLAYBACK"), _events);
	}

	@Test
	public void parEndsWithItsLastOrFirstChild() throws Exception
	{
		// By default the par lasts as long as its longest child: after 1 s "b" still plays, and
		// after 3 s the whole tree has stopped.
		SequentialPlaylist last = play("<seq><par>" + img("a", 1) + img("b", 3) + "</par></seq>", MONDAY_NOON);
		advance(last, 1000);
		assertTrue(last.isPlaying());
		advance(last, 2000);
		assertTrue(last.isStopped());

		_events.clear();
		// With endSync first, "a" ending at 1 s stops "b" too, also as FINISHED_PLAYBACK, and the
		// seq ends.
		SequentialPlaylist first = play("<seq><par endSync=\"first\">" + img("a", 1) + img("b", 3) + "</par></seq>", MONDAY_NOON);
		advance(first, 1000);
		assertTrue(first.isStopped());
		assertEquals(List.of("+a", "+b", "-a:FINISHED_PLAYBACK", "-b:FINISHED_PLAYBACK"), _events);
	}

	@Test
	public void parRestartsOnlyItsFailedChild() throws Exception
	{
		SequentialPlaylist seq = play("<seq><par>" + img("a", 1) + img("b", 3) + img("c", 5) + "</par></seq>", MONDAY_NOON);
		PlaylistItem par = seq.getChild(0);
		advance(seq, 1000);
		_events.clear();

		// At 1 s "a" is done. "b" is stopped as failed, and the next update restarts only "b",
		// leaving "c" running.
		par.getChild(1).stop(PlaylistItem.PlaybackStopReason.FAILED_PLAYBACK);
		advance(seq, 1);
		assertEquals(List.of("-b:FAILED_PLAYBACK", "+b"), _events);

		// Total time is now 5 s, when "c" ends; the restarted "b" ended at about 4 s, so the par
		// and the seq finish normally.
		advance(seq, 3999);
		assertTrue(seq.isStopped());
		assertEquals(PlaylistItem.PlaybackStopReason.FINISHED_PLAYBACK, seq.getPlaybackStopReason());
	}

	@Test
	public void containersWithNothingToPlayNowStopAsFailed() throws Exception
	{
		// Condition true only on weekday 3, never at MONDAY_NOON.
		String wednesday = "<img src=\"a\" dur=\"1s\" expr=\"(adapi-weekday()=3)\"/>";
		for (String xml : new String[] {"<seq repeatCount=\"indefinite\">" + wednesday + "</seq>",
				"<seq repeatCount=\"indefinite\"><par>" + wednesday + "</par></seq>",
				"<seq><excl><priorityClass><par>" + wednesday + "</par></priorityClass></excl></seq>"})
		{
			// With no child playable, each container stops at once as FAILED_PLAYBACK rather than
			// waiting or looping on its repeat.
			SequentialPlaylist seq = play(xml, MONDAY_NOON);
			assertTrue(xml, seq.isStopped());
			assertEquals(PlaylistItem.PlaybackStopReason.FAILED_PLAYBACK, seq.getPlaybackStopReason());
		}
	}

	@Test
	public void higherPriorityClassInterruptsTheBaselineAtItsWallclockBegin() throws Exception
	{
		// The first priority class begins hourly on the hour by wallclock. The second plays "base"
		// in a loop and is stopped when a higher class starts.
		SequentialPlaylist seq = play("<seq><excl>"
			+ "<priorityClass><seq begin=\"wallclock(R/2026-01-01T10:00:00/PT1H)\">" + img("news", 10) + "</seq></priorityClass>"
			+ "<priorityClass higher=\"stop\"><seq repeatCount=\"indefinite\">" + img("base", 60) + "</seq></priorityClass>"
			+ "</excl></seq>", new LocalDateTime(2026, 12, 14, 9, 59, 59));
		assertEquals(List.of("+base"), _events);

		// The start is one second before ten o'clock: after 500 ms it is still too early, and
		// after 1100 ms the hour has passed, so "news" interrupts "base".
		advance(seq, 500);
		assertEquals(1, _events.size());
		advance(seq, 600);
		assertEquals(List.of("+base", "-base:INTERRUPTED", "+news"), _events);

		// "news" ends after its 10 s and "base" starts again; 60 s later "base" has looped and is
		// again the last start.
		advance(seq, 10_000);
		assertEquals(List.of("+base", "-base:INTERRUPTED", "+news", "-news:FINISHED_PLAYBACK", "+base"), _events);
		advance(seq, 60_000);
		assertEquals("+base", _events.get(_events.size() - 1));
	}

	@Test
	public void priorityClassSkipsChildrenThatCannotPlay() throws Exception
	{
		String wednesday = "<seq><img src=\"x\" dur=\"1s\" expr=\"(adapi-weekday()=3)\"/></seq>";
		// Children whose condition fails are passed over, so the class plays "a", then "b", and
		// wraps to "a" with no events from "x".
		SequentialPlaylist seq = play("<seq><excl><priorityClass>" + wednesday + "<seq>" + img("a", 1) + "</seq><seq>" + img("b", 1) + "</seq>"
			+ wednesday + "</priorityClass></excl></seq>", MONDAY_NOON);
		advance(seq, 1000);
		advance(seq, 1000);
		assertEquals(List.of("+a", "-a:FINISHED_PLAYBACK", "+b", "-b:FINISHED_PLAYBACK", "+a"), _events);
	}

	@Test
	public void wallclockBeginTriggersOncePerPeriod() throws Exception
	{
		SmilTime.setMasterTime(new LocalDateTime(2026, 12, 14, 9, 0, 0).toDateTime().getMillis());
		SequentialPlaylist seq = new SequentialPlaylist(element("<seq begin=\"wallclock(R/2026-12-14T10:00:00/PT1H)\">" + img("a", 1) + "</seq>"));
		long tenOClock = new LocalDateTime(2026, 12, 14, 10, 0, 0).toDateTime().getMillis();

		SmilTime.setMasterTime(tenOClock - 1000);
		// One second before the hour nothing begins. At the hour it begins once, and a second call
		// at the same time returns false. One period later it begins again.
		assertFalse(seq.shouldBeginNow(1000));
		SmilTime.setMasterTime(tenOClock);
		assertTrue(seq.shouldBeginNow(1000));
		assertFalse(seq.shouldBeginNow(1000));
		SmilTime.setMasterTime(tenOClock + 3_600_000);
		assertTrue(seq.shouldBeginNow(3_600_000));

		// A repeat count in the wallclock value is rejected when the playlist is built.
		assertThrows(RuntimeException.class, () -> new SequentialPlaylist(element("<seq begin=\"wallclock(R5/2026-12-14T10:00:00/PT1H)\">" + img("a", 1) + "</seq>")));
	}

	@Test
	public void adapiDateConditionsDecideWhetherAnItemPlays() throws Exception
	{
		// Window condition: a date range plus a time of day between 08:00:00 and 18:00:00, both
		// compared as strings through adapi-compare; the entities are XML escapes inside the
		// attribute.
		String window = "(adapi-compare(adapi-date(),'2026-12-01T00:00:00')&gt;=0) and (adapi-compare(adapi-date(),'2026-12-31T23:59:59')&lt;=0)"
			+ " and (adapi-compare(substring-after(adapi-date(), 'T'),'08:00:00')&gt;=0) and (adapi-compare(substring-after(adapi-date(), 'T'),'18:00:00')&lt;=0)";
		String weekdays = "(adapi-weekday()=1) and (adapi-weekday()=2) and (1=1)";
		String seq = "<seq><img src=\"window\" dur=\"1s\" expr=\"" + window + "\"/><img src=\"days\" dur=\"1s\" expr=\"" + weekdays + "\"/>" + img("always", 1) + "</seq>";

		// MONDAY_NOON lies inside the window and meets the weekday condition, so both items can
		// play.
		SequentialPlaylist playlist = play(seq, MONDAY_NOON);
		ContentPlaylistItem inWindow = (ContentPlaylistItem) playlist.getChild(0);
		ContentPlaylistItem onDays = (ContentPlaylistItem) playlist.getChild(1);
		assertTrue(inWindow.canPlay());
		assertTrue(onDays.canPlay());

		// One day before the range, one day after, one second before 08:00 and one second after
		// 18:00 each fall outside the window.
		for (LocalDateTime outside : new LocalDateTime[] {
				new LocalDateTime(2026, 11, 30, 12, 0), new LocalDateTime(2027, 1, 1, 12, 0),
				new LocalDateTime(2026, 12, 14, 7, 59, 59), new LocalDateTime(2026, 12, 14, 18, 0, 1)})
		{
			SmilTime.setMasterTime(outside.toDateTime().getMillis());
			assertFalse(outside.toString(), inWindow.canPlay());
		}
		// A Wednesday, so the weekday condition fails.
		SmilTime.setMasterTime(new LocalDateTime(2026, 12, 16, 12, 0).toDateTime().getMillis());
		assertFalse(onDays.canPlay());

		_events.clear();
		// A Sunday evening fails both conditions, so only the unconditional item plays.
		play(seq, new LocalDateTime(2026, 12, 20, 20, 0));
		assertEquals(List.of("+always"), _events);

		// An unknown adapi function makes play throw rather than counting as false.
		assertThrows(RuntimeException.class, () -> play("<seq><img src=\"x\" dur=\"1s\" expr=\"adapi-unknown()\"/></seq>", MONDAY_NOON));
	}

	@Test
	public void durationsAndSoundLevels() throws Exception
	{
		// "80%" and "0" give volumes 80 and 0. Audio and video carry no dur and are not ended by
		// the clock: after an hour only "a" has started.
		SequentialPlaylist seq = play("<seq><audio src=\"a\" soundLevel=\"80%\"/><video src=\"v\" soundLevel=\"0\"/></seq>", MONDAY_NOON);
		assertEquals(80, ((ContentPlaylistItem) seq.getChild(0)).getVolume());
		assertEquals(0, ((ContentPlaylistItem) seq.getChild(1)).getVolume());
		advance(seq, 3_600_000);
		assertEquals(List.of("+a"), _events);

		// Construction rejects each of these: an img without dur or with a unitless dur, audio or
		// video with dur, text without dur, a soundLevel on an img, an img without src, and this
		// ref element.
		for (String invalid : new String[] {"<img src=\"i\"/>", "<img src=\"i\" dur=\"5\"/>", "<video src=\"v\" dur=\"5s\"/>",
				"<audio src=\"a\" dur=\"5s\"/>", "<text src=\"t\"/>", "<img src=\"i\" dur=\"5s\" soundLevel=\"80\"/>",
				"<img dur=\"5s\"/>", "<ref src=\"r\" dur=\"5s\"/>"})
		{
			assertThrows(invalid, RuntimeException.class, () -> new SequentialPlaylist(element("<seq>" + invalid + "</seq>")));
		}
	}
}
