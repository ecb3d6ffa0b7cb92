package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the root shell library (eu.chainfire:libsuperuser), which no registry here serves.
 * Only the members the player calls; each command runs in a real root shell process ("su").
 */
public class Shell
{
	private static final String END_MARKER = "--shell-command-done--";

	public static class ShellDiedException extends Exception
	{
		public ShellDiedException(String message)
		{
			super(message);
		}
	}

	public static class SU
	{
		/**
		 * True when "su" runs and grants root.
		 */
		public static boolean available()
		{
			try
			{
				Process process = new ProcessBuilder("su", "-c", "id").redirectErrorStream(true).start();
				process.getOutputStream().close();
				String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				return process.waitFor(5, TimeUnit.SECONDS) && process.exitValue() == 0 && output.contains("uid=0");
			}
			catch (IOException | InterruptedException e)
			{
				return false;
			}
		}
	}

	/**
	 * One long-running root shell; commands are written to it one after another.
	 */
	public static class Threaded
	{
		private final Process _process;
		private final Writer _input;
		private final BufferedReader _output;

		Threaded() throws ShellDiedException
		{
			try
			{
				_process = new ProcessBuilder("su").redirectErrorStream(true).start();
			}
			catch (IOException e)
			{
				throw new ShellDiedException("Failed starting root shell: " + e.getMessage());
			}
			_input = new OutputStreamWriter(_process.getOutputStream(), StandardCharsets.UTF_8);
			_output = new BufferedReader(new InputStreamReader(_process.getInputStream(), StandardCharsets.UTF_8));
		}

		/**
		 * Runs the command and returns its exit code.
		 */
		public synchronized int run(String command) throws ShellDiedException
		{
			try
			{
				_input.write(command + "\necho " + END_MARKER + " $?\n");
				_input.flush();
				String line;
				while ((line = _output.readLine()) != null)
				{
					if (line.startsWith(END_MARKER))
					{
						return Integer.parseInt(line.substring(END_MARKER.length()).trim());
					}
				}
			}
			catch (IOException e)
			{
				throw new ShellDiedException("Root shell died: " + e.getMessage());
			}
			throw new ShellDiedException("Root shell died");
		}

		public void close()
		{
			// Kills the shell, whereas closing a pooled shell in the real library hands it back to
			// the pool.
			_process.destroy();
		}
	}

	public static class Pool
	{
		public static final PoolWrapper SU = new PoolWrapper();
	}

	public static class PoolWrapper
	{
		/**
		 * Starts a new root shell on every call, whereas the real pool reuses idle shells.
		 */
		public Threaded get() throws ShellDiedException
		{
			return new Threaded();
		}

		/**
		 * Runs one command in a root shell of its own and returns its exit code.
		 */
		public int run(String command) throws ShellDiedException
		{
			Threaded shell = get();
			try
			{
				return shell.run(command);
			}
			finally
			{
				shell.close();
			}
		}
	}
}
