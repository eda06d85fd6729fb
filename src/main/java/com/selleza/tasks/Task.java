package com.selleza.tasks;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Work on a device; two tasks are equal when they are of the same kind for the same subject: the device, or the
 * restore for a restore task.
 */
@AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString(onlyExplicitlyIncluded = true)
public class Task implements Runnable {
    public enum Kind { UPDATE_CONFIG, RESTORE_CONFIG }

    @EqualsAndHashCode.Include @ToString.Include
    private final Kind kind;
    @EqualsAndHashCode.Include @ToString.Include
    private final UUID subjectId;
    private final Runnable work;

    @Override
    public void run() {
        work.run();
    }
}
