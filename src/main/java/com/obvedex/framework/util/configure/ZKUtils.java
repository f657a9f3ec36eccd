/*
 * Wraps one ZkClient session to a ZooKeeper ensemble and turns most ZkException failures into a
 * log entry instead of a thrown exception. The constructor connects with a 5000 ms timeout and a
 * pass-through serializer, so node values travel as raw bytes: writers turn values into UTF-8
 * bytes and getData turns them back into a String. Create, delete and write methods report success
 * as 1 and failure as 0, and getChildren gives null on failure. closeClient ends the session that
 * every other method uses, so it belongs last.
 */
package com.obvedex.framework.util.configure;

import java.util.List;

import org.I0Itec.zkclient.IZkChildListener;
import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.exception.ZkException;
import org.I0Itec.zkclient.serialize.BytesPushThroughSerializer;
import org.apache.commons.io.Charsets;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class ZKUtils {

    static final Logger logger = LogManager.getLogger(ZKUtils.class);

    // zookeeper server 列表
    private String zkUrl;
    // 超时时间
    private Integer zkTimeout = 5000;
    // zkClient客户端
    private ZkClient zkClient;

    public ZKUtils(String url) {
        this.zkUrl = url;
        this.zkClient = new ZkClient(this.zkUrl, this.zkTimeout);
        // getData treats what readData returns as byte[], which holds because this serializer
        // hands stored bytes back unchanged.
        this.zkClient.setZkSerializer(new BytesPushThroughSerializer());
    }

    /**
     * 创建持久节点
     * 
     * @param path
     * @return
     */
    public int createPersistentPath(String path) {
        // A null or empty path returns 0 without contacting ZooKeeper.
        if (StringUtils.isEmpty(path)) {
            return 0;
        }
        // A relative name such as "a/b" becomes "/a/b", because ZooKeeper paths must be absolute.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (zkClient != null) {
            try {
                // The true flag creates missing parents as well and treats an already existing
                // node as success.
                zkClient.createPersistent(path, true);
                return 1;
            } catch (ZkException ze) {
                logger.error(ze.getMessage(), ze);
                return 0;
            }
        }
        return 0;
    }

    /**
     * 创建临时节点
     * 
     * @param path
     * @return
     */
    public int createEphemeralPath(String path) {
        if (StringUtils.isEmpty(path)) {
            return 0;
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (zkClient != null) {
            StringBuffer buffer = new StringBuffer();
            // Creates each missing prefix ending before a '/' as a persistent node and then the full
            // path as an ephemeral node, so "/a/b" creates persistent "/a" and then ephemeral "/a/b".
            for (int i = 0; i < path.length(); i++) {
                char c = path.charAt(i);
                // A cut point is any '/' after the first character, or the last character; at the
                // last character it is appended first so the full path is checked. A path of just
                // "/" never reaches a cut point, so nothing is created and 1 is returned.
                if (i > 0 && (c == '/' || i == path.length() - 1)) {
                    if (i == path.length() - 1) {
                        buffer.append(c);
                    }
                    String thisPath = buffer.toString();

                    // Existing prefixes are skipped, so if the full path already exists no
                    // ephemeral node is created and the call still returns 1.
                    if (!zkClient.exists(thisPath)) {
                        try {
                            // 临时节点下不能有子节点，所以父节点是持久节点
                            if (i < path.length() - 1) {
                                zkClient.createPersistent(thisPath, true);
                            } else {
                                zkClient.createEphemeral(thisPath);
                            }
                        } catch (ZkException ze) {
                            logger.error(ze.getMessage(), ze);
                            return 0;
                        }
                    }
                    // 最后一个字符是"/" 可以略过。如：/a/b/ 这种非正常格式。
                    if (i < path.length() - 1) {
                        // The '/' is added back after the prefix is handled, so the next segment
                        // extends it, as "/a" grows into "/a/b".
                        buffer.append(c);
                    }
                } else {
                    buffer.append(c);
                }
            }
            return 1;
        }
        return 0;
    }

    /**
     * 创建持久节点并写入值
     * 
     * @param path
     * @param data
     * @return
     */
    public int createPersistent(String path, Object data) {
        if (zkClient != null) {
            try {
                // No parents flag is passed, so a missing parent or an existing node makes
                // ZkClient throw and the result is 0; data must not be null here.
                zkClient.createPersistent(path, data.toString().getBytes(Charsets.UTF_8));
                return 1;
            } catch (ZkException ze) {
                logger.error(ze.getMessage(), ze);
                return 0;
            }
        }
        return 0;
    }

    /**
     * 创建临时节点并写入值
     * 
     * @param path
     * @param data
     * @return
     */
    public int createEphemeral(String path, Object data) {
        if (zkClient != null) {
            try {
                // 序列化器只接受 byte[]，其他值按字符串写入
                Object bytes = (data == null || data instanceof byte[]) ? data
                    : data.toString().getBytes(Charsets.UTF_8);
                // The node lives only as long as this client's session, so closeClient removes it.
                zkClient.createEphemeral(path, bytes);
                return 1;
            } catch (ZkException ze) {
                logger.error(ze.getMessage(), ze);
                return 0;
            }
        }
        return 0;
    }

    /**
     * 删除节点
     * 
     * @param path
     * @return
     */
    public int deletePath(String path) {
        if (zkClient != null) {
            try {
                // Removes the node together with every node beneath it.
                zkClient.deleteRecursive(path);
                return 1;
            } catch (ZkException ze) {
                logger.error(ze.getMessage(), ze);
                return 0;
            }
        }
        return 0;
    }

    /**
     * 监听子节点
     * 
     * @param path
     */
    public void listenChildChange(String path, IZkChildListener listener) {
        if (zkClient != null) {
            try {
                // The listener stays subscribed until removeListener is called with the same path
                // and listener.
                zkClient.subscribeChildChanges(path, listener);
            } catch (ZkException ze) {
                logger.error(ze.getMessage(), ze);
            }
        }
    }

    public void removeListener(String path, IZkChildListener listener) {
        if (zkClient != null) {
            try {
                zkClient.unsubscribeChildChanges(path, listener);
            } catch (ZkException ze) {
                logger.error(ze.getMessage(), ze);
            }
        }
    }

    public void removeDataListener(String path, IZkDataListener listener) {
        if (zkClient != null) {
            try {
                zkClient.unsubscribeDataChanges(path, listener);
            } catch (ZkException ze) {
                logger.error(ze.getMessage(), ze);
            }
        }
    }

    /**
     * 监听子节点数据变化
     * 
     * @param path
     */
    public void listenChildDataChange(String path, IZkDataListener listener) {
        if (zkClient != null) {
            try {
                // Stays subscribed until removeDataListener is called with the same path and
                // listener.
                zkClient.subscribeDataChanges(path, listener);
            } catch (ZkException ze) {
                logger.error(ze.getMessage(), ze);
            }
        }
    }

    /**
     * 获取节点值
     * 
     * @param path
     * @return
     */
    public Object getData(String path) {
        if (zkClient != null) {
            // The true flag makes a missing node read as null instead of throwing; empty data also
            // gives null, so an empty node looks the same as a missing one.
            byte[] data = zkClient.readData(path, true);
            if (data != null && data.length > 0) {
                return new String(data, Charsets.UTF_8);
            }
        }
        return null;
    }

    /**
     * 设置/更新值
     * 
     * @param path
     * @param data
     * @return
     */
    public int setData(String path, Object data) {
        if (zkClient != null) {
            try {
                // writeData only updates an existing node; a missing node raises a ZkException and
                // the result is 0.
                byte[] bf = data.toString().getBytes(Charsets.UTF_8);
                zkClient.writeData(path, bf);
                return 1;
            } catch (ZkException ze) {
                logger.error(ze.getMessage(), ze);
                return 0;
            }
        }
        return 0;
    }

    /**
     * 得到子节点
     * 
     * @param path
     * @return
     */
    public List<String> getChildren(String path) {
        if (zkClient != null) {
            try {
                // Returns bare child names, not full paths.
                return zkClient.getChildren(path);
            } catch (ZkException ze) {
                logger.error(ze.getMessage(), ze);
                return null;
            }
        }
        return null;
    }

    /**
     * 判断节点是否存在
     * 
     * @param path
     * @return
     */
    public boolean exists(String path) {
        if (zkClient != null) {
            return zkClient.exists(path);
        }
        return false;
    }

    /**
     * 关闭zk客户端
     */
    public void closeClient() {
        if (zkClient != null) {
            // Ends the session, so every ephemeral node this client created disappears with it.
            zkClient.close();
        }
    }
}
