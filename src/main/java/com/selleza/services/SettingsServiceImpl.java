/*
 * Reads the stored Settings with the newest createdAt, or returns a fresh default instance when
 * none is stored.
 */
package com.selleza.services;

import com.selleza.storage.entities.Settings;

import dev.morphia.Datastore;
import dev.morphia.query.FindOptions;
import dev.morphia.query.Sort;

import java.util.Objects;

import javax.inject.Inject;

public class SettingsServiceImpl implements SettingsService {
    private final Datastore datastore;

    @Inject
    public SettingsServiceImpl(Datastore datastore) {
        this.datastore = datastore;
    }

    @Override
    public Settings getLatest() {
        var latest = datastore.find(Settings.class).first(new FindOptions().sort(Sort.descending("createdAt")));
        // Settings::new is called only when nothing is found, and that fresh object is not saved.
        return Objects.requireNonNullElseGet(latest, Settings::new);
    }
}
