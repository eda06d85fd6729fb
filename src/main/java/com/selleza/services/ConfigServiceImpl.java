/*
 * Reads, writes and deletes device configs through a Morphia datastore, and queues config check
 * and restore tasks through the device task service. getAll, getById, getByIds, search and
 * getAllLatestConfigs are narrowed to devices the current user may access; getLatestForDevice,
 * deleteCreatedBeforeForDevice and getConfigRestore are not. A shared map caches each device's
 * latest config as a RichConfig: getLatestRichConfigForDevice fills it on a miss, save replaces or
 * evicts the entry, and about every two hours entries for devices no longer stored are dropped. A
 * restore request passes a global switch, an access check, a per-device switch and an OS
 * compatibility check, and its record is saved whether it is rejected, queued or marked
 * unreachable.
 */
package com.selleza.services;

import com.selleza.exceptions.EntityNotFoundException;
import com.selleza.services.dto.ConfigRestoreCreateResponse;
import com.selleza.services.dto.ConfigsSearchDto;
import com.selleza.services.dto.RichConfig;
import com.selleza.services.dto.RichOsVersion;
import com.selleza.storage.entities.Config;
import com.selleza.storage.entities.ConfigRestore;
import com.selleza.storage.entities.ConfigRestoreRequest;
import com.selleza.storage.entities.Device;
import com.selleza.tasks.TaskFactory;
import com.google.common.collect.Streams;

import dev.morphia.Datastore;
import dev.morphia.DeleteOptions;
import dev.morphia.query.FindOptions;
import dev.morphia.query.Sort;
import dev.morphia.query.experimental.filters.Filters;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.collections.CollectionUtils;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ConfigServiceImpl implements ConfigService {
    private static final Logger logger = LoggerFactory.getLogger(ConfigServiceImpl.class);

    private final DeviceTaskService deviceTaskService;

    private final DeviceGroupService deviceGroupService;

    private final UserService userService;

    private final TaskFactory taskFactory;

    private final SettingsService settingsService;

    private final Datastore datastore;

    /**
     * Keyed by device id and shared by all callers of this singleton; entries leave only through
     * save's eviction or the periodic pruning.
     */
    private final ConcurrentHashMap<UUID, RichConfig> richConfigCache = new ConcurrentHashMap<>();

    /**
     * Deadline for the next pruning in clearCacheIfNeeded, moved two hours ahead each time pruning
     * runs.
     */
    private Instant nextCacheClearing = Instant.now().plus(2, ChronoUnit.HOURS);

    @Inject
    public ConfigServiceImpl(
            DeviceTaskService deviceTaskService,
            DeviceGroupService deviceGroupService,
            UserService userService,
            TaskFactory taskFactory,
            SettingsService settingsService,
            Datastore datastore
    ) {
        this.deviceTaskService = deviceTaskService;
        this.deviceGroupService = deviceGroupService;
        this.userService = userService;
        this.taskFactory = taskFactory;
        this.settingsService = settingsService;
        this.datastore = datastore;
    }

    @Override
    public List<Config> getAll() {
        var query = datastore.find(Config.class);
        // Narrows the query to configs whose device field is one of the current user's accessible
        // devices.
        deviceGroupService.addFilterToQueryToLimitDevicesOfCurrentUser(query, "device");
        return query.iterator().toList();
    }

    @Override
    public Config getById(UUID id) {
        var query = datastore.find(Config.class);
        deviceGroupService.addFilterToQueryToLimitDevicesOfCurrentUser(query, "device");
        // Returns null when the id is unknown or its device is outside the user's access.
        return query.filter(Filters.eq("id", id)).first();
    }

    @Override
    public List<Config> getByIds(List<UUID> ids) {
        var query = datastore.find(Config.class);
        deviceGroupService.addFilterToQueryToLimitDevicesOfCurrentUser(query, "device");
        // An empty ids list matches nothing, so the result is an empty list.
        return query.filter(Filters.in("id", ids))
                .iterator()
                .toList();
    }

    @Override
    public boolean requestConfigCheckForDevice(UUID deviceId) {
        return deviceTaskService.putTaskIfNotAlreadyQueued(
                taskFactory.createUpdateConfigTask(deviceId)
        );
    }

    @Override
    public List<Config> search(ConfigsSearchDto dto) {
        var query = datastore.find(Config.class);
        // A null or empty device id list adds no device filter, so every config the user may
        // access is returned.
        if (CollectionUtils.isNotEmpty(dto.getDeviceIds())) {
            query = query.filter(Filters.in("device", dto.getDeviceIds()));
        }
        // The access filter is added after the explicit device filter, so requested ids outside
        // the user's access still yield nothing.
        deviceGroupService.addFilterToQueryToLimitDevicesOfCurrentUser(query, "device");
        return query.iterator().toList();
    }

    @Override
    public Config getLatestForDevice(UUID deviceId) {
        // Sorting createdAt descending and taking the first document gives the newest config; null
        // when the device has none.
        return datastore.find(Config.class)
                .filter(Filters.eq("device", deviceId))
                .first(new FindOptions().sort(Sort.descending("createdAt")));
    }

    @Override
    public RichConfig getLatestRichConfigForDevice(UUID deviceId) {
        // The entry is read before pruning, so an entry removed by this call's pruning is still
        // returned this once.
        var cachedRichConfig = richConfigCache.get(deviceId);
        clearCacheIfNeeded();
        // On a miss the newest config is loaded, converted and cached; a device with no configs
        // throws and nothing is cached.
        if (noCacheEntry(cachedRichConfig)) {
            var latestConfig = getLatestForDevice(deviceId);
            if (latestConfig == null) {
                throw new EntityNotFoundException("No such device");
            }
            var newConfig = RichConfig.apply(latestConfig);
            richConfigCache.put(deviceId, newConfig);
            cachedRichConfig = newConfig;
        }
        return cachedRichConfig;
    }

    @Override
    public void save(Config config) {
        // The datastore write comes first, so if it throws the cache is left as it was.
        datastore.save(config);

        try {
            // The saved config replaces the device's cached entry without comparing its createdAt
            // to other stored configs.
            var newConfig = RichConfig.apply(config);
            richConfigCache.put(config.getDevice().getId(), newConfig);
        } catch (Exception e) {
            logger.error("Unable to parse config for cache.", e);
            // A config RichConfig.apply cannot convert is still stored; dropping the entry makes
            // the next read rebuild it from the database.
            richConfigCache.remove(config.getDevice().getId());
        }
    }

    @Override
    public Stream<Document> getAllLatestConfigs() {
        var allowedDevices = deviceGroupService.getAllDevicesCurrentUserIsLimitedTo();

        var pipeline = new ArrayList<Document>();
        // Users who can access all devices get no $match stage, so every device's configs are
        // aggregated.
        if (!allowedDevices.canAccessAll()) {
            Set<UUID> allowedDeviceIds = new HashSet<>(allowedDevices.getIds());
            pipeline.add(new Document("$match",
                    new Document("device", new Document("$in", allowedDeviceIds))));
        }

        // Sorting newest first and then grouping by device with $first keeps one document per
        // device, its newest config; $replaceRoot then lifts that document back to the top level.
        pipeline.add(Document.parse("{$sort: { 'createdAt': -1}}"));
        pipeline.add(Document.parse("{$group: {_id: '$device',  first: {$first: '$$ROOT'}}}"));
        pipeline.add(Document.parse("{$replaceRoot: {newRoot: '$first'}}"));
        // Joins the devices collection on the config's device id, putting the match into a device
        // array.
        pipeline.add(Document.parse(String.format(
                "{$lookup: {from: '%s', localField: '%s', foreignField: '_id', as: 'device'}}", "devices", "device")));
        // Turns the one-element array into an embedded device and drops configs whose device no
        // longer exists.
        pipeline.add(Document.parse("{$unwind: '$device'}"));
        // The config's _id is kept too, since $project includes _id unless it is excluded.
        pipeline.add(Document.parse(
                "{$project: {content: 1, createdAt: 1, device:{connectionAddress: 1, _id:1, hostname: 1, domain: 1}}}"));

        var collection = datastore.getDatabase().getCollection("configs");
        var aggregate = collection.aggregate(pipeline);
        // Lets the server spill the sort and group stages to disk when they exceed its memory
        // limit.
        aggregate.allowDiskUse(true);
        return StreamSupport.stream(aggregate.spliterator(), false);
    }

    @Override
    public long deleteCreatedBeforeForDevice(Instant deleteBefore, UUID deviceId) {
        // multi(true) deletes every matching config; one with createdAt equal to deleteBefore is
        // kept because the comparison is strictly less than.
        return datastore.find(Config.class)
                .filter(Filters.eq("device", deviceId))
                .filter(Filters.lt("createdAt", deleteBefore))
                .delete(new DeleteOptions().multi(true))
                .getDeletedCount();
    }

    @Override
    public ConfigRestoreCreateResponse requestConfigRestoreOnDevice(UUID configId, UUID deviceId) {
        // When restores are disabled globally the response has both fields null, no checks run and
        // nothing is saved.
        var restoresDisabled = settingsService.getLatest().getDisabled().isConfigRestores();
        if (restoresDisabled) {
            logger.info("Config restore skipped because it's disabled globally. Device: {}.", deviceId);
            return new ConfigRestoreCreateResponse(null, null);
        }

        var deviceQuery = datastore.find(Device.class);
        // The device query is narrowed on its id field, so a device outside the user's access is
        // reported as not found.
        deviceGroupService.addFilterToQueryToLimitDevicesOfCurrentUser(deviceQuery, "id");
        var device = deviceQuery
                .filter(Filters.eq("id", deviceId))
                .first();
        if (device == null) {
            throw new EntityNotFoundException("No such device");
        }

        // getById is access-narrowed as well; the chosen config may come from a device other than
        // deviceId.
        var config = getById(configId);
        if (config == null) {
            throw new EntityNotFoundException("No such config");
        }

        var request = new ConfigRestoreRequest(userService.getCurrentUser());
        // The device's newest config id goes into the restore record next to the chosen config.
        var currentConfig = getLatestForDevice(deviceId);
        if (currentConfig == null) {
            throw new EntityNotFoundException("No config for this device");
        }
        var currentConfigId = currentConfig.getId();
        var restore = new ConfigRestore(request, device, config, currentConfigId);

        // A device with no Disabled settings allows restores.
        var disabledForThisDevice = device.getDisabled() != null && device.getDisabled().isConfigRestores();
        if (disabledForThisDevice) {
            logger.info("Config restore rejected because it's disabled for this device. Device: {}.", deviceId);
            restore.markRejectedWithOutput("Config restores are disabled for this device.\n");
        } else if (areConfigsIncompatible(device, config.getDevice())) {
            logger.info("Config restore rejected because config on the device and config to be restored are incompatible. Device version: {}, Config version: {}.", restore.getConfigVersionBeforeRestore(), restore.getConfigVersionAfterRestore());
            restore.markRejectedWithOutput(String.format("Config on the device and config to be restored are incompatible.\nDevice version: %s, Config version: %s.\n", restore.getConfigVersionBeforeRestore(), restore.getConfigVersionAfterRestore()));
        } else {
            var success = deviceTaskService.putTaskIfNotAlreadyQueued(
                    taskFactory.createRestoreConfigTask(restore)
            );
            if (!success) {
                restore.markFinishedWithStatus(ConfigRestore.ConfigRestoreStatus.DEVICE_NOT_REACHABLE);
            }
        }

        // Reached in every rejected, queued or unreachable case, so getConfigRestore can later
        // read the outcome.
        datastore.save(request);
        datastore.save(restore);

        return new ConfigRestoreCreateResponse(request.getId(), restore);
    }

    private boolean areConfigsIncompatible(Device restoreTo, Device restoreFrom) {
        // A different OS on either side makes the configs incompatible without looking at
        // versions.
        if (!restoreTo.getOs().equals(restoreFrom.getOs())) {
            return true;
        }

        var restoreToVersion = RichOsVersion.apply(restoreTo);
        var restoreFromVersion = RichOsVersion.apply(restoreFrom);
        // Compatible only when the source version is before or equal to the target's: a config
        // from a device on a later version than the target is rejected, one from the same or an
        // earlier version is accepted.
        return !restoreFromVersion.isBeforeOrEqual(restoreToVersion);
    }

    @Override
    public ConfigRestore getConfigRestore(UUID restoreId) {
        // Not narrowed to the current user's devices; null for an unknown id.
        return datastore.find(ConfigRestore.class)
                .filter(Filters.eq("id", restoreId))
                .first();
    }

    public boolean noCacheEntry(RichConfig cachedRichConfig) {
        return cachedRichConfig == null;
    }

    /**
     * Slowly clears cached richConfigs of devices which are no longer in the database.
     * We don't treat this cache as LRU, so devices won't be removed from the cache after N-accesses
     * but they will be deleted when device gets deleted.
     */
    private void clearCacheIfNeeded() {
        // The deadline is moved forward before the device query, so pruning runs at most once per
        // two-hour window even if the query is slow.
        if (nextCacheClearing.isBefore(Instant.now())) {
            nextCacheClearing = Instant.now().plus(2, ChronoUnit.HOURS);
            // Loads only device ids, then keeps just the cache keys found among them; removing
            // from keySet removes the map entries.
            var allDeviceKeys = Streams.stream(datastore.find(Device.class).iterator(new FindOptions().projection().include("id")))
                    .map(Device::getId)
                    .collect(Collectors.toSet());
            richConfigCache.keySet().retainAll(allDeviceKeys);
        }
    }
}
