/*
 * Downloads one URL to a local file on a worker thread that every constructor starts at once
 * through init, so the transfer is already running when the constructor returns. The worker
 * streams the response body to disk and reports progress, completion or an error code by posting
 * StatusCallback calls to a Handler, either the one passed in or one made on the constructing
 * thread. mStopDownloading lets another thread end the read loop early. mDownloadExcuted and
 * mErrorStatus let waitForDone poll for the outcome instead of using callbacks. An optional MD5
 * string is compared with the finished file before onDone is posted.
 */
package cn.seldanix.process_utils;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Create a new thread to do HTTP download
 *
 */
public class HttpDownload {
	/**
	 * Callbacks run on the thread of mMainThreadHandler, not on the download thread, and none is
	 * called when the callback or the handler is null.
	 */
	public static interface StatusCallback {
		/**
		 * percent is a fraction from 0 to 1 (bytes read divided by Content-Length), not a value
		 * out of 100.
		 */
		public void onProgress(double percent); // called from specified thread
		public void onError(int error_code); // called from specified thread
		public void onDone();  // called from specified thread
	};
	
	/**
	 * Codes passed to onError and returned by waitForDone; REASON_no_error is the initial value of
	 * mErrorStatus and is left in place on success.
	 */
	public final static int REASON_no_error = 0;
	public final static int REASON_user_cancel = 10;
	public final static int REASON_unknown = 11;
	public final static int REASON_net_issue = 12;
	public final static int REASON_response_status_error = 13;
	public final static int REASON_file_length_zero = 14;
	public final static int REASON_io_failed = 16;
	public final static int REASON_md5_mismatch = 17;
	
	public String mUrl;
	public String mDownloadFullpath;
	public StatusCallback mStatusCallback;
	public int mErrorStatus = REASON_no_error;
	/**
	 * Set by stopDownload from any thread; the worker checks it once per loop pass, before each
	 * read.
	 */
	public boolean mStopDownloading;
	public Handler mMainThreadHandler;
	public static String TAG = "HttpDownload";
	/**
	 * Set to true as the worker's last step, after its final callback has been posted; waitForDone
	 * spins on it.
	 */
	public boolean mDownloadExcuted;
	/**
	 * Null means no checksum check; otherwise it must equal MD5Util.getFileMd5's result exactly,
	 * since String.equals is case-sensitive.
	 */
	public String mMd5;
	
	public HttpDownload(String url, String save_full_path, StatusCallback status_callback, Handler client_main_thread_hdl) {
		init(url, save_full_path, true, status_callback, client_main_thread_hdl, null);
	}
	
	/**
	 * Stores the settings and starts the worker; use_cache false adds If-Modified-Since: 0 to the
	 * request.
	 */
	private void init(final String url, final String save_full_path, final boolean use_cache, final StatusCallback status_callback, Handler client_main_thread_hdl, String md5) {
		mStopDownloading = false;
		mDownloadExcuted = false;

		do {
			mDownloadFullpath = save_full_path;
			mStatusCallback = status_callback;		
			mMd5 = md5;
			mUrl = url;
			
			try {
				// new Handler() binds to the calling thread's Looper and throws when that thread
				// has none; the catch then leaves mMainThreadHandler null, which turns off every
				// callback while the download still runs.
				if (client_main_thread_hdl == null)
					mMainThreadHandler = new Handler();
				else
					mMainThreadHandler = client_main_thread_hdl;
			} catch (Exception e) {
				Log.w(TAG,"HttpDownload(): create looper failed");
			}
			
			Log.i(TAG,"HttpDownload(): url="+url+" save_full_path="+save_full_path);
			
			Thread t = new Thread(new Runnable( ) {
				@Override
                public void run() {
					// Minimum growth of the completed fraction between progress posts; 0.002
					// limits reports to about 500 per download.
					double FRAGMENT_PERCENT = 0.002;
					long totalBytes = 0;
					// error code reported when a RuntimeException ends the download
					int error_code = REASON_unknown;
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpGet httpRequest = new HttpGet(url);
					Log.i(TAG, "HttpDownload(): downloading url="+url+" save_full_path="+save_full_path);
					
					if (!use_cache) {
						httpRequest.setHeader("If-Modified-Since", "0");
					}
					
					InputStream isStream = null;
					try {
						FileOutputStream fileOutputStream = null;
						// The old file is removed before the request, so a failed or cancelled
						// download leaves either no file or a partial one.
						DiskIOUtils.deleteFileOrDir(mDownloadFullpath);
						
						HttpResponse httpResponse = httpClient.execute(httpRequest);
						HttpEntity httpEntity = httpResponse.getEntity();
						long allTotal = httpEntity.getContentLength();
						Log.i(TAG, "downloadThread: download length="+allTotal);
						
						// Any status other than 200, including 206 or 304, is reported as
						// REASON_response_status_error.
						if (httpResponse.getStatusLine().getStatusCode() != 200) {
							Log.e(TAG, "downloadThread: response failed ResponseCode="+httpResponse.getStatusLine().getStatusCode());
							// error_code is set before the throw so the RuntimeException handler
							// below reports this reason instead of REASON_unknown.
							error_code = REASON_response_status_error;
							throw new RuntimeException("server no response!");
						}
						
						// A length of 0 is rejected as REASON_file_length_zero; -1 (unknown, as with
						// chunked bodies) downloads without progress reports.
						if (allTotal != 0) {
							double old_fragment = 0;
							isStream = httpEntity.getContent();
							if (isStream != null) {
								File file = new File(mDownloadFullpath);
								fileOutputStream = new FileOutputStream(file);
								byte buf[] = new byte[2048];
								// An initial 0 is posted so a listener sees the transfer start
								// even when no later progress follows.
								reportDownloadProgress(0);
								do
								{
									// Because this check comes before the read, a chunk already
									// read is still written before the loop ends.
									if (mStopDownloading)
										break;
									
									int numread = isStream.read(buf);
									// read returns -1 at end of stream; 0 is treated as the end
									// too.
									if( numread  <= 0)
										break;
									
									{
										Log.i(TAG, "count=" + totalBytes);
										totalBytes += numread;
										fileOutputStream.write(buf, 0, numread);
										
										// avoid too many message!
										double cur_fragment = (double)totalBytes/allTotal;
										if ((cur_fragment-old_fragment)>=FRAGMENT_PERCENT) {
											reportDownloadProgress(cur_fragment);
											old_fragment = cur_fragment;
										}
									}
								}while(true);
								
								Log.i(TAG,"out of loop");
								// A cancel is reported as REASON_user_cancel instead of done, and
								// the partial file stays on disk.
								if (mStopDownloading) {
									reportFatalError(REASON_user_cancel);
								} else {
									reportFinished();
								}
								
								httpClient.getConnectionManager().closeExpiredConnections();
								httpClient.getConnectionManager().shutdown();
								isStream.close();
								Log.i(TAG," input stream closed");
								fileOutputStream.close();
								Log.i(TAG," fileOutputStream closed");
							} else {
								error_code = REASON_io_failed;
								throw new RuntimeException("isStream is null");
							}
						} else {
							error_code = REASON_file_length_zero;
							throw new RuntimeException("file is incorrect!");
						}
					} catch (ClientProtocolException e) {
						Log.e(TAG, "downloadThread: ClientProtocolException");
						reportFatalError(REASON_net_issue);
					}
					catch (IOException e) {
						Log.e(TAG, "downloadThread: IOException");
						reportFatalError(REASON_io_failed);
					} catch (RuntimeException e) {
						Log.e(TAG, "downloadThread: RuntimeException");
						reportFatalError(error_code);
					} catch (Exception e) {
						Log.e(TAG, "downloadThread: common Exception");
						reportFatalError(REASON_unknown);
					} finally {
						Log.i(TAG, "downloadThread: close connection");
					}
					
					// Reached after any Exception, since the catches above cover all of them.
					mDownloadExcuted = true;
				}
			});
			t.start();
		} while (false);
	}
	
	/**
	 * Each value is posted as its own Runnable, so values arrive in order but after the worker has
	 * already moved on.
	 */
	private void reportDownloadProgress(final double percent) {
		if (mStatusCallback == null || mMainThreadHandler == null)
			return;
			
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "reportDownloadProgress(): persent="+percent);
				mStatusCallback.onProgress(percent);
			}});
	}

	/**
	 * mErrorStatus is written before the null check, so waitForDone sees the failure even when no
	 * callback or handler exists.
	 */
	private void reportFatalError(final int error_code) {
		mErrorStatus = error_code;
		//onError
		if (mStatusCallback == null || mMainThreadHandler == null)
			return;
		
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				mStatusCallback.onError(error_code);
			}});
	}

	private void reportFinished( ) {
		// Returning here also skips the MD5 check, so without a callback and handler a mismatch is
		// not recorded and waitForDone returns REASON_no_error.
		if (mStatusCallback == null || mMainThreadHandler == null)
			return;
		
		// mErrorStatus is set on the worker thread before posting, so waitForDone also reports the
		// mismatch.
		if (mMd5 != null && !mMd5.equals(MD5Util.getFileMd5(mDownloadFullpath))) {
			mErrorStatus = REASON_md5_mismatch;
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					int error_code = REASON_md5_mismatch;
					mStatusCallback.onError(error_code);
				}
			});
		} else {
		
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					mStatusCallback.onDone();
				}
			});
		}
	}

	public String getUrl( ) {
		return mUrl;
	}
	
	/**
	 * Only requests cancellation; the worker notices it before its next read and then posts
	 * REASON_user_cancel, and it has no effect once the read loop has ended.
	 */
	public void stopDownload( ) {
		mStopDownloading = true;
	}
	
	/**
	 * Wait for finished
	 */
	public int waitForDone( ) {
		// Polls every 200 ms on the calling thread; if called on the handler's thread, the posted
		// callbacks wait until it returns.
		while (!mDownloadExcuted) {
			SystemClock.sleep(200);
		}
		
		return mErrorStatus;
	}
	
	/**
	 * Uses the cache, a Handler made on the calling thread, and no MD5 check.
	 */
	public HttpDownload(String url, String save_full_path, StatusCallback status_callback) {
		init(url, save_full_path, true, status_callback, null, null);
	}

	public HttpDownload(String url, String save_full_path, boolean use_cache, StatusCallback status_callback, Handler client_main_thread_hdl) {
		init(url, save_full_path, use_cache, status_callback, client_main_thread_hdl, null);
	}

	public HttpDownload(String url, String save_full_path, boolean use_cache, StatusCallback status_callback) {
		init(url, save_full_path, use_cache, status_callback, null, null);
	}
	
	/**
	 * A non-null md5 makes reportFinished compare the saved file's digest before posting onDone.
	 */
	public HttpDownload(String url, String save_full_path, String md5, StatusCallback status_callback, Handler client_main_thread_hdl) {
		init(url, save_full_path, true, status_callback, client_main_thread_hdl, md5);
	}

	public HttpDownload(String url, String save_full_path, String md5, StatusCallback status_callback) {
		init(url, save_full_path, true, status_callback, null, md5);
	}
	
	public HttpDownload(String url, String save_full_path, String md5, boolean use_cache, StatusCallback status_callback, Handler client_main_thread_hdl) {
		init(url, save_full_path, use_cache, status_callback, client_main_thread_hdl, md5);
	}

	public HttpDownload(String url, String save_full_path, String md5, boolean use_cache, StatusCallback status_callback) {
		init(url, save_full_path, use_cache, status_callback, null, md5);
	}
}
