package cn.seldanix.process_utils;

/**
 * One host found by the LAN scan. Names are not resolved, so hostname stays null.
 */
public class HostBean {
    public String ipAddress;
    public String hostname;
    public int position;
}
