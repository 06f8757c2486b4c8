/*
 * Fetches one URL over HTTP or HTTPS, with an optional cookie, and streams the body into a
 * StringBuilder or a file while reporting progress through a callback. syncGet and downloadToFile
 * each get a connection from openConnection, pass it to readResponse with an output stream, and
 * turn thrown exceptions into negative codes. The code is stored in resultCode, given to the
 * callback's onResult and returned. Any failure replaces errorInfo through recordError. Setting
 * cancelled to true stops the read loop before its next chunk.
 */
package com.solvetra.utils;

import android.os.NetworkOnMainThreadException;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.json.JSONArray;
import org.json.JSONObject;

import https.trust.TrustAllManager;
import https.trust.TrustAllSocketFactory;

public class HttpClient {
	public String url = null;
	public String cookie = null;
	/**
	 * Stays -2 until a request finishes; afterwards 0 is success, -1 a main-thread network call,
	 * -3 cancelled, -4 a malformed URL, -5 an I/O failure, and -6 a non-OK status or a failure
	 * before the body is read.
	 */
	public int resultCode = -2;
	public JSONObject errorInfo = new JSONObject();
	public boolean cancelled = false;

	public HttpClient(String strUrl) {
		url = strUrl;
		url = url.replace("//", "/");
		url = url.replace(":/", "://");
	}

	private HttpURLConnection openConnection(String url) throws IOException {
		URL strUrl = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) strUrl.openConnection();
		// The prefix test is case-sensitive, and the cast to HttpsURLConnection happens only when
		// it matches.
		if(url.indexOf("https://")==0) {
			AttachHttpsDealer((HttpsURLConnection)conn);
		}
		// An empty cookie string is treated the same as none.
		if(cookie!=null&&!cookie.isEmpty()) {
			Log.v("HttpClient", "apply cookie to url:"+url);
			conn.setRequestProperty("Cookie", cookie);
		}
		return conn;
	}

	private void AttachHttpsDealer(HttpsURLConnection conn) {
		TrustAllSocketFactory ssf;
		X509HostnameVerifier STRICT_HOSTNAME_VERIFIER = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;
		try {
			ssf = new TrustAllSocketFactory(new TrustAllManager());
			conn.setHostnameVerifier(STRICT_HOSTNAME_VERIFIER);
			conn.setSSLSocketFactory(ssf);
		} catch (Exception e) {
			// If the socket factory cannot be built, neither setter runs and the connection keeps
			// its defaults.
			Log.e("HttpsHelper","AttachHttpsDealer failed,",e);
		}
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public int syncGet(StringBuilder result) {
		return syncGet(result, null, null);
	}

	public int syncGet(StringBuilder result, TransferCallback callback, Object param) {
		Log.i("HttpClient", "HttpClient.syncGet() start url="+url);
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url);
			resultCode = readResponse(conn, new BuilderOutputStream(result), callback, param);
		} catch (MalformedURLException e) {
			recordError(conn, e);
			resultCode = -4;
		} catch (IOException e) {
			recordError(conn, e);
			resultCode = -5;
		} finally {
			if(conn!=null)
				conn.disconnect();
		}
		Log.i("HttpClient", "HttpClient.syncGet() end url="+url);
		// onResult runs only after the connection is closed, and it gets the same code this method
		// returns.
		if(callback!=null)
			callback.onResult(param, resultCode, errorInfo);
		return resultCode;
	}

	public int downloadToFile(File file, TransferCallback callback, Object param) {
		Log.i("HttpClient", "HttpClient.syncGet() start url="+url);
		HttpURLConnection conn = null;
		FileOutputStream fileOutputStream = null;
		try {
			// Deleting first means that if the connection or the stream fails to open, no stale
			// file is left behind.
			file.delete();
			conn = openConnection(url);
			fileOutputStream = new FileOutputStream(file);
			resultCode = readResponse(conn, fileOutputStream, callback, param);
		} catch (MalformedURLException e) {
			recordError(conn, e);
			resultCode = -4;
		} catch (IOException e) {
			recordError(conn, e);
			resultCode = -5;
		} finally {
			if(conn!=null)
				conn.disconnect();
			if(fileOutputStream!=null){
				try {
					// Syncing pushes the written bytes to storage before closing; errors here are
					// ignored and do not change resultCode.
					fileOutputStream.getFD().sync();
					fileOutputStream.close();
				} catch (Exception e) {
				}
			}
		}
		Log.i("HttpClient", "HttpClient.syncGet() end url="+url);
		if(callback!=null)
			callback.onResult(param, resultCode, errorInfo);
		return resultCode;
	}

	private int readResponse(HttpURLConnection conn, OutputStream output, TransferCallback callback, Object param) throws IOException {
		InputStream responseStream;
		try {
			// The timeouts must be set before getResponseCode, because that call opens the
			// connection.
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(15 * 1000);
			int code = conn.getResponseCode();
			{
				Log.i("HttpClient", "HttpClient.get(): statuscode="+code);

				// A 304 response is accepted like 200, and its body, if any, is still read.
				if((code!=HttpURLConnection.HTTP_OK)
					&&(code!=HttpURLConnection.HTTP_NOT_MODIFIED)) {
					recordError(conn,null);
					Log.e("HttpClient", "HttpClient.get() failed, ErrorMessage="+errorInfo.toString());
					return -6;
				}
			}
			responseStream = conn.getInputStream();
		} catch(NetworkOnMainThreadException e) {
			recordError(conn, e);
			e.printStackTrace();
			return -1;
		} catch (Exception e) {
			recordError(conn,e);
			e.printStackTrace();
			return -6;
		}

		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(responseStream);
			long contentLength = (long)conn.getContentLength();
			byte[] buffer = new byte[64*1024];
			int len = 0;
			long writeLength = 0;
			long notifyStep = 0;
			while(!cancelled&&(len=bis.read(buffer,0,buffer.length))>=0) {
				output.write(buffer, 0, len);
				writeLength += len;
				// progress is reported in steps of 5 percent
				long currStep = (100*writeLength/contentLength)/5;
				// The equality check makes sure the final chunk is always reported, even when it
				// does not cross a new step.
				if(currStep>notifyStep||writeLength==contentLength) {
					notifyStep = currStep;
					if(callback!=null)
						callback.onProgress(param, writeLength, contentLength);
				}
			}
			// A cancelled transfer returns -3 even though part of the body may already have been
			// written.
			if(cancelled) {
				return -3;
			}
			return 0;
		} catch (Exception e) {
			recordError(conn,e);
			e.printStackTrace();
			return -5;
		} finally {
			if(bis!=null) {
				bis.close();
			}
		}
	}

	public JSONObject getErrorInfo() {
		return errorInfo;
	}

	private void recordError(HttpURLConnection conn,Exception e) {
		synchronized (HttpClient.class) {
			// Each call replaces errorInfo with a new object, so only the most recent failure is
			// kept; the class-wide lock serialises all instances.
			errorInfo = new JSONObject();
			try{
				StringWriter writer = new StringWriter();
				// With no exception, "exception" is set to an empty string.
				if(e!=null) {
					PrintWriter printWriter = new PrintWriter(writer);
					e.printStackTrace(printWriter);
				}
				errorInfo.put("exception", writer.toString());
				errorInfo.put("url", conn!=null?conn.getURL().toString():"none");
				JSONArray headerArray = new JSONArray();
				if(conn!=null) {
					Map<String, List<String>> headers = conn.getHeaderFields();
					for(Map.Entry<String, List<String>> header : headers.entrySet()) {
						// A null header key is written as the text "null".
						String key = header.getKey()+"="+Arrays.toString(header.getValue().toArray());
						headerArray.put(key);
					}
				}
				errorInfo.put("headers", headerArray);
				errorInfo.put("response", conn!=null?conn.getResponseCode():"none");
			} catch(Exception ee) {
				ee.printStackTrace();
			}
		}
	}

	public interface TransferCallback {
		void onProgress(Object param, long currentLen, long totalLen);
		void onResult(Object param, int result, JSONObject errorInfo);
	}

	/**
	 * Inner class that collects response bytes as text, decoded with the platform default charset.
	 */
	public class BuilderOutputStream extends OutputStream {
		public StringBuilder buffer;

		public BuilderOutputStream(StringBuilder strBuffer) {
			buffer = strBuffer;
		}

		@Override
		public void flush() {
			// flush empties the builder, so calling it discards everything collected so far.
			buffer.delete(0,buffer.length());
		}

		@Override
		public String toString() {
			return buffer.toString();
		}

		@Override
		public void write(byte[] buffer) {
			String strLine = new String(buffer);
			this.buffer.append(strLine);
		}

		@Override
		public void close() {
			//do nothing
		}

		@Override
		public void write(byte[] buffer, int offset, int count) {
			String strLine = new String(buffer,offset,count);
			this.buffer.append(strLine);
		}

		@Override
		public void write(int oneByte) {
			// A single byte is appended as its decimal digits, not as a character.
			String strLine = Integer.toString(oneByte);
			buffer.append(strLine);
		}
	}

}
