/*
 * Reads a whole stream or file into a UTF-8 string and returns null on failure.
 */
package com.obvador.tianyuan.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public class StringUtils
{
	public static String stringFromStream(InputStream is)
	{
		String s = null;
		try
		{
			// Reads in 20 KB chunks until end of stream. The caller closes is; an exception,
			// including one from a null stream, gives null.
			byte buff[] = new byte[1024*20];
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			while (true)
			{
				int readlen = is.read(buff);
				if (readlen == -1)
					break;
				outStream.write(buff, 0, readlen);
			}
			s = new String(outStream.toByteArray(), "UTF-8");
		} catch (Exception e) {}
		return s;
	}
	
	public static String stringFromFile(String filepath)
	{
		String s;
		try
		{
			// A missing or unreadable file gives null.
			FileInputStream fis = new FileInputStream(filepath);
			s = stringFromStream(fis);
			fis.close();
		} catch (Exception e)
		{
			s = null;
		}
		return s;
	}

}
