/*
 * Provides the shared run cycle for key sprayers. shouldSpray gates each run on the first-time
 * delay, then preSpray, spray and postSpray call the subclass hooks in that order. spray resolves
 * the last run time, hands it to doSpray, and gathers every message the subclass passes to addSdm
 * into a fresh list, ending the run early once the per-spray cap read from the policy store is
 * exceeded. postSpray records runTime both as a bookmark in the key-value store and in memory, and
 * both are handed to ProgramStateUtils when the next spray resolves its last run time.
 */
package com.pelvanix.programs.infra;

import com.google.common.base.Preconditions;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ProgramStateType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.infra.state.ProgramStateUtils;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.PolicyManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for specific Key Sprayers to extend
 */
abstract class BaseKeySprayer implements KeySprayer {
    
    /**
     * Cap on messages per spray run, set once in the constructor from the policy store; SdmCounter
     * keeps its own copy of it.
     */
    private int maximumObjectsPerSprayCount = 0;
    
    /**
     * Cap used when the policy store holds no value for the property.
     */
    private static int DEFAULT_MAX_OBJECTS_PER_SPRAY = 1000000;


    protected final Logger logger = LoggerFactory.getLogger(getClass()); // Use derived classes logger class
    protected final ConfigStore configStore;
    protected final KeyConsumerSpec consumerSpec;
    protected final String name;
    protected final long startTime;
    protected final DataModel dataModel;

    /**
     * Run time of the last completed postSpray in this instance; it is null until then.
     */
    private Long lastRuntime;
    /**
     * Set to a fresh list at the start of each spray and cleared in its finally block, so addSdm
     * only has a list to add to while doSpray is running.
     */
    private List<SelfDescribingMessageDO> sdms;
    
    private final SdmCounter sdmCounter;
    


    BaseKeySprayer(ConfigStore configStore, KeyConsumerSpec consumerSpec, DataModel dataModel, String name, long createTimestamp) {
        this.logger.info("Creating sprayer {}", name);
        Preconditions.checkNotNull(configStore, "store");
        Preconditions.checkNotNull(consumerSpec, "consumer spec");
        Preconditions.checkNotNull(name, "name");
        Preconditions.checkNotNull(dataModel, "dataModel");

        this.configStore = configStore;
        this.consumerSpec = consumerSpec;
        this.dataModel = dataModel;
        this.name = name;
        this.startTime = createTimestamp;
        this.sdms = new ArrayList<>();
        // Must come after the configStore assignment, because the cap is read through it; a failed
        // read throws and aborts construction.
        this.maximumObjectsPerSprayCount = getMaxObjectsToSprayCount();
        this.sdmCounter = new SdmCounter(this.logger, maximumObjectsPerSprayCount);
    }


    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final KeyConsumerSpec getKeyConsumerSpec() {
        return consumerSpec;
    }

    /**
     * Example: a startTime of 1,000 and a first-time delay of 5,000 skip any runTime below 6,000,
     * while a runTime of exactly 6,000 sprays. With a delay of 0, only runs earlier than creation
     * are skipped.
     */
    @Override
    public boolean shouldSpray(long runTime) {
        // Skip runs until the first-time delay after start has passed
        if (runTime < startTime + consumerSpec.getFirstTimeDelayInMillis()) {
            this.logger.info("Skipping spray for consumerSpec {} as Run Time {} < Start {}  + First Time Delay {}", consumerSpec, runTime, startTime,
                    consumerSpec.getFirstTimeDelayInMillis());
            return false;
        }
        return true;
    }

    @Override
    public final void preSpray(long runTime) {
        doPreSpray(runTime);
    }

    protected abstract void doPreSpray(long runTime);

    /**
     * The normal path and the cap-exceeded path both return the same list, so a capped run yields
     * a partial result rather than an error. Any other exception from doSpray propagates after the
     * finally block has cleared sdms and reset the counter.
     */
    @Override
    public final List<SelfDescribingMessageDO> spray(long runTime) throws Exception {
        // The result reaches doSpray as a nullable Long, so subclasses must handle null;
        // ChangedObjectsKeySprayer treats null as a first run.
        Long _lastRunTime = ProgramStateUtils.getLastRunTime(name, lastRuntime, configStore.getKeyValStore());
        this.logger.info("Running spray for spec {} last run time {} run time {}", this.name, _lastRunTime, runTime);
        // A new list on each run, so a list returned earlier is not added to by later sprays.
        List<SelfDescribingMessageDO> list = new ArrayList<SelfDescribingMessageDO>();
        sdms = list; // initialize for derived classes to add to
        try {
            doSpray(_lastRunTime, runTime);
        } catch (SdmCounterException e) {
            this.logger.warn("Premature spray termination due to no of SDMs exceeding {}", maximumObjectsPerSprayCount);
            // With a cap of N, the (N+1)th addSdm throws before adding its message, so this list
            // holds exactly N messages.
            return list;
        } finally {
        	// Runs on every exit path, so the next spray starts counting from zero and a late
        	// addSdm cannot reach a list already returned.
        	sdms = null;
        	sdmCounter.reset();
        }
        return list;
    }

    /**
     * Protected method allows subclasses to check if current spray count exceeds the configured max number of SDMs per spray
     * In addition, gathers all SDMs into collection
     * @param sdm gathered an SDM
     * @throws SdmCounterException if maximumObjectsPerSprayCount exceeded
     */
    protected final void addSdm(SelfDescribingMessageDO sdm) throws SdmCounterException {
    	// The counter is checked first, so the message that crosses the cap is left out of the
    	// list.
    	sdmCounter.incr();
    	sdms.add(sdm);
    }

    protected abstract void doSpray(Long lastRunTime, long runTime) throws Exception;

    @Override
    public final void postSpray(long runTime) {
        // The subclass hook runs first. If it throws, neither the stored bookmark nor lastRuntime
        // advances, and the next spray sees the previous last run time.
        doPostSpray(runTime);
        ProgramStateUtils.updateBookmark(this.name, ProgramStateType.KeySpray, runTime, configStore.getKeyValStore());
        lastRuntime = runTime;

    }

    protected abstract void doPostSpray(long runTime);

    /**
     * Example: consumer id users.123456 with topic CUSTOMER gives users.123456.K.CUSTOMER.
     */
    final String getKeyMessageTopic(String consumerId, String topic) {
        return String.format("%s.K.%s", consumerId, topic);
    }
    
    /**
     * Returns the field when it is already positive. Otherwise it reads the property from the
     * SAMZA namespace, falling back to DEFAULT_MAX_OBJECTS_PER_SPRAY, and rethrows any failure
     * unchecked with the property name.
     */
    private int getMaxObjectsToSprayCount() {
    	if (maximumObjectsPerSprayCount > 0) {
    		return maximumObjectsPerSprayCount;
    	}
    	String propertyToRead =  IPolicyManager.PROPERTY.MAXIMUM_OBJECTS_PER_SPRAY_COUNT.value;
    	try {
    		PolicyManager policyManager = PolicyManager.loadFromSystemProperties(configStore);
			return policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.SAMZA.value, propertyToRead, DEFAULT_MAX_OBJECTS_PER_SPRAY).intValue();
		} catch (Exception e) {
			throw new RuntimeException("unable to read system properties " + propertyToRead,e);
		}
    }
    
    /**
     * Enforces the cap. count is bumped before the check, so with a cap of 3 the fourth incr
     * throws, and a cap of 0 or less makes the first incr throw. count stays above the cap until
     * reset.
     */
    private static class SdmCounter {
    	final Logger logger;
    	private int count = 0;
    	private final int maximumObjectsPerSprayCount;
    	
    	public SdmCounter(Logger logger, int maximumObjectsPerSprayCount) {
    		this.logger = logger;
    		this.maximumObjectsPerSprayCount = maximumObjectsPerSprayCount;
    	}
    	
    	public void incr() throws SdmCounterException {
    		count++;
    		if (count > maximumObjectsPerSprayCount) {
    			this.logger.warn("Count exceeded maximumObjectsPerSprayCount {}", maximumObjectsPerSprayCount);
    			throw new SdmCounterException("Count exceeded " + maximumObjectsPerSprayCount);
    		}
    	}
    	
    	void reset() {
    		count = 0;
    	}
    	
    }
    
    /**
     * Checked exception thrown through addSdm and caught in spray to end a run early with the
     * messages gathered so far.
     */
    public static class SdmCounterException extends Exception {
    	SdmCounterException(String message) { super(message); }
    }

    /**
     * Helper function to get name of the property group from value.
     */
    protected String getPropertyGroupName(PropertyGroup propertyGroup) {

        // Each listed PropertyGroup maps to the name of its BaseCoreEntity.PropertyName constant;
        // for example, CANONICAL gives _canonical. A group without a case here throws
        // RuntimeException.
        switch (propertyGroup) {
        case VENDOR:
            return BaseCoreEntity.PropertyName._vendor.name();
        case CANONICAL:
            return BaseCoreEntity.PropertyName._canonical.name();

        case RUNTIME:
            return BaseCoreEntity.PropertyName._runtime.name();

        case DENORM:
            return BaseCoreEntity.PropertyName._denorm.name();

        case NAME:
            return BaseCoreEntity.PropertyName._name.name();

        case MAC_RECORD:
            return BaseCoreEntity.PropertyName._mac_record.name();

        case ARP_RECORD:
            return BaseCoreEntity.PropertyName._arp_record.name();
        case ACTIVITY:
            return BaseCoreEntity.PropertyName._activity.name();
        case MARKER:
            return BaseCoreEntity.PropertyName._marker.name();

        case LAYOUT:
            return BaseCoreEntity.PropertyName._layout.name();

        default:
            throw new RuntimeException("Invalid property group specified: " + propertyGroup.toString());
        }
    }
}
