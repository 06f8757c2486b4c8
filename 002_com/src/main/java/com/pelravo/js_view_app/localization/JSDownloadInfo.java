package com.pelravo.js_view_app.localization;

import java.util.List;

/**
 * What JSLocalizationUtil.downloadJS fetches for one version of a mini app: the engine, the dist
 * files (relative to the base url) and the config text written to app.cfg.
 */
public class JSDownloadInfo {
    private String mEngineUrl;
    private String mBaseUrl;
    private String mCfg;
    /**
     * Each setter stores the value as given and each getter returns it, so later changes to the
     * list show here. Fields stay null until set.
     */
    private List<String> mAbsFilePathList;

    public String getEngineUrl() {
        return mEngineUrl;
    }

    public void setEngineUrl(String engineUrl) {
        mEngineUrl = engineUrl;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public String getCfg() {
        return mCfg;
    }

    public void setCfg(String cfg) {
        mCfg = cfg;
    }

    public List<String> getAbsFilePathList() {
        return mAbsFilePathList;
    }

    public void setAbsFilePathList(List<String> absFilePathList) {
        mAbsFilePathList = absFilePathList;
    }
}
