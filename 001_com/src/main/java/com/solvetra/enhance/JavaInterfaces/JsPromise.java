/*
 * Java-side handle for a JavaScript promise, identified by the numeric id sent from the script.
 * resolve and reject serialize the outcome as JSON with status 1 or 0 and forward it through
 * JsPromiseManager. If no message was sent before the object is finalized, a message carrying
 * action_remove is sent instead.
 */
package com.solvetra.enhance.JavaInterfaces;

import android.util.Log;

import com.solvetra.enhance.JsDataTempStorage;
import com.solvetra.jsi.AbstractLayer.CalledByReflect;

import org.json.JSONException;
import org.json.JSONObject;

public class JsPromise
{
	JsPromiseManager manager = null;
	int promiseId = -1;
	boolean acked = false;
	public JsPromise(int id, JsPromiseManager m)
	{
		promiseId = id;
		manager = m;
	}

	private <T> String buildMessage(T data, int status)
	{
		JSONObject j = new JSONObject();
		try
		{
			j.put("status", status);
			j.put("id", promiseId);
			if(data instanceof String)
			{
				String str = (String)data;
				// Strings longer than 256 characters go to JsDataTempStorage. Only the returned id
				// travels, under value_id, with value set to null.
				if(str.length() > 256)
				{
					j.put("value", (String) null);
					j.put("value_id", JsDataTempStorage.storeString(str));
				}else{
					j.put("value", data);
				}
			}else {
				j.put("value", data);
			}
		} catch (JSONException e) {
			Log.e(TAG, "JSON error:", e);
		}
		return j.toString();
	}

	private void sendAck(String ack)
	{
		// acked becomes true only when a non-empty message was actually handed to the manager.
		if(manager != null && ack != null && ack.length() > 0)
		{
			manager.sendPromiseAck(ack);
			acked = true;
		}
	}

	@Override
	protected void finalize()
	{
		try
		{
			if (!acked)
			{
				JSONObject j = new JSONObject();
				j.put("id", promiseId);
				j.put("action_remove", 1);
				sendAck(j.toString());
				Log.d(TAG, "finalize id=" + promiseId);
			}
			super.finalize();
		} catch (Throwable e)
		{
			Log.e(TAG, "JsPromise finalize error", e);
		}

	}

	static final String TAG = "JsPromise";
	@CalledByReflect
	public <T> void reject(T data) {
		// reject accepts fewer types than resolve: a Double is logged, not sent.
		if (data == null || data instanceof Integer || data instanceof String)
		{
			String ack = buildMessage(data, 0);
			sendAck(ack);

		} else {
			// Other types are not supported and are only logged.
			Log.e(TAG, "No support type " + data.getClass());
		}
	}
	@CalledByReflect
	public <T> void resolve(T data)
	{
		if (data == null || data instanceof Double || data instanceof Integer || data instanceof String)
		{
			String ack = buildMessage(data, 1);
			sendAck(ack);
		} else {
			Log.e(TAG, "No support type " + data.getClass());
		}
	}
}
