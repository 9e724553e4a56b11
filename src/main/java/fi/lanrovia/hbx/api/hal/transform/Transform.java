package fi.lanrovia.hbx.api.hal.transform;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

/**
 * Turns a HAL representation into an object.
 */
public interface Transform<T> {
    Transform<ReadableRepresentation> TRANSFORM_NOOP = representation -> representation;

    T transform(ReadableRepresentation representation);
}
