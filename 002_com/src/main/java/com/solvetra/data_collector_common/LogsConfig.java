/*
 * Fixed table from each event name to the ordered field keys its log record uses, filled once when
 * the class loads. sendLogCommon reads it to check and label event values. The number of keys must
 * equal the number of values passed, and the value at each position is stored under the key at the
 * same position.
 */
package com.solvetra.data_collector_common;

import java.util.HashMap;
import java.util.Map;

public class LogsConfig {
    /**
     * An event name missing from this map makes sendLogCommon log "config not contain." and drop
     * the event, so a new event method needs a matching entry here.
     */
    public static final Map<String, String []> ConfigMap =new HashMap<>();
    static {
        // Key order matters: app_download lists package_name before referrer, and appDownload
        // reorders its arguments to match that order.
        ConfigMap.put("app_download", new String[]{"package_name", "referrer", "app_version", "info"});
        ConfigMap.put("app_install", new String[]{"app_version", "referrer", "package_name", "info"});
        ConfigMap.put("app_startup", new String[]{"package_name", "app_version", "referrer", "info"});
        // page_click lists fifteen keys, the longest entry, matching the fifteen values pageClick
        // passes.
        ConfigMap.put("page_click", new String[]{"page_type", "page_version", "page_title", "page_vendor", "page_area", "xaxis", "yaxis", "item_title", "item_id",
        "material_id", "click_type", "material_title", "info", "rec_args", "is_rec"});
        ConfigMap.put("video_start", new String[]{"video_id", "video_name", "show_id", "category", "package_name", "app_version", "type"});
        // video_finish differs from video_start only in its last key, cur_time, which receives the
        // timestamp videoFinish converts to text.
        ConfigMap.put("video_finish", new String[] {"video_id", "video_name", "show_id", "category", "package_name", "app_version", "cur_time"});
        ConfigMap.put("video_download", new String[]{"video_id", "video_name", "show_id", "category", "package_name", "app_version"});
        ConfigMap.put("app_view", new String[]{"package_name", "app_version", "info"});
        ConfigMap.put("activity_switch", new String[]{"package_name", "referrer", "info"});
        ConfigMap.put("app_upgrade", new String[]{"package_name", "app_version", "info"});
        ConfigMap.put("jsview_startup", new String[]{"coat_ver", "core_ver", "package_name", "info"});
        ConfigMap.put("jsview_run", new String[]{"package_name", "app_version", "referrer", "sdk_ver", "core_ver", "info"});
        ConfigMap.put("app_delete", new String[]{"package_name", "app_version", "referrer", "info"});
        ConfigMap.put("app_click", new String[]{"package_name", "app_version", "xaxis", "yaxis", "material_id", "material_title", "info"});
        ConfigMap.put("app_quit", new String[]{"package_name", "info"});
        ConfigMap.put("page_upgrade", new String[]{"page_type", "page_version", "info"});
        ConfigMap.put("page_view", new String[]{"page_type", "page_version", "page_title", "page_vendor", "referrer", "info"});
        ConfigMap.put("page_quit", new String[]{"page_type", "page_version", "page_title", "page_vendor", "info"});
        // Each record also carries uuid, bi_version, reporter and event from addCommon; those keys
        // are not listed in these arrays.
        ConfigMap.put("system_startup", new String[]{"rom_ver", "git_ver", "rom_vendor", "wire", "info"});
        ConfigMap.put("launcher_startup", new String[]{"coat_ver", "core_ver", "rom_vendor", "rom_ver", "wire_mac", "wifi_mac", "ip", "git_ver", "cpu_id", "imei", "info"});
        // launcher_upgrade has a single key, so launcherUpgrade's one value is sent as info.
        ConfigMap.put("launcher_upgrade", new String[]{"info"});
        ConfigMap.put("material_show", new String[]{"material_id", "material_title", "page_type", "page_vendor", "rec_args", "is_rec", "xaxis", "yaxis"});
        ConfigMap.put("ad_install", new String[]{"referrer", "ad_type", "ad_version", "ad_provider", "ad_timer", "rom_vendor", "media_id", "info"});
        ConfigMap.put("ad_show", new String[]{"media_id", "ad_type", "ad_version", "ad_provider", "ad_position", "ad_timer", "rom_vendor", "referrer", "info"});
        ConfigMap.put("ad_quit", new String[]{"referrer", "ad_type", "ad_version", "ad_provider", "ad_position", "ad_timer", "rom_vendor", "media_id", "type", "info"});
        ConfigMap.put("ad_startup", new String[]{"wire_mac", "wifi_mac", "app_version","ad_version", "rom_vendor", "rom_ver", "device_type", "platform", "manufacturer", "info"});
        ConfigMap.put("ad_click", new String[]{"referrer", "ad_type", "ad_version", "ad_provider", "ad_position", "rom_vendor", "media_id", "info"});

        // The H5 entries below are sent through the H5CENTER builder and begin with their own
        // reporter key, which is put after the common reporter field.
        ConfigMap.put("h5center_startup", new String[]{"reporter", "version", "vendor", "cpu_id", "wire_mac", "wifi_mac", "info"});
        ConfigMap.put("h5center_scan", new String[]{"reporter", "type", "info"});
        ConfigMap.put("h5app_startup", new String[] {"reporter", "version", "referrer", "url", "app_name", "info"});
        ConfigMap.put("h5plugin_startup", new String[]{"reporter", "version", "referrer", "package_name", "info"});
        // Three keys, matched by the three values h5pluginError passes.
        ConfigMap.put("h5plugin_error", new String[] {"reporter", "error_name", "info"});
    }
}
