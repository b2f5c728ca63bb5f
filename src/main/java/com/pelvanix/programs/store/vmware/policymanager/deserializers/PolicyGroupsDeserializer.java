/*
 * Deserializes a policy Group whose expression and extended_expression fields hold mixed
 * expression types. Both fields are removed from the tree and the default deserializer builds the
 * rest of the group. Each list is then rebuilt by reading every element's resource_type and
 * parsing the element as the matching model class. NestedExpression elements recurse on their own
 * expressions array, so nesting of any depth is rebuilt.
 */
package com.pelvanix.programs.store.vmware.policymanager.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.nsx_policy.model.Condition;
import com.vmware.nsx_policy.model.ConjunctionOperator;
import com.vmware.nsx_policy.model.ExternalIDExpression;
import com.vmware.nsx_policy.model.Group;
import com.vmware.nsx_policy.model.IPAddressExpression;
import com.vmware.nsx_policy.model.IdentityGroupExpression;
import com.vmware.nsx_policy.model.MACAddressExpression;
import com.vmware.nsx_policy.model.NestedExpression;
import com.vmware.nsx_policy.model.PathExpression;
import com.vmware.vapi.bindings.Structure;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PolicyGroupsDeserializer extends AbstractPolicyManagerJsonDeserializer<Group> {

	private static final String EXPRESSION = "expression";
	private static final String EXTENDED_EXPRESSION = "extended_expression";
	/**
	 * Key of the child list inside a NestedExpression element.
	 */
	private static final String EXPRESSIONS = "expressions";

	protected PolicyGroupsDeserializer(Class<Group> entityClass, JsonDeserializer<?> defaultDeserializer) {
		super(entityClass, defaultDeserializer);
	}

	@Override
	public Group deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
		// Changes the parser's codec in place, so its naming strategy and unknown-property setting
		// persist on it.
		ObjectMapper mapper = getObjectMapper(jsonParser);
		ObjectNode object = mapper.readTree(jsonParser);

		JsonNode expressionNode = object.get(EXPRESSION);
		JsonNode extendedExpressionNode = object.get(EXTENDED_EXPRESSION);

		// Both lists are removed before re-parsing, so the default deserializer only builds the
		// plain fields.
		object.remove(EXPRESSION);
		object.remove(EXTENDED_EXPRESSION);

		JsonParser newParser = getJsonParser(object);

		Group group = (Group) getDefaultDeserializer().deserialize(newParser, deserializationContext);

		// A missing key yields an empty list, so both expression lists are non-null after
		// deserialization.
		List<Structure> expression = getExpressionNodes(expressionNode, deserializationContext);
		group.setExpression(expression);

		List<Structure> exExpression = getExpressionNodes(extendedExpressionNode, deserializationContext);
		group.setExtendedExpression(exExpression);

		return group;
	}

	/**
	 * Returns an empty list for a null node. Any other value must be a JSON array, or the
	 * ArrayNode assignment fails. Output order follows array order.
	 */
	private List<Structure> getExpressionNodes(JsonNode expressionNode, DeserializationContext deserializationContext) throws IOException {
		List<Structure> expressions = new ArrayList<>();
		if(expressionNode == null) {
			return expressions;
		}
		JsonParser expressionParser = getJsonParser(expressionNode);
		ObjectMapper om = getObjectMapper();

		ArrayNode expressionsArray = om.readTree(expressionParser);

		Iterator<JsonNode> it = expressionsArray.elements();
		while (it.hasNext()) {
			JsonNode node = it.next();
			JsonParser parser = getJsonParser(node);
			// Every element needs a resource_type field; a missing field fails with
			// NullPointerException before the switch.
			String resourceType = node.get("resource_type").textValue();
			switch (resourceType) {
				case "Condition":
					expressions.add(om.readValue(parser, Condition.class));
					break;
				case "ConjunctionOperator":
					expressions.add(om.readValue(parser, ConjunctionOperator.class));
					break;
				case "ExternalIDExpression":
					expressions.add(om.readValue(parser, ExternalIDExpression.class));
					break;
				case "MACAddressExpression":
					expressions.add(om.readValue(parser, MACAddressExpression.class));
					break;
				case "IPAddressExpression":
					expressions.add(om.readValue(parser, IPAddressExpression.class));
					break;
				case "PathExpression":
					expressions.add(om.readValue(parser, PathExpression.class));
					break;
				case "NestedExpression":
					// The element is re-read as a tree so expressions can be removed and handled
					// by recursion while the remaining fields fill the NestedExpression. For
					// example, a nested element holding [Condition, ConjunctionOperator,
					// Condition] gets those three structures, in order. If the key is absent,
					// remove returns null and the recursion returns an empty list.
					ObjectNode nestedNode = getObjectMapper().readTree(parser);
					JsonNode expressionsArraynode = nestedNode.remove(EXPRESSIONS);
					JsonParser newParser = getJsonParser(nestedNode);
					NestedExpression nestedExpression = om.readValue(newParser, NestedExpression.class);
					nestedExpression.setExpressions(getExpressionNodes(expressionsArraynode, deserializationContext));
					expressions.add(nestedExpression);
					break;
				case "IdentityGroupExpression":
					expressions.add(om.readValue(parser, IdentityGroupExpression.class));
					break;

				// One unrecognised resource_type aborts the whole group, not just that element.
				default:
					throw new RuntimeException("Unsupported type of expression");
			}
		}
		return expressions;
	}
}
