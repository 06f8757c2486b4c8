/*
 * Converts between JSON array text and lists of objects that implement JSONClassBase, and escapes
 * backslashes and single quotes in a string.
 */
package cn.seldanix.process_utils;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {
	public static interface JSONClassBase {
		void unpackJson(JSONObject j);
		JSONObject packJson( );
	};
	
	public static String TAG="JSONUtil";
		
	/**
	 * Each element is built with cls's public no-argument constructor and filled by unpackJson;
	 * null or empty input, a non-object element or any other failure returns null rather than a
	 * partial list, while "[]" yields an empty list.
	 */
	public static final <T> List<T> parseArray(String str, Class<T> cls) {
		if (str == null || str.length() <= 0) {
			return null;
		}

		ArrayList<T> list = new ArrayList<T>();

		try {
			Constructor<T> meth = cls.getConstructor();
			JSONArray _j_files = new JSONArray(str);
			for (int i=0;i<_j_files.length();++i) {
				T _el = meth.newInstance();
				((JSONClassBase)_el).unpackJson((JSONObject)_j_files.get(i));
				list.add(_el);	
			}	
		} catch (Exception e) {
			Log.e(TAG, "parseArray error");
			return null;
		}
		
		return list;
	}

	/**
	 * Every element must implement JSONClassBase, or the cast throws ClassCastException to the
	 * caller.
	 */
	public static final <T> String compileArray(List<T> lst) {
		JSONArray j_array = new JSONArray();
				
		for (int i=0;i<lst.size();++i) {
			JSONObject el = ((JSONClassBase)lst.get(i)).packJson();
			j_array.put(el);
		}	
		
		return j_array.toString();
	}
	
	public static String encodeEvalFuncParams(String params) {
		if (params == null) {
			return "{}";
		}	
		
		// Backslashes are doubled before quotes are escaped, so the backslashes added before
		// quotes are not doubled again: a\'b becomes a\\\'b.
		if(params.indexOf("\\") >= 0) {	
			params = params.replaceAll("\\\\", "@56#").replaceAll("@56#", "\\\\\\\\");
		}
		
		if(params.indexOf("'") >= 0) {	
			params = params.replaceAll("'", "\\\\'");
		}
		
		return params;
	}
}
