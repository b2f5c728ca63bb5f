/*
 * Turns each protocol/port pair into an NSX Application service and files it as a SERVICE artifact
 * under the managers that need it. generateArtifacts runs createService once for the global scope
 * and, when universalGroups is set, a second time for the universal scope, with both passes
 * writing into one multimap. createService builds each Application through createApplication,
 * which names it from the pair and turns the port text into a single port or a range through
 * getValue. For every manager it files the artifact under, it also adds a CSV message to the
 * message list for that scope.
 */
package com.pelvanix.programs.plan.rules;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.SetMultimap;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.model.core.utils.PortInfoHelper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.v4_0.Application;
import com.pelvanix.model.vmware.nsx.v4_0.Scope;
import com.pelvanix.model.vmware.nsx.v4_0.Type;
import com.pelvanix.resourcemanager.ResourceManager;

import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXServiceGenerator extends AbstractEntityArtifactGenerator {

    public static final Logger logger = LoggerFactory.getLogger(NSXServiceGenerator.class);
    /**
     * Every application built here gets this same object id, so only the name and scope carry the
     * protocol and port.
     */
    private static final String APPLICATION_0 = "application-0";
    /**
     * The constructor rejects null here; each pair holds the protocol on the left and the port
     * text on the right, and the list order sets the order of artifacts and messages.
     */
    private final List<Pair<String, String>> protocolPortPairList;
    /**
     * Maps a protocol/port pair to the managers that use it and is read only in the global pass,
     * so a pair with no managers here yields no global artifact entry and no message.
     */
    private final SetMultimap<Pair, String> serviceManagerSetMap;
    private final TimeTracker tracker;

    public NSXServiceGenerator(ResourceManager resourceManager,
            List<Pair<String, String>> protocolPortPairList,
            RuleGenMessages messages,
            long now,
            SetMultimap<Pair, String> serviceManagerSetMap,
            TimeTracker tracker,
            boolean universalGroups)
    {
        super(resourceManager, messages, now, tracker, universalGroups);
        Preconditions.checkNotNull(protocolPortPairList, "protocolPortPairList");
        this.protocolPortPairList = protocolPortPairList;
        this.serviceManagerSetMap = serviceManagerSetMap;
        this.tracker = tracker;
    }

    @Override
    public ListMultimap<String, Artifact> generateArtifacts() throws Exception {
        tracker.start("generate_service_artifacts");
        ListMultimap<String, Artifact> managerArtifactsMap = ArrayListMultimap.create();
        createService(managerArtifactsMap, false);
        // The universal pass appends to the same multimap, so one pair can appear both under its
        // own managers and under the universal manager.
        if (universalGroups) {
            createService(managerArtifactsMap, true);
        }

        tracker.stop("generate_service_artifacts");
        return managerArtifactsMap;
    }

    /**
     * Builds a revision-0 Application whose group name is "protocol-port", so TCP and 443 give
     * "TCP-443", which is then passed to RuleGeneratorHelper.getName with the SERVICE type and the
     * universal flag.
     */
    private Application createApplication(String protocol, String port, boolean isUniversal) {
        logger.info("Creating service for {}:{}", protocol, port);
        Application application = new Application();

        application.setObjectId(APPLICATION_0);
        String typeName = "Application";
        application.setObjectTypeName(typeName);

        application.setRevision((byte) 0);

        Type type = new Type();
        type.setTypeName(typeName);
        application.setType(type);

        String groupName = protocol + "-" + port;

        application.setName(RuleGeneratorHelper.getName(groupName, ObjectType.SERVICE.name(), isUniversal));
        Scope scope = isUniversal ? RuleGeneratorHelper.getUniversalScope() : RuleGeneratorHelper.getGlobalScope();
        application.setScope(scope);

        application.setClientHandle("");
        application.setInheritanceAllowed("true");
        application.setIsUniversal(isUniversal);

        Application.Element element = new Application.Element();
        element.setApplicationProtocol(protocol);
        // The port text is parsed into a start/end pair, so a single port and a range follow one
        // path.
        Pair<Integer, Integer> range = PortInfoHelper.parseIanaPortDisplayString(port);
        element.setValue(getValue(range));
        application.setElement(element);
        return application;
    }

    /**
     * Writes a one-port range as the bare number and a wider one as start-end, so (443,443) gives
     * "443" and (8000,8080) gives "8000-8080"; equals is needed because the bounds are boxed
     * Integers, where == would compare references.
     */
    private String getValue(Pair<Integer, Integer> range) {
        return range.getLeft().equals(range.getRight()) ?
                range.getLeft() + ""
                :
                range.getLeft() + "-" + range.getRight();
    }

    private void createService(ListMultimap<String, Artifact> managerArtifactsMap, boolean isUniversal) {
        // Universal and global services go to separate message lists with their own formats, and
        // both are chosen once before the loop.
        List<String> serviceMessageList = isUniversal ?
                messages.getMessageList(RuleGenMessages.MessageType.UNIVERSAL_SERVICE_MESSAGE) :
                messages.getMessageList(RuleGenMessages.MessageType.SERVICE_MESSAGE);
        String serviceMessageFormat = isUniversal ?
                RuleGenMessages.MessageType.UNIVERSAL_SERVICE_MESSAGE.getMessageFormat() :
                RuleGenMessages.MessageType.SERVICE_MESSAGE.getMessageFormat();
        protocolPortPairList.forEach(protocolPortPair -> {
            Application application = createApplication(protocolPortPair.getLeft(), protocolPortPair.getRight(), isUniversal);
            // One Artifact object is put under every manager of the pair, so all those managers
            // hold the same instance.
            Artifact artifact = new Artifact();
            artifact.objectType = ObjectType.SERVICE;
            artifact.name = application.getName();
            artifact.content = application;
            if (!isUniversal) {
                serviceManagerSetMap.get(protocolPortPair).forEach(manager -> {
                    // Manager and artifact name are CSV-escaped so that commas or quotes in them
                    // cannot split the message's fields.
                    serviceMessageList.add(String.format(serviceMessageFormat,
                            StringEscapeUtils.escapeCsv(manager),
                            StringEscapeUtils.escapeCsv(artifact.name)));
                    managerArtifactsMap.put(manager, artifact);
                });
            } else {
                // Every pair goes under the single universal manager, with no lookup in
                // serviceManagerSetMap.
                serviceMessageList.add(String.format(serviceMessageFormat,
                        RuleGeneratorHelper.UNIVERSAL_MANAGER,
                        StringEscapeUtils.escapeCsv(artifact.name)));
                managerArtifactsMap.put(RuleGeneratorHelper.UNIVERSAL_MANAGER, artifact);
            }
        });
    }
}
