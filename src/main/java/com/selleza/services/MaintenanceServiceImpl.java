/*
 * Runs housekeeping on a Guava fixed-rate schedule, first two hours after the service starts and
 * then every twelve hours. Each run deletes logs older than the configured number of days and then
 * has the device service delete old configs.
 */
package com.selleza.services;

import com.google.common.util.concurrent.AbstractScheduledService;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaintenanceServiceImpl extends AbstractScheduledService
        implements MaintenanceService {
    private static final Logger logger = LoggerFactory.getLogger(MaintenanceServiceImpl.class);

    private final LogService logService;

    private final int keepLogsForDays;

    private final DeviceService deviceService;

    @Inject
    public MaintenanceServiceImpl(
            LogService logService,
            DeviceService deviceService,
            @Named("keepLogsForDays") int keepLogsForDays
    ) {
        this.logService = logService;
        this.deviceService = deviceService;
        this.keepLogsForDays = keepLogsForDays;
    }

    @Override
    protected void runOneIteration() throws Exception {
        // A failed run is only logged, because a scheduled service that throws is never run again.
        try {
            // With keepLogsForDays 30, a run at noon removes logs older than noon thirty days
            // earlier; if this step throws, that run skips the config cleanup too.
            logService.deleteOlderThanAutomatically(Instant.now().minus(keepLogsForDays, ChronoUnit.DAYS));
            deviceService.deleteOldConfigs();
        } catch (RuntimeException e) {
            logger.error("Maintenance run failed.", e);
        }
    }

    @Override
    protected Scheduler scheduler() {
        return Scheduler.newFixedRateSchedule(2, 12, TimeUnit.HOURS);
    }
}
