/*
 * Deletes every log entry whose createdAt is before the given instant in one multi-document
 * delete, then logs how many were removed.
 */
package com.selleza.services;

import com.selleza.storage.entities.LogEntry;

import dev.morphia.Datastore;
import dev.morphia.DeleteOptions;
import dev.morphia.query.experimental.filters.Filters;

import java.time.Instant;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogServiceImpl implements LogService {
    private static final Logger logger = LoggerFactory.getLogger(LogServiceImpl.class);

    private final Datastore datastore;

    @Inject
    public LogServiceImpl(Datastore datastore) {
        this.datastore = datastore;
    }

    @Override
    public void deleteOlderThanAutomatically(Instant deleteBefore) {
        // The filter is strict, so an entry created exactly at deleteBefore is kept. multi(true)
        // makes the delete cover every match instead of only the first one.
        var deleted = datastore.find(LogEntry.class)
                .filter(Filters.lt("createdAt", deleteBefore))
                .delete(new DeleteOptions().multi(true))
                .getDeletedCount();
        logger.info("Deleted {} log entries created before {}.", deleted, deleteBefore);
    }
}
