/*
 * Reaches devices over SSH through one shared client, started at construction. Each config call
 * opens a session to the device's connection address and port as its SSH user, authenticates with
 * its password, and reads or writes the config file over SFTP. updateConfigIfNeeded downloads the
 * device's config and saves it through the config service only when it differs from the latest
 * stored one. restoreConfigOnDevice moves a ConfigRestore through its statuses and saves it after
 * each step, so its progress and log can be read while it runs. Each attempt that starts ends as
 * not reachable, not changed, successful or failed.
 */
package com.selleza.services;

import com.selleza.services.dto.ServiceControlRequest;
import com.selleza.services.dto.SshCallResult;
import com.selleza.services.dto.VersionAndUpdatesCheckResult;
import com.selleza.storage.entities.Config;
import com.selleza.storage.entities.ConfigRestore.ConfigRestoreStatus;
import com.selleza.storage.entities.ConfigRestore;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceUpdate;

import dev.morphia.Datastore;
import dev.morphia.query.experimental.filters.Filters;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Talks to devices over SSH and SFTP. Only the config calls are implemented; the others are not part of this program
 * yet.
 */
@Singleton
public class DeviceContactServiceImpl implements DeviceContactService {
    private static final Logger logger = LoggerFactory.getLogger(DeviceContactServiceImpl.class);

    /**
     * The single file that every config call reads and writes on the device.
     */
    public static final String CONFIG_PATH = "/conf/config.xml";
    /**
     * Run on the device after an upload; its output is added to the restore log.
     */
    public static final String RELOAD_COMMAND = "reload-config";
    /**
     * Limits both the connect step and the authentication step of each session.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final Datastore datastore;
    // A provider, because the config service reaches this service through its tasks.
    private final Provider<ConfigService> configService;
    /**
     * One client serves every session; the constructor starts it, which must happen before connect
     * is called.
     */
    private final SshClient client = SshClient.setUpDefaultClient();

    @Inject
    public DeviceContactServiceImpl(Datastore datastore, Provider<ConfigService> configService) {
        this.datastore = datastore;
        this.configService = configService;
        // The key verifier is set before start, so every session opened by this client uses it.
        client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
        client.start();
    }

    @Override
    public Optional<Config> updateConfigIfNeeded(UUID deviceId) {
        // first() yields null for an id that matches no device.
        var device = datastore.find(Device.class).filter(Filters.eq("id", deviceId)).first();
        var content = downloadConfigContent(device);
        var latest = configService.get().getLatestForDevice(deviceId);
        // Example: if the device's file equals the latest stored content, the result is empty and
        // nothing is saved. Any difference, or no stored config at all, saves a new Config and
        // returns it.
        if (latest != null && content.equals(latest.getContent())) {
            logger.debug("Config of device {} has not changed.", deviceId);
            return Optional.empty();
        }
        var config = new Config(device, content);
        configService.get().save(config);
        return Optional.of(config);
    }

    @Override
    public void restoreConfigOnDevice(ConfigRestore configRestore) {
        var device = configRestore.getDevice();
        // Saved as started before connecting, so a restore still waiting on connect already shows
        // that it has begun.
        configRestore.markStarted();
        datastore.save(configRestore);

        ClientSession session;
        try {
            // connect sits outside the try-with-resources so that an unreachable device is
            // recorded apart from failures that happen after connecting.
            session = connect(device);
        } catch (IOException e) {
            logger.info("Device {} is not reachable for a config restore.", device.getId(), e);
            configRestore.append("Device not reachable: " + e.getMessage() + "\n");
            finish(configRestore, ConfigRestoreStatus.DEVICE_NOT_REACHABLE);
            return;
        }
        // The session closes on every way out of this block, including the early return and any
        // exception.
        try (session) {
            authenticate(session, device);
            var content = configRestore.getConfig().getContent();
            // The device's current file is read first, and the upload is skipped when it already
            // equals the content being restored.
            if (content.equals(read(session))) {
                configRestore.append("The device already holds this config.\n");
                finish(configRestore, ConfigRestoreStatus.CONFIG_NOT_CHANGED);
                return;
            }
            // Status and log are saved before the upload, so anyone reading the restore sees this
            // step while it runs.
            configRestore.setStatus(ConfigRestoreStatus.UPLOADING_CONFIG);
            configRestore.append("Uploading config.\n");
            datastore.save(configRestore);
            write(session, content);

            configRestore.markReloading();
            configRestore.append("Reloading services.\n");
            datastore.save(configRestore);
            // The command's output is appended as returned, with no newline added.
            configRestore.append(session.executeRemoteCommand(RELOAD_COMMAND));

            // Downloads the file again so that stored history picks up the restored content
            // whenever it differs from the latest stored config; this opens a second session to
            // the device.
            updateConfigIfNeeded(device.getId());
            configRestore.append("Config restored.\n");
            finish(configRestore, ConfigRestoreStatus.SUCCESSFUL);
        } catch (Exception e) {
            logger.warn("Config restore on device {} failed.", device.getId(), e);
            configRestore.append("Config restore failed: " + e.getMessage() + "\n");
            finish(configRestore, ConfigRestoreStatus.FAILED);
        }
    }

    @Override
    public String downloadConfigContent(Device device) {
        // Opens and closes a session of its own; an IOException from connect, authenticate or read
        // is rethrown as UncheckedIOException.
        try (var session = connect(device)) {
            authenticate(session, device);
            return read(session);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void uploadConfigContent(Config config, Device device) {
        // Only writes the file: unlike restoreConfigOnDevice, it runs no reload and stores no
        // config.
        try (var session = connect(device)) {
            authenticate(session, device);
            write(session, config.getContent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void finish(ConfigRestore configRestore, ConfigRestoreStatus status) {
        // Marks the end with the given status and saves once, so each way a restore ends is
        // stored.
        configRestore.markFinishedWithStatus(status);
        datastore.save(configRestore);
    }

    private ClientSession connect(Device device) throws IOException {
        var sshConfig = device.getSshConfig();
        // The username comes from the SSH config and the host from the device's connection
        // address. verify waits up to TIMEOUT and throws when the connection does not open.
        return client.connect(sshConfig.getUsername(), device.getConnectionAddress(), sshConfig.getPort())
                .verify(TIMEOUT)
                .getSession();
    }

    private void authenticate(ClientSession session, Device device) throws IOException {
        // The password is the only identity offered; verify throws if the device has not accepted
        // it within TIMEOUT.
        session.addPasswordIdentity(device.getSshConfig().getPassword());
        session.auth().verify(TIMEOUT);
    }

    private String read(ClientSession session) throws IOException {
        try (var sftp = SftpClientFactory.instance().createSftpClient(session);
             var in = sftp.read(CONFIG_PATH)) {
            // The whole file is read into memory and decoded as UTF-8, the same charset write
            // uses, so contents from both sides compare as equal strings.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void write(ClientSession session, String content) throws IOException {
        // Opened for writing, so the new content replaces the file rather than adding to it.
        try (var sftp = SftpClientFactory.instance().createSftpClient(session);
             var out = sftp.write(CONFIG_PATH)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public void checkSshConnectivity(Device device) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void checkVersionAndUpdates(UUID deviceId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateVersionAndUpdatesIfNeeded(Device device, VersionAndUpdatesCheckResult checkResult, boolean checkForUpdates) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateOs(DeviceUpdate deviceUpdate) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void checkStatusAfterUpdate(DeviceUpdate deviceUpdate) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean updateRrd(UUID deviceId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void fetchCurrentStatus(UUID deviceId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SshCallResult performServiceAction(Device device, ServiceControlRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stopSshConnections(Device device) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void tellConnectionAgentToDisconnect(Device device) {
        throw new UnsupportedOperationException();
    }
}
