/*
 * Decodes VRF routing content, which is Base64 text of a gzip-compressed LogicalRouter protobuf,
 * and appends one Route model per generic route to the caller's list, except Local and Multicast
 * routes. Decoding, decompression or parse failures are logged and nothing is appended, since they
 * occur before the loop. A route whose conversion throws is logged and skipped while the rest are
 * still added.
 */
package com.pelvanix.programs.store.juniper.exswitch.mapper;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.common.utils.GzipCompressionUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.genericdevice.LogicalRouter;
import com.pelvanix.model.juniper.utils.JuniperInterfaceMapperHelper;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractRoutingVrfMapper;
import com.pelvanix.storage.session.ISession;

import java.io.IOException;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class RoutingVrfMapper extends AbstractRoutingVrfMapper {
	
	public RoutingVrfMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
			ListeningExecutorService executor, List<SelfDescribingMessageDO> sdms) {
		super(coreObj, session, customerId, executor, sdms);
	}

	@Override
	protected void processContent(String content, List<Route> routes) {
		logger.info("Processing Vrf Routes {}", (null == coreObj ? "null" : coreObj.getObjectGuid()));
		// Protocol names are matched exactly and case-sensitively against the generic route type.
		List<String> ignoreProtocolList = Lists.newArrayList("Local", "Multicast");
		try {
			// The order is fixed: Base64 decode, then gunzip, then protobuf merge; a parse failure
			// surfaces as InvalidProtocolBufferException, and a gzip failure as IOException.
			LogicalRouter.Builder builder = (LogicalRouter.Builder) LogicalRouter.newBuilder().mergeFrom(GzipCompressionUtils.decompress(Base64
					.decodeBase64(content)));
			
			for (com.pelvanix.model.genericdevice.Route gdRoute : builder.getRoutesList()) {
				if(ignoreProtocolList.contains(gdRoute.getRouteType())) {
					continue;
				}
				Route route = createRouteModel(gdRoute);
				if (route != null) {
					routes.add(route);
				}
			}
		} catch (InvalidProtocolBufferException e) {
			logger.error("Couldn't process VRF guid: {}", (null == coreObj ? "null" : coreObj.getObjectGuid()));
		} catch (IOException e) {
			logger.error("GZIP decompression error", e);
		}
	}
	
	/**
	 * Network and route type are always copied, while next hop and interface name are copied only
	 * when present, with the interface name first passed through the VLAN-interface rename helper.
	 * Any exception yields null, which the caller drops.
	 */
	private Route createRouteModel(com.pelvanix.model.genericdevice.Route gdRoute) {
		try {
			Route route = new Route();
			if (gdRoute.hasNextHop()) {
				route.setNextHop(gdRoute.getNextHop());
			}
			route.setNetwork(gdRoute.getNetwork());
			route.setSourceProtocol(gdRoute.getRouteType());
			
			if (gdRoute.hasInterfaceName()) {
				route.setInterfaceName(JuniperInterfaceMapperHelper.getModifiedInterfaceNameIfVlanInterface(
						gdRoute.getInterfaceName()));
			}
			return route;
		} catch (Exception e) {
			logger.warn("Ignoring unexpected route, nextHop: [{}] network: [{}], protocol: [{}], "
					+ "interface: [{}] message: [{}]",
					gdRoute.getNextHop(),
					gdRoute.getNetwork(),
					gdRoute.getRouteType(),
					gdRoute.hasInterfaceName()? gdRoute.getInterfaceName(): "null",
					e.getMessage());
		}
		return null;
	}
	
}
