package app.plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import app.plugin.entity.PluginEntity;
import app.plugin.report.H5Reporter;
import app.plugin.util.FileUtils2;

import base.common.util.log.ErrorLogger;

import com.solvetra.pluginbase.PluginBaseInterface;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginBridge {

    public Context context;
    public Activity activity;
    public PluginBaseInterface pluginInterface;//插件与外层容器通信的接口（注意：接口里不能有同名的方法，因为反射方法时同名方法会被覆盖）
    public PluginManager pluginManager;

    //requestEntity
    public ConcurrentHashMap<String, PluginEntity> entities = new ConcurrentHashMap<>();

    //preRequestEntity
    public ConcurrentHashMap<String, PluginEntity> preEntities = new ConcurrentHashMap<>();

    public PluginBridge(Context context, Activity activity, PluginBaseInterface pluginInterface, PluginManager pluginManager) {
        new Handler(Looper.myLooper());
        this.context = context;
        this.activity = activity;
        this.pluginInterface = pluginInterface;
        this.pluginManager = pluginManager;
        float screenScale = pluginManager.screenScale;
        View container = pluginManager.container;
    }

    public class BridgeListener implements PluginListener {

        @Override
        public void onPluginLoaded(String userData, boolean isPreload, String loadPath, DexClassLoader classLoader) {
            if(isPreload){//预加载
                PluginEntity preEntity = preEntities.get(userData);
                if(preEntity != null){
                    try {
                        JSONObject cbObj = new JSONObject();
                        cbObj.put("status", 5);
                        cbObj.put("code", 0);
                        String eventName = preEntity.eventName;
                        pluginInterface.emitEvent(eventName, cbObj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                preEntities.remove(userData);
            }else {//非预加载
                PluginEntity entity = entities.get(userData);
                if (entity != null) {
                    entity.classLoader = classLoader;
                    sendCallback(PluginBridge.this, entity, 1, 5);
                }
                entities.remove(userData);
            }
        }

        @Override
        public void onPluginError(String userData, boolean isPreload, int errorCode) {
            if(isPreload){
                PluginEntity preEntity = preEntities.get(userData);
                if(preEntity != null) {
                    try {
                        JSONObject cbObj = new JSONObject();
                        cbObj.put("status", 5);
                        cbObj.put("code", errorCode);
                        String eventName = preEntity.eventName;
                        pluginInterface.emitEvent(eventName, cbObj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                preEntities.remove(userData);
            }else {
                PluginEntity entity = entities.get(userData);
                sendCallback(PluginBridge.this, entity, 0, errorCode);
                entities.remove(userData);
            }
        }

        @Override
        public void onPluginProgress(String userData, boolean isPreload, int status, JSONObject params) {
            PluginEntity entity;
            if (isPreload) {
                entity = preEntities.get(userData);
            } else {
                entity = entities.get(userData);
            }
            if (entity != null && entity.eventName != null) {
                try {
                    JSONObject params2 = new JSONObject();
                    params2.put("status", status);
                    if (status == 2) {
                        params2.put("progress", 100);
                    }
                    pluginInterface.emitEvent(entity.eventName, params2.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void sendCallback(PluginBridge pluginBridge, PluginEntity entity, int status, int errorCode) {
        if (entity == null) {
            return;
        }
        String cbFunc = entity.callbackFunc;
        String eventName = entity.eventName;
        if ((cbFunc != null && !cbFunc.isEmpty()) || (eventName != null && !eventName.isEmpty())) {
            try {
                JSONObject cbObj = new JSONObject();
                JSONObject eventObj = new JSONObject();
                if (status == 1) {//成功
                    String pluginMainClass = entity.className;
                    String pluginEntry = entity.initMethod;

                    boolean initOK = pluginBridge.initPlugin(entity.classLoader, pluginMainClass, pluginEntry, pluginBridge.buildParams(entity));
                    if (initOK) {//初始化成功
                        entity.state = 6;

                        cbObj.put("status", status);
                        eventObj.put("status", 5);
                        eventObj.put("code", 0);
                    } else {//初始化失败
                        entity.state = -10;

                        cbObj.put("status", 0);
                        cbObj.put("error_code", -10);
                        eventObj.put("status", 5);
                        eventObj.put("code", -10);
                    }
                } else {//失败
                    cbObj.put("status", 0);
                    cbObj.put("error_code", errorCode);
                    eventObj.put("status", 5);
                    eventObj.put("code", errorCode);

                    String uuid = pluginBridge.pluginInterface.getUUID();
                    StringBuilder report = new StringBuilder();
                    String className = "h5plugin";
                    String error = "下载错误";

                    switch (errorCode) {
                        case -1:
                            error = "请求参数错误";
                            break;
                        case -3:
                        case -4:
                            error = "下载错误";
                            break;
                        case -7:
                            error = "文件大小为零字节";
                            break;
                        case -5:
                            error = "md5校验错误";
                            break;
                        case -6:
                            error = "解压错误";
                            break;
                        case -12:
                            error = "版本校验错误";
                            break;
                        case -10:
                            error = "初始化错误";
                            break;
                        case -9:
                            error = "加载错误";
                            break;
                        case -8:
                            error = "没有找到Dex文件";
                            break;
                        case -11:
                            error = "取消下载";
                            break;
                        case -2:
                            error = "没有找到资源下载地址";
                            break;
                        default:
                            error = "未知错误";
                    }

                    report.append("http://tracking.example/logstores/h5center/track?APIVersion=0.6.0");
                    report.append("&uuid=").append(uuid);
                    report.append("&bi_verson").append(1);
                    report.append("&event=").append("ERROR");
                    report.append("&reporter=").append("h5plugin");
                    report.append("&err_name=").append("|");

                    JSONObject info = new JSONObject();
                    info.putOpt("packageName", entity.packageName);
                    info.putOpt("versionCode", entity.versionCode);
                    info.putOpt("referrer", pluginBridge.pluginInterface.getReferrer());
                    info.putOpt("errorCode", errorCode);

                    String infoStr = info.toString();
                    report.append("&info=").append(infoStr);

                    H5Reporter.getInstance(pluginBridge.context, pluginBridge.pluginInterface)
                            .h5pluginError(className, error, infoStr);
                }
                if(eventName != null && !eventName.isEmpty()){
                    pluginBridge.pluginInterface.emitEvent(eventName, eventObj.toString());
                }else {
                    pluginBridge.pluginInterface.evaluateJsFunction(cbFunc, cbObj.toString());
                }
            } catch (Exception e) {
                ErrorLogger.log("Callback occurs error. ", e, "PluginBridge");
            }
        }
    }

    @JavascriptInterface
    public void LoadPlugin(String params) {
        LoadPlugin2(null, params);
    }

    @JavascriptInterface
    public void LoadPlugin2(String eventName, String params) {
        String clientVersionStr = "1.2.27";

        Log.d("PluginBridge", "pluginManagerVersion = " + clientVersionStr);
        PluginEntity requestEntity;
        try {
            Log.d("PluginBridge", "::parseEntity jsonStr = " + params);
            JSONObject json = new JSONObject(params);
            String name = json.optString("name");
            String packageName = json.optString("packageName");
            String version = json.optString("version");
            int versionCodeMin = json.optInt("versionCodeMin");
            int versionCodeMax = json.optInt("versionCodeMax");
            String marketCode = pluginInterface.getMarketCode();
            String downloadUrl = json.optString("downloadUrl");
            String bridgeName = json.optString("bridgeName");
            String className = json.optString("className");
            String initMethod = json.optString("initMethod");
            String listener = json.optString("listener");
            String listener2 = json.optString("listener2");
            boolean debug = json.optBoolean("debug");
            String md5 = json.optString("md5");
            if (md5 == null || "".equals(md5)) {
                md5 = FileUtils2.getMd5FromUrl(downloadUrl);
                Log.d("PluginBridge", "downloadUrl contains md5 = " + md5);
            }
            requestEntity = new PluginEntity();
            requestEntity.eventName = eventName;
            requestEntity.name = name;
            requestEntity.packageName = packageName;
            requestEntity.version = version;
            requestEntity.versionCodeMin = versionCodeMin;
            requestEntity.versionCodeMax = versionCodeMax;
            requestEntity.downloadUrl = downloadUrl;
            requestEntity.bridgeName = bridgeName;
            requestEntity.className = className;
            requestEntity.initMethod = initMethod;
            requestEntity.callbackFunc = listener;
            requestEntity.callbackFunc2 = listener2;
            requestEntity.md5 = md5;
            requestEntity.marketCode = marketCode;
            requestEntity.debug = debug;
            requestEntity.preLoad = false;
        } catch (Exception e) {
            ErrorLogger.log("::parseEntity error. ", e, "PluginBridge");
            requestEntity = null;
        }
        if (requestEntity == null) {
            Log.d("PluginBridge", "requestEntity is null. So return.");
            return;
        }

        String pkName = requestEntity.packageName;

        PluginEntity cachedRequestEntity = entities.get(pkName);

        if (requestEntity.debug) {//调试模式
            initDebugPlugin(requestEntity);
            entities.remove(pkName);
        } else {
            if ("-1".equals(requestEntity.version)) {//版本为-1时使用本地已有的插件
                ClassLoader classLoader = pluginManager.getClassLoader(pkName, false);
                if (classLoader != null) {//有可用的插件（内存中有），直接使用
                    initDebugPlugin(requestEntity);
                    entities.remove(pkName);
                    return;
                }
                PluginEntity[] list = pluginManager.getSavedEntities(pkName);
                if (list == null || list.length == 0) {//本地没有可用插件包
                    try {
                        JSONObject callback = new JSONObject();
                        requestEntity.state = -8;
                        callback.put("status", 0);
                        callback.put("error_code", -8);
                        if (eventName != null && !eventName.isEmpty()) {
                            JSONObject cbObj = new JSONObject();
                            cbObj.put("status", 5);
                            cbObj.put("code", -8);
                            pluginInterface.emitEvent(eventName, cbObj.toString());
                        } else {
                            pluginInterface.evaluateJsFunction(requestEntity.callbackFunc, callback.toString());
                        }
                        entities.remove(pkName);
                    } catch (Exception e) {
                        ErrorLogger.log("Debug error.", e, "PluginBridge");
                    }
                    return;
                }

                int versionCode = list[0].versionCode;
                requestEntity.version = String.valueOf(versionCode);
                requestEntity.versionCode = versionCode;
                requestEntity.versionCodeMin = versionCode;
                requestEntity.versionCodeMax = versionCode;
            }

            if (cachedRequestEntity != null) {//还有类似的请求没有完成
                Log.d("PluginBridge", "There is a cachedEntity.So return");
                return;
            }

            entities.put(pkName, requestEntity);
            // the manager is shared by the pages; its start events go to the page that asks
            pluginManager.jsBridge = pluginInterface;
            pluginManager.loadPlugin(requestEntity, new BridgeListener());

            //启动上报
            String uuid = pluginInterface.getUUID();
            int versionCodeMin = requestEntity.versionCodeMin;
            int versionCodeMax = requestEntity.versionCodeMax;
            String versionCode = versionCodeMin + "|" + versionCodeMax;

            StringBuilder report = new StringBuilder();

            report.append("http://tracking.example/logstores/h5center/track?APIVersion=0.6.0");
            report.append("&uuid=").append(uuid);
            report.append("&bi_verson").append(1);
            report.append("&event=").append("h5plugin_startup");
            report.append("&reporter=").append("h5plugin");
            report.append("&app_version=").append(versionCodeMin).append("|").append(versionCodeMax);
            report.append("&referrer=").append("");
            report.append("&package_name=").append(pkName);

            String className = "h5plugin";
            String behaviorResult = "";
            String referrer = pluginInterface.getReferrer();

            H5Reporter.getInstance(context, pluginInterface)
                    .h5pluginStartup(className, versionCode, referrer, pkName, behaviorResult);
        }
    }

    @JavascriptInterface
    public int PreLoadPlugin(String eventName, String params) {
        PluginEntity requestEntity;
        try {
            Log.d("PluginBridge", "::parsePreLoadEntity jsonStr = " + params);
            JSONObject json = new JSONObject(params);
            String name = json.optString("name");
            String packageName = json.optString("packageName");
            String marketCode = pluginInterface.getMarketCode();
            String downloadUrl = json.optString("downloadUrl");
            int versionCode = json.optInt("versionCode");
            String md5 = json.optString("md5");
            if (md5 == null || "".equals(md5)) {
                md5 = FileUtils2.getMd5FromUrl(downloadUrl);
                Log.d("PluginBridge", "downloadUrl contains md5 = " + md5);
            }
            requestEntity = new PluginEntity();
            requestEntity.eventName = eventName;
            requestEntity.name = name;
            requestEntity.packageName = packageName;
            requestEntity.versionCodeMin = versionCode;
            requestEntity.versionCodeMax = versionCode;
            requestEntity.versionCode = versionCode;
            requestEntity.downloadUrl = downloadUrl;
            requestEntity.md5 = md5;
            requestEntity.marketCode = marketCode;
            requestEntity.preLoad = true;
        } catch (Exception e) {
            ErrorLogger.log("::parseEntity error. ", e, "PluginBridge");
            requestEntity = null;
        }
        if (requestEntity == null) {
            Log.d("PluginBridge", "PreRequestEntity is null. So return.");
            return -1;
        }

        String pkName = requestEntity.packageName;

        if (requestEntity.versionCode < 0 || pkName == null || pkName.isEmpty()) {//直接过滤
            Log.d("PluginBridge", "PreRequestEntity param is invalid. So return.");
            return -1;
        }

        JSONObject checkingEntity = pluginManager.checkLocalPlugin(requestEntity);
        if (checkingEntity != null) {
            Log.d("PluginBridge", "There is a plugin in local. PreLoadPlugin return.");
            return 2;
        }

        PluginEntity cachedPreRequestEntity = preEntities.get(pkName);
        if (cachedPreRequestEntity != null) {//还有类似的请求没有完成
            Log.d("PluginBridge", "There is a cachedPreEntity. So return");
            if (cachedPreRequestEntity.versionCode == requestEntity.versionCode) {//版本一致
                return 1;
            } else {//版本不一致
                return -2;
            }
        }

        PluginEntity cachedEntity = entities.get(pkName);

        if (cachedEntity != null && cachedEntity.versionCode == requestEntity.versionCode) {//在下载中且版本一致
            Log.d("PluginBridge", "There is a cachedEntity. So return");
            return 1;
        }

        // the manager is shared by the pages; its start events go to the page that asks
        pluginManager.jsBridge = pluginInterface;
        int state = pluginManager.loadPlugin(requestEntity, new BridgeListener());

        if (state == 0) {
            preEntities.put(pkName, requestEntity);
        } else {
            Log.d("PluginBridge", "There is a plugin in downloading. PreLoadPlugin return.");
        }
        return state;
    }

    public final void initDebugPlugin(PluginEntity entity) {
        try {
            Log.d("PluginBridge", "Debug mode: initPlugin directly");
            JSONObject cbObj = new JSONObject();
            JSONObject eventObj = new JSONObject();
            String cbFunc = entity.callbackFunc;
            String eventName = entity.eventName;
            String pluginMainClass = entity.className;
            String pluginEntry = entity.initMethod;
            String pkName = entity.packageName;

            ClassLoader classLoader = pluginManager.getClassLoader(pkName, entity.preLoad);
            if (classLoader == null) {
                classLoader = this.getClass().getClassLoader();
            }

            boolean initOK = initPlugin(classLoader, pluginMainClass, pluginEntry, buildParams(entity));
            if (initOK) {//初始化成功
                entity.state = 6;
                cbObj.put("status", 1);
                eventObj.put("status", 5);
                eventObj.put("code", 0);
            } else {//初始化失败
                entity.state = -10;
                cbObj.put("status", 0);
                cbObj.put("error_code", -10);
                eventObj.put("status", 5);
                eventObj.put("code", -10);
            }

            if(eventName != null && !eventName.isEmpty()){
                pluginInterface.emitEvent(eventName, eventObj.toString());
            }else{
                pluginInterface.evaluateJsFunction(cbFunc, cbObj.toString());
            }
        } catch (Exception e) {
            ErrorLogger.log("Debug error.", e, "PluginBridge");
        }
    }

    public HashMap<String, Object> buildParams(PluginEntity entity) {
        if (entity == null) {
            return null;
        }
        HashMap<String, Object> params = new HashMap<>();

        HashMap<String, Object> param = new HashMap<>();
        Method[] methods = pluginInterface.getClass().getDeclaredMethods();
        if (methods != null && methods.length > 0) {
            for (Method m : methods) {
                String mName = m.getName();
                param.put(mName, m);
            }
        }
        String pkName = entity.packageName;
        int version = entity.versionCode;
        String bridgeName = entity.bridgeName;
        String resPath = PluginConstants.BASE_DIR + context.getPackageName() + File.separator + "plugins_dir" + File.separator + pkName + File.separator + version;
        params.putAll(param);
        params.put("jsView", pluginInterface);
        params.put("context", context);
        params.put("activity", activity);
        params.put("res", resPath);
        params.put("bridgeName", bridgeName);
        return params;
    }

    public boolean initPlugin(ClassLoader classLoader, String pluginMainClass, String initMethod, Map<String, Object> params) {
        try {
            Log.d("PluginBridge", "::initPlugin className = " + pluginMainClass + ",initMethodName = " + initMethod);
            Class<?> clazz = classLoader.loadClass(pluginMainClass);
            Log.d("PluginBridge", "::initPlugin clazz = " + clazz);
            Constructor<?> constructor = clazz.getConstructor();
            Log.d("PluginBridge", "::initPlugin constructor = " + constructor);
            Object obj = constructor.newInstance();
            Log.d("PluginBridge", "::initPlugin obj = " + obj);
            Class<?> objClass = obj.getClass();
            Method initMethodObj = objClass.getMethod(initMethod, Map.class);
            Log.d("PluginBridge", "::initPlugin initMethod = " + initMethodObj);
            initMethodObj.invoke(obj, params);
            return true;
        } catch (Exception e) {
            ErrorLogger.log("::initPlugin error. ", e, "PluginBridge");
            return false;
        }
    }

    public void removeCallbacks() {
        Set<String> keys = entities.keySet();
        if(keys == null || keys.size() <= 0){
            return;
        }
        for (String key : keys) {
            PluginEntity entity = entities.get(key);
            if(entity == null) continue;

            String pName = entity.packageName;

            List<PluginListener> listeners = entity.listeners;
            if(listeners == null || listeners.size() <=0){
                continue;
            }

            for(PluginListener listener : new ArrayList<>(listeners)){
                boolean preload = entity.preLoad;
                PluginEntity managedEntity;
                if (preload) {
                    managedEntity = PluginManager.preloadMap.get(pName);
                } else {
                    managedEntity = PluginManager.pluginMap.get(pName);
                }
                if (managedEntity == null) continue;

                List<PluginListener> managedListeners = managedEntity.listeners;
                if (managedListeners != null && managedListeners.size() > 0) {
                    managedEntity.listeners.remove(listener);
                }
                List<PluginListener> remainingListeners = managedEntity.listeners;
                if (remainingListeners != null && remainingListeners.size() <= 0) {
                    // no listener left for this plugin
                    pluginManager.cancelDownload(pName, preload);
                }
            }
        }
    }

}
