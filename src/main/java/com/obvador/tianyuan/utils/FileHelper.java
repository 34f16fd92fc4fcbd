/*
 * Static file utilities that copy a stream, a string or another file into a file, and extract a
 * zip archive into a directory. Each writer first creates the missing parent directories of its
 * target. The stream writer reports failure by throwing IOException. The other methods catch every
 * exception and return false instead.
 */
package com.obvador.tianyuan.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

//文件处理类
public class FileHelper {
	//把流写入文件：参数输出文件路径、输入流
	public static void writeToFile(String path, InputStream is)throws IOException {
		File file=new File(path);
		File dirfile = file.getParentFile();
		if(!dirfile.exists())
			dirfile.mkdirs();
		FileOutputStream fos=new FileOutputStream(path);
		// Copies in 20 KB chunks until read returns -1. The input stream is never closed here, so
		// the caller must close it.
		byte[] buff=new byte[20*1024];
		int readlen;
		for (; (readlen=is.read(buff))!=-1;) {
			fos.write(buff, 0, readlen);
			fos.flush();
		}
		fos.close();
	}
	//把字符串写入文件
	public static boolean writeToFile(String path,String content){
		boolean result=true;
		try {
			File file=new File(path);
			File dirfile = file.getParentFile();
			if(!dirfile.exists())
				dirfile.mkdirs();
			FileOutputStream fos = new FileOutputStream(path);
			// getBytes uses the platform default charset, and an existing file at path is
			// overwritten.
			fos.write(content.getBytes());
			fos.flush();
			fos.close();
		} catch (Exception e) {
			result=false;
		}
		return result;
	}
	//解压文件
	public static boolean decompress(String zippath,String outdir){
		boolean result=true;
		try {
			ZipFile zipfile=new ZipFile(new File(zippath));
			Enumeration<? extends ZipEntry> looper=zipfile.entries();
			// One 100 KB buffer is reused for every entry.
			byte[] buff=new byte[100*1024];
			while(looper.hasMoreElements()) {
				ZipEntry zipentry = looper.nextElement();
				// Directory entries are skipped, because their folders are made by the mkdirs call
				// for each file's parent.
				if(!zipentry.isDirectory()) {
					String outpath=outdir+File.separator+zipentry.getName();
					File outfile=new File(outpath);
					// An entry that resolves outside outdir ends the whole extraction with false,
					// and files already written stay on disk.
					if(!isInsideDir(new File(outdir+File.separator), outfile))
						throw new IOException("Zip entry outside of target directory: "+zipentry.getName());
					File parentfile=outfile.getParentFile();
					if(!parentfile.exists())
						parentfile.mkdirs();
					FileOutputStream mFos=new FileOutputStream(outpath);
					InputStream mIs=zipfile.getInputStream(zipentry);
					int len;
					while((len=mIs.read(buff))!=-1) {
						mFos.write(buff, 0, len);
					}
					mFos.close();
					mIs.close();
				}
			}
			zipfile.close();
		} catch (Exception e) {
			result=false;
		}
		return result;
	}
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirpath=dir.getCanonicalPath();
		// The trailing separator stops a sibling such as /data/out2/a from matching the directory
		// /data/out.
		if(!dirpath.endsWith(File.separator))
			dirpath=dirpath+File.separator;
		return file.getCanonicalPath().startsWith(dirpath);
	}
	//复制文件：参数输入文件路径、输出文件路径
	public static boolean copyFile(String spath,String dpath) {
		boolean result=false;
		try {
			File savefile=new File(dpath);
			File dirfile=savefile.getParentFile();
			if(!dirfile.exists())
				dirfile.mkdirs();
			FileInputStream mFis=new FileInputStream(spath);
			FileOutputStream mFos=new FileOutputStream(dpath);
			int readlen;
			byte[] buff=new byte[50*1024];
			while((readlen=mFis.read(buff))!=-1) {
				mFos.write(buff,0,readlen);
				mFos.flush();
			}
			mFos.close();
			mFis.close();
			// result becomes true only after both streams close without error.
			result=true;
		} catch (Exception e) {}
		return result;
	}
}
