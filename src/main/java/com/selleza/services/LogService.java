/*
 * Declares deletion of stored log entries older than a given instant.
 */
package com.selleza.services;

import java.time.Instant;

public interface LogService {
    void deleteOlderThanAutomatically(Instant deleteBefore);
}
