/*
 * Detects differing MTU values among the gateway router interfaces of one VXLAN network and
 * reports them as an NSXEdgeMtuMismatchEvent. call() runs the check unless that event type is
 * disabled and returns an already completed future holding the resulting list, which is empty on
 * error. findMtuMismatchInteraces loads the VXLAN, groups its gateway router interfaces by MTU and
 * keeps the grouping only when two or more MTU values occur. checkMtuMismatchEvent then keeps, per
 * MTU, the interfaces whose router's OSPF settings allow an event, and records those routers as
 * edges. raiseMtuMismatchEvent builds one event listing interfaces per MTU, anchored on those
 * edges and tied to the VXLAN's manager.
 */
package com.pelvanix.events.nsx;

import akka.dispatch.Futures;

import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.events.AbstractEventFunction;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.FlagState;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.VxlanLayer2Network;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.NSXManagerBaseEvent;
import com.pelvanix.model.core.events.nsx.MtuInterfaceMap;
import com.pelvanix.model.core.events.nsx.NSXEdgeMtuMismatchEvent;
import com.pelvanix.model.core.routing.OspfInterface;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.EdgeDevice;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public class NSXEdgeMtuMismatchEventFunction extends AbstractEventFunction<EdgeDevice> {

    final int customerId;
    /**
     * Key of the single VXLAN this instance inspects, so the mismatch map built below holds at
     * most one entry.
     */
    final ModelKey vxlanMK;

    public NSXEdgeMtuMismatchEventFunction(ISession session, String eventSource, InventoryLookupService invService, Schema schema,
                                           ExecutionContext ec, Set<ObjectType> disabledEventTypes, int customerId, ModelKey vxlanMk) {
        super(session, eventSource, invService, schema, ec, disabledEventTypes);
        this.customerId = customerId;
        vxlanMK = vxlanMk;
    }

    @Override
    public EdgeDevice getAnchorEntity() {
        // A new, empty EdgeDevice is returned on each call; no stored entity is loaded here.
        return new EdgeDevice();
    }

    @Override
    public Future<Iterable<IEvent>> call() throws Exception {
        logger.info("Started processing for NSXAggregateEdgeEventFunction ...");
        List<IEvent> events = new ArrayList<IEvent>();
        // When the event type is disabled the check is skipped and an empty list is still returned
        // as a successful future.
        if (!isEventDisabled(ObjectType.NSXEdgeMtuMismatchEvent)) {
            try {
                checkMtuMismatchEvent(events);
            } catch (Exception e) {
                logger.error("Error while processing MtuMismatchEvent, continuing", e);
            }
        }

        // All work has already run on the calling thread; the future is created completed.
        return Futures.successful((Iterable<IEvent>) events);
    }


    private void checkMtuMismatchEvent(List<IEvent> events) throws Exception {

        logger.info("Checking for MtuMismatchEvent ...");

        Map<VxlanLayer2Network, Map<Integer, Set<RouterInterface>>> mismatchMap = findMtuMismatchInteraces();
        logger.info("Mismatch map size {}", mismatchMap.size());

        if ( mismatchMap.isEmpty()) {
            logger.info("No MTU mismatch");
            return;
        }
        for ( Map.Entry<VxlanLayer2Network, Map<Integer, Set<RouterInterface>>> outerEntry : mismatchMap.entrySet()) {
            logger.info("Processing mismatch for VXLAN id {}", outerEntry.getKey().getModelKey().getKey());
            Map<Integer, Set<Reference>> mtueventEligibleInterfacesMap = new HashMap<Integer, Set<Reference>>();

            // Every router that loads with a router config is added here, across all MTU groups,
            // whether or not any of its interfaces turned out eligible.
            Set<Reference> edges = new HashSet<>();
            for (Map.Entry<Integer, Set<RouterInterface>> entry : outerEntry.getValue().entrySet()) {

                Set<Reference> eventEligibleInterfaces = new HashSet<Reference>();

                for (RouterInterface ri : entry.getValue()) {

                    // The owning router is read again for each interface, so routers with several
                    // interfaces in the groups are fetched several times.
                    RouterDevice rd = (RouterDevice)session.get(ri.getRouterDevice().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (rd != null && rd.getRouterConfig() != null) {
                        logger.info("rd != null");
                        // With OSPF enabled and OSPF interfaces configured, each OSPF interface
                        // without MTU-ignore adds its vNIC and this router interface; if all of
                        // them ignore MTU, this interface adds nothing. With OSPF enabled but no
                        // OSPF interfaces, or OSPF not enabled, the interface is added directly.
                        if (rd.getRouterConfig().getOspf().equals(FlagState.Enabled)) {
                            Set<OspfInterface> tmp = rd.getRouterConfig().getOspfConfig().getOspfInterfaces();
                            if (NullOrEmpty.isFalse(tmp)) {
                                // Every OSPF interface on the router is examined, not only one
                                // tied to ri, so vNIC references from the router's other OSPF
                                // interfaces can also be added.
                                for (OspfInterface ospfInterface : tmp) {
                                    if (ospfInterface.isMtuIgnore()) {
                                        //Skip
                                    } else {
                                        eventEligibleInterfaces.add(ospfInterface.getVnic());
                                        eventEligibleInterfaces.add(Reference.createCanonicalRef(ri));
                                    }
                                }
                            } else {
                                eventEligibleInterfaces.add(Reference.createCanonicalRef(ri));
                            }

                        } else {
                            //Raise Event without OSPF
                            eventEligibleInterfaces.add(Reference.createCanonicalRef(ri));
                        }
                        edges.add(Reference.createCanonicalRef(rd));
                    }
                }


                // MTU groups left with no eligible interface are dropped, for example groups 1500
                // and 9000 where only the 9000 interfaces qualify yield a map holding only 9000.
                if ( !eventEligibleInterfaces.isEmpty()) {
                    mtueventEligibleInterfacesMap.put(entry.getKey(), eventEligibleInterfaces);
                }
            }

            logger.info("MTU mismatch interfaces for {} vxlan are {}", outerEntry.getKey().getModelKey().getKey(), mtueventEligibleInterfacesMap.size());
            // No event is raised for a VXLAN when no interface in any MTU group qualified.
            if (!mtueventEligibleInterfacesMap.isEmpty()) {
                raiseMtuMismatchEvent(outerEntry.getKey(), mtueventEligibleInterfacesMap, events, edges);
            }
        }

    }

    private Map<VxlanLayer2Network, Map<Integer, Set<RouterInterface>>> findMtuMismatchInteraces() throws Exception {

        Map<VxlanLayer2Network, Map<Integer, Set<RouterInterface>>> mismatchMap = new HashMap<>() ;

        // A missing VXLAN leaves the map empty, so no event is raised.
        VxlanLayer2Network vxlan = (VxlanLayer2Network)session.get(vxlanMK, BaseCoreEntity.PropertyName._canonical.name()).get();

        if (null != vxlan) {
            Set<Reference> riRefs = vxlan.getGatewayRouterNetworkInterfaces();

            // At least two gateway interface references are needed, since a single interface
            // cannot disagree with another.
            if ( null != riRefs && riRefs.size() > 1) {

                Map<Integer, Set<RouterInterface>> mtuInterfaceMap = new HashMap<>();
                for (Reference riRef : riRefs) {
                    RouterInterface ri = (RouterInterface) session.get(riRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (null != ri) {
                        // Interfaces are grouped by MTU, for example MTUs 1500, 1500 and 9000 give
                        // two groups, 1500 with two interfaces and 9000 with one.
                        int mtu = ri.getMtu();

                        if (mtuInterfaceMap.containsKey(mtu)) {
                            mtuInterfaceMap.get(mtu).add(ri);
                        } else {
                            mtuInterfaceMap.put(mtu, Sets.newHashSet(ri));
                        }
                    }
                }

                // Only two or more distinct MTU values count as a mismatch; three interfaces all
                // at 1600 form one group and are not reported.
                if ( mtuInterfaceMap.size() >= 2) {
                    logger.info("MTU moismatch Interfaces map {}", mtuInterfaceMap);
                    mismatchMap.put(vxlan, mtuInterfaceMap);
                }
            }
        }

        return mismatchMap;
    }

    /**
     * Raises an MTU mismatch event for the VXLAN, listing the mismatching interfaces per MTU
     * and anchoring the event on the connected edges.
     *
     * @throws Exception
     */
    private void raiseMtuMismatchEvent(VxlanLayer2Network vxlan, Map<Integer, Set<Reference>> uplinkRI, List<IEvent> events, Set<Reference> edges) throws Exception {
        logger.info("Raising MtuMismatchEvent for VxLan {}", vxlan.getModelKey().getKey());

        logger.info("Mismatching RIs keys {}, values {}", uplinkRI.keySet(), uplinkRI.values());
        NSXEdgeMtuMismatchEvent event = new NSXEdgeMtuMismatchEvent();

        // The event carries an empty recommendation set.
        Set<String> recommendations = Collections.emptySet();
        event.setRecommendations(recommendations);

        Set<Reference> anchorEntities = new HashSet<>();
        Set<Reference> relatedEntities = new HashSet<>();
        // The VXLAN's single manager reference is both the event's manager set and a related
        // entity.
        Set<Reference> nsxManagersRef = Sets.newHashSet(vxlan.getManager());
        event.setNsxManagers(nsxManagersRef);
        relatedEntities.addAll(nsxManagersRef);

        Set<Reference> mismatchRIs = new HashSet<>();
        List<MtuInterfaceMap> list = new ArrayList<>();
        // One MtuInterfaceMap is made per MTU value, while mismatchRIs collects every reference
        // from all groups, including the vNIC references.
        for (Map.Entry<Integer, Set<Reference>> entry : uplinkRI.entrySet()) {
            for ( Reference ref : entry.getValue()) {
                mismatchRIs.add(ref);
            }
            MtuInterfaceMap tmp = new MtuInterfaceMap();
            tmp.setMtu(entry.getKey());
            tmp.setInterfaces(entry.getValue());
            list.add(tmp);
        }

        // Related entities end up as the manager, all mismatching references, the VXLAN and the
        // edges, and the edges alone are anchors.
        anchorEntities.addAll(edges);
        relatedEntities.addAll(mismatchRIs);
        relatedEntities.add(Reference.createCanonicalRef(vxlan));
        relatedEntities.addAll(anchorEntities);
        event.setList(list);
        // The object type is derived from the entity type read off the newly built event, and
        // Enum.valueOf throws IllegalArgumentException if the simple type names no ObjectType
        // constant.
        fillEvent(event, vxlan.getManager(), ObjectType.valueOf(NSXManagerBaseEvent.getSimpleType(event.getEntityType())), relatedEntities, anchorEntities);

        events.add(event);
    }

    /**
     * Sets the manager and object type first, then fills the shared base fields with this
     * function's event source, an empty string and the PROBLEM type.
     */
    private void fillEvent(NSXManagerBaseEvent event, Reference manager, ObjectType ot, Set<Reference> relatedEntities, Set<Reference> anchorEntities) {
        event.setManager(manager);
        event.setEntityType(ot);
        updateBaseEventFields(event, relatedEntities, anchorEntities, eventSource, "", ObjectType.PROBLEM);
    }

}
