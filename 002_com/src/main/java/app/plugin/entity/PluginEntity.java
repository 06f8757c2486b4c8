package app.plugin.entity;

import app.plugin.PluginListener;

import dalvik.system.DexClassLoader;

import java.util.List;
import java.util.concurrent.Future;

/**
 * One plugin request as JS sent it (PluginBridge), and its state while PluginManager downloads,
 * unzips and loads it. state is 0 at first, 1..6 while it goes on (6: initialised), or one of
 * the error codes -1..-12.
 */
public class PluginEntity {
    /**
     * No constructor: any field left unset stays null, 0 or false, and state 0 is the initial
     * state.
     */
    public String eventName;
    public String name;
    public String packageName;
    public String version;
    public String downloadUrl;
    public String bridgeName;
    public String className;
    public String initMethod;
    public String callbackFunc;
    public String callbackFunc2;
    public String md5;
    public String marketCode;
    public String pluginType;
    public int versionCode;
    public int versionCodeMin;
    public int versionCodeMax;
    /**
     * A value in PluginConstants.KNOWN_STATES marks the request as finished and failed.
     */
    public int state;
    public long downloadedSize;
    public long totalSize;
    public long lastLoadTime;
    public boolean debug;
    public boolean preLoad;
    public boolean firstLoad;
    public DexClassLoader classLoader;
    public List<PluginListener> listeners;
    public Future<Integer> future;
}
