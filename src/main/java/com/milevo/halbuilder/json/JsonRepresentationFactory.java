/*
 * Builds HAL+JSON representations. Rendering uses halbuilder's JSON writer and parsing uses the
 * reader from this package, both registered on the default factory's setup.
 */
package com.milevo.halbuilder.json;

import com.theoryinpractise.halbuilder.DefaultRepresentationFactory;
import com.theoryinpractise.halbuilder.json.JsonRepresentationWriter;

/**
 * HAL+JSON representations, read by the project's own JsonRepresentationReader.
 */
public class JsonRepresentationFactory extends DefaultRepresentationFactory {
    public JsonRepresentationFactory() {
        withRenderer(HAL_JSON, JsonRepresentationWriter.class);
        withReader(HAL_JSON, JsonRepresentationReader.class);
    }
}
