package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Executors;

/**
 * Stand-in for the signage server that the player talks to: serves the files of one folder over
 * HTTP on this machine only (HEAD and GET with Last-Modified and Content-Length), and stores the
 * body of each PUT (play log reports, screenshots) as the file of its path in that folder.
 *
 * Run: java stubs/server/server/ContentServer.java FOLDER PORT
 */
public class ContentServer
{
	private final File _folder;
	private final HttpServer _server;

	public ContentServer(File folder, int port) throws IOException
	{
		_folder = folder;
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.createContext("/", this::handle);
		_server.setExecutor(Executors.newCachedThreadPool());
	}

	public void start()
	{
		_server.start();
	}

	public void stop()
	{
		_server.stop(0);
	}

	public int getPort()
	{
		return _server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		File file = new File(_folder, path);
		String method = exchange.getRequestMethod();
		System.out.println("[ContentServer] " + method + " " + path);

		if (path.contains(".."))
		{
			exchange.sendResponseHeaders(403, -1);
		}
		else if (method.equals("PUT"))
		{
			file.getParentFile().mkdirs();
			try (InputStream body = exchange.getRequestBody())
			{
				Files.write(file.toPath(), body.readAllBytes());
			}
			exchange.sendResponseHeaders(200, -1);
		}
		else if (!method.equals("GET") && !method.equals("HEAD"))
		{
			exchange.sendResponseHeaders(405, -1);
		}
		else if (!file.isFile())
		{
			exchange.sendResponseHeaders(404, -1);
		}
		else
		{
			long length = file.length();
			exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
				.format(Instant.ofEpochMilli(file.lastModified()).atOffset(ZoneOffset.UTC)));
			exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
			if (method.equals("HEAD"))
			{
				exchange.sendResponseHeaders(200, -1);
			}
			else
			{
				exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
				try (OutputStream out = exchange.getResponseBody())
				{
					Files.copy(file.toPath(), out);
				}
			}
		}
		exchange.close();
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length != 2)
		{
			System.err.println("Usage: java stubs/server/server/ContentServer.java FOLDER PORT");
			System.exit(2);
		}
		ContentServer server = new ContentServer(new File(args[0]), Integer.parseInt(args[1]));
		server.start();
		System.out.println("[ContentServer] Serving " + args[0] + " on http://127.0.0.1:" + server.getPort() + "/");
	}
}
