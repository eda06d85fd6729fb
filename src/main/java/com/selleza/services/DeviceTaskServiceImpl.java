/*
 * Runs device tasks on a four-thread scheduled pool. Each task starts START_DELAY_MS after it is
 * accepted, and a task equal to one still waiting or running is turned away. The shared set holds
 * a task from its add until its run ends.
 */
package com.selleza.services;

import com.selleza.tasks.Task;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceTaskServiceImpl implements DeviceTaskService {
    private static final Logger logger = LoggerFactory.getLogger(DeviceTaskServiceImpl.class);

    /**
     * Callers store what a task works on right after queuing it, so a task starts a little later.
     */
    private static final long START_DELAY_MS = 500;

    private final Set<Task> queuedOrRunning = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);

    @Override
    public boolean putTaskIfNotAlreadyQueued(Task task) {
        if (!queuedOrRunning.add(task)) {
            logger.debug("Task {} is already queued.", task);
            return false;
        }
        executor.schedule(() -> {
            try {
                task.run();
            } catch (Exception e) {
                logger.error("Task {} failed.", task, e);
            } finally {
                // Removing the task in finally frees its slot even when the task throws, so an
                // equal task can be queued again.
                queuedOrRunning.remove(task);
            }
        }, START_DELAY_MS, TimeUnit.MILLISECONDS);
        return true;
    }
}
