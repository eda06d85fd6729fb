/*
 * Holds a device OS version as integer parts and compares versions part by part.
 */
package com.selleza.services.dto;

import com.selleza.storage.entities.Device;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * The numeric parts of a device's OS version: "21.7.3_1" is 21, 7, 3, 1.
 */
public class RichOsVersion {
    private static final Pattern NON_DIGITS = Pattern.compile("\\D+");

    private final int[] parts;

    private RichOsVersion(int[] parts) {
        this.parts = parts;
    }

    public static RichOsVersion apply(Device device) {
        // A null version becomes "null" and so yields no parts. The filter drops the empty piece
        // left before leading non-digits.
        return new RichOsVersion(NON_DIGITS.splitAsStream(String.valueOf(device.getOsVersion()))
                .filter(part -> !part.isEmpty())
                .mapToInt(Integer::parseInt)
                .toArray());
    }

    public boolean isBeforeOrEqual(RichOsVersion other) {
        // Compares lexicographically, with a shorter prefix ranking first: 21.7 comes before
        // 21.7.3, and 21.10 comes after 21.9.
        return Arrays.compare(parts, other.parts) <= 0;
    }
}
