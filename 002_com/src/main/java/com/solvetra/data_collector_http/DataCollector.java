/*
 * Keeps one shared DataCollector, created on first getInstance call, and turns a log id into an
 * HTTP log builder through LogBuilder.getBuilder, which returns null for ids with no collector
 * URL.
 */
package com.solvetra.data_collector_http;

import com.solvetra.data_collector_common.DataCollectorBase;
import com.solvetra.data_collector_common.LogBuilderBase;

public class DataCollector extends DataCollectorBase {
    public static final String TAG = "DataCollector";

    public static DataCollector mDataCollector = null;

    public static DataCollector getInstance() {
        if (mDataCollector == null) {
            mDataCollector = new DataCollector();
        }
        return mDataCollector;
    }

    @Override
    public void innerInit() {
    }

    @Override
    public LogBuilderBase getBuilder(int id) {
        return LogBuilder.getBuilder(id);
    }
}
