/*
 * Passes a manager's entity count to an ordered list of limit event generators and appends the
 * messages each one returns to the caller's list. The ModelKey overloads first load the manager
 * through the read session and return with a warning when it is absent. The overload without a
 * limit map looks up that map from problem event properties by the manager's object type.
 * Instances come from the two static factories, and the constructor copies the given generators
 * into the service's own list.
 */
package com.pelvanix.events;

import com.pelvanix.events.vmc.VMCClusterEntitiesLimitsEventGenerator;
import com.pelvanix.events.vmc.VMCEntitiesLimitsEventGenerator;
import com.pelvanix.events.vmc.VMCHostEntitiesLimitsEventGenerator;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.events.ProblemEventPropertiesData;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityLimitsBasedEventGeneratorService {

    private static final Logger logger = LoggerFactory.getLogger(EntityLimitsBasedEventGeneratorService.class.getName());
    /**
     * Filled once in the constructor and only iterated after that; its order sets the order in
     * which messages reach sdms.
     */
    private final List<IEntityLimitEventsGenerator> limitEventsGenerators = new ArrayList<>();
    private final IReadSession session;

    /**
     * Starts with no generators, so every processEntityCount call on such an instance adds
     * nothing.
     */
    private EntityLimitsBasedEventGeneratorService(IReadSession session) {
        this(new ArrayList<>(), session);
    }

    private EntityLimitsBasedEventGeneratorService(List<IEntityLimitEventsGenerator> limitEventsGenerators, IReadSession session) {
        this.limitEventsGenerators.addAll(limitEventsGenerators);
        this.session = session;
    }

    public void processEntityCount(ModelKey managerMk, long entityCount, ObjectType ot, List<SelfDescribingMessageDO> sdms) throws Exception {

        // Only the canonical property is loaded; when the manager is missing, sdms is left
        // untouched.
        IEntity managerEntity = session.get(managerMk, BaseCoreEntity.PropertyName._canonical.name()).get();

        if (managerEntity == null) {
            logger.warn("Not processing limits for object type {} since manager {} does not exist", ot, managerMk);
            return;
        }

        processEntityCount(managerEntity, entityCount, ot, sdms);

    }

    public void processEntityCount(ModelKey managerMk, String propertyName, long entityCount, EntityLimitEventInfo limitEventInfo, List<SelfDescribingMessageDO> sdms, String bookMarkKey) throws Exception {
        // The caller picks which property of the manager to load; a missing manager again leaves
        // sdms untouched.
        IEntity managerEntity = session.get(managerMk, propertyName).get();
        if (managerEntity == null) {
            logger.warn("Not processing limits for since manager {} does not exist", managerMk);
            return;
        }
        processEntityCount(managerEntity, entityCount, limitEventInfo, sdms, bookMarkKey);
    }

    public void processEntityCount(IEntity managerEntity, long entityCount, ObjectType ot, List<SelfDescribingMessageDO> sdms) throws Exception {
        ProblemEventPropertiesData problemEventPropertiesData = ProblemEventPropertiesData.getInstance(session.getConfigStore());
        // Limits are chosen by the manager's own object type, taken from its model key, and no
        // bookmark key is passed on.
        Map<ObjectType, EntityLimitEventInfo> limitEventInfoMap = problemEventPropertiesData.getLimitsBasedInfoForManager(ObjectType.valueOf(managerEntity.getModelKey().getObjectType()));
        processEntityCount(managerEntity, entityCount, ot, limitEventInfoMap, sdms, null);
    }

    public void processEntityCount(IEntity managerEntity, long entityCount, ObjectType ot, Map<ObjectType, EntityLimitEventInfo> limitEventInfoMap, List<SelfDescribingMessageDO> sdms, String bookMarkKey) throws Exception {
        // Each generator's result is appended in list order; an exception from any generator stops
        // the loop and propagates, leaving earlier results in sdms.
        for (IEntityLimitEventsGenerator limitEventsGenerator : limitEventsGenerators) {
            sdms.addAll(limitEventsGenerator.processEntityCount(entityCount, managerEntity, ot, limitEventInfoMap, bookMarkKey));
        }
    }
    public void processEntityCount(IEntity managerEntity, long entityCount, EntityLimitEventInfo limitEventInfo, List<SelfDescribingMessageDO> sdms, String bookMarkKey) throws Exception {
        for (IEntityLimitEventsGenerator limitEventsGenerator : limitEventsGenerators) {
            sdms.addAll(limitEventsGenerator.processEntityCount(entityCount, managerEntity, limitEventInfo, bookMarkKey));
        }
    }

    /**
     * The default order is VMC entities, base entities, VMC clusters, then VMC hosts, and sdms
     * receives their messages in that order.
     */
    public static EntityLimitsBasedEventGeneratorService getDefaultInstance(IReadSession readSession) {
        List<IEntityLimitEventsGenerator> generators = new LinkedList<>();
        generators.add(new VMCEntitiesLimitsEventGenerator(readSession));
        generators.add(new BaseEntitiesLimitEventGenerator(readSession));
        generators.add(new VMCClusterEntitiesLimitsEventGenerator(readSession));
        generators.add(new VMCHostEntitiesLimitsEventGenerator(readSession));
        EntityLimitsBasedEventGeneratorService svc = new EntityLimitsBasedEventGeneratorService(Collections.unmodifiableList(generators), readSession);
        return svc;
    }

    public static EntityLimitsBasedEventGeneratorService getInstance(IReadSession readSession, List<IEntityLimitEventsGenerator> generators) {
        // The constructor copies the contents, so later changes to the caller's list do not affect
        // this service.
        return new EntityLimitsBasedEventGeneratorService(Collections.unmodifiableList(generators), readSession);
    }

}
