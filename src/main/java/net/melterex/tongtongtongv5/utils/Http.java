/*
 * Blocking HTTP helpers built on HttpURLConnection: GET with an optional same-day file cache, form
 * POST, multipart upload and file download. Every request goes through open, which sets the
 * timeouts, and the text requests go through read, which turns non-2xx codes into the
 * ERROR_NETWORK marker and otherwise returns the UTF-8 body trimmed. Any exception is caught and
 * becomes the same marker, so callers compare against it instead of checking for null. Files
 * written to disk go through a .tmp file that is renamed into place.
 */
package net.melterex.tongtongtongv5.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * 同步HTTP请求，总在子线程调用。失败（网络错误或非2xx）时返回"ERROR_NETWORK"，从不返回null。
 */
public class Http {
	public static final String ERROR_NETWORK = "ERROR_NETWORK";
	/**
	 * Milliseconds, applied to every connection in open.
	 */
	static final int CONNECT_TIMEOUT = 15000;
	static final int READ_TIMEOUT = 30000;

	//useCache为true时使用当天的文本缓存（text_cache/md5(url)）
	public static String requestGet(String url, boolean useCache){
		File cache = null;
		if(useCache){
			// The cache file name is the MD5 hex of the full URL, so the same endpoint with
			// different query parameters gets its own entry.
			cache = new File(Device.getPath("text_cache") + getMD5Str(url));
			// A file last written on an earlier day is ignored and refetched; a successful fetch
			// then overwrites it.
			if(cache.exists() && isToday(cache.lastModified())){
				String text = readFile(cache);
				// An empty or unreadable cache file falls through to the network request.
				if(text != null && !text.equals("")) return text;
			}
		}
		String result = ERROR_NETWORK;
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			conn.setRequestMethod("GET");
			result = read(conn);
		} catch (Exception e) {
			e.printStackTrace();
			result = ERROR_NETWORK;
		} finally {
			if(conn != null) conn.disconnect();
		}
		// Failures are never written to the cache, so a later call tries the network again.
		if(cache != null && !result.equals(ERROR_NETWORK)) writeFile(cache, result);
		return result;
	}

	public static String requestPost(String url, Map<String, String> params){
		try {
			StringBuilder sb = new StringBuilder();
			if(params != null){
				for(Map.Entry<String, String> e : params.entrySet()){
					// Keys and values are URL-encoded and joined with '&'; a null value is sent
					// empty, e.g. {a=null} becomes "a=".
					if(sb.length() > 0) sb.append('&');
					sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
				}
			}
			return post(url, "application/x-www-form-urlencoded; charset=UTF-8", sb.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return ERROR_NETWORK;
		}
	}

	//multipart上传：文本参数 + 文件（字段名 file0..n）
	public static String requestFile(String url, List<String> filePaths, Map<String, String> params){
		// The timestamp makes the boundary change per call, so it is unlikely to occur inside file
		// data.
		String boundary = "----T5Boundary" + System.currentTimeMillis();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if(params != null){
				// Each part starts with "--" plus the boundary and ends with CRLF; the closing
				// marker below adds "--" after the boundary.
				for(Map.Entry<String, String> e : params.entrySet()){
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
							+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
					out.write((e.getValue() == null ? "" : e.getValue()).getBytes("UTF-8"));
					out.write("\r\n".getBytes("UTF-8"));
				}
			}
			if(filePaths != null){
				for(int i = 0; i < filePaths.size(); i++){
					File f = new File(filePaths.get(i));
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file" + i
							+ "\"; filename=\"" + f.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
					// Files are read fully into memory, because fixed-length streaming needs the
					// total body size before sending.
					copy(new FileInputStream(f), out);
					out.write("\r\n".getBytes("UTF-8"));
				}
			}
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			return post(url, "multipart/form-data; boundary=" + boundary, out.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			return ERROR_NETWORK;
		}
	}

	static String post(String url, String contentType, byte[] body) throws Exception {
		HttpURLConnection conn = open(url);
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			// Sends exactly body.length bytes with a Content-Length header instead of chunking.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			return read(conn);
		} finally {
			conn.disconnect();
		}
	}

	//下载到临时文件后改名，失败时不留下半截文件
	public static void downloadZip(String url, String filePath){
		File file = new File(filePath);
		File tmp = new File(filePath + ".tmp");
		HttpURLConnection conn = null;
		try {
			if(file.getParentFile() != null) file.getParentFile().mkdirs();
			conn = open(url);
			conn.setRequestMethod("GET");
			int code = conn.getResponseCode();
			// Error statuses are thrown so the catch deletes the temp file and the existing target
			// stays unchanged.
			if(code < 200 || code >= 300) throw new java.io.IOException("HTTP " + code);
			OutputStream out = new FileOutputStream(tmp);
			copy(conn.getInputStream(), out);
			out.close();
			// The old target is deleted first because renameTo can fail when the destination
			// exists.
			if(file.exists()) file.delete();
			if(!tmp.renameTo(file)) throw new java.io.IOException("rename failed");
		} catch (Exception e) {
			e.printStackTrace();
			tmp.delete();
		} finally {
			if(conn != null) conn.disconnect();
		}
	}

	public static String getMD5Str(String s){
		try {
			byte[] b = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			// Each byte is masked to 0..255 and printed as two hex digits, giving 32 characters
			// for the 16-byte digest.
			for(byte x : b) sb.append(String.format("%02x", x & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		return conn;
	}

	static String read(HttpURLConnection conn) throws Exception {
		int code = conn.getResponseCode();
		if(code < 200 || code >= 300) return ERROR_NETWORK;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		copy(conn.getInputStream(), bo);
		// Trimmed, so whitespace around a JSON body doesn't affect comparisons such as the
		// ERROR_NETWORK check.
		return new String(bo.toByteArray(), "UTF-8").trim();
	}

	//复制后关闭输入流
	static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		byte[] buf = new byte[8192];
		int n;
		while((n = in.read(buf)) != -1) out.write(buf, 0, n);
		in.close();
	}

	static boolean isToday(long time){
		Calendar a = Calendar.getInstance(), b = Calendar.getInstance();
		b.setTimeInMillis(time);
		// Compares year and day-of-year in the default time zone, so 23:59 and 00:01 the next
		// morning count as different days.
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	static String readFile(File f){
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			copy(new FileInputStream(f), bo);
			return new String(bo.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	static void writeFile(File f, String text){
		File tmp = new File(f.getPath() + ".tmp");
		try {
			OutputStream out = new FileOutputStream(tmp);
			out.write(text.getBytes("UTF-8"));
			out.close();
			// If the rename fails the old cache file stays and the temp copy is dropped.
			if(!tmp.renameTo(f)) tmp.delete();
		} catch (Exception e) {
			tmp.delete();
		}
	}
}
