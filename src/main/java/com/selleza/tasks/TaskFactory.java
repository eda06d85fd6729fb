/*
 * Wraps device contact work into Task objects for queuing. Config updates are keyed by device id
 * and restores by restore id.
 */
package com.selleza.tasks;

import com.selleza.services.DeviceContactService;
import com.selleza.storage.entities.ConfigRestore;

import java.util.UUID;

import javax.inject.Inject;

public class TaskFactory {
    private final DeviceContactService deviceContactService;

    @Inject
    public TaskFactory(DeviceContactService deviceContactService) {
        this.deviceContactService = deviceContactService;
    }

    public Task createUpdateConfigTask(UUID deviceId) {
        // Keying by device id makes a second update for the same device a duplicate while the
        // first is still queued or running.
        return new Task(Task.Kind.UPDATE_CONFIG, deviceId, () -> deviceContactService.updateConfigIfNeeded(deviceId));
    }

    public Task createRestoreConfigTask(ConfigRestore configRestore) {
        return new Task(Task.Kind.RESTORE_CONFIG, configRestore.getId(),
                () -> deviceContactService.restoreConfigOnDevice(configRestore));
    }
}
