/*
 * Performs blocking HTTP calls with Apache HttpClient on Android: it downloads a response body
 * into a file and reports an integer result code, it reads a URL's text body with GET, and it
 * posts URL-encoded form fields and reads the text reply. Each network method builds its own
 * DefaultHttpClient, and the only shared field is the log tag. Both GET readers first pass the URL
 * through stripUrl, which collapses repeated slashes in the path but keeps the scheme separator
 * and the query as they are. The text readers put a newline after every line they read, then close
 * the reader on a separate thread.
 */
package cn.seldanix.process_utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpCommunication {
	public static String TAG = "HttpCommunication";
	/**
	 * These are the result codes of SyncDownloadFile. Zero means the file was written; each other
	 * value names the stage that failed.
	 */
	public static final int REASON_no_error = 0; 
	public static final int REASON_unknown = 11; 
	public static final int REASON_net_issue = 12; 
	public static final int REASON_response_status_error = 13; 
	public static final int REASON_file_length_zero = 14; 
	public static final int REASON_io_failed = 16; 
/**
 * func: download a file from the net and save
 * @return  0:no error occured, otherwise one of the REASON_ codes
 */
	public static int SyncDownloadFile(String url,String out_file,boolean useCache) {
		// generic runtime failures are reported as REASON_unknown
		int ret_val = REASON_unknown;
		
		AbstractHttpClient httpClient = new DefaultHttpClient();
		String bashUrl = url;
		HttpGet httpRequest = new HttpGet(bashUrl);
		// When useCache is false, the request carries an If-Modified-Since header of "0". When
		// useCache is true, no conditional header is sent.
		if (!useCache) {
			httpRequest.setHeader("If-Modified-Since", "0");
		}
		Log.i(TAG,"HttpDownload(): downloading url=" + url + " save_full_path=" + out_file);
		try {
			DiskIOUtils.deleteFileOrDir(out_file);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			HttpEntity httpEntity = httpResponse.getEntity();
			// getContentLength() is -1 when the server sends no length (for example chunked
			// transfer); only a length of 0 is rejected below as REASON_file_length_zero.
			long length = httpEntity.getContentLength();
			Log.i(TAG, "downloadThread: download length="+length);
			// Only status 200 goes on to the copy. Any other code, 304 included, sets
			// REASON_response_status_error before throwing.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
		        if(length != 0) {
					InputStream input = httpEntity.getContent();
					if(input != null) {
						File file = new File(out_file);
						FileOutputStream fileOutputStream = new FileOutputStream(file); 
						byte[] buf = new byte[2048];
						int ch = -1;
						long count = 0;
			            // read returns -1 at end of stream, and this loop also stops on a 0-byte
			            // read. The log prints count before the chunk is added, so reads of 2048
			            // and 100 bytes log 0 and then 2048, and the final total of 2148 is never
			            // logged.
			            while ((ch = input.read(buf)) > 0) {
			            	Log.i(TAG, "count=" + count);
			                count += ch;
			                fileOutputStream.write(buf, 0, ch);
			            }
				        Log.i(TAG,"out of loop");
				        // The client's connection manager is shut down before the streams are
				        // closed. The body is already fully written to the file at this point.
				        httpClient.getConnectionManager().closeExpiredConnections();
				        httpClient.getConnectionManager().shutdown();
						input.close();
						Log.i(TAG," input stream closed");
						fileOutputStream.close();
						Log.i(TAG," fileOutputStream closed");
						return REASON_no_error;
					}
					else {
						ret_val = REASON_io_failed;
						throw new RuntimeException("isStream is null");
					}
		        }
				else {
					ret_val = REASON_file_length_zero;
					throw new RuntimeException("file is incorrect!");
				}
			}
			else {
				Log.e(TAG, "downloadThread: response failed ResponseCode=" + httpResponse.getStatusLine().getStatusCode());
				ret_val = REASON_response_status_error;
				throw new RuntimeException("server no response!");
			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException is a subclass of IOException, so it must be caught first to
			// be reported as REASON_net_issue rather than REASON_io_failed.
			ret_val = REASON_net_issue;
			Log.e(TAG, "downloadThread: ClientProtocolException");
		} catch (IOException e) {
			ret_val = REASON_io_failed;
			Log.e(TAG, "downloadThread: IOException");
		} catch (RuntimeException e) {
			Log.e(TAG, "downloadThread: RuntimeException");
		} catch (Exception e) {
			ret_val = REASON_unknown;
			Log.e(TAG, "downloadThread: common Exception");
		}
		finally {
			Log.i(TAG, "downloadThread: close connection");
		}
    	// Reached only on failure, because the success path returns from inside the try.
    	return ret_val;
	}
	
	
	@SneakyThrows
	public static String getFileStringFromServer(String url)
    {
        HttpResponse response = null;
        String serverPath =  stripUrl(url);
        Log.i(TAG, "getFileStringFromServer(): serverPath=" + serverPath);

        String resultString = null;
        StringBuilder builder = new StringBuilder();
        AbstractHttpClient httpClient = new DefaultHttpClient();   //创建HttpClient对象
        HttpParams httpParams = httpClient.getParams();
        // The connect must finish within 3000 ms, and each socket read may wait at most 5000 ms.
        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
        HttpConnectionParams.setSoTimeout(httpParams, 5000);
        HttpGet httpRequest = new HttpGet(serverPath);

        response = httpClient.execute(httpRequest);  //执行http请求，获得响应
        int statusCode = response.getStatusLine().getStatusCode();
        Log.i(TAG, "getFileStringFromServer(): statuscode=" + statusCode);
        // 200 and 304 both count as success. Any other status returns null, and a success with no
        // entity returns an empty string.
        if( statusCode == 200 || statusCode == 304)
        {
            //服务器返回数据
            HttpEntity entity = response.getEntity();
            if (entity != null)
            {
                BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 8192);
                String line = null;
                // readLine strips line terminators and each line gets "\n" back. So a body of
                // "a\r\nb" comes back as "a\nb\n", with a trailing newline even when the body had
                // none.
                while ((line = br.readLine()) != null)
                {
                    builder.append(line  +    "\n");
                }
                // The reader is handed to the anonymous Runnable through a final local. It is
                // closed on a new thread, so the method returns without waiting for the close.
                final BufferedReader reader = br;
                new Thread(new Runnable () {
                    public void run () {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.e(TAG, "getFileStringFromServer(): close reader failed");
                        }                        }
                }).start();
            }
            resultString = builder.toString();
        }

        return resultString;
    }
	
	//pay attention: no cache
	@SneakyThrows
	public static String getFileStringFromServerNoCache(String url)
    {
        HttpResponse response = null;
        String serverPath =  stripUrl(url);
        Log.i(TAG, "getFileStringFromServerNoCache(): serverPath=" + serverPath);

        String resultString = null;
        StringBuilder builder = new StringBuilder();
        AbstractHttpClient httpClient = new DefaultHttpClient();   //创建HttpClient对象
        HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
        HttpConnectionParams.setSoTimeout(httpParams, 5000);
        
        HttpGet httpRequest = new HttpGet(serverPath);
        // This header is the only difference from getFileStringFromServer. Timeouts, status
        // handling and return values are the same.
        httpRequest.setHeader("If-Modified-Since", "0");

        response = httpClient.execute(httpRequest);  //执行http请求，获得响应
        int statusCode = response.getStatusLine().getStatusCode();
        Log.i(TAG, "getFileStringFromServerNoCache(): statuscode=" + statusCode);
        if( statusCode == 200 || statusCode == 304)
        {
            //服务器返回数据
            HttpEntity entity = response.getEntity();
            if (entity != null)
            {
                BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 8192);
                String line = null;
                while ((line = br.readLine()) != null)
                {
                    builder.append(line  +    "\n");
                }
                final BufferedReader reader = br;
                new Thread(new Runnable () {
                    public void run () {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.e(TAG, "getFileStringFromServer(): close reader failed");
                        }                        }
                }).start();
            }
            resultString = builder.toString();
        }

        return resultString;
    }
	
	
	
	
	/**
	 * Unlike the GET readers, this method does not pass the path through stripUrl and sets no
	 * timeouts. Encoding or execute failures return null; a read failure after the response
	 * returns whatever text was gathered so far.
	 */
	public static String getStringFromPost(String serverPath, List<NameValuePair> nvps)
    {
        String resultString = "";
        HttpResponse response = null;

        HttpPost httpPost = new HttpPost(serverPath);
        try
        {
            // 设置POST请求参数
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
        }
        catch ( UnsupportedEncodingException e )
        {
            Log.e(TAG, "getStringFromPost(): UnsupportedEncodingException");
            return null;
        }

        StringBuilder builder = new StringBuilder();

        try
        {
            // 执行POST请求
            response = new DefaultHttpClient().execute(httpPost);
        }
        catch ( ClientProtocolException e1 )
        {
            Log.e(TAG, "getStringFromPost(): ClientProtocolException");
            return null;
        }
        catch ( IOException e1 )
        {
            Log.e(TAG, "getStringFromPost(): IOException");
            return null;
        }

        // The status code is not checked, so the body of a 404 or 500 is returned the same way as
        // a 200 body.
        HttpEntity entity = response.getEntity();

        if (entity != null)
        {
        	try
            {
				// 获取返回数据
				BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 8192);
				String line = null;
				while ((line = br.readLine()) != null)
				{
				    builder.append(line  +    "\n");
				}
				final BufferedReader reader = br;
				new Thread(new Runnable () {
	                    public void run () {
	                        try {
	                            reader.close();
	                        } catch (IOException e) {
	                            Log.e(TAG, "getFileStringFromServer(): close reader failed");
	                        }                        }
	                }).start();
	            			}
			catch (UnsupportedEncodingException e)
			{
			    e.printStackTrace();
			}
			catch (IllegalStateException e)
			{
			    e.printStackTrace();
			}
			catch (IOException e)
			{
			    e.printStackTrace();
			}
        }


        // If the response has no entity, the result is an empty string rather than null.
        resultString = builder.toString();

        return resultString;
    }

	
	/**
	 * Returns null for null input. The query is split off at the first '?' only when that '?' is
	 * past index 0, so a string starting with '?' is processed whole.
	 */
	public static String stripUrl(String serverPath) {
        if ( serverPath == null ) {
            return null;
        }
        String parameterList = null;
        if (serverPath.indexOf("?") > 0) {
            parameterList = serverPath.substring(serverPath.indexOf("?"));
            serverPath = serverPath.substring(0, serverPath.indexOf("?"));
        }

        // remove repeat string "//"
        serverPath = serverPath.replaceFirst("://", "@56#").replaceAll("//+",
                "/").replaceFirst("@56#", "://");

        if (parameterList != null) {
            serverPath = serverPath + parameterList;
        }

        return serverPath;
    }
    
	
}
