package com.selleza.services;

import com.selleza.storage.entities.Settings;

public interface SettingsService {
    /**
     * The newest settings; with none stored, settings with nothing disabled.
     */
    Settings getLatest();
}
