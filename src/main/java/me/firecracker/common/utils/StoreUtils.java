/*
 * Resolves app storage directories, creating them as needed, with external app storage preferred
 * and internal files storage as the fallback. It also holds stream and file helpers. Each
 * directory path returned ends in "/", so callers can append file names directly. getAttachmentDir
 * and getAttachmentThumbDir name the two folders after the SubDirs constants.
 */
package me.firecracker.common.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import me.firecracker.common.TheApp;

public class StoreUtils {
	private static final String LOG_TAG = "StoreUtils";
	/**
	 * Always true, so the external branches in getDir depend only on whether the media is mounted.
	 */
	private static final boolean isExternal = true;

	private StoreUtils() {
	}

	/* Checks if external storage is available for read and write */
	private static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Creates dirName under the app's external files directory and returns its path ending in "/".
	 * Falls back to internal storage when the media is not mounted or getExternalFilesDir is null.
	 */
	private static String getExternalDir(Context ctx, String dirName) {
		String result = null;
		if (isExternalStorageWritable()) {
			try {
				File extDir = ctx.getExternalFilesDir(null);
				if (extDir != null) {
					File file = new File(extDir, dirName);
					file.mkdirs();

					result = file.getAbsolutePath() + "/";
				}
			} catch (NullPointerException e) {

			}
		}
		// Fall back to internal storage
		if (result == null) {
			File file = new File(ctx.getFilesDir(), dirName);
			file.mkdirs();
			result = file.getAbsolutePath() + "/";
		}
		return result;
	}

	/**
	 * Unlike getExternalDir there is no internal fallback: it returns null when the media is not
	 * mounted.
	 */
	private static String getExternalCacheDir(Context ctx, String dirName) {
		String result = null;
		if (isExternalStorageWritable()) {
			File file = new File(ctx.getExternalCacheDir(), dirName);
			file.mkdirs();
			result = file.getAbsolutePath() + "/";
		}
		return result;
	}

	/**
	 * Nests category under topCategory. When storage is not mounted, it uses the two-argument
	 * getDir for the parent, which resolves to internal storage.
	 */
	public static String getDir(Context ctx, String topCategory, String category) {
		File file;
		if (isExternal && isExternalStorageWritable()) {
			file = new File(getExternalDir(ctx, topCategory), category);
		} else {
			file = new File(getDir(ctx, topCategory), category);
		}
		file.mkdirs();
		return file.getAbsolutePath() + "/";
	}

	public static String getDir(Context ctx, String category) {
		File file;
		if (isExternal && isExternalStorageWritable()) {
			// getExternalDir already created the folder and may itself have fallen back to
			// internal storage.
			file = new File(getExternalDir(ctx, category));
		} else {
			file = new File(ctx.getFilesDir(), category);
		}
		file.mkdirs();
		return file.getAbsolutePath() + "/";
	}

	/**
	 * Constant names are used directly as folder names, so renaming one changes where files are
	 * stored.
	 */
	public enum SubDirs {
		attachments, attachment_thumbs2,
	}

	public static String getAttachmentDir() {
		return getDir(TheApp.getStaticApplicationContext(), SubDirs.attachments.name());
	}

	public static String getAttachmentThumbDir() {
		return getDir(TheApp.getStaticApplicationContext(), SubDirs.attachment_thumbs2.name());
	}

	//	go recursive and delete everything
	public static void DeleteRecursively( File root )
	{
		// Deletes depth-first so each directory is empty before its own delete call. Delete
		// results are ignored, so a partial failure is silent.
		if(!root.isDirectory())
		{
			root.delete();
		}
		else
		{
			String[] childrens = root.list();

			// list() returns null on an I/O error, in which case only the directory itself is
			// attempted.
			if(childrens != null)
				for(int i = 0;i < childrens.length;i++)
				{
					DeleteRecursively(new File( root, childrens[i] ));
				}
			root.delete(); // now a empty folder
		}
	}

	/**
	 * Copies the stream to the file in 4 KB chunks and always closes the input, even when the file
	 * cannot be opened. Errors are printed and not thrown, so the caller cannot tell whether the
	 * copy finished.
	 */
	public static void InputStreamToFile(InputStream input, File file) {
		try {
			OutputStream output = new FileOutputStream(file);
			try {
				try {
					byte[] buffer = new byte[4 * 1024]; // or other buffer size
					int read;

					while ((read = input.read(buffer)) != -1) {
						output.write(buffer, 0, read);
					}

					output.flush();
				} finally {
					output.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns a new mutable HashSet holding just the given value.
	 */
	public static Set<Integer> makeSet(Integer value) {
		HashSet<Integer> set = new HashSet<Integer>();
		set.add(value);
		return set;
	}
}
