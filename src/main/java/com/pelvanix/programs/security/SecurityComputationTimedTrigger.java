/*
 * Scheduled job that emits full-run trigger messages for change-based security programs. It lists
 * the customers, opens one read session at a single trigger time, and reads each customer's VC
 * manager, AWS account manager and NSX manager keys. VC and AWS managers each get one trigger per
 * program in a two-program list. NSX managers get one trigger for the VM security tag program. VC
 * and NSX managers flagged by ProgramUtils.skipFullExecuteTranslation get no triggers, AWS
 * managers are not checked, and an error for one customer is logged without stopping the others.
 */
package com.pelvanix.programs.security;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A scheduled program to execute the change based security computation programs.
 *
 */

public class SecurityComputationTimedTrigger extends BaseSDMProcessor {

    @Override
    @SuppressWarnings(value = "unchecked")
    public Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {

        logger.info("SecurityComputationTimedTrigger scheduled execution started");

        // Get active customers
        Iterable<Integer> customerIds = (Iterable) configStore.getCustomerStore().listCustomers().get();

        logger.info("SecurityComputationTimedTrigger for cust ids {}", customerIds);

        List<SelfDescribingMessageDO> ret = new ArrayList<>();

        // With no customers, nothing is read and the method ends by returning absent.
        if(customerIds == null || Iterables.size(customerIds) <= 0) {
            logger.warn("No active customers found in SecurityComputationTimedTrigger");
        }
        else {

            // One time is shared by the read session and every message, so all triggers from this
            // run carry the same timestamp.
            long triggerTime = Clock.instance().getCurrentTimeMillis();

            IReadSession session = SessionFactory.getInstance().getReadSession(configStore, triggerTime);

            // For each customer, fire full run triggers for its VC, AWS and NSX managers
            customerIds.forEach(cid -> {
                // An exception in any of the three lookups abandons the rest of this customer, but
                // messages already added for it stay in the result.
                try {
                    Iterable<ModelKey> vcMks = (Iterable) session.getAllModelKeys(cid, ObjectType.VC_MANAGER,
                            BaseCoreEntity.PropertyName._canonical.name()).get();

                    logger.info("SecurityComputationTimedTrigger for vc mks {}", vcMks);

                    if (vcMks != null && Iterables.size(vcMks) > 0) {

                        // For example, one VC manager produces two messages whose types end in the
                        // two program classes' simple names.
                        List<Class> programsToTrigger = Lists.newArrayList(ChangeBasedGOVnicIPTranslationProgram.class
                                , ChangeBasedFWRuleTranslationProgram.class);

                        vcMks.forEach(vcMk -> {

                            if (ProgramUtils.skipFullExecuteTranslation(vcMk, session)) {

                                logger.warn("Skipping security computation triggers for VC - {}", vcMk);
                                // This return only leaves the lambda, so the loop goes on to the
                                // next VC manager.
                                return;
                            }

                            programsToTrigger.forEach(programToTrigger -> {
                                // The messages carry no payload; the manager key travels as the
                                // hash key, and the program is named in the type suffix.
                                ret.add(SelfDescribingMessageDO.newBuilder()
                                .setCustomerId(vcMk.getCustomerId())
                                .setTimestamp(triggerTime)
                                .setSourceId(this.getClass().getSimpleName())
                                .setType("com.pelvanix.statefulprocessor.fullrun.trigger#" + programToTrigger.getSimpleName())
                                .setHashKey(vcMk.getKey())
                                .build());
                            });
                        });
                    }

                    Iterable<ModelKey> awsMks = (Iterable) session.getAllModelKeys(cid, ObjectType.AWS_ACCOUNT_MANAGER,
                            BaseCoreEntity.PropertyName._canonical.name()).get();

                    logger.info("SecurityComputationTimedTrigger for aws manager mks {}", awsMks);

                    if (awsMks != null && Iterables.size(awsMks) > 0) {

                        List<Class> programsToTrigger = Lists.newArrayList(ChangeBasedGOVnicIPTranslationProgram.class
                                , ChangeBasedFWRuleTranslationProgram.class);

                        // AWS managers are not checked with the skip test, so each one always gets
                        // both triggers.
                        awsMks.forEach(awsMk -> {

                            programsToTrigger.forEach(programToTrigger -> {
                                ret.add(SelfDescribingMessageDO.newBuilder()
                                        .setCustomerId(awsMk.getCustomerId())
                                        .setTimestamp(triggerTime)
                                        .setSourceId(this.getClass().getSimpleName())
                                        .setType("com.pelvanix.statefulprocessor.fullrun.trigger#" + programToTrigger.getSimpleName())
                                        .setHashKey(awsMk.getKey())
                                        .build());
                            });
                        });
                    }

                    Iterable<ModelKey> nsxMks = (Iterable) session.getAllModelKeys(cid, ObjectType.NSX_MANAGER,
                            BaseCoreEntity.PropertyName._canonical.name()).get();

                    if (nsxMks != null && Iterables.size(nsxMks) > 0) {

                        nsxMks.forEach(nsxMk -> {

                            if (ProgramUtils.skipFullExecuteTranslation(nsxMk, session)) {

                                logger.warn("Skipping security computation triggers for NSX - {}", nsxMk);
                                return;
                            }

                            // Each NSX manager that is not skipped gets one trigger for the VM
                            // security tag program only.
                            ret.add(SelfDescribingMessageDO.newBuilder()
                                    .setCustomerId(nsxMk.getCustomerId())
                                    .setTimestamp(triggerTime)
                                    .setSourceId(this.getClass().getSimpleName())
                                    .setType("com.pelvanix.statefulprocessor.fullrun.trigger#" + ChangeBasedVMSecurityTagProgram.class.getSimpleName())
                                    .setHashKey(nsxMk.getKey())
                                    .build());
                        });

                    }

                    // Logged after the NSX triggers are built, so it appears even when some
                    // managers were skipped.
                    logger.info("SecurityComputationTimedTrigger for nsx mks {}", nsxMks);
                }
                catch (Exception e){
                    // The customer id is put in the message so the failing customer can be told
                    // apart in the log.
                    logger.error("Error in SecurityComputationTimedTrigger for cid: " + cid, e);
                }
            });
        }

        // Send the collected sdms
        logger.info("SecurityComputationTimedTrigger exit, ret size {}", ret.size());
        // Absent when no manager produced a trigger, including runs where every customer failed.
        return ret.size() == 0 ? Optional.absent() : Optional.of(ImmutableList.copyOf(ret));
    }
}
