/*
 * Jackson deserializer for ComputeManager that wraps another one: it reads the incoming object
 * into a tree, drops the "credential" field, then hands a fresh parser over the remaining JSON to
 * the wrapped deserializer. resolve is forwarded so the wrapped deserializer is prepared before
 * use.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.ResolvableDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.nsx.model.ComputeManager;

import java.io.IOException;

/**
 * Deserialize the Compute manager by removing the credential information from the ComputeManager JSON
 */
public class CustomComputeManagerDeserializer extends StdDeserializer<ComputeManager> implements ResolvableDeserializer {

  /**
   * Wrapped deserializer that does all the field mapping.
   */
  private final JsonDeserializer<?> defaultDeserializer;

  public CustomComputeManagerDeserializer(JsonDeserializer<?> defaultDeserializer) {
    super(ComputeManager.class);
    this.defaultDeserializer = defaultDeserializer;
  }

  @Override
  public ComputeManager deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
    // The parser's codec must be an ObjectMapper for this cast.
    ObjectMapper mapper = (ObjectMapper) jp.getCodec();
    ObjectNode obj = mapper.readTree(jp);
    obj.remove("credential");
    JsonFactory factory = new JsonFactory();
    JsonParser newjp = factory.createParser(obj.toString());
    // The new parser starts before any token; advancing to the opening brace puts it where a bean
    // deserializer expects to begin.
    newjp.nextToken();
    ComputeManager cm = (ComputeManager) defaultDeserializer.deserialize(newjp, ctxt);
    return cm;
  }

  /**
   * The wrapped deserializer must itself be resolvable; Jackson resolves this wrapper, so the call
   * is passed on.
   */
  @Override
  public void resolve(DeserializationContext ctxt) throws JsonMappingException {
    ((ResolvableDeserializer) defaultDeserializer).resolve(ctxt);
  }
}
