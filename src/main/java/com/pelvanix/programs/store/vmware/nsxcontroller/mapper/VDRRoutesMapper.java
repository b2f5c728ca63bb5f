/*
 * Parses a controller route table for one distributed router into Route objects and writes them as
 * that router's runtime route data. One catch-all rule reads every line, and two flags plus a
 * one-slot stack carry header state, column layout and the last network across lines, so line
 * order matters. The collected routes are then checked for emptiness and the router is resolved by
 * assist id and manager id. Its runtime info is loaded or created, and the routes are stored
 * through routerUtil.
 */
package com.pelvanix.programs.store.vmware.nsxcontroller.mapper;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.LogicalRouterRuntimeInfo;
import com.pelvanix.model.vmware.nsx.core.NSXControllerRuntimeInfoEntity;
import com.pelvanix.model.vmware.nsx.v4_0.NSXControllerDataEntity;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.store.mapper.AbstractModelObjectMapper;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps the routes of a distributed router reported by the NSX controller.
 *
 */
public class VDRRoutesMapper extends AbstractModelObjectMapper<NSXControllerRuntimeInfoEntity> {
    final private Logger logger = LoggerFactory.getLogger(this.getClass().getName());
    /**
     * Key under which the parsing action collects routes in the processor context and from which
     * map reads them back.
     */
    public static String ROUTES = "Routes";
    private DistributedRouterUtil routerUtil;
	private final IEntityAssociationService iIdEntityAssociateService;

    public VDRRoutesMapper(NSXControllerRuntimeInfoEntity src, ISession session, int customerId, DistributedRouterUtil routerUtil, ListeningExecutorService iExecutor, IEntityAssociationService iIdEntityAssociateService) {
        super(src, session, customerId, iExecutor);
        this.routerUtil = routerUtil;
	    this.iIdEntityAssociateService = iIdEntityAssociateService;
    }

    @Override
    public void map() {
    	try {
			String commandOutput = ((NSXControllerDataEntity)coreObj.getVendorObject()).getEntityData();
			String routerEdgeAssitId = ((NSXControllerDataEntity)coreObj.getVendorObject()).getEntityId();
			String controllerIP = ((NSXControllerDataEntity)coreObj.getVendorObject()).getManagerId();
			logger.info("Routes received for edge {}", routerEdgeAssitId);

			if (Strings.isNullOrEmpty(commandOutput)) {
				logger.warn("Empty routes info received for {} Output {}", routerEdgeAssitId, commandOutput);
				return;
			}

			String nsxManagerId = ((NSXControllerDataEntity)coreObj.getVendorObject()).getNsxManagerId();
			// Holds at most the last network seen: it is cleared before every push, and
			// single-field continuation lines reuse it as their network.
			Stack<String> lastNetwork = new Stack<>();
			// True selects the layout announced by an "lr-id" header, with network in the second
			// column and next hop in the third. A "Destination" header switches to the first and
			// second columns. AtomicBoolean gives the anonymous action a mutable holder it can
			// capture.
			AtomicBoolean format1 = new AtomicBoolean(true);
			AtomicBoolean headerDone = new AtomicBoolean(false);

			TextProcessor tp = new TextProcessorBuilder()
					.rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
						@Override
						public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
							if(FIELDS.length == 0) {
								logger.info("Ignoring blank line {}", LINE);
								return;
							}
							// Header lines only set state. Data lines seen before any header fall
							// through to the rejection branch, whatever their field count.
							if(FIELDS[0].trim().equalsIgnoreCase("lr-id") || FIELDS[0].trim().equalsIgnoreCase("Destination")) {
								logger.debug("Header line {}", LINE);
								if(FIELDS[0].trim().equalsIgnoreCase("Destination"))
									format1.set(false);
								headerDone.set(true);
							} else if(FIELDS.length == 1 && !lastNetwork.isEmpty() && headerDone.get()) {
								addRouteToContext(lastNetwork.peek(), FIELDS[0]);
							} else if(FIELDS.length >= 3 && headerDone.get()) {
								if(format1.get()) {
									addRouteToContext(FIELDS[1], FIELDS[2]);
									lastNetwork.clear();
									lastNetwork.push(FIELDS[1]);
								}
								else {
									addRouteToContext(FIELDS[0], FIELDS[1]);
									lastNetwork.clear();
									lastNetwork.push(FIELDS[0]);
								}
							} else {
								logger.error("# of fields < 3, rejecting the line {}", LINE);
							}
						}

						private void addRouteToContext(String network, String nextHop) {
							Route route = new Route();
							route.setNetwork(network);
							route.setNextHop(nextHop);
							CONTEXT.addToMap(ROUTES, route);
						}
					}))
					.build();
			tp.process(new StringReader(commandOutput));

			// Routes from every parsed line gathered under ROUTES, in the order the action added
			// them.
			Collection<Object> routes = tp.context.getMap().get(ROUTES);
			logger.info("# of routes {}, router {}", routes.size(), routerEdgeAssitId);
			if(routes.isEmpty()) {
				logger.info("No routes fetched for dlr [{}] from controller [{}]", routerEdgeAssitId, controllerIP);
				return;
			}

			// Conversion happens only after parsing, so the earlier logs show the raw id, while
			// lookup and a newly created runtime info use the converted form.
			routerEdgeAssitId = VMwareModelUtils.getDecimalEdgeAssistId(routerEdgeAssitId);
			Set<Reference> references = iIdEntityAssociateService.getAssociatedReferences(customerId, routerEdgeAssitId, ObjectType.LOGICAL_ROUTER, nsxManagerId);
			if (NullOrEmpty.isTrue(references)) {
				logger.error("No associated reference for edgeAssistId {}, managerId {} at time {}, hence skip further processing.", routerEdgeAssitId, nsxManagerId, session.getSessionInitTime());
				return;
			}
			if (references.size() != 1) {
				logger.error("Got more than one non deleted associated reference for edgeAssistId {}, managerId {} at time {}, hence skip further processing.", routerEdgeAssitId, nsxManagerId, session.getSessionInitTime());
				return;
			}

			Reference reference = references.iterator().next();
			LogicalRouter distributedRouter = (LogicalRouter) session.get(reference.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
			if (distributedRouter == null) {
				logger.error("Distributed Router for edgeAssistId {} not present", routerEdgeAssitId);
				return;
			}
			// Runtime view of the same router key; it is absent until routes are first stored, and
			// is then created with the router's GUID and converted id.
			LogicalRouterRuntimeInfo runtimeInfo = (LogicalRouterRuntimeInfo) session.get(reference.getModelKey(), BaseCoreEntity.PropertyName._runtime.name()).get();

			Set<Route> allRoutes = new HashSet<>();
			if(runtimeInfo == null) {
				runtimeInfo = new LogicalRouterRuntimeInfo();
				runtimeInfo.setObjectGuid(distributedRouter.getObjectGuid());
				runtimeInfo.setVendorId(routerEdgeAssitId);
			}

			for(Object route : routes) {
				Route route1 = (Route) route;

				// Each route is tagged by its own isDirect result: "direct" when true, otherwise
				// "dynamic".
				if (route1.isDirect()) {
					route1.setSourceProtocol("direct");
				} else {
					route1.setSourceProtocol("dynamic");
				}
				// The HashSet drops routes that compare equal. The set is built only from this
				// output and handed whole to setRouteData, so previous routes are not merged in.
				allRoutes.add(route1);
			}
			runtimeInfo.setRouteData(allRoutes);

			routerUtil.storeDistributedRouterRuntimeInfo(customerId, runtimeInfo);
		} catch(Exception ex) {
    		logger.error("Got exception in storing routes for vdr", ex);
    		// Every exception, runtime ones included, is wrapped in a new RuntimeException, so
    		// callers always see the wrapper type.
    		throw new RuntimeException(ex);
		}
    }
}
