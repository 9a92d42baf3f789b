/*
 * Reads connection settings from the JSON file named by the first argument, stores a configuration
 * written in the custom syntax at the node named by path.configuration, creating or overwriting
 * it, and prints it back with the node's data version.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.ft.utils.ConfigLoader;
import org.ft.utils.JsonHelper;
import org.ft.utils.ZooKeeperHelper;
import org.ft.utils.config.CustomNode;

/**
 * Stores a configuration written in the custom syntax in ZooKeeper and reads it back.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        ConfigLoader settings = ConfigLoader.loadJsonBytes(Files.readAllBytes(Paths.get(args[0])));
        ZooKeeper keeper = ZooKeeperHelper.connect(settings);
        String path = settings.getString("path.configuration", true);
        // As CustomNodeTest checks for i5 and f1.5, size and ratio become the JSON numbers 4 and
        // 0.5 while demo stays text.
        String json = JsonHelper.serialize(CustomNode.toJsonNode("{name=demo,size=i4,ratio=f0.5}"));
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        if (keeper.exists(path, false) == null)
            keeper.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        else
            keeper.setData(path, data, -1);
        System.out.println(ZooKeeperHelper.getConfiguration(keeper, null, settings));
        System.out.println("version " + ZooKeeperHelper.getValueAsBytes(keeper, path).version);
        keeper.close();
    }
}
