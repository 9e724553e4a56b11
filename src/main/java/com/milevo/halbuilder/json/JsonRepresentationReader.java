/*
 * Turns HAL JSON into a ContentBasedRepresentation. read loads the whole reader into a string,
 * parses it into a Jackson tree and hands it to toRepresentation. toRepresentation runs four
 * passes: namespaces from _links.curies, links from the other _links entries, properties from the
 * non-reserved top-level fields, and embedded resources parsed recursively under _embedded. read
 * wraps any exception in RepresentationException.
 */
package com.milevo.halbuilder.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.CharStreams;
import com.theoryinpractise.halbuilder.AbstractRepresentationFactory;
import com.theoryinpractise.halbuilder.api.ContentRepresentation;
import com.theoryinpractise.halbuilder.api.RepresentationException;
import com.theoryinpractise.halbuilder.api.RepresentationReader;
import com.theoryinpractise.halbuilder.impl.api.Support;
import com.theoryinpractise.halbuilder.impl.representations.ContentBasedRepresentation;
import com.theoryinpractise.halbuilder.impl.representations.MutableRepresentation;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JsonRepresentationReader implements RepresentationReader {

  /**
   * This factory is also passed to every embedded representation built by the recursion.
   */
  public final AbstractRepresentationFactory representationFactory;
  public final ObjectMapper objectMapper;

  public JsonRepresentationReader(AbstractRepresentationFactory representationFactory) {
    this(representationFactory, new ObjectMapper());
  }

  public JsonRepresentationReader(AbstractRepresentationFactory representationFactory, ObjectMapper objectMapper) {
    this.representationFactory = representationFactory;
    this.objectMapper = objectMapper;
  }

  /**
   * Returns null only when the field is absent. A JSON null field yields Jackson's text "null".
   */
  public String getTextField(JsonNode json, String name) {
    JsonNode jsonName = json.get(name);
    return jsonName != null ? jsonName.asText() : null;
  }

  @Override
  public ContentRepresentation read(Reader reader) {
    try {
      String rawRepresentation = CharStreams.toString(reader);
      JsonNode json = objectMapper.readValue(new StringReader(rawRepresentation), JsonNode.class);
      return toRepresentation(json);
    } catch (Exception e) {
      throw new RepresentationException(e);
    }
  }

  public final ContentRepresentation toRepresentation(JsonNode json) throws IOException {
    // The stored content is the tree serialised again, not the original characters, so whitespace
    // and formatting may differ.
    ContentBasedRepresentation representation = new ContentBasedRepresentation(representationFactory, json.toString());

    if (json.has("_links")) {

      JsonNode namespaces = json.get("_links");
      // Curies may be an array of name/href objects or a single object. A missing name or href
      // makes get return null, which throws on asText.
      if (namespaces.has("curies")) {
        namespaces = namespaces.get("curies");
        if (namespaces.isArray()) {
          for (Iterator<JsonNode> i = namespaces.elements(); i.hasNext(); ) {
            JsonNode curie = i.next();
            representation.withNamespace(curie.get("name").asText(), curie.get("href").asText());
          }
        } else {
          representation.withNamespace(namespaces.get("name").asText(), namespaces.get("href").asText());
        }
      }
    }

    if (json.has("_links")) {
      Iterator<Map.Entry<String, JsonNode>> linkFields = json.get("_links").fields();
      while (linkFields.hasNext()) {
        Map.Entry<String, JsonNode> field = linkFields.next();
        // Curies were already read as namespaces in the first pass, so they are not turned into
        // links.
        if (!"curies".equals(field.getKey())) {
          // An array under one relation gives one link per element, all under the same relation
          // key.
          if (field.getValue().isArray()) {
            Iterator<JsonNode> links = field.getValue().elements();
            while (links.hasNext()) {
              addLink(representation, field, links.next());
            }
          } else {
            addLink(representation, field, field.getValue());
          }
        }
      }

    }

    Iterator<String> propertyNames = json.fieldNames();
    while (propertyNames.hasNext()) {
      String propertyName = propertyNames.next();
      // Names in the reserved set are left to the link and embedded passes and are not stored as
      // properties.
      if (!Support.RESERVED_JSON_PROPERTIES.contains(propertyName)) {
        JsonNode propertyNode = json.get(propertyName);
        if (propertyNode.isArray()) {
          List<Object> objects = new ArrayList<Object>(propertyNode.size());
          for (JsonNode arrayValue : propertyNode) {
            // Scalar elements become strings, so [1, true] is stored as ["1", "true"]. Object
            // elements are re-parsed into immutable maps and array elements into immutable lists.
            if(!arrayValue.isContainerNode()){
              objects.add(arrayValue.asText());
            }
            else{
              objects.add(arrayValue.isArray()
                  ? Collections.unmodifiableList(objectMapper.readValue(arrayValue.toString(), List.class))
                  : Collections.unmodifiableMap(objectMapper.readValue(arrayValue.toString(), Map.class)));
            }
          }
          representation.withProperty(propertyName, objects);
        } else {
          // A JSON null stays null and an object becomes an unmodifiable map. Any other scalar
          // becomes text, so 42 is stored as "42" and true as "true".
          representation.withProperty(propertyName,
              propertyNode.isNull()
                  ? null
                  : propertyNode.isContainerNode()
                  ? Collections.unmodifiableMap(objectMapper.readValue(propertyNode.toString(), Map.class))
                  : propertyNode.asText());
        }
      }
    }

    // Each embedded value, or each element of an embedded array, goes through toRepresentation
    // again with all the same rules. It is added under the field's key.
    if (json.has("_embedded")) {
      Iterator<Map.Entry<String, JsonNode>> embeddedFields = json.get("_embedded").fields();
      while (embeddedFields.hasNext()) {
        Map.Entry<String, JsonNode> field = embeddedFields.next();
        if (field.getValue().isArray()) {
          Iterator<JsonNode> embeds = field.getValue().elements();
          while (embeds.hasNext()) {
            representation.withRepresentation(field.getKey(), toRepresentation(embeds.next()));
          }
        } else {
          representation.withRepresentation(field.getKey(), toRepresentation(field.getValue()));
        }
      }
    }

    return representation;
  }

  /**
   * href is required and throws if absent. name, title, hreflang and profile become null when
   * missing.
   */
  public final void addLink(MutableRepresentation representation, Map.Entry<String, JsonNode> field, JsonNode linkNode) {
    representation.withLink(
        field.getKey(),
        linkNode.get("href").asText(),
        getTextField(linkNode, "name"),
        getTextField(linkNode, "title"),
        getTextField(linkNode, "hreflang"),
        getTextField(linkNode, "profile")
    );
  }

}
