/*
 * Deserializes an L3Vpn by removing its l3vpn_session object and letting the default deserializer
 * build the rest. It then builds the session separately as a PolicyBasedL3VpnSession. Inside the
 * session, the rules array is removed in turn, the remaining fields are read with a fresh mapper,
 * and each rule is parsed as an L3VpnRule before being set on the session.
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
import com.vmware.nsx_policy.model.L3Vpn;
import com.vmware.nsx_policy.model.L3VpnRule;
import com.vmware.nsx_policy.model.PolicyBasedL3VpnSession;
import com.pelvanix.programs.store.vmware.nsx.utils.NSXCustomNameStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PolicyIPSecVpnSessionDeserializer extends AbstractPolicyManagerJsonDeserializer<L3Vpn> {

	private static final String L3VPNESSION_KEY = "l3vpn_session";
	private static final String RULES_KEY = "rules";

	protected PolicyIPSecVpnSessionDeserializer(Class<L3Vpn> entityClass, JsonDeserializer<?> defaultDeserializer) {
		super(entityClass, defaultDeserializer);
	}

	@Override
	public L3Vpn deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
		// Mutates the parser's shared codec, so these settings stay on it afterwards.
		ObjectMapper mapper = getObjectMapper(jsonParser);
		ObjectNode object = mapper.readTree(jsonParser);

		JsonNode l3VpnSessionNode = object.get(L3VPNESSION_KEY);
		// Removed before re-parsing so the default deserializer never handles the session object.
		object.remove(L3VPNESSION_KEY);

		JsonParser newParser = getJsonParser(object);

		L3Vpn l3Vpn = (L3Vpn) getDefaultDeserializer().deserialize(newParser, deserializationContext);

		// l3vpn_session must be present: a missing key reaches getJsonParser as null and fails
		// there.
		PolicyBasedL3VpnSession session = getL3VpnSession(l3VpnSessionNode, deserializationContext);
		l3Vpn.setL3vpnSession(session);

		return l3Vpn;
	}

	private PolicyBasedL3VpnSession getL3VpnSession(JsonNode l3VpnSessionNode,
			DeserializationContext deserializationContext) throws IOException {
		JsonParser l3VpnSessionParser = getJsonParser(l3VpnSessionNode);
		ObjectMapper om = getObjectMapper();

		// The session value must be a JSON object for the ObjectNode assignment to succeed.
		ObjectNode l3VpnSessionObject = om.readTree(l3VpnSessionParser);
		JsonNode rulesNode = l3VpnSessionObject.get(RULES_KEY);
		l3VpnSessionObject.remove(RULES_KEY);

		// The session is read from the tree after rules were removed, so rule parsing is left
		// entirely to getL3VpnRulesFromJson.
		PolicyBasedL3VpnSession l3VpnSession = om.readValue(l3VpnSessionObject.toString(), PolicyBasedL3VpnSession.class);

		// When the rules key is absent, rules are left unset rather than set to an empty list,
		// unlike the bypass-rule deserializers.
		if(null != rulesNode){
			l3VpnSession.setRules(getL3VpnRulesFromJson(rulesNode));
		}

		return l3VpnSession;

	}


	/**
	 * Each array element is turned back into text and read by a new lenient mapper, keeping array
	 * order. An empty array gives an empty list.
	 */
	public List<L3VpnRule> getL3VpnRulesFromJson(JsonNode rulesNode) throws IOException {
		List<L3VpnRule> rules = new ArrayList<>();
		ObjectMapper om = new ObjectMapper();
		om.setPropertyNamingStrategy(new NSXCustomNameStrategy());
		om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		Iterator<JsonNode> rulesIterator = rulesNode.iterator();
		while(rulesIterator.hasNext()) {
			JsonNode node = rulesIterator.next();
			L3VpnRule rule = om.readValue(node.toString(), L3VpnRule.class);
			rules.add(rule);
		}
		return rules;
	}
}
