/*
 * Deletes old configs of each device. For every device that has a configHistory field, it deletes
 * that device's configs created before now minus the device's keep-for-days setting. The deletion
 * goes through the config service, and the number deleted for each device is logged.
 */
package com.selleza.services;

import com.selleza.services.dto.ContactCreateRequest;
import com.selleza.services.dto.DeviceCreateDto;
import com.selleza.services.dto.DeviceUpdateDto;
import com.selleza.services.dto.NoteCreateRequest;
import com.selleza.storage.entities.Address;
import com.selleza.storage.entities.ConfigHistory;
import com.selleza.storage.entities.ConnectionAddress;
import com.selleza.storage.entities.Contact;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceGroup;
import com.selleza.storage.entities.Disabled;
import com.selleza.storage.entities.Intervals;
import com.selleza.storage.entities.Latest;
import com.selleza.storage.entities.Note;
import com.selleza.storage.entities.RemoteConfiguration;
import com.selleza.storage.entities.SshConfig;
import com.selleza.storage.entities.Tag;

import dev.morphia.Datastore;
import dev.morphia.query.experimental.filters.Filters;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only deleteOldConfigs is implemented; the other calls are not part of this program yet.
 */
public class DeviceServiceImpl implements DeviceService {
    private static final Logger logger = LoggerFactory.getLogger(DeviceServiceImpl.class);

    private final Datastore datastore;
    private final ConfigService configService;

    @Inject
    public DeviceServiceImpl(Datastore datastore, ConfigService configService) {
        this.datastore = datastore;
        this.configService = configService;
    }

    @Override
    public void deleteOldConfigs() {
        // Only devices that have a configHistory field are visited, and toList loads all of them
        // before the first deletion starts.
        for (var device : datastore.find(Device.class).filter(Filters.exists("configHistory")).iterator().toList()) {
            // The cutoff is counted back from the current instant, separately for each device.
            // Example: keepForDays 30 at noon on the 31st gives a cutoff of noon on the 1st.
            // keepForDays 0 deletes everything created before now.
            var deleteBefore = Instant.now().minus(device.getConfigHistory().getKeepForDays(), ChronoUnit.DAYS);
            // The count returned here is only used in the log line.
            var deleted = configService.deleteCreatedBeforeForDevice(deleteBefore, device.getId());
            logger.info("Deleted {} configs of device {} created before {}.", deleted, device.getId(), deleteBefore);
        }
    }

    @Override
    public Device create(DeviceCreateDto dto) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Device create(DeviceCreateDto dto, RemoteConfiguration remoteConfiguration, String name, String description) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Device> getAll() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Device getById(UUID id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Device> getByIds(List<UUID> ids) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<UUID> getDevicesWhichNeedConfigCheck() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<UUID> getDevicesWhichNeedUpdatesCheck() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<UUID> getDevicesWhichNeedRrdUpdate() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<UUID> getDevicesWhichNeedStatusCheck() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<UUID> getDevicesWhichNeedPerformanceCheck() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Device fullUpdate(DeviceUpdateDto dto) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean anyDeviceWithoutSshConfigExists() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Device updateLocation(UUID id, Address address) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Device updateIntervals(UUID deviceId, Intervals intervals) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Device updateDisabled(UUID deviceId, Disabled disabled) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Device updateConfigHistory(UUID deviceId, ConfigHistory configHistory) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Device updateSshConfig(UUID deviceId, SshConfig sshConfig) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Note> getNotesForDevice(UUID deviceId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Note createNote(UUID deviceId, NoteCreateRequest noteCreateRequest) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Contact> getContactsDevice(UUID deviceId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Contact createContact(UUID deviceId, ContactCreateRequest contactCreateRequest) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteNote(UUID deviceId, UUID noteId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteContact(UUID deviceId, UUID contactId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Contact updateContact(UUID deviceId, UUID contactId, ContactCreateRequest contactCreateRequest) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Latest getLatestForDevice(UUID deviceId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void delete(UUID deviceId, boolean forceDelete) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean requestDeletionOfDevice(UUID deviceId, boolean forceDelete) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<Device> getDevicesForDeletion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Device updateDeviceGroup(UUID deviceId, UUID deviceGroupId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void moveDevicesToDeviceGroup(Set<UUID> deviceIds, DeviceGroup deviceGroup) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Device updateTags(UUID deviceId, Set<Tag> tags) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<ConnectionAddress> updateBackupConnectionAddresses(UUID deviceId, List<ConnectionAddress> connectionAddresses) {
        throw new UnsupportedOperationException();
    }
}
