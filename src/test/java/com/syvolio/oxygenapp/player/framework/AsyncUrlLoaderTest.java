/*
 * Exercises AsyncUrlLoader against a local PlayerHarness.Server. Each request starts through run,
 * which waits on the Robolectric main looper until the callback reports a final event. The tests
 * then check the event, the response bytes and header, and the error. Accessors are state-checked:
 * reading the error after success, or the header and body after failure, throws
 * IllegalStateException. The constructor checks the URL, the method and the argument types before
 * anything is sent.
 */
package com.syvolio.oxygenapp.player.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sysara.framework.remote.AsyncUrlLoader;
import com.syvolio.oxygenapp.player.PlayerHarness;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncUrlLoaderTest
{
	private PlayerHarness.Server _server;
	/**
	 * Last non-progress event delivered by the callback; null until the current request ends.
	 */
	private AsyncUrlLoader.LoaderEvent _result;

	@Before
	public void setUp() throws Exception
	{
		_server = new PlayerHarness.Server();
	}

	@After
	public void tearDown()
	{
		_server.close();
	}

	/**
	 * Clears _result first so an earlier request's event cannot end the wait. PROGRESS events are
	 * ignored, so the wait ends only on COMPLETED or FAILED, bounded by 5000 in
	 * PlayerHarness.idleUntil.
	 */
	private AsyncUrlLoader run(String url, AsyncUrlLoader.RequestMethod method, HashMap<String, Object> arguments)
	{
		_result = null;
		AsyncUrlLoader loader = new AsyncUrlLoader(url, method, (l, event) -> {
			if (event != AsyncUrlLoader.LoaderEvent.PROGRESS) _result = event;
		}, arguments);
		loader.execute();
		PlayerHarness.idleUntil(() -> _result != null, 5000);
		return loader;
	}

	@Test
	public void getAndPut() throws Exception
	{
		_server.put("a.txt", "hello");
		AsyncUrlLoader get = run(_server.url("a.txt"), AsyncUrlLoader.RequestMethod.GET, null);
		assertEquals(AsyncUrlLoader.LoaderEvent.COMPLETED, _result);
		assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), get.getResponseAsBytes());
		assertEquals(5, get.getHeader().contentLength);
		assertThrows(IllegalStateException.class, get::getLastError);

		HashMap<String, Object> body = new HashMap<>();
		// A PUT body goes under the empty key as a byte array; the server stores it, so reading
		// the path back returns "sent".
		body.put("", "sent".getBytes(StandardCharsets.UTF_8));
		run(_server.url("up/b.txt"), AsyncUrlLoader.RequestMethod.PUT, body);
		assertEquals("sent", _server.read("up/b.txt"));
	}

	@Test
	public void httpErrorsAndRefusedConnectionsFail()
	{
		// HEAD on a file the server lacks returns 404, which the loader turns into a FAILED event
		// with the status code in the error message.
		AsyncUrlLoader missing = run(_server.url("missing.txt"), AsyncUrlLoader.RequestMethod.HEAD, null);
		assertEquals(AsyncUrlLoader.LoaderEvent.FAILED, _result);
		assertEquals("HTTP error code: 404", missing.getLastError().getMessage());
		assertThrows(IllegalStateException.class, missing::getHeader);
		assertThrows(IllegalStateException.class, missing::getResponseAsBytes);

		// Nothing listens on port 1 here, so the connection is refused and the error is the
		// underlying IOException rather than an HTTP code.
		AsyncUrlLoader refused = run("http://127.0.0.1:1/a.txt", AsyncUrlLoader.RequestMethod.GET, null);
		assertEquals(AsyncUrlLoader.LoaderEvent.FAILED, _result);
		assertTrue(refused.getLastError() instanceof java.io.IOException);
	}

	@Test
	public void argumentsMustFitTheRequestMethod()
	{
		AsyncUrlLoader.CallbackHandler ignore = (l, e) -> { };
		HashMap<String, Object> notBytes = new HashMap<>();
		notBytes.put("", "text");
		// PUT needs a byte array under the empty key; a String there, or no map at all, is
		// rejected at construction.
		assertThrows(IllegalArgumentException.class, () -> new AsyncUrlLoader("http://127.0.0.1:1/", AsyncUrlLoader.RequestMethod.PUT, ignore, notBytes));
		assertThrows(IllegalArgumentException.class, () -> new AsyncUrlLoader("http://127.0.0.1:1/", AsyncUrlLoader.RequestMethod.PUT, ignore, null));
		HashMap<String, Object> notText = new HashMap<>();
		notText.put("a", 1);
		// GET arguments must be text, so an Integer value is rejected; an empty URL is rejected as
		// well.
		assertThrows(IllegalArgumentException.class, () -> new AsyncUrlLoader("http://127.0.0.1:1/", AsyncUrlLoader.RequestMethod.GET, ignore, notText));
		assertThrows(IllegalArgumentException.class, () -> new AsyncUrlLoader("", AsyncUrlLoader.RequestMethod.GET, ignore, null));

		AsyncUrlLoader loader = new AsyncUrlLoader("http://127.0.0.1:1/", AsyncUrlLoader.RequestMethod.GET, ignore, null);
		// Writing the response to a file needs a non-empty path.
		assertThrows(IllegalArgumentException.class, () -> loader.setResponseDataFormat(AsyncUrlLoader.ResponseFormat.WRITE_TO_FILE, ""));
	}
}
