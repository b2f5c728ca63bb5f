/*
 * Base for Jackson deserializers that wrap the default bean deserializer for an NSX model type.
 * Subclasses read the input as a tree, remove the fields the default deserializer cannot build,
 * and re-parse the rest through getJsonParser into the default deserializer. They then fill the
 * removed fields themselves. resolve forwards to the wrapped deserializer so it is resolved before
 * use.
 */
package com.pelvanix.programs.store.vmware.policymanager.deserializers;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.ResolvableDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.pelvanix.programs.store.vmware.nsx.utils.NSXCustomNameStrategy;

import java.io.IOException;

public abstract class AbstractPolicyManagerJsonDeserializer<T> extends StdDeserializer<T> implements ResolvableDeserializer {

	private JsonDeserializer<?> defaultDeserializer;

	protected AbstractPolicyManagerJsonDeserializer(Class<T> entityClass, JsonDeserializer<?> defaultDeserializer) {
		super(entityClass);
		this.defaultDeserializer = defaultDeserializer;
	}

	@Override
	public abstract T deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException;

	/**
	 * The wrapped deserializer must implement ResolvableDeserializer, or this cast throws
	 * ClassCastException.
	 */
	@Override
	public void resolve(DeserializationContext deserializationContext) throws JsonMappingException {
		((ResolvableDeserializer) defaultDeserializer).resolve(deserializationContext);
	}

	/**
	 * Serializes the node to text and opens a fresh parser on it. The parser is advanced to the
	 * first token because deserializers expect to start on the opening token, not before it.
	 */
	protected JsonParser getJsonParser(JsonNode object) throws IOException {
		JsonFactory jf = new JsonFactory();
		JsonParser parser = jf.createParser(object.toString());
		parser.nextToken();
		return parser;
	}

	/**
	 * Changes the parser's own codec in place, so the naming strategy and the lenient
	 * unknown-property setting stay on that mapper for every later use. The codec must be an
	 * ObjectMapper.
	 */
	protected ObjectMapper getObjectMapper(JsonParser jsonParser) {
		ObjectMapper om = (ObjectMapper) jsonParser.getCodec();
		om.setPropertyNamingStrategy(new NSXCustomNameStrategy());
		om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return om;
	}

	/**
	 * Builds a new mapper with the same settings, so no shared mapper state is changed.
	 */
	protected ObjectMapper getObjectMapper() {
		ObjectMapper om = new ObjectMapper();
		om.setPropertyNamingStrategy(new NSXCustomNameStrategy());
		om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return om;
	}

	protected JsonDeserializer<?> getDefaultDeserializer() {
		return defaultDeserializer;
	}
}
