package com.lorvitro.android.service.storage;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import com.lorvitro.android.error.MessageHolderException;
import com.lorvitro.android.error.SdUnavailableException;

/**
 * File helpers for downloads: paths are absolute, directories end with "/".
 */
public final class FileUtil {

	private FileUtil() {
	}

	public static boolean exists(File file) {
		return file != null && file.exists();
	}

	/**
	 * Deletes a file, or a directory with everything in it.
	 */
	public static boolean delete(File file) {
		if (file == null || !file.exists()) {
			return false;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					delete(children[i]);
				}
			}
		}
		return file.delete();
	}

	public static boolean deleteDir(File dir) {
		return delete(dir);
	}

	/**
	 * Length of the file at path, 0 when there is none.
	 */
	public static long getFileLength(String path) {
		if (path == null) {
			return 0L;
		}
		File file = new File(path);
		return file.isFile() ? file.length() : 0L;
	}

	public static boolean deleteFile(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		return file.isFile() && file.delete();
	}

	/**
	 * Makes the directory dir ready to take size more bytes and returns it.
	 * 
	 * @throws SdUnavailableException
	 *           dir is on external storage that is not mounted
	 * @throws MessageHolderException
	 *           there is not enough free space
	 */
	public static String buildFilePath(long size, String dir) throws SdUnavailableException,
			MessageHolderException {
		String external = Environment.getExternalStorageDirectory().getAbsolutePath();
		if ((dir.startsWith(external) || dir.startsWith("/sdcard"))
				&& !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			throw new SdUnavailableException("external storage is not mounted");
		}
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// the free space is read on the nearest folder that exists
		File probe = folder;
		while (probe != null && !probe.exists()) {
			probe = probe.getParentFile();
		}
		if (probe != null && size > 0 && probe.getUsableSpace() < size) {
			throw new MessageHolderException();
		}
		return dir;
	}

	/**
	 * The file name in dir, created empty when missing.
	 */
	public static File resolveFile(String dir, String name) throws IOException {
		File file = new File(dir + name);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		if (!file.exists()) {
			file.createNewFile();
		}
		return file;
	}

	/**
	 * Appends data at the end of file.
	 * 
	 * @return the number of bytes written, or -1 when writing fails
	 */
	public static int write(RandomAccessFile file, byte[] data) {
		if (file == null || data == null) {
			return -1;
		}
		try {
			file.seek(file.length());
			file.write(data);
			return data.length;
		} catch (IOException e) {
			return -1;
		}
	}
}
