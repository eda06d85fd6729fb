package com.selleza.services;

import com.selleza.tasks.Task;

public interface DeviceTaskService {
    /**
     * Queues the task unless an equal one is queued or running; tells whether it was queued.
     */
    boolean putTaskIfNotAlreadyQueued(Task task);
}
