/*
 * Keeps a registry of shared objects keyed by class name, plus an ordered list of helpers that all
 * read and write that one registry. addHelper wires each helper to the manager's global ModuleHub,
 * so a module put by one helper is visible to every other helper and to ModuleGetter. Helpers can
 * also be looked up by a string type name or by insertion index.
 */
package cn.seldanix.process_utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This is to manager all importent module
 *
 */
public class ModuleHelperManager {
	public static String TAG = "ModuleHelperManager";

	public static class ModuleHub
	{
		/**
		 * Keys are Class.getName() values; putting a second object under the same name replaces
		 * the first.
		 */
		public HashMap<String, Object> mModuleList;

		public ModuleHub( ) {
			mModuleList = new HashMap<String, Object>();
		}
		
		public <T> T getModule(Class<T> clazz) {
            if (!mModuleList.containsKey(clazz.getName()))
            	return null;
            // The cast is unchecked, so an object stored under the wrong class fails with
            // ClassCastException at the caller's assignment, not here.
            return (T) mModuleList.get(clazz.getName());
		}

		public <T> T quickGet(Class<T> clazz) {
            return getModule(clazz);
		}
		
		public <T> boolean hasModule(Class<T> clazz) {
            return mModuleList.containsKey(clazz.getName());
		}

		/**
		 * Keyed by the object's runtime class, so lookup by an interface or superclass will not
		 * find it; the Class overload registers under such a type.
		 */
		public void putModule(Object o) {
			String o_name = o.getClass().getName();
			Log.d(TAG, "putModule(): Object name="+o_name);
			mModuleList.put(o_name, o);
		}
		
		public <T> void putModule(Class<T> clazz, Object o) {
			String o_name = clazz.getName();
			Log.d(TAG, "putModule(): Object name="+o_name);
			mModuleList.put(o_name, o);
		}
	}
	
	public static class ModuleGetter
	{
		public ModuleHelperManager mManager;
		public ModuleGetter(ModuleHelperManager mgr) {
			mManager = mgr;
		}
		
		public <T> T quickGet(Class<T> clazz) {
			return mManager.mGlobalModuleHub.quickGet(clazz);
		}
	}

	public static class ModuleHelperBase {
		public ModuleHub mModuleHub;
		public ModuleHelperManager mHelpers;
		public ModuleHelperBase( ) {
			// Until addHelper runs, getModule and putModule throw NullPointerException.
			mModuleHub = null; // set by ModuleHelperManager.addHelper
			mHelpers = null;
		}
		
		public <T> T getModule(Class<T> clazz) {
			return mModuleHub.quickGet(clazz);
		}
		
		public void putModule(Object o) {
			mModuleHub.putModule(o);
		}
			
		public <T> void putModule(Class<T> clazz, Object o) {
			mModuleHub.putModule(clazz, o);
		}
	}
	
	public ModuleHub mGlobalModuleHub;
	public ModuleGetter mGlobalModuleGetter;
	public ArrayList<ModuleHelperBase> mHelpersInOrder;
	public HashMap<String, ModuleHelperBase> mHelpersMap;

	public ModuleHelperManager( ) {
		mGlobalModuleHub = new ModuleHub( );
		mGlobalModuleGetter = null;
		mHelpersMap = new HashMap<String, ModuleHelperBase>();
		mHelpersInOrder = new ArrayList<ModuleHelperBase>();
	}
	
	/**
	 * @param type_name: the type name corresponding to base
	 * @param base
	 */
	public void addHelper(String type_name, ModuleHelperBase base) {
		// Reusing a type_name replaces the map entry, but both helpers stay in mHelpersInOrder.
		mHelpersMap.put(type_name, base);
		addHelper(base);
	}
	
	public void addHelper(ModuleHelperBase base) {
		base.mModuleHub = mGlobalModuleHub;
		base.mHelpers = this;
		mHelpersInOrder.add(base);
	}

	/**
	 * @param type_name
	 * @return: return corresponding helper
	 */
	public ModuleHelperBase getHelper(String type_name) {
		return mHelpersMap.get(type_name);
	}
	
	public ModuleHelperBase get(int index) {
		return mHelpersInOrder.get(index);
	}
	
	public int size( ) {
		return mHelpersInOrder.size();
	}

	/**
	 * Created on first call and the same instance is returned afterwards.
	 */
	public ModuleGetter moduleGetter( ) {
		if (mGlobalModuleGetter == null) {
			mGlobalModuleGetter = new ModuleGetter(this);
		}
		return mGlobalModuleGetter;
	}
	
	public void putGlobalModule(Object o) {
		mGlobalModuleHub.putModule(o);
	}

	public <T> void putGlobalModule(Class<T> clazz, Object o) {
		mGlobalModuleHub.putModule(clazz, o);
	}
}
