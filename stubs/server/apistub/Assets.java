package apistub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;

/**
 * Part of the stand-in for the shop's API server (see ApiServer): everything it serves besides API calls: an uploaded file (Store.uploads) as it came, else made up from the URL path: *.png (and the "+1"
 * URL MainMember asks for, *.png1) a solid-colour PNG, *.zip a tool animation of four PNG frames
 * (a1.png..a4.png), *.apk bytes that are no valid APK (sent slowly), anything else a tiny HTML page. Binary answers
 * honour "Range: bytes=N-" with 206.
 */
public class Assets {

	static void serve(HttpExchange ex, String path) throws IOException {
		String name = path.substring(path.lastIndexOf('/') + 1);
		byte[] upload = Store.get().uploads.get(path);
		if (upload != null)
			sendBytes(ex, "image/jpeg", upload);
		else if (name.endsWith(".png") || name.endsWith(".png1"))
			sendBytes(ex, "image/png", png(64, 64, colour(path)));
		else if (name.endsWith(".zip"))
			sendBytes(ex, "application/zip", toolZip(path));
		else if (name.endsWith(".apk"))
			trickle(ex, "application/vnd.android.package-archive", apk(name));
		else
			ApiServer.send(ex, 200, "text/html; charset=utf-8", html(name, path).getBytes(StandardCharsets.UTF_8));
	}

	static String html(String title, String text) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1><p>" + text + "</p></body></html>";
	}

	static void sendBytes(HttpExchange ex, String type, byte[] data) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\d+-")) {
			int from = Integer.parseInt(range.substring(6, range.length() - 1));
			if (from >= data.length) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				ApiServer.send(ex, 416, type, new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			ApiServer.send(ex, 206, type, Arrays.copyOfRange(data, from, data.length));
			return;
		}
		ApiServer.send(ex, 200, type, data);
	}

	/** Sends data as a slow line would, 4 KiB every 150 ms, so that a download shows its progress. */
	static void trickle(HttpExchange ex, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, data.length);
		try (OutputStream os = ex.getResponseBody()) {
			for (int i = 0; i < data.length; i += 4096) {
				os.write(data, i, Math.min(4096, data.length - i));
				os.flush();
				Thread.sleep(150);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/** An RGB colour picked from the text. */
	static int colour(String text) {
		int h = text.hashCode() * 0x9E3779B1;
		return (h ^ h >>> 15) & 0xffffff;
	}

	/** A width x height PNG of one colour: 8-bit RGB, one zlib stream. */
	static byte[] png(int width, int height, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < height; y++) {
			raw.write(0); // filter: none
			for (int x = 0; x < width; x++) {
				raw.write(rgb >> 16 & 0xff);
				raw.write(rgb >> 8 & 0xff);
				raw.write(rgb & 0xff);
			}
		}
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		DeflaterOutputStream zlib = new DeflaterOutputStream(idat);
		raw.writeTo(zlib);
		zlib.close();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(ihdr);
		d.writeInt(width);
		d.writeInt(height);
		d.write(new byte[] { 8, 2, 0, 0, 0 }); // depth 8, RGB, deflate, no filter, no interlace
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		d.writeInt(data.length);
		d.write(typeBytes);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	/** Four frames a1.png..a4.png, as ToolPlayer plays them. */
	static byte[] toolZip(String path) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		for (int i = 1; i <= 4; i++) {
			zip.putNextEntry(new ZipEntry("a" + i + ".png"));
			zip.write(png(64, 64, colour(path + i)));
			zip.closeEntry();
		}
		zip.close();
		return out.toByteArray();
	}

	/** 32 KiB that are not an APK: the app's package check then fails ("安装包校验失败"). */
	static byte[] apk(String name) {
		byte[] line = ("stand-in download " + name + ", not an APK\n").getBytes(StandardCharsets.US_ASCII);
		byte[] data = new byte[32 * 1024];
		for (int i = 0; i < data.length; i++)
			data[i] = line[i % line.length];
		return data;
	}
}
