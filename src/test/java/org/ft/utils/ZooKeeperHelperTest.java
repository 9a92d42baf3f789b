/*
 * Starts one standalone ZooKeeper server on a free local port before the tests and shuts it down
 * after them, with a single client connection shared by most tests. The tests check that the
 * helpers connect from settings, load JSON configurations, report data versions, deliver watch
 * events to a queue and raise a UtilsException of the expected type on bad input. Nodes outlive
 * each test, so each test creates paths no other test uses.
 */
package org.ft.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the helpers against a real ZooKeeper server, started in-process on 127.0.0.1.
 */
class ZooKeeperHelperTest {
    /**
     * Set once in startServer and shared by all tests; keeper is the common client, connection the
     * host:port string.
     */
    private static ServerCnxnFactory factory;
    private static ZooKeeper keeper;
    private static String connection;

    @BeforeAll
    static void startServer(@TempDir File dir) throws Exception {
        // Port 0 lets the OS choose a free port; 10 caps concurrent client connections from one
        // address.
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        // Snapshots and transaction log share the temporary directory; the tick is 2000 ms.
        factory.startup(new ZooKeeperServer(dir, dir, 2000));
        // The real port is known only after startup, since 0 was requested.
        connection = "127.0.0.1:" + factory.getLocalPort();
        // 4000 and 1000 match the timeout and timeout.connect values that the settings helper
        // below writes.
        keeper = ZooKeeperHelper.connect(connection, 4000, 1000);
    }

    @AfterAll
    static void stopServer() throws Exception {
        keeper.close();
        factory.shutdown();
    }

    private static ConfigLoader settings(String json) throws UtilsException {
        return ConfigLoader.loadJsonBytes(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Values are pasted into the JSON unescaped, so they must contain no quote or backslash.
     */
    private static ConfigLoader settings(String connection, String path) throws UtilsException {
        return settings("{\"connection\":\"" + connection + "\",\"timeout\":4000,"
                + "\"timeout.connect\":1000,\"path.configuration\":\"" + path + "\"}");
    }

    /**
     * Fails if the node already exists, because the server keeps its state across tests.
     */
    private static void create(String path, String data) throws Exception {
        keeper.create(path, data.getBytes(StandardCharsets.UTF_8), ZooDefs.Ids.OPEN_ACL_UNSAFE,
                CreateMode.PERSISTENT);
    }

    @Test
    void connectsWithSettings() throws Exception {
        ZooKeeper zk = ZooKeeperHelper.connect(settings(connection, "/unused"));
        assertEquals(ZooKeeper.States.CONNECTED, zk.getState());
        zk.close();
    }

    @Test
    void loadsConfigurationAndWatchesIt() throws Exception {
        create("/config", "{\"name\":\"a\",\"size\":3}");
        BlockingQueue<WatchedEvent> events = new LinkedBlockingQueue<>();
        ConfigLoader config = ZooKeeperHelper.getConfiguration(keeper, events::add,
                settings(connection, "/config"));
        assertEquals("a", config.getString("name", true));
        assertEquals(3, config.getInteger("size"));
        keeper.setData("/config", "{}".getBytes(StandardCharsets.UTF_8), -1);
        // poll gives null after five seconds, so a missing event fails on the next line instead of
        // blocking.
        WatchedEvent event = events.poll(5, TimeUnit.SECONDS);
        assertEquals(Watcher.Event.EventType.NodeDataChanged, event.getType());
    }

    @Test
    void readsBytesAndVersion() throws Exception {
        create("/bytes", "one");
        keeper.setData("/bytes", "two".getBytes(StandardCharsets.UTF_8), -1);
        ZooKeeperHelper.ValueHolder<byte[]> holder = ZooKeeperHelper.getValueAsBytes(keeper,
                "/bytes");
        // create sets version 0 and the one setData raises it to 1.
        assertEquals(1, holder.version);
        assertArrayEquals("two".getBytes(StandardCharsets.UTF_8), holder.value);
    }

    @Test
    void subscribeReportsCreation() throws Exception {
        BlockingQueue<WatchedEvent> events = new LinkedBlockingQueue<>();
        // The path does not exist yet, so the watch must report its later creation.
        ZooKeeperHelper.subscribe(keeper, events::add, "/later");
        create("/later", "");
        WatchedEvent event = events.poll(5, TimeUnit.SECONDS);
        assertEquals(Watcher.Event.EventType.NodeCreated, event.getType());
        assertEquals("/later", event.getPath());
    }

    @Test
    void deprecatedHelperConnectsAndLoads() throws Exception {
        create("/old", "{\"k\":\"v\"}");
        ZooKeeper zk = org.ft.deprecated.ZooKeeperHelper.connect(settings(connection, "/old"));
        ConfigLoader config = org.ft.deprecated.ZooKeeperHelper.getConfiguration(zk, null,
                settings(connection, "/old"));
        assertEquals("v", config.getString("k", true));
        zk.close();
    }

    @Test
    void failuresAreReported() throws Exception {
        // Binding port 0 and closing the socket yields a port with nothing listening, so connect
        // must fail.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertFails(UtilsException.Type.CONNECTION,
                () -> ZooKeeperHelper.connect("127.0.0.1:" + closedPort, 1000, 1000));
        // Has no connection or timeout.connect key, so each of the next two calls expects
        // PARAMETERS.
        ConfigLoader noConnection = settings("{\"timeout\":4000}");
        assertFails(UtilsException.Type.PARAMETERS, () -> ZooKeeperHelper.connect(noConnection));
        assertFails(UtilsException.Type.PARAMETERS,
                () -> noConnection.getInteger("timeout.connect"));
        assertFails(UtilsException.Type.PARAMETERS,
                () -> ZooKeeperHelper.getConfiguration(keeper, null, "/missing"));
        create("/text", "not json");
        // Node data that is not JSON is reported as PARAMETERS, not PARSING.
        assertFails(UtilsException.Type.PARAMETERS,
                () -> ZooKeeperHelper.getConfiguration(keeper, null, "/text"));
    }

    private static void assertFails(UtilsException.Type type, Executable call) {
        assertEquals(type, assertThrows(UtilsException.class, call).getType());
    }
}
