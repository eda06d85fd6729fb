/*
 * Read-only pair of an id and a full name.
 */
package com.selleza.storage.entities;

import java.util.UUID;

public interface UserLabel {
    UUID getId();

    String getFullName();
}
