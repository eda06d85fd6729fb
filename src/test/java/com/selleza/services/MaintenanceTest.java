/*
 * Runs one iteration of the maintenance service directly and checks what it deletes. Log entries
 * older than the keepLogsForDays setting are removed. Configs older than their device's
 * ConfigHistory days are removed, while a device without ConfigHistory keeps all its configs.
 * Configs are saved straight to the datastore.
 */
package com.selleza.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selleza.StandInTest;
import com.selleza.storage.entities.Config;
import com.selleza.storage.entities.ConfigHistory;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MessageCode;

import dev.morphia.query.experimental.filters.Filters;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MaintenanceTest extends StandInTest {

    private static Instant daysAgo(int days) {
        return Instant.now().minus(days, ChronoUnit.DAYS);
    }

    private static Config config(Device device, Instant createdAt) {
        var config = new Config(UUID.randomUUID(), device, createdAt, "<config/>", "1.0");
        datastore.save(config);
        return config;
    }

    private static Set<UUID> configIds(Device device) {
        return datastore.find(Config.class).filter(Filters.eq("device", device.getId())).iterator().toList()
                .stream().map(Config::getId).collect(Collectors.toSet());
    }

    @Test
    void oneIterationDeletesOldLogEntriesAndConfigs() throws Exception {
        // Entries one day inside and one day outside the limit; with a limit of 30 they are 29 and
        // 31 days old, and only the first survives.
        var keepLogsForDays = Integer.parseInt(settings.getProperty("keepLogsForDays"));
        var newEntry = new LogEntry(UUID.randomUUID(), daysAgo(keepLogsForDays - 1), MessageCode.SYSTEM_STARTED);
        datastore.save(List.of(new LogEntry(UUID.randomUUID(), daysAgo(keepLogsForDays + 1), MessageCode.SYSTEM_STARTED), newEntry));

        // A 7-day history removes the 8-day-old config and keeps the 6-day-old one.
        var withHistory = Device.builder().configHistory(new ConfigHistory(7)).build();
        var withoutHistory = Device.builder().build();
        datastore.save(List.of(withHistory, withoutHistory));
        config(withHistory, daysAgo(8));
        var kept = config(withHistory, daysAgo(6));
        // Without a ConfigHistory, even a 400-day-old config stays.
        var untouched = Set.of(config(withoutHistory, daysAgo(400)).getId(), config(withoutHistory, daysAgo(1)).getId());

        ((MaintenanceServiceImpl) injector.getInstance(MaintenanceService.class)).runOneIteration();

        // The whole LogEntry collection must hold just the newer entry.
        assertEquals(List.of(newEntry.getId()), datastore.find(LogEntry.class).iterator().toList()
                .stream().map(LogEntry::getId).collect(Collectors.toList()));
        assertEquals(Set.of(kept.getId()), configIds(withHistory));
        assertEquals(untouched, configIds(withoutHistory));
    }
}
