// Starts the stand-ins that the program talks to when tried by hand: MongoDB loaded with stubs/seed.json on
// port 27017, and the seeded device on port 2222, whose config file lies in target/device/conf/config.xml.
package com.selleza.stubs;

import com.selleza.services.DeviceContactServiceImpl;

import java.nio.file.Files;
import java.nio.file.Path;

public class StandIns {
    public static void main(String[] args) throws Exception {
        var mongo = new MongoStandIn(27017);
        mongo.seed("selleza", Path.of("stubs/seed.json"));

        var folder = Path.of("target/device");
        var configFile = folder.resolve(DeviceContactServiceImpl.CONFIG_PATH.substring(1));
        if (!Files.exists(configFile)) {
            Files.createDirectories(configFile.getParent());
            Files.writeString(configFile, "<config><hostname>device1</hostname></config>\n");
        }
        new DeviceStandIn(2222, folder, "admin", "device");
        System.out.println("MongoDB stand-in at " + mongo.uri() + ", device stand-in at localhost:2222");
        Thread.currentThread().join();
    }
}
