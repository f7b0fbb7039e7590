package com.lorvitro.android.service.file;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Reads a file for block uploads: its id and a byte range of it.
 */
public final class FileChunks {

	private FileChunks() {
	}

	/**
	 * MD5 of the file's content in lower-case hex, or null when it cannot be read.
	 */
	public static String fileId(File file) {
		FileInputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				md.update(buffer, 0, n);
			}
			byte[] digest = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				sb.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Bytes from to to, both included, as Base64 text; null when they cannot be read.
	 */
	public static String readRange(File file, int from, int to) {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "r");
			long end = Math.min((long) to, raf.length() - 1);
			int count = (int) Math.max(0L, end - from + 1);
			byte[] data = new byte[count];
			raf.seek(from);
			raf.readFully(data);
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (IOException e) {
			return null;
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
