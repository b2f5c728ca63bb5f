/*
 * Applies an inventory add-reference or del-reference message to a stored host SCSI disk. The
 * message's hash key names the disk, and its single payload holds the host key, matching what
 * InventoryReferenceUtils builds. The disk's host references are updated and saved as its
 * canonical property only when they changed. When no hosts remain, a follow-up change message for
 * the disk is returned. All store reads and the write for one message share one timestamp.
 */
package com.pelvanix.programs.inventory;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostScsiDisk;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import javax.annotation.Nonnull;

public class DiskHostSDMProcessor extends BaseSDMProcessor {

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        // Other message types get an empty result rather than an exception.
        if (!InventoryReferenceUtils.isInventoryReferenceSDM(inputSDM)) {
            logger.error("Invalid SDM Type {} for processor {}", inputSDM.getType(), DiskHostSDMProcessor.class.getName());
            return Optional.absent();
        }
        // Passes only for exactly one payload. Zero or two payloads fall through to the error log
        // and an empty result.
        if (inputSDM.getPayloadsCount() <= 1 && inputSDM.getPayloadsCount() != 0) {
            logger.info("Computation Message Type {}", inputSDM.getType());
            // Taken once, so the name lookup, the disk read and the store below all use the same
            // time.
            long timestamp = Clock.instance().getCurrentTimeMillis();

            ByteString payload = inputSDM.getPayloads(0);
            try {
                String hostKey = CommonUtils.parseObject(payload.toByteArray(), String.class);
                if (NullOrEmpty.isFalse(hostKey)) {
                    ModelKey hostModelKey = ModelKey.create(hostKey);
                    // Blocks on the future. A failure surfaces from get() and is handled by the
                    // catch below.
                    String hostReferenceName = ConfigStoreUtils.retrieveNameAsync(configStore, hostModelKey, timestamp).get();
                    Reference hostReference = Reference.createRef(hostModelKey, hostReferenceName);
                    ModelKey diskModelKey = ModelKey.create(inputSDM.getHashKey());
                    HostScsiDisk hostDisk = ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, diskModelKey, HostScsiDisk.class, timestamp).get();
                    // A disk that is not in the store is skipped, so no follow-up message is
                    // produced for it.
                    if (hostDisk == null) {
                        logger.info("HostDisk null for {} , Host {}", inputSDM.getHashKey(), hostKey);
                        return Optional.absent();
                    }
                    boolean hostDiskModified = false;
                    // Any other type leaves hostDiskModified false, but isInventoryReferenceSDM
                    // has already limited the type to these two.
                    if (inputSDM.getType().equals("com.pelvanix.model.inventory.add.reference")) {
                        logger.info("Adding reference to host (mk {}) {} to disk (mk {}) {}", hostModelKey, hostReference, diskModelKey, hostDisk.getCanonicalName());
                        hostDiskModified = hostDisk.addHost(hostReference);
                    } else if (inputSDM.getType().equals("com.pelvanix.model.inventory.del.reference")) {
                        logger.info("Removing reference for host (mk {}) {} from disk (mk {}) {}", hostModelKey, hostReference, diskModelKey, hostDisk.getCanonicalName());
                        hostDiskModified = hostDisk.removeHost(hostReference);
                    }

                    // The write happens only when addHost or removeHost report a change, which
                    // avoids a redundant store.
                    if (hostDiskModified) {
                        ConfigStoreUtils.store(diskModelKey, configStore, hostDisk, BaseCoreEntity.PropertyName._canonical.name(), timestamp, true, changeEventQueue);
                    }

                    // Checked even when nothing was modified, so a repeated del message for a disk
                    // with no hosts still yields the follow-up message.
                    if (NullOrEmpty.isTrue(hostDisk.getHosts())) {
                        /* disk is not needed anymore */
                        SelfDescribingMessageDO sdm = InventoryReferenceUtils.generateDeleteSDM(diskModelKey, this.getClass().getName(), timestamp);
                        if (sdm != null) {
                            return Optional.of(ImmutableList.of(sdm));
                        }
                    }
                }
            } catch (Exception e) {
                String msg = String.format("Error in processing inventory change events for diskHostProcessor : [%s] ", e.getMessage());
                logger.error(msg, e);
                // Unchecked exceptions are rethrown unchanged. Checked ones, such as those from
                // the futures' get, are wrapped with the logged message.
                Throwables.propagateIfInstanceOf(e, RuntimeException.class);
                throw new RuntimeException(msg, e);
            }
        } else {
            logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
        }

        return Optional.absent();
    }

}
