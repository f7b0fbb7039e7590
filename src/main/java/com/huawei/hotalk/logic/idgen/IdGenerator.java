/*
 * Builds string ids by appending five random decimal digits to the current millisecond time. The
 * singleton that getInstance creates on first call holds a map that generateId never touches.
 */
package com.huawei.hotalk.logic.idgen;

import java.util.HashMap;
import java.util.Random;

public final class IdGenerator
{
	private static IdGenerator instance;
	private HashMap cache;

	private IdGenerator()
	{
		cache = new HashMap();
	}

	public static IdGenerator getInstance()
	{
		if (instance == null)
		{
			instance = new IdGenerator();
		}
		return instance;
	}

	/**
	 * Millisecond time followed by five random decimal digits. A 13-digit time gives an
	 * 18-character id.
	 */
	public static String generateId()
	{
		return new StringBuilder(String.valueOf(System.currentTimeMillis()))
				.append(randomDigits()).toString();
	}

	private static String randomDigits()
	{
		char symbols[] = "0123456789".toCharArray();
		Random random = new Random();
		char buf[] = new char[5];
		for (int i = 0; i < buf.length; i++)
		{
			// nextInt(10) returns 0 to 9, so each of the five slots gets one digit; for example,
			// index 7 gives '7'.
			buf[i] = symbols[random.nextInt(symbols.length)];
		}
		return new String(buf);
	}

}
