/*
 * Declares the operations that reach out to a device itself: downloading and uploading config
 * content, carrying out a config restore, checking SSH connectivity, checking version and
 * available updates, applying an OS update and checking status afterwards, refreshing RRD data and
 * current status, running service actions, and closing SSH or connection agent links. Most take a
 * device id or Device; restore and update take their own ConfigRestore or DeviceUpdate record.
 */
package com.selleza.services;

import com.selleza.services.dto.ServiceControlRequest;
import com.selleza.services.dto.SshCallResult;
import com.selleza.services.dto.VersionAndUpdatesCheckResult;
import com.selleza.storage.entities.Config;
import com.selleza.storage.entities.ConfigRestore;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceUpdate;

import java.util.Optional;
import java.util.UUID;

public interface DeviceContactService {
    /**
     * Returns an Optional, so a caller must handle the case where no Config comes back.
     */
    Optional<Config> updateConfigIfNeeded(UUID deviceId);

    void restoreConfigOnDevice(ConfigRestore configRestore);

    String downloadConfigContent(Device device);

    void uploadConfigContent(Config config, Device device);

    void checkSshConnectivity(Device device);

    /**
     * Checks version and available updates of the device.
     */
    void checkVersionAndUpdates(UUID deviceId);

    /**
     * Updates version and updates or raises errors if needed.
     */
    void updateVersionAndUpdatesIfNeeded(Device device, VersionAndUpdatesCheckResult checkResult, boolean checkForUpdates);

    void updateOs(DeviceUpdate deviceUpdate);

    void checkStatusAfterUpdate(DeviceUpdate deviceUpdate);

    /**
     * The only device action here reporting its outcome as a boolean.
     */
    boolean updateRrd(UUID deviceId);

    void fetchCurrentStatus(UUID deviceId);

    SshCallResult performServiceAction(Device device, ServiceControlRequest request);

    void stopSshConnections(Device device);

    void tellConnectionAgentToDisconnect(Device device);
}
