/*
 * Deserializes an L3VpnContext in two parts. The bypass_rules field is removed from the tree, the
 * default deserializer builds the rest, and each bypass rule is then parsed on its own into an
 * L3VpnRule. The resulting list is set on the context. A missing key yields an empty list.
 */
package com.pelvanix.programs.store.vmware.policymanager.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.nsx_policy.model.L3VpnContext;
import com.vmware.nsx_policy.model.L3VpnRule;
import com.pelvanix.programs.store.vmware.nsx.utils.NSXCustomNameStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CustomL3VpnContextDeserializer extends AbstractPolicyManagerJsonDeserializer<L3VpnContext> {

	private static final String BYPASS_RULES_KEY = "bypass_rules";

	protected CustomL3VpnContextDeserializer(JsonDeserializer<?> defaultDeserializer) {
		super(L3VpnContext.class, defaultDeserializer);
	}

	@Override
	public L3VpnContext deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
		// Configures the shared codec in place, the same way getObjectMapper(jsonParser) does.
		ObjectMapper mapper = (ObjectMapper) jsonParser.getCodec();
		mapper.setPropertyNamingStrategy(new NSXCustomNameStrategy());
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		// The input must be a JSON object, since readTree's result is assigned to an ObjectNode.
		ObjectNode object = mapper.readTree(jsonParser);

		JsonNode bypassRules = object.get(BYPASS_RULES_KEY);
		// The field is removed before re-parsing, so the default deserializer never sees
		// bypass_rules.
		object.remove(BYPASS_RULES_KEY);

		JsonParser newJp = getJsonParser(object);

		L3VpnContext l3VpnContext = (L3VpnContext) getDefaultDeserializer().deserialize(newJp, deserializationContext);

		// An absent key gives an empty list rather than null. An explicit JSON null arrives as a
		// node with no elements and also gives an empty list.
		List<L3VpnRule> l3VpnBypassRules = bypassRules != null ? getL3VpnRulesFromJson(bypassRules) : new ArrayList<>();
		l3VpnContext.setBypassRules(l3VpnBypassRules);

		return l3VpnContext;

	}

	/**
	 * Re-serializes each element and reads it with a fresh mapper, keeping the input order.
	 * Unknown properties inside a rule are ignored rather than causing a failure.
	 */
	public List<L3VpnRule> getL3VpnRulesFromJson(JsonNode rulesNode) throws IOException {
		List<L3VpnRule> bypassRules = new ArrayList<>();
		ObjectMapper om = new ObjectMapper();
		om.setPropertyNamingStrategy(new NSXCustomNameStrategy());
		om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		Iterator<JsonNode> rulesIterator = rulesNode.iterator();
		while(rulesIterator.hasNext()) {
			JsonNode node = rulesIterator.next();
			L3VpnRule bypassRule = om.readValue(node.toString(), L3VpnRule.class);
			bypassRules.add(bypassRule);
		}
		return bypassRules;
	}
}
