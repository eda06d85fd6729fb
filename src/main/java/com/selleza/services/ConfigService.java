/*
 * Declares the operations on stored device configurations: user-scoped lookups and searches,
 * saving, deleting a device's older configs, queuing a config check or a restore on a device, and
 * reading back restore records. ConfigServiceImpl in this document implements it with a Morphia
 * datastore and a per-device RichConfig cache.
 */
package com.selleza.services;

import com.selleza.services.dto.ConfigRestoreCreateResponse;
import com.selleza.services.dto.ConfigsSearchDto;
import com.selleza.services.dto.RichConfig;
import com.selleza.storage.entities.Config;
import com.selleza.storage.entities.ConfigRestore;

import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.bson.Document;

public interface ConfigService {
    List<Config> search(ConfigsSearchDto filters);

    List<Config> getAll();

    Config getById(UUID id);

    List<Config> getByIds(List<UUID> ids);

    boolean requestConfigCheckForDevice(UUID deviceId);

    Config getLatestForDevice(UUID deviceId);

    /**
     * Returns latest config of the device converted to RichConfig.
     */
    RichConfig getLatestRichConfigForDevice(UUID deviceId);

    void save(Config config);

    // Returns latest configs with linked device
    Stream<Document> getAllLatestConfigs();

    /**
     * In ConfigServiceImpl the count covers only that device's configs created strictly before
     * deleteBefore.
     */
    long deleteCreatedBeforeForDevice(Instant deleteBefore, UUID deviceId);

    ConfigRestoreCreateResponse requestConfigRestoreOnDevice(UUID configId, UUID deviceId);

    ConfigRestore getConfigRestore(UUID restoreId);
}
