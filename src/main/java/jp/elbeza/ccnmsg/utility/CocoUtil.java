/*
 * Recursive removal of a directory's contents, and removal of every database the context lists;
 * neither method reports what could not be deleted.
 */
package jp.elbeza.ccnmsg.utility;

import android.content.Context;

import java.io.File;

/**
 * Removes the app's local files and databases.
 */
public class CocoUtil {

	private static final String TAG = CocoUtil.class.getSimpleName();

	/**
	 * Deletes everything inside dir, folders included; dir itself stays.
	 */
	public static void deleteAllFiles(File dir) {
		File[] files = dir.listFiles();
		// listFiles gives null when dir is not a directory or can't be read, and then nothing is
		// deleted.
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// A directory is emptied first because File.delete removes only empty directories.
				deleteAllFiles(file);
			}
			file.delete();
		}
	}

	/**
	 * Deletes every database of the app. Open handles must be closed first.
	 */
	public static void deleteAllDbFiles(Context context) {
		for (String name : context.databaseList()) {
			context.deleteDatabase(name);
		}
	}
}
