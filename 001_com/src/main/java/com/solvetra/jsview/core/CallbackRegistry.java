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
	public void unregister( int contextId, int id ){
		String name = contextId + "_" + id;
		listeners.remove( name );
	}
	
	public void register( int contextId, int id, EventPump pump ){
		String name = contextId + "_" + id;
		listeners.put( name, pump );
	}
	
	public void dispatch( int contextId, int id, String type, Object data ){
		String name = contextId + "_" + id;
		EventPump pump = listeners.get( name );
		
		if(pump != null){
			pump.unregister( type, data );
		}else{
			Log.e("AckEventManager", "Error: (remove)No found of name:" + name );
		}
	}
	
	public void dispatchReflect( int contextId, int id, String type, Object data, Method reflectHandler ){
		String name = contextId + "_" + id;
		EventPump pump = listeners.get( name );
		
		if(pump != null){
			pump.register( type, reflectHandler, data );
		}else{
			Log.e("AckEventManager", "Error: (add)No found of name:" + name );
		}	
	}
	
}
