/*
 * Reads configuration from ZooKeeper once, during construction, into an in-memory map and serves
 * lookups from that map. Each child of a config node becomes a key whose value is that child's
 * data as a UTF-8 String, or null when the node is empty. Calling the setters afterwards does not
 * reload the map, and nothing listens for later changes.
 */
package com.obvedex.framework.util.configure;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.StringUtils;

public class ZookeeperPropertySourceSupport {

    public static final String ZK_CONFIG_ROOT_PATH = "/com/obvedex/conf";

    public static final String COMMON_PATH = "/common";

    /**
     * getKeys returns this map's live key set, not a copy.
     */
    private final Map<String, Object> map;

    private String appName;

    private String appVersion;

    private String zkUrl;

    private ZKUtils zkUtils;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getZkUrl() {
        return zkUrl;
    }

    public void setZkUrl(String zkUrl) {
        this.zkUrl = zkUrl;
    }

    public ZookeeperPropertySourceSupport(String appName, String appVersion, String zkUrl) {
        this.appName = appName;
        this.appVersion = appVersion;
        this.zkUrl = zkUrl;
        map = new HashMap<String, Object>();
        init();
    }

    private void init() {
        // Without appName or zkUrl no client is created and the map stays empty.
        if (!StringUtils.hasLength(appName) || !StringUtils.hasLength(zkUrl)) {
            return;
        }
        zkUtils = new ZKUtils(zkUrl);
        // The order is common, then app, then app_version. Later entries overwrite earlier ones,
        // so appName "a" with version "2" lets /com/obvedex/conf/a_2 win.
        getProperties(map, ZK_CONFIG_ROOT_PATH + COMMON_PATH);
        getProperties(map, ZK_CONFIG_ROOT_PATH + "/" + appName);
        if (StringUtils.hasLength(appVersion)) {
            getProperties(map, ZK_CONFIG_ROOT_PATH + "/" + appName + "_" + appVersion);
        }
    }

    public Object getProperty(String key) {
        return this.map.get(key);
    }

    public Set<String> getKeys() {
        return this.map.keySet();
    }

    private Map<String, Object> getProperties(Map<String, Object> props, String parent) {
        // A missing node adds nothing, and only direct children are read, never deeper levels.
        if (!zkUtils.exists(parent)) {
            return props;
        }
        List<String> children = zkUtils.getChildren(parent);
        // getChildren gives null when the read fails, so that node adds nothing.
        if (children != null && children.size() > 0) {
            for (String s : children) {
                String path = parent + "/" + s;
                Object v = zkUtils.getData(path);
                putKey(props, path, s, v);
            }
        }
        return props;
    }

    private Map<String, Object> putKey(Map<String, Object> props, String path, String key, Object value) {
        // Keys are bare child names, so the same name under common and under the app node collides
        // and the later load wins.
        props.put(key, value);
        return props;
    }

    public void close() {
        // 未配置 appName 或 zkUrl 时不会创建客户端
        if (zkUtils != null) {
            zkUtils.closeClient();
        }
    }

}
