/*
 * Builds vnic IP-address change messages for one context manager. getVnicMksFromInv loads the
 * manager, turning an AWS account manager into its AWS manager, picks one vnic-type inventory and
 * returns its member keys. generate then reads each vnic in parallel and wraps a CREATE change
 * event listing all of the vnic's addresses into a message whose hash key is the context manager
 * key. createIPChange and generateChangeSDM are public, static and use no instance state, and
 * createIPChange also builds DELETE changes.
 */
package com.pelvanix.programs.security.sdmgenerator;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.model.aws.core.AWSAccountManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.InventoryData;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.PropertyChangeType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.security.sdmpublisher.VnicIPChangePublisher;
import com.pelvanix.programs.store.aws.AWSProgramUtils;
import com.pelvanix.storage.session.IReadSession;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VnicChangeGenerator {
    private static final Logger logger = LoggerFactory.getLogger(VnicChangeGenerator.class);
    private final IReadSession session;
    private final ModelKey contextManagerMk;

    /**
     * Parses the manager key once; the session is shared by all tasks that generate submits.
     */
    public VnicChangeGenerator(IReadSession session, String contextManagerMk) {
        this.session = session;
        this.contextManagerMk = new ModelKey(contextManagerMk);
    }

    /**
     * Runs one task per vnic key on the executor. Missing vnics add nothing, and results are
     * gathered in a synchronized list because tasks add to it concurrently.
     */
    public List<SelfDescribingMessageDO> generate(Set<ModelKeyDO> vnicMkDOs, ListeningExecutorService executor) {
        BatchOperation batchOperation = new BatchOperation(executor, logger);
        List<SelfDescribingMessageDO> retSdms = Collections.synchronizedList(Lists.newArrayList());
        vnicMkDOs.forEach(vnicMkDO ->
                batchOperation.submit(() -> {
                            SelfDescribingMessageDO retSdm = generateVnicChangeSDM(vnicMkDO);
                            if (retSdm == null) {
                                return;
                            }
                            retSdms.add(retSdm);
                        }
                ));
        batchOperation.complete();
        return retSdms;
    }

    /**
     * Futures.getUnchecked turns a failed read into an unchecked exception, which ends this task.
     * A vnic that is not found is logged and skipped.
     */
    private SelfDescribingMessageDO generateVnicChangeSDM(ModelKeyDO vnicMkDO) {
        ModelKey vnicMk = mk(vnicMkDO);
        NumberedNetworkInterface vnic = (NumberedNetworkInterface)
                Futures.getUnchecked(session.get(vnicMk, BaseCoreEntity.PropertyName._canonical.name()));
        if (vnic == null) {
            logger.warn("Vnic for mk= {} does not exist. Ignoring", vnicMk);
            return null;
        }
        // The event is always a CREATE stamped with the session's init time, so every current
        // address is reported as added.
        PropertyChange propertyChange = createIPChange(ChangeEventType.CREATE, vnic);
        ChangeEvent changeEvent =  ChangeEvent.newBuilder()
                .setModelKey(vnic.getModelKey().getKey())
                .setPropertyGroup(BaseCoreEntity.PropertyName._canonical.name())
                .setEventType(ChangeEventType.CREATE)
                .setEvtTimestamp(session.getSessionInitTime())
                .addChange(propertyChange)
                .build();
        // The hash key is the context manager key, so every message from one run carries the same
        // hash key.
        return generateChangeSDM(vnic.getModelKey(), contextManagerMk.getKey(), changeEvent);
    }

    public Set<ModelKeyDO> getVnicMksFromInv() {
        // A missing manager yields an empty set. The AWS check uses the loaded entity's class
        // rather than the key's object type.
        BaseManager manager = (BaseManager) Futures.getUnchecked(session.get(contextManagerMk, BaseCoreEntity.PropertyName._canonical.name()));
        if (manager == null) {
            return new HashSet<>();
        }
        if (manager instanceof AWSAccountManager) {
            manager = new AWSProgramUtils(session)
                    .getAWSManagerFromAccountManager((AWSAccountManager) manager);
            if (manager == null) {
                logger.warn("AWS manager not found for account manager {}", this.contextManagerMk);
                return new HashSet<>();
            }
        }

        // vnic inventory object types
        return manager.getInventorySet().stream()
                          .filter(ref -> {
                              // Keeps the three vnic inventory types. findFirst reads only one
                              // inventory, so if a manager holds more than one of these only one
                              // contributes.
                              int objectType = ref.getModelKey().getObjectType();
                              return objectType == ObjectType.VNIC_INVENTORY_VALUE
                                      || objectType == ObjectType.AZURE_NETWORK_INTERFACE_INVENTORY_VALUE
                                      || objectType == ObjectType.AWS_INTERFACE_INVENTORY_VALUE;
                          }).findFirst()
                          .map(vnicInvRef -> {
                                  InventoryData inv = (InventoryData) Futures.getUnchecked(session.get(vnicInvRef.getModelKey(),
                                          BaseCoreEntity.PropertyName._canonical.name()));
                                  if (inv != null) {
                                      return inv.getInventory().getMemberModelKeyList().stream()
                                              .map(VnicChangeGenerator::mkDO).collect(Collectors.toSet());
                                  } else {
                                      // A dangling inventory reference yields an empty set; the
                                      // warning names the manager, not the inventory.
                                      logger.warn("Empty Inventory for ModelKey {}", this.contextManagerMk);
                                      return new HashSet<ModelKeyDO>();
                                  }
                          }).orElse(new HashSet<>());
    }

    /**
     * Builds the "ipAddresses" collection change: CREATE puts the vnic's address strings into the
     * added list and DELETE into the deleted list. Any other event type is logged and throws. For
     * example, a vnic with addresses A and B under CREATE gives added [A, B] and an empty deleted
     * list.
     */
    public static PropertyChange createIPChange(ChangeEventType eventType, NumberedNetworkInterface vnic) {
        PropertyChange.Builder ipChangeBuilder = PropertyChange.newBuilder()
                .setPropertyChangeType(PropertyChangeType.PROP_PRIMITIVE_COLLECTION)
                .setPropertyPath("ipAddresses");
        switch (eventType) {
            case CREATE:
                ipChangeBuilder.addAllAddedToCollection(getVnicIpStrings(vnic));
                break;
            case DELETE:
                ipChangeBuilder.addAllDeletedFromCollection(getVnicIpStrings(vnic));
                break;
            default:
                String errorMsg = String.format("Unexpected createIPChange change type: %s, mk: %s", eventType, vnic.getModelKey());
                logger.error(errorMsg);
                throw new RuntimeException(errorMsg);
        }
        return ipChangeBuilder.build();
    }

    /**
     * Wraps the serialized event as the single payload. The timestamp is copied from the event,
     * the source id is the publisher's simple class name, and the type string is fixed for vnic IP
     * changes.
     */
    public static SelfDescribingMessageDO generateChangeSDM(ModelKey vnicMk,
                                                            String vcManageMkStr,
                                                            ChangeEvent changeEvent) {
        return SelfDescribingMessageDO.newBuilder()
                .setCustomerId(vnicMk.getCustomerId())
                .setTimestamp(changeEvent.getEvtTimestamp())
                .setSourceId(VnicIPChangePublisher.class.getSimpleName())
                .setType("com.pelvanix.model.change.vnic.ip")
                .setHashKey(vcManageMkStr)
                .addPayloads(changeEvent.toByteString())
                .build();
    }

    private static Set<String> getVnicIpStrings(NumberedNetworkInterface vnic) {
        // Addresses are rendered with toString and collected into a set, so equal strings appear
        // once.
        return vnic.getIpAddresses().stream().map(IpAddress::toString).collect(Collectors.toSet());
    }

    /**
     * Rebuilds a ModelKey from the customer id, object type and object id of the message form.
     */
    private ModelKey mk(ModelKeyDO goMk) {
        return new ModelKey(goMk.getCid(), goMk.getOt(), goMk.getOid());
    }

    /**
     * Parses the string form of a key and copies its three parts into a ModelKeyDO.
     */
    private static ModelKeyDO mkDO(String mkeyString) {
        ModelKey modelKey = new ModelKey(mkeyString);
        return ModelKeyDO.newBuilder().setCid(modelKey.getCustomerId())
                .setOt(modelKey.getObjectType())
                .setOid(modelKey.getObjectId()).build();
    }
}
