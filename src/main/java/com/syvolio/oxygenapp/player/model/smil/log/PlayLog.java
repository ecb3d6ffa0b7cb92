/*
 * Keeps a list of played items and uploads it as an XML report with an HTTP PUT through
 * AsyncUrlLoader. submit copies the current entries into _entriesSending and starts one upload.
 * onUrlLoaderCallback then drops exactly those entries on success and keeps them on failure, so
 * items logged during the upload wait for the next submit. Only one upload runs at a time. The
 * constructor reloads the tab-separated lines that writeUnsentLogsToLocalStorage saved, and the
 * two timestamps tell the caller when it last submitted or saved.
 */
package com.syvolio.oxygenapp.player.model.smil.log;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.sysara.framework.remote.AsyncUrlLoader;
import com.sysara.framework.util.CheckUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.joda.time.format.ISODateTimeFormat;
import org.xmlpull.v1.XmlSerializer;

/**
 * Collects the played items of the presentation and PUTs them as an XML report to the play log
 * URL of the SMIL subscription. Entries leave the log only once the server has accepted them;
 * unsent entries are saved under the cache path and read back when a new play log is created.
 */
public class PlayLog implements AsyncUrlLoader.CallbackHandler
{
	private static final String TAG = "PlayLog";
	private static final String LOCAL_FILE_NAME = "playlog.txt";

	private String _url;
	private String _playerId;
	private File _localFile;
	/**
	 * Everything logged and not yet accepted by the server, in logging order, including the
	 * entries currently being sent.
	 */
	private ArrayList<Entry> _entries = new ArrayList<>();
	/**
	 * The entries of the report that is being sent; null while no report is on its way.
	 */
	private ArrayList<Entry> _entriesSending = null;
	/**
	 * Non-null while an upload runs; submit uses it as a busy flag, and the callback uses it to
	 * ignore other loaders.
	 */
	private AsyncUrlLoader _uploader = null;
	private long _tsLastSubmit = 0;
	private long _tsLastLocalSave = 0;

	/**
	 * Entry keeps Object identity equality, so removeAll drops only the sent objects and never a
	 * look-alike entry logged later.
	 */
	private static class Entry
	{
		String contentId;
		long startTime;
		long endTime;
	}

	public PlayLog(String url, String playerId, String cachePath)
	{
		CheckUtil.checkArg(!url.isEmpty());
		CheckUtil.checkArg(!playerId.isEmpty());
		CheckUtil.checkArg(!cachePath.isEmpty());

		_url = url;
		_playerId = playerId;
		_localFile = new File(cachePath, LOCAL_FILE_NAME);

		// Loaded entries become ordinary entries, so the next submit sends them together with new
		// ones.
		readUnsentLogsFromLocalStorage();
	}

	/**
	 * Adds a played item; start and end are master times in milliseconds.
	 */
	public void log(String contentId, long startTime, long endTime)
	{
		Entry entry = new Entry();
		entry.contentId = contentId;
		entry.startTime = startTime;
		entry.endTime = endTime;
		_entries.add(entry);
	}

	public void submit()
	{
		Log.i(TAG, "Submitting playback log...");
		// The time is taken even when the submit is skipped below, so the caller's schedule moves
		// on either way.
		_tsLastSubmit = new Date().getTime();

		if (_uploader != null)
		{
			Log.w(TAG, "The previous play log report is still being sent! Submitting later...");
			return;
		}
		if (_entries.isEmpty())
		{
			Log.w(TAG, "Nothing to submit. No entries have been entered into the play log!");
			return;
		}

		// The copy fixes the report's content, so log calls during the upload change _entries but
		// not what is sent.
		ArrayList<Entry> entries = new ArrayList<>(_entries);
		try
		{
			HashMap<String, Object> body = new HashMap<>();
			body.put("", buildReport(entries).getBytes(StandardCharsets.UTF_8));
			_uploader = new AsyncUrlLoader(_url, AsyncUrlLoader.RequestMethod.PUT, this, body);
			_entriesSending = entries;
			_uploader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed sending play log to reporting URL " + _url + ": " + e.getMessage());
			// Resetting both fields means a failure in building or starting the upload leaves
			// every entry in place for the next submit.
			_uploader = null;
			_entriesSending = null;
		}
	}

	@Override
	public void onUrlLoaderCallback(AsyncUrlLoader loader, AsyncUrlLoader.LoaderEvent event)
	{
		// Ignores PROGRESS events and callbacks from any loader other than the current one; only
		// the final event of the current upload counts.
		if (loader != _uploader || event == AsyncUrlLoader.LoaderEvent.PROGRESS)
		{
			return;
		}
		if (event == AsyncUrlLoader.LoaderEvent.COMPLETED)
		{
			Log.i(TAG, "Play log with " + _entriesSending.size() + " entries sent.");
			// Example: 3 entries sent while 2 more were logged makes 5 in _entries; removeAll
			// leaves the 2 new ones.
			_entries.removeAll(_entriesSending);
		}
		else
		{
			Log.e(TAG, "Failed sending play log! " + loader.getLastError().getMessage() + ". Keeping its entries...");
		}
		_uploader = null;
		_entriesSending = null;
	}

	/**
	 * Replaces the local file with the entries that the server hasn't accepted yet.
	 */
	public void writeUnsentLogsToLocalStorage()
	{
		_tsLastLocalSave = new Date().getTime();
		// FileWriter truncates the file, so it holds exactly the current unsent entries, and an
		// empty list leaves an empty file.
		try (FileWriter writer = new FileWriter(_localFile))
		{
			for (Entry entry : _entries)
			{
				// One line per entry: contentId, then start and end in milliseconds, separated by
				// tabs; the read in the constructor splits them again.
				writer.write(entry.contentId + "\t" + entry.startTime + "\t" + entry.endTime + "\n");
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed saving unsent play log entries to " + _localFile + ": " + e.getMessage());
		}
	}

	public long getTimestampLastSubmit()
	{
		return _tsLastSubmit;
	}

	public long getTimestampLastLocalSave()
	{
		return _tsLastLocalSave;
	}

	private void readUnsentLogsFromLocalStorage()
	{
		if (!_localFile.exists())
		{
			return;
		}
		try (BufferedReader reader = new BufferedReader(new FileReader(_localFile)))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				String[] fields = line.split("\t");
				// A line with fewer than three fields or a non-numeric time ends the read through
				// the catch; entries read before it stay.
				log(fields[0], Long.parseLong(fields[1]), Long.parseLong(fields[2]));
			}
			Log.i(TAG, "Read " + _entries.size() + " unsent play log entries from " + _localFile);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed reading unsent play log entries from " + _localFile + ": " + e.getMessage());
		}
	}

	private String buildReport(ArrayList<Entry> entries) throws Exception
	{
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", Boolean.TRUE);
		serializer.startTag("", "report");
		serializer.attribute("", "xmlns", "http://schemas.adfotain.org/adapi-1.0");
		serializer.startTag("", "date");
		// The report date is the time of building, without milliseconds; start and end times print
		// to the second in the Joda default zone, with no offset.
		serializer.text(ISODateTimeFormat.dateTimeNoMillis().print(new Date().getTime()));
		serializer.endTag("", "date");
		serializer.startTag("", "version");
		serializer.text("1.0");
		serializer.endTag("", "version");
		serializer.startTag("", "player");
		serializer.attribute("", "id", _playerId);
		serializer.attribute("", "multi-channel", "true");
		serializer.startTag("", "contentPlayLog");
		serializer.attribute("", "displayDeviceId", "display:0");
		for (Entry entry : entries)
		{
			serializer.startTag("", "contentPlayed");
			serializer.startTag("", "contentId");
			serializer.text(entry.contentId);
			serializer.endTag("", "contentId");
			serializer.startTag("", "startTime");
			serializer.text(ISODateTimeFormat.dateHourMinuteSecond().print(entry.startTime));
			serializer.endTag("", "startTime");
			serializer.startTag("", "endTime");
			serializer.text(ISODateTimeFormat.dateHourMinuteSecond().print(entry.endTime));
			serializer.endTag("", "endTime");
			serializer.endTag("", "contentPlayed");
		}
		serializer.endTag("", "contentPlayLog");
		serializer.endTag("", "player");
		serializer.endTag("", "report");
		serializer.endDocument();
		return writer.toString();
	}
}
