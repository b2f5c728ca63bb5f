/*
 * Deserializes an IPSecVpnService with the bypass_rules array handled separately. The field is
 * taken out of the tree, the default deserializer builds the service from the remaining JSON, and
 * the saved array is parsed element by element into IPSecVpnRule objects. When the key is absent,
 * the service gets an empty rule list instead of null.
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
import com.vmware.nsx_policy.model.IPSecVpnRule;
import com.vmware.nsx_policy.model.IPSecVpnService;
import com.pelvanix.programs.store.vmware.nsx.utils.NSXCustomNameStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IPSecVpnServiceDeserializer extends AbstractPolicyManagerJsonDeserializer<IPSecVpnService> {

	private static final String BYPASS_RULES_KEY = "bypass_rules";

	protected IPSecVpnServiceDeserializer(JsonDeserializer<?> defaultDeserializer) {
		super(IPSecVpnService.class, defaultDeserializer);
	}

	@Override
	public IPSecVpnService deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
		// Mutates the shared codec, so these settings persist on it after this call returns.
		ObjectMapper mapper = (ObjectMapper) jsonParser.getCodec();
		mapper.setPropertyNamingStrategy(new NSXCustomNameStrategy());
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		// The input must be a JSON object for the ObjectNode assignment to succeed.
		ObjectNode object = mapper.readTree(jsonParser);

		JsonNode bypassRules = object.get(BYPASS_RULES_KEY);
		// Removal must happen before getJsonParser, so the default deserializer works only on the
		// remaining fields.
		object.remove(BYPASS_RULES_KEY);

		JsonParser newJp = getJsonParser(object);

		IPSecVpnService ipSecVpnService = (IPSecVpnService) getDefaultDeserializer().deserialize(newJp, deserializationContext);

		// Absence is tested with null, so a present but empty array still produces an empty list
		// through getIPSecVpnRulesFromJson.
		List<IPSecVpnRule> ipSecVpnRules = bypassRules != null ? getIPSecVpnRulesFromJson(bypassRules) : new ArrayList<>();
		ipSecVpnService.setBypassRules(ipSecVpnRules);

		return ipSecVpnService;

	}

	/**
	 * Each rule is turned back into text and read by a new mapper configured like the codec. The
	 * output list keeps the order of the JSON array.
	 */
	public List<IPSecVpnRule> getIPSecVpnRulesFromJson(JsonNode rulesNode) throws IOException {
		List<IPSecVpnRule> bypassRules = new ArrayList<>();
		ObjectMapper om = new ObjectMapper();
		om.setPropertyNamingStrategy(new NSXCustomNameStrategy());
		om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		Iterator<JsonNode> rulesIterator = rulesNode.iterator();
		while(rulesIterator.hasNext()) {
			JsonNode node = rulesIterator.next();
			IPSecVpnRule bypassRule = om.readValue(node.toString(), IPSecVpnRule.class);
			bypassRules.add(bypassRule);
		}
		return bypassRules;
	}

}
