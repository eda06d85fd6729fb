/*
 * Declares the device management operations: creating devices, optionally with a remote
 * configuration, name and description, reading them singly, in batches or all at once, and
 * updating single aspects such as location, intervals, disabled features, config history, SSH
 * settings, group, tags and backup connection addresses. It also manages each device's notes and
 * contacts, direct deletion, deletion requests and the list of devices awaiting deletion. Several
 * methods return collections of device ids for the periodic config, updates, RRD, status and
 * performance checks. deleteOldConfigs is the pruning step that MaintenanceServiceImpl calls on
 * every scheduled run.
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

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface DeviceService {
    Device create(DeviceCreateDto dto);

    Device create(DeviceCreateDto dto, RemoteConfiguration remoteConfiguration, String name, String description);

    List<Device> getAll();

    Device getById(UUID id);

    List<Device> getByIds(List<UUID> ids);

    /**
     * These five return ids rather than Device entities, one collection per kind of periodic
     * check.
     */
    Collection<UUID> getDevicesWhichNeedConfigCheck();

    Collection<UUID> getDevicesWhichNeedUpdatesCheck();

    Collection<UUID> getDevicesWhichNeedRrdUpdate();

    Collection<UUID> getDevicesWhichNeedStatusCheck();

    Collection<UUID> getDevicesWhichNeedPerformanceCheck();

    Device fullUpdate(DeviceUpdateDto dto);

    boolean anyDeviceWithoutSshConfigExists();

    /**
     * Each of these single-aspect updates takes the device id and returns the updated Device.
     */
    Device updateLocation(UUID id, Address address);

    Device updateIntervals(UUID deviceId, Intervals intervals);

    Device updateDisabled(UUID deviceId, Disabled disabled);

    Device updateConfigHistory(UUID deviceId, ConfigHistory configHistory);

    Device updateSshConfig(UUID deviceId, SshConfig sshConfig);

    List<Note> getNotesForDevice(UUID deviceId);

    Note createNote(UUID deviceId, NoteCreateRequest noteCreateRequest);

    List<Contact> getContactsDevice(UUID deviceId);

    Contact createContact(UUID deviceId, ContactCreateRequest contactCreateRequest);

    void deleteNote(UUID deviceId, UUID noteId);

    void deleteContact(UUID deviceId, UUID contactId);

    Contact updateContact(UUID deviceId, UUID contactId, ContactCreateRequest contactCreateRequest);

    /**
     * Returns a Latest entity, not the Config that ConfigService.getLatestForDevice returns.
     */
    Latest getLatestForDevice(UUID deviceId);

    /**
     * forceDelete is taken by both direct deletion and the deletion request.
     */
    void delete(UUID deviceId, boolean forceDelete);

    boolean requestDeletionOfDevice(UUID deviceId, boolean forceDelete);

    Collection<Device> getDevicesForDeletion();

    Device updateDeviceGroup(UUID deviceId, UUID deviceGroupId);

    /**
     * Moves a whole set of devices in one call and returns nothing, unlike updateDeviceGroup for
     * one device.
     */
    void moveDevicesToDeviceGroup(Set<UUID> deviceIds, DeviceGroup deviceGroup);

    Device updateTags(UUID deviceId, Set<Tag> tags);

    /**
     * Returns the address list rather than the Device.
     */
    List<ConnectionAddress> updateBackupConnectionAddresses(UUID deviceId, List<ConnectionAddress> connectionAddresses);

    /**
     * Called after log cleanup in each MaintenanceServiceImpl run, inside the same try block.
     */
    void deleteOldConfigs();
}
