/*
 * Writes a Duration to BSON as a 64-bit count of whole milliseconds and reads it back the same
 * way.
 */
package com.selleza.storage;

import java.time.Duration;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

/**
 * Stores a Duration as its milliseconds.
 */
public class DurationCodec implements Codec<Duration> {
    @Override
    public void encode(BsonWriter writer, Duration value, EncoderContext encoderContext) {
        // toMillis drops any sub-millisecond part, so 1.5 ms is stored as 1 and read back as 1 ms.
        writer.writeInt64(value.toMillis());
    }

    @Override
    public Duration decode(BsonReader reader, DecoderContext decoderContext) {
        return Duration.ofMillis(reader.readInt64());
    }

    @Override
    public Class<Duration> getEncoderClass() {
        return Duration.class;
    }
}
