/*
 * Keeps one EventPump per (category, type) pair, stored under the string key "category_type", and
 * forwards listener add and remove calls to that pump. A pump must be registered for a pair before
 * addListener or removeListener can reach it; otherwise the call only logs an error and does
 * nothing.
 */
package com.solvetra.jsview.core;

import android.util.Log;

import com.solvetra.jsi.EventPump;

import java.lang.reflect.Method;
import java.util.HashMap;

public class CallbackRegistry{
	
	// DATA
	private HashMap<String, EventPump> listeners;
	
	// CONST
	public CallbackRegistry(){
		listeners = new HashMap<String, EventPump>();
	}
	
	// OPERATIONS
	public void unregister( int category, int type ){
		// For example, category 3 and type 12 give "3_12"; the underscore keeps this apart from
		// category 31 and type 2, which gives "31_2".
		String name = category + "_" + type;
		listeners.remove( name );
	}
	
	public void register( int category, int type, EventPump pump ){
		String name = category + "_" + type;
		// Registering the same pair again replaces the earlier pump.
		listeners.put( name, pump );
	}
	
	public void removeListener( int category, int type, String eventName, Object data ){
		String name = category + "_" + type;
		EventPump pump = listeners.get( name );
		
		if(pump != null){
			pump.unregister( eventName, data );
		}else{
			Log.e("AckEventManager", "Error: (remove)No found of name:" + name );
		}
	}
	
	public void addListener( int category, int type, String eventName, Object data, Method reflectHandler ){
		String name = category + "_" + type;
		EventPump pump = listeners.get( name );
		
		if(pump != null){
			pump.register( eventName, reflectHandler, data );
		}else{
			Log.e("AckEventManager", "Error: (add)No found of name:" + name );
		}	
	}
	
}
