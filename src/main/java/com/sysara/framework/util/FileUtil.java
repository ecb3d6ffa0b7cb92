/*
 * Moves files and deletes folder trees with java.io.File. renameTo checks that the source exists
 * first, and turns both a missing source and a refused rename into a FileNotFoundException.
 * deleteDirectory empties a folder depth first and then removes the folder itself.
 */
package com.sysara.framework.util;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * This class contains utility methods related to files and folders
 */
public class FileUtil
{
	/**
	 * Renames (moves) a file, replacing a file that already exists under the new name.
	 */
	public static void renameTo(String from, String to) throws FileNotFoundException
	{
		File source = new File(from);
		if (!source.exists())
		{
			throw new FileNotFoundException("File to rename doesn't exist: " + from);
		}
		if (!source.renameTo(new File(to)))
		{
			throw new FileNotFoundException("Failed renaming '" + from + "' to '" + to + "'");
		}
	}

	/**
	 * Deletes a folder with all its content. Returns whether the folder is gone.
	 */
	public static boolean deleteDirectory(File directory)
	{
		File[] children = directory.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				if (child.isDirectory())
				{
					// The recursion empties the subfolder before removing it, because File.delete
					// only removes empty folders.
					deleteDirectory(child);
				}
				else
				{
					child.delete();
				}
			}
		}
		return directory.delete();
	}
}
