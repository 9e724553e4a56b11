package fi.lanrovia.hbx.api.hal.transform;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import java.util.List;

/**
 * Turns the items of a HAL representation into objects.
 */
public interface ListTransform<T> {
    List<T> transform(ReadableRepresentation representation);
}
