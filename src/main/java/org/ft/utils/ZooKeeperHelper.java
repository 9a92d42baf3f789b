/*
 * Opens a ZooKeeper session and waits until it is connected, then reads node data or JSON
 * configuration and places watches. The second connect creates the client with a watcher that
 * notifies a local lock object on SyncConnected, waits on that object for at most the connect
 * timeout, and closes the client and throws CONNECTION if the state is still not CONNECTED.
 * getConfiguration fetches a node with the caller's watcher and parses the bytes through
 * ConfigLoader.loadJsonBytes; subscribe calls exists every five seconds until it succeeds.
 */
package org.ft.utils;

import java.io.IOException;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZooKeeperHelper {
    private static final Logger log = LoggerFactory.getLogger(ZooKeeperHelper.class);

    /**
     * 'timeout' is the session timeout given to ZooKeeper; 'timeout.connect' bounds the wait for
     * the first connection, in milliseconds.
     */
    public static ZooKeeper connect(@NotNull ConfigLoader configLoader) throws UtilsException {
        return connect(configLoader.getString("connection", true),
                configLoader.getInteger("timeout"), configLoader.getInteger("timeout.connect"));
    }

    public static ZooKeeper connect(String connection, int timeout, int connectTimeout) throws
            UtilsException {
        final Object syncObj = new Object();
        // Remains the session's default watcher, so each later state change is logged as a
        // warning; only SyncConnected wakes the waiter. notifyAll must be called while holding the
        // monitor, hence the synchronized block.
        Watcher rootWatcher = new Watcher() {
            @Override
            public void process(WatchedEvent event) {
                if (event.getState() == Event.KeeperState.SyncConnected) {
                    log.info("Connection to ZK established.");
                    synchronized (syncObj) {
                        syncObj.notifyAll();
                    }
                } else {
                    log.warn("Connection to ZK state changed to {}", event.getState());
                }
            }
        };

        ZooKeeper ret;
        try {
            // Returns before the connection exists; the session connects in the background.
            ret = new ZooKeeper(connection, timeout, rootWatcher);
        } catch (IOException e) {
            log.error("Unable to connect to zooKeeper", e);
            throw new UtilsException(UtilsException.Type.CONNECTION, "unable to connect to " +
                    "ZooKeeper", e);
        }

        synchronized (syncObj) {
            try {
                // A SyncConnected sent before this point is not missed: the state is CONNECTED
                // then, so there is no wait. The state check below is what decides success.
                if (ret.getState() != ZooKeeper.States.CONNECTED) {
                    // A connect timeout of 0 waits until notified with no limit, and a negative
                    // one makes wait throw IllegalArgumentException. Timeouts and spurious wakes
                    // are covered by the state check that follows.
                    syncObj.wait(connectTimeout);
                }
            } catch (InterruptedException e) {
                // keeps the interrupt visible to the caller
                Thread.currentThread().interrupt();
            }
        }

        if (ret.getState() != ZooKeeper.States.CONNECTED) {
            // close would clear an interrupt, so it is taken off here and set again after
            boolean interrupted = Thread.interrupted();
            try {
                ret.close();
            } catch (InterruptedException ignore) {
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            throw new UtilsException(UtilsException.Type.CONNECTION, "unable to connect to " +
                    "ZooKeeper", null);
        }
        return ret;
    }

    /**
     * A failed read prints the stack trace and returns an empty array with version 0 from the
     * unfilled Stat, the same as an empty node at version 0.
     */
    public static ValueHolder<byte[]> getValueAsBytes(ZooKeeper keeper, String path) {
        Stat stat = new Stat();
        byte[] val = new byte[0];
        try {
            val = keeper.getData(path, null, stat);
        } catch (KeeperException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return new ValueHolder<>(stat.getVersion(), val);
    }

    public static ConfigLoader getConfiguration(ZooKeeper keeper, Watcher watcher, ConfigLoader
            config) throws UtilsException {
        return getConfiguration(keeper, watcher, config.getString("path.configuration", true));
    }

    public static ConfigLoader getConfiguration(ZooKeeper keeper, Watcher watcher, String path)
            throws UtilsException {
        Stat stat = new Stat();
        byte[] data = new byte[0];
        try {
            // The watcher is set on this node's data and fires once, on its next change or
            // deletion. Every failure here, interruption included, becomes a PARAMETERS error.
            data = keeper.getData(path, watcher, stat);
        } catch (Exception e) {
            throw new UtilsException(UtilsException.Type.PARAMETERS,
                    "unable to get configuration", e);
        }
        ConfigLoader cl;
        try {
            cl = ConfigLoader.loadJsonBytes(data);
        } catch (UtilsException e) {
            throw new UtilsException(UtilsException.Type.PARAMETERS, "unable to parse " +
                    "configuration", e);
        }
        log.info("[getConfiguration] Config loaded v={}", stat.getVersion());
        // Only the version is logged at info; the whole configuration goes to debug.
        log.debug("[getConfiguration] Config={}", cl);
        return cl;
    }

    public static void subscribe(ZooKeeper keeper, Watcher watcher, String path) {
        while (true) {
            try {
                // exists places the watch even when the node does not exist, so the watcher also
                // fires on creation. The loop stops only when this call returns; an interrupt
                // during the sleep is caught and retrying continues.
                keeper.exists(path, watcher);
                break;
            } catch (Exception e) {
                log.error("Exception while subscribing to config changes", e);
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ignore) {
            }
        }
    }

    /**
     * Holds a node's data version next to its value; the value is kept as passed in, not copied.
     */
    public static class ValueHolder<T> {
        public final int version;
        public final T value;

        public ValueHolder(int version, T value) {
            this.version = version;
            this.value = value;
        }
    }
}
