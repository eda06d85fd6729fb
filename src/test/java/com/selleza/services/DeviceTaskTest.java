/*
 * Runs config checks and config restores against the SSH and SFTP server started by DeviceStandIn,
 * which serves a temporary folder holding the device's config file. The service does this work in
 * the background, so the tests poll through waitFor, with admin signed in through Shiro before
 * each test. A config check must store the downloaded config and not store it again when
 * unchanged. A restore must upload the file, run the reload, record its output and a new config,
 * and report CONFIG_NOT_CHANGED when repeated. An unreachable port ends as DEVICE_NOT_REACHABLE
 * and a refused login as FAILED.
 */
package com.selleza.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selleza.StandInTest;
import com.selleza.storage.entities.Config;
import com.selleza.storage.entities.ConfigRestore;
import com.selleza.storage.entities.ConfigRestore.ConfigRestoreStatus;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.SshConfig;
import com.selleza.stubs.DeviceStandIn;

import dev.morphia.query.experimental.filters.Filters;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeviceTaskTest extends StandInTest {
    private static final String USERNAME = "root";
    private static final String PASSWORD = "secret";

    @TempDir
    static Path folder;
    private static Path configFile;
    private static DeviceStandIn deviceStandIn;
    private static ConfigService configService;

    @BeforeAll
    static void startDevice() throws Exception {
        // substring(1) drops CONFIG_PATH's first character so the path lands under the temporary
        // folder that SFTP serves as its root. If an absolute path were resolved unchanged,
        // resolve would ignore folder.
        configFile = folder.resolve(DeviceContactServiceImpl.CONFIG_PATH.substring(1));
        Files.createDirectories(configFile.getParent());
        // Port 0 lets the system pick a free port, which getPort reports. One server serves all
        // tests until stopDevice.
        deviceStandIn = new DeviceStandIn(0, folder, USERNAME, PASSWORD);
        configService = injector.getInstance(ConfigService.class);
    }

    @AfterAll
    static void stopDevice() throws Exception {
        deviceStandIn.close();
    }

    @BeforeEach
    void signInAsAdmin() {
        SecurityUtils.getSubject().login(new UsernamePasswordToken("admin", "admin"));
    }

    /**
     * The password parameter lets a test give the device credentials the server refuses.
     */
    private static Device device(int port, String password) {
        var device = Device.builder().hostname("device").connectionAddress("localhost").os("DeviceOS").osVersion("1.0")
                .deviceGroup(ALL).sshConfig(new SshConfig(port, USERNAME, password)).build();
        datastore.save(device);
        return device;
    }

    private static Config config(Device device, String content) {
        var config = new Config(device, content);
        configService.save(config);
        return config;
    }

    /**
     * Polls up to 200 times with 50 ms pauses, about 10 seconds, and returns the first value that
     * done accepts. Otherwise it fails the test with an AssertionError.
     */
    private static <T> T waitFor(Supplier<T> value, Predicate<T> done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            var current = value.get();
            if (done.test(current)) {
                return current;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out");
    }

    private static ConfigRestore restore(Device device, Config config) throws InterruptedException {
        var restoreId = configService.requestConfigRestoreOnDevice(config.getId(), device.getId()).getConfigRestore().getId();
        // A restore counts as done once finishedAt is set, whatever its final status.
        return waitFor(() -> configService.getConfigRestore(restoreId), restore -> restore.getFinishedAt() != null);
    }

    private static long configCount(Device device) {
        return datastore.find(Config.class).filter(Filters.eq("device", device.getId())).count();
    }

    @Test
    void configCheckSavesTheDownloadedConfigWhenItChanged() throws Exception {
        var device = device(deviceStandIn.getPort(), PASSWORD);
        Files.writeString(configFile, "<checked/>");
        // The first request queues a check and returns true. An immediate second one returns false
        // while the first is still outstanding.
        assertTrue(configService.requestConfigCheckForDevice(device.getId()));
        assertFalse(configService.requestConfigCheckForDevice(device.getId()));
        var latest = waitFor(() -> configService.getLatestForDevice(device.getId()), config -> config != null);
        assertEquals("<checked/>", latest.getContent());

        // This waits until a new check can be queued, then gives that check two seconds. Because
        // the file has not changed, the stored count stays at 1.
        waitFor(() -> configService.requestConfigCheckForDevice(device.getId()), queued -> queued);
        Thread.sleep(2000);
        assertEquals(1, configCount(device));
    }

    @Test
    void restoreUploadsTheConfigAndReloads() throws Exception {
        var device = device(deviceStandIn.getPort(), PASSWORD);
        var wanted = config(device, "<wanted/>");
        // The device's file and the latest stored config both hold "<current/>", so wanted differs
        // from the device's state.
        Files.writeString(configFile, "<current/>");
        config(device, "<current/>");

        var restore = restore(device, wanted);
        assertEquals(ConfigRestoreStatus.SUCCESSFUL, restore.getStatus(), restore.getOutput());
        assertEquals("<wanted/>", Files.readString(configFile));
        assertTrue(restore.getOutput().contains("Uploading config.\nReloading services.\n" + DeviceStandIn.RELOAD_ANSWER));
        assertEquals("<wanted/>", configService.getLatestForDevice(device.getId()).getContent());
        // Three configs: wanted, current and the one stored after the restore.
        assertEquals(3, configCount(device));

        // Restoring wanted again, now the latest config, changes nothing.
        assertEquals(ConfigRestoreStatus.CONFIG_NOT_CHANGED, restore(device, wanted).getStatus());
    }

    @Test
    void restoreEndsUnreachableOrFailed() throws Exception {
        // The port was free a moment ago and its socket is already closed, so connecting to it is
        // expected to fail.
        var unreachable = device(closedPort(), PASSWORD);
        assertEquals(ConfigRestoreStatus.DEVICE_NOT_REACHABLE, restore(unreachable, config(unreachable, "<a/>")).getStatus());

        // The server answers, but the password login is refused, so the restore ends FAILED rather
        // than DEVICE_NOT_REACHABLE.
        var wrongPassword = device(deviceStandIn.getPort(), "wrong");
        var failed = restore(wrongPassword, config(wrongPassword, "<a/>"));
        assertEquals(ConfigRestoreStatus.FAILED, failed.getStatus());
        assertTrue(failed.getOutput().contains("Config restore failed: "), failed.getOutput());
    }

    private static int closedPort() throws Exception {
        try (var socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
