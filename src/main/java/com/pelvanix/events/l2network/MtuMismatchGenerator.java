/*
 * Finds an MTU mismatch along the stored paths of a numbered network interface and turns it into
 * an MTUMismatchEvent. generateEvents resolves the interface's paths-anchor entity through the
 * config store's object id and loads its paths of the configured pathType. On each path it keeps
 * only hops whose object type is permitted, fetches them, and looks for the first port whose set
 * MTU is larger than that of a later port. The first path that yields an event ends the search.
 * Every session and store lookup blocks on get().
 */
package com.pelvanix.events.l2network;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.PathType;
import com.pelvanix.model.core.PathsAnchorEntity;
import com.pelvanix.model.core.PathsEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.SwitchPortBase;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.MTUMismatchEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.mapper.ModelPathUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

public class MtuMismatchGenerator {
    private final Logger logger;
    private final ISession session;
    private final SessionUtils sessionUtils;
    private final ModelPathUtils modelPathUtils;
    private final PathType pathType;

    /**
     * Filled by copying the caller's set in the constructor, so later changes to the caller's set
     * do not alter the filtering.
     */
    private final Set<ObjectType> permittedPathTypes = new HashSet<>();

    /**
     * A null argument makes Preconditions throw NullPointerException before any field is assigned.
     */
    public MtuMismatchGenerator(Logger logger, ISession session, PathType pathType, Set<ObjectType> permittedPathTypes) {
        Preconditions.checkNotNull(logger, "logger");
        Preconditions.checkNotNull(session, "ISession");
        Preconditions.checkNotNull(pathType, "pathType");
        Preconditions.checkNotNull(permittedPathTypes, "permittedPathTypes");

        this.logger = logger;
        this.session = session;
        this.sessionUtils = new SessionUtils(session);
        this.pathType = pathType;
        this.permittedPathTypes.addAll(permittedPathTypes);

        this.modelPathUtils = new ModelPathUtils(session);
    }

    /**
     * Returns a set that is empty when no anchor exists, no path has a mismatch, or the matching
     * pair's devices cannot be resolved; it propagates any exception from the blocking lookups.
     */
    public Iterable<IEvent> generateEvents(NumberedNetworkInterface nic) throws Exception {
        Set<IEvent> events = new HashSet<IEvent>();

        ModelKey nicKey = nic.getModelKey();
        // The anchor guid is derived from the interface's own guid, and the anchor is then looked
        // up in the interface's customer scope.
        String anchorGuid = PathUtils.getPathsAnchorGuid(nic.getObjectGuid());
        logger.info("Getting paths for nic {} with anchor {}", nicKey.getKey(), anchorGuid);

        int customerId = nicKey.getCustomerId();
        // A null object id means no stored anchor; that branch only logs and returns the empty
        // set.
        Long oid = session.getConfigStore().getObjectId(customerId, anchorGuid).get();
        if (oid != null) {
            // The anchor key combines the customer id, the PATHS_ANCHOR_ENTITY type number and the
            // object id found above.
            ModelKey anchorKey = ModelKey.create(customerId, ObjectType.PATHS_ANCHOR_ENTITY.getNumber(), oid);
            PathsAnchorEntity pathsAnchor = (PathsAnchorEntity) session.get(anchorKey, BaseCoreEntity.PropertyName._canonical.name()).get();

            if (pathsAnchor != null) {
                Iterable<PathsEntity> pathsEntities = modelPathUtils.getPaths(pathsAnchor, pathType);
                List<Path> paths = PathUtils.getUIPaths(pathsEntities);
                for (Path path : paths) {
                    logger.debug("Processing NIC {} Path {}", anchorGuid, path);

                    // Filter on model key's object type.
                    Iterable<ModelKey> it = Iterables.filter(PathUtils.pathToModelKeys(path), new Predicate<ModelKey>() {
                        @Override
                        public boolean apply(@Nullable ModelKey input) {
                            // ObjectType.valueOf maps the key's numeric type; only hops whose type
                            // is in permittedPathTypes survive, in path order.
                            return permittedPathTypes.contains(ObjectType.valueOf(input.getObjectType()));
                        }
                    });
                    // Iterables.filter is lazy; copying into an array applies the predicate once
                    // over the whole path.
                    ModelKey[] keys = Iterables.toArray(it, ModelKey.class);

                    // All fetches are issued before any is awaited; Guava's successfulAsList then
                    // puts null in place of each failed fetch.
                    List<ListenableFuture<IEntity>> futures = new ArrayList<ListenableFuture<IEntity>>();
                    for (ModelKey key : keys)
                        futures.add(session.get(key, BaseCoreEntity.PropertyName._canonical.name()));

                    // remove null entities.
                    List<IEntity> ports = Lists.newArrayList(CommonUtils.removeNulls(Futures.successfulAsList(futures).get()));

                    // Each entry pairs an origin port and its MTU with a later port and its
                    // smaller MTU; the breaks below keep this list to at most one entry per path.
                    List<Pair<Pair<IEntity, Integer>, Pair<IEntity, Integer>>> list = new ArrayList<>();
                    for (int i = 0; i < ports.size(); i++) {
                        IEntity port = ports.get(i);
                        // Skips null slots so that getMtu and the logging never see a null origin
                        // port.
                        if (port == null)
                            continue;

                        // A value of -1 means no MTU is known, because the port is of another type
                        // or its MTU is not set; such a port is never an origin.
                        int mtu = getMtu(port);
                        logger.debug("origin port {} {} mtu {}", port.getObjectGuid(), port.getModelKey(), mtu);

                        boolean found = false;
                        if (mtu != -1) {
                            // Compares the origin only with ports later in path order; MTUs [9000,
                            // 1500] give a pair, [1500, 9000] give none, and [1500, -1, 1400] skip
                            // the middle port and pair the first with the third.
                            for (int j = i + 1; j < ports.size(); j++) {
                                IEntity portOther = ports.get(j);

                                int other = getMtu(portOther);
                                logger.debug("### {} {} {} port {} other port {} mtu {} other mtu {}", i, j, ports.size(),
                                        port.getObjectGuid(), portOther.getObjectGuid(), mtu, other);
                                if (other != -1 && other < mtu) {
                                    logger.info("Found mismatch - port {} other port {} mtu {} other mtu {}", port.getObjectGuid(),
                                            portOther.getObjectGuid(), mtu, other);
                                    list.add(Pair.of(Pair.of(port, mtu), Pair.of(portOther, other)));
                                    found = true;
                                    break;
                                }
                            }
                        }
                        // Stops scanning this path at the first mismatch found.
                        if (found)
                            break;
                    }
                    for (Pair<Pair<IEntity, Integer>, Pair<IEntity, Integer>> pair : list) {
                        // The event is keyed on the interface itself, not on its paths-anchor
                        // entity.
                        Reference anchorRef = Reference.createCanonicalRef(nic);
                        MTUMismatchEvent event = new MTUMismatchEvent();
                        // A fresh random guid per event means repeated runs over the same mismatch
                        // create distinct event ids.
                        event.setObjectGuid(UUID.randomUUID().toString());
                        event.setKeyEntity(anchorRef);
                        // Actual MTUs are [origin, later] and expected MTUs repeat the origin's
                        // value; for example, a pair [9000, 1500] expects [9000, 9000].
                        event.setMtus(Arrays.asList(pair.getLeft().getValue(), pair.getRight().getValue()));
                        event.setExpectedMtus(Arrays.asList(pair.getLeft().getValue(), pair.getLeft().getValue()));

                        IEntity portLeft = pair.getLeft().getLeft();
                        IEntity portRight = pair.getRight().getLeft();
                        logger.debug("Ports {} {}", portLeft.getObjectGuid(), portRight.getModelKey());

                        Reference portLeftRef = Reference.createCanonicalRef(portLeft);
                        Reference portRightRef = Reference.createCanonicalRef(portRight);
                        event.setIfcs(Arrays.asList(portLeftRef, portRightRef));

                        // If either owning device cannot be resolved, the pair is dropped; events
                        // stays empty, so the outer loop goes on to the next path.
                        Reference deviceLeft = getDevice(portLeft);
                        Reference deviceRight = getDevice(portRight);
                        if (deviceLeft == null || deviceRight == null) {
                            logger.info("Either of port device is null left: {}, right: {}",
                                    (deviceLeft != null) ? deviceLeft.getModelKey() : "null",
                                    (deviceRight != null) ? deviceRight.getModelKey() : "null");
                            continue;
                        }

                        printObject(deviceLeft, "Device Left");
                        printObject(deviceRight, "Device Right");
                        event.setIfcOwners(Arrays.asList(deviceLeft, deviceRight));

                        // Managers may be null; printObject logs an error for a null manager, but
                        // the event is still built with it.
                        Reference mgrLeft = portLeft.getManager();
                        Reference mgrRight = portRight.getManager();
                        printObject(mgrLeft, "Manager Left");
                        printObject(mgrRight, "Manager Right");
                        event.setManagers(Arrays.asList(mgrLeft, mgrRight));
                        event.setManager(nic.getManager());

                        // Related entities are the interface and both ports, the interface alone
                        // goes into the second set, and the source and message are fixed strings.
                        ProgramUtils.updateBaseEventFields(event,
                                Sets.newHashSet(anchorRef, portLeftRef, portRightRef), Sets.newHashSet(anchorRef), "source-id",
                                "MTU mismatch", ObjectType.PROBLEM);

                        logger.info("Adding event id {} vm {} port left {} port right {}", event.getObjectGuid(),
                                nic.getObjectGuid(), portLeft.getObjectGuid(), portRight.getObjectGuid());
                        events.add(event);
                    }
                    // The first path that contributes an event ends the search over the remaining
                    // paths.
                    if (events.size() > 0) {
                        break;
                    }
                }

            } else {
                logger.error("No path anchor for {}", anchorGuid);
            }
        } else {
            logger.error("No path anchor (oid) for {}", anchorGuid);
        }
        return events;
    }

    /**
     * A null reference is logged at error level with the token, and a non-null one at debug level
     * with its guid.
     */
    private void printObject(Reference ref, String token) {
        if (ref == null) {
            logger.error("Object NOT FOUND {}", token);
        } else {
            logger.debug("Device {} {}", token, ref.getObjectGuid());
        }
    }

    /**
     * Maps a Vmknic to its server and a SwitchPort to its device, then blocks to fetch that
     * entity's canonical form; other types, missing links or a missing stored entity give null.
     */
    private Reference getDevice(IEntity port) throws Exception {
        if (port == null)
            return null;

        ModelKey mk = null;
        if (port instanceof Vmknic) {
            Vmknic vmknic = (Vmknic) port;
            if (vmknic.getServer() != null) {
                mk = vmknic.getServer().getModelKey();
            }
        } else if (port instanceof SwitchPort) {
            SwitchPort sp = (SwitchPort) port;
            if (sp.getDevice() != null) {
                mk = sp.getDevice().getModelKey();
            }
        }

        if (mk != null) {
            IEntity entity = session.get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (entity != null) {
                return Reference.createCanonicalRef(entity);
            }
        }
        return null;
    }

    /**
     * Returns -1 unless the port is a Vmknic or SwitchPortBase with its MTU set; getDevice tests
     * SwitchPort rather than SwitchPortBase, so a port can have an MTU here and still get no
     * device.
     */
    private int getMtu(IEntity port) {
        int mtu = -1;
        if (port instanceof Vmknic) {
            Vmknic vmknic = (Vmknic) port;
            if (vmknic.isMtuSet()) {
                mtu = vmknic.getMtu();
            }
        } else if (port instanceof SwitchPortBase) {
            SwitchPortBase portBase = (SwitchPortBase) port;
            if (portBase.isMtuSet()) {
                mtu = portBase.getMtu();
            }
        }
        return mtu;
    }
}
