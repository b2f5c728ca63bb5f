/*
 * Turns one discovered application into a newly saved application group with its own tiers and
 * curation info. A task is built from either a Reference to an already stored group or an unsaved
 * Application, and the choice sets pattenDiscovery. call loads or converts the old group, settles
 * a unique name and key, then runs saveApp while holding a distributed lock on the new application
 * key. saveApp requests tier keys asynchronously, reserves tier quota on a counter kept in the job
 * context, assigns the keys, stores every group without indexing, waits for all stores, and then
 * indexes the saved keys in one batch.
 */
package com.pelvanix.plan.job.save;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pelvanix.common.ArkinEntityException;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.utils.DistributedSemaphore;
import com.pelvanix.common.utils.DistributedSemaphoreContext;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.plan.application.Application;
import com.pelvanix.datacontracts.plan.application.Tier;
import com.pelvanix.i18n.vip.I18nComponent;
import com.pelvanix.i18n.vip.I18nUtil;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.model.denormalized.ArkinGroupDef;
import com.pelvanix.model.denormalized.CurationInfo;
import com.pelvanix.model.denormalized.DiscoveryInfo;
import com.pelvanix.model.denormalized.GroupType;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan.job.helpers.AppBulkJobContext;
import com.pelvanix.plan.job.helpers.AppBulkJobHelper;
import com.pelvanix.plan.job.helpers.TaskResponse;
import com.pelvanix.plan.service.helper.ArkinGroupUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.Expression;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.QuerySemantics;
import com.pelvanix.query.parser.TimeRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type parameter is checked only at runtime through instanceof in the constructor, so any type
 * other than Reference or Application compiles but fails there.
 */
public class DiscoveredAppSaveTask< U > implements Callable< TaskResponse > {

    final AppBulkJobContext taskContext;
    protected final static Logger logger = LoggerFactory.getLogger( DiscoveredAppSaveTask.class );
    private final Application application;
    private final Reference appRef;
    /**
     * Names claimed so far, passed in by the caller; getNewAppMkAndName reads and writes it under
     * a class-wide lock, and the values it writes are always false.
     */
    private ConcurrentHashMap< String, Boolean > submitted;
    /**
     * True when the task wraps an unsaved Application and false for a Reference; exactly one of
     * application and appRef is non-null to match.
     */
    private boolean pattenDiscovery;

    /**
     * Any argument that is neither a Reference nor an Application throws UNKNOWN_ERROR, so no task
     * exists in a half-set state.
     */
    public DiscoveredAppSaveTask( AppBulkJobContext taskContext, U genericEntity, ConcurrentHashMap< String, Boolean > submitted ) {
        this.taskContext = taskContext;
        this.submitted = submitted;
        if ( genericEntity instanceof Reference ) {
            appRef = ( Reference ) genericEntity;
            application = null;
            pattenDiscovery = false;
        } else if ( genericEntity instanceof Application ) {
            application = ( Application ) genericEntity;
            appRef = null;
            pattenDiscovery = true;
        } else {
            throw new ArkinEntityException( ErrorCodes.ArkinEntityErrorCode.UNKNOWN_ERROR );
        }
    }

    @Override
    public TaskResponse call() throws Exception {
        TaskResponse taskResponse;
        // An unsaved application has no model key yet, so the empty string is used for logging and
        // for the TaskResponse.
        String mkStr = this.pattenDiscovery ? "" : appRef.getModelKey().getKey();
        String oldAppName = this.pattenDiscovery ? application.getName() : appRef.getName();
        logger.info( "Starting SAVE TASK for application {} - {}", mkStr, oldAppName );
        try {
            // Runs before any lookup or key creation, so a task belonging to an unhealthy job does
            // no storage work.
            AppBulkJobHelper.throwExceptionIfUnhealthyTask( taskContext.getTaskId(), taskContext.getProgressStatus(), mkStr, oldAppName );
            ArkinGroup oldAppGroup;
            if ( !this.pattenDiscovery ) {
                oldAppGroup = taskContext.getArkinGroupUtils().getArkinGroup( appRef.getModelKey(), taskContext.getTime() );
                AppBulkJobHelper.checkNotNull( oldAppGroup, appRef.getModelKey().getKey(), taskContext.getTaskId() );
            } else {
                // The unsaved path needs no lookup because the group is built directly from the
                // Application.
                oldAppGroup = ArkinGroupUtils.convertToArkinGroup( application ).build();
            }

            boolean isDuplicateAppName = false;
            ModelKey newAppTempMk = null;
            try {
                // When the name already exists, no key is created here; getNewAppMkAndName then
                // makes a suffixed name and its own key, and newAppTempMk stays null.
                if ( taskContext.getExistingAppNames().get().contains( oldAppName ) ) {
                    isDuplicateAppName = true;
                } else {
                    newAppTempMk = taskContext.getArkinGroupUtils().getOrCreateKey( ObjectType.ARKIN_APPLICATION, null, oldAppName, taskContext.getCustomerId(), true ).getKey();
                }
            } catch ( ArkinEntityException e ) {
                throw e;
            }
            // For example, an old name "web" that is already taken comes back as "web_" followed
            // by the current milliseconds, together with a key for that new name.
            Pair< ModelKey, String > mkNamePair = getNewAppMkAndName( oldAppName, isDuplicateAppName, newAppTempMk );
            ModelKey newAppMk = mkNamePair.getKey();
            String newAppName = mkNamePair.getValue();

            String finalMkStr = mkStr;
            DistributedSemaphore.DistributedSemaphoreTask< TaskResponse > distributedSemaphoreTask = new DistributedSemaphore.DistributedSemaphoreTask<>( () ->
                saveApp( newAppMk, newAppName, oldAppGroup, oldAppName, finalMkStr ), new DistributedSemaphoreContext( DistributedSemaphoreContext.Name.APPLICATION, DistributedSemaphoreContext.Operation.EDIT, DistributedSemaphoreContext.Service.REST ) );
            // The lock is keyed on the new application key, so two tasks that resolve to the same
            // key run saveApp one after the other.
            taskResponse = taskContext.getArkinGroupUtils().lockAndExecuteAppTask( newAppMk, distributedSemaphoreTask );
        } catch ( ArkinEntityException e ) {
            logger.error( "Failed to save application {} - {} - {}", mkStr, oldAppName, e.getErrorCode(), e );
            taskResponse = new TaskResponse( mkStr, oldAppName, e.getErrorCode() );
        } catch ( Exception e ) {
            logger.error( "Failed to save application {} - {}", mkStr, oldAppName, e );
            taskResponse = new TaskResponse( mkStr, oldAppName, ErrorCodes.ArkinEntityErrorCode.UNKNOWN_ERROR );
        }

        return taskResponse;
    }

    private TaskResponse saveApp( ModelKey newAppMk, String newAppName, ArkinGroup oldAppGroup, String oldAppName, String mkStr ) throws Exception {
        // Create new app
        ArkinGroup.Builder newAppGroup = buildGroup( oldAppGroup, newAppName, GroupType.APPLICATION, newAppMk, newAppName );
        // buildGroup sets no model key, so the application builder gets its key here.
        newAppGroup.setModelKey( newAppMk.getKey() );

        logger.info( String.format( "oldAppName: %s, oldAppMk: %s, newAppName: %s, newAppMk: %s", oldAppGroup.getName(), oldAppGroup.getModelKey(), newAppName, newAppGroup.getModelKey() ) );

        // Check for zero-tiered application
        taskContext.getArkinGroupUtils().checkZeroTieredApp( oldAppGroup.getGroupDef().getSubGroupCount(), this.pattenDiscovery ? oldAppName : oldAppGroup.getModelKey() );
        List< String > tiersNamesList = oldAppGroup.getGroupDef().getSubGroupList().stream().map( ReferenceDO::getName ).collect( Collectors.toList() );
        // Tier names must be unique because the maps below are keyed by tier name, and a duplicate
        // would silently replace an earlier tier.
        taskContext.getArkinGroupUtils().checkForDuplicateTierNameInApp( tiersNamesList );

        List< ListenableFuture< Void > > storeTasks = new ArrayList<>();
        List< ModelKey > savedMks = new ArrayList<>();

        HashMap< String, ListenableFuture< Pair< ModelKey, Boolean > > > tierMksFuture = new HashMap<>();
        // All key requests start in parallel before any tier is built; they are resolved only
        // inside the whenAllComplete callback.
        for ( ReferenceDO tierRef : oldAppGroup.getGroupDef().getSubGroupList() ) {
            ListenableFuture< Pair< ModelKey, Boolean > > id = taskContext.getArkinGroupUtils().getOrCreateKeyAsync( ObjectType.ARKIN_TIER, null, tierRef.getName(), taskContext.getCustomerId(), true );
            tierMksFuture.put( tierRef.getName(), id );
        }
        Map< String, ArkinGroup.Builder > newTierBuilders = new HashMap<>();
        Map< String, List< DiscoveryInfo > > discoveryInfoPerTier = new HashMap<>();
        if ( this.pattenDiscovery ) {
            newTierBuilders.putAll( buildTiersForUnsavedDiscoveredApp( this.application, oldAppGroup, newAppMk, newAppName ) );
            // The application's member IPs are the union of the IPs resolved for its tiers.
            newTierBuilders.forEach( ( k, v ) -> {
                newAppGroup.addAllTranslatedMemberIp( v.getTranslatedMemberIpList() );
            } );
        } else {
            // Each stored tier is reloaded at the job time and copied under the new parent, and
            // its discovery info is kept by name for the curation step.
            for ( ReferenceDO tierRef : oldAppGroup.getGroupDef().getSubGroupList() ) {
                ModelKey oldTierMk = ModelKey.create( tierRef.getModelKey() );
                ArkinGroup oldTierGroup = taskContext.getArkinGroupUtils().getArkinGroup( oldTierMk, taskContext.getTime() );
                AppBulkJobHelper.checkNotNull( oldTierGroup, tierRef.getModelKey(), taskContext.getTaskId() );
                ArkinGroup.Builder newTierGroup = buildGroup( oldTierGroup, oldTierGroup.getName(), GroupType.TIER, newAppMk, newAppName );
                newTierBuilders.put( newTierGroup.getName(), newTierGroup );
                discoveryInfoPerTier.put( newTierGroup.getName(), oldTierGroup.getDiscoveryInfoList() );
            }
        }

        // Prevent exceeding the tier limits.
        int totalTierLimit = taskContext.getArkinGroupUtils().getTotalTierLimitFromPolicy( taskContext.getCustomerId() );
        // The per-application check passes 0 and looks only at these new tiers; the job-wide total
        // is checked on the next line.
        taskContext.getArkinGroupUtils().checkTierLimits( new HashSet<>( newTierBuilders.values() ), taskContext.getCustomerId(), 0, oldAppName );
        // addAndGet reserves this application's tiers on the shared counter in one atomic step, so
        // concurrent tasks see each other's reservations; for example, 90 before the job plus a
        // counter of 5 plus 8 new tiers gives 103, which exceeds a limit of 100.
        if ( ( taskContext.getPreBulkJobTierCount() + taskContext.getJobTierCount().addAndGet( newTierBuilders.size() ) ) > totalTierLimit ) {
            String msg = I18nUtil.getMessage( Locale.ENGLISH, I18nComponent.EXCEPT_MESGS, ErrorCodes.ArkinEntityErrorCode.TOTAL_TIER_LIMIT_EXCEEDED.getErrorTemplate(), totalTierLimit );
            logger.error( "{}. Current limit is {}", msg, totalTierLimit );
            String msgKey = I18nUtil.getJsonKey( ErrorCodes.ArkinEntityErrorCode.TOTAL_TIER_LIMIT_EXCEEDED.getErrorTemplate(), totalTierLimit );
            // Gives the reservation back before throwing, so a rejected application does not use
            // up quota for later ones.
            taskContext.getJobTierCount().addAndGet( -newTierBuilders.size() );
            throw new ArkinEntityException( msgKey, ErrorCodes.ArkinEntityErrorCode.TOTAL_TIER_LIMIT_EXCEEDED );
        }

        final ArkinGroupDef.Builder appGroupDefsBuilder = ArkinGroupDef.newBuilder();
        Map< ReferenceDO, List< Set< String > > > prbParamsPerTierMk = new HashMap<>();
        Map< ReferenceDO, List< DiscoveryInfo > > discoveryInfoPerTierMk = new HashMap<>();

        // directExecutor runs the callback on the thread that completes the last future, and the
        // trailing get blocks until it finishes; a failed key request surfaces when its future's
        // get is called inside.
        Futures.whenAllComplete( tierMksFuture.values() ).call( () -> {
            // map tier name to port range band parameters for curation info
            Map< String, List< Set< String > > > prbParamsPerTier = new HashMap<>();
            if ( this.pattenDiscovery ) {
                this.application.getTiers().forEach( tier -> prbParamsPerTier.put( tier.getName(), tier.getPrbParameters() ) );
            }

            for ( Map.Entry< String, ArkinGroup.Builder > tierRef : newTierBuilders.entrySet() ) {
                // Looks up the key future by tier name, which is why tier names had to be unique.
                Pair< ModelKey, Boolean > id = tierMksFuture.get( tierRef.getKey() ).get();
                ArkinGroup.Builder newTier = tierRef.getValue();
                newTier.setModelKey( id.getKey().getKey() );

                // Add new tiers to appGroupDefsBuilder
                appGroupDefsBuilder.addSubGroup( ReferenceDO.newBuilder().setModelKey( newTier.getModelKey() ).setName( newTier.getName() ).build() );
                logger.info( String.format( "Storing Tier name %s key %s & appGroupDefsBuilder size : %s", newTier.getName(), newTier.getModelKey(), appGroupDefsBuilder.getSubGroupCount() ) );
                // Stores without indexing; all saved keys are indexed together only after every
                // store has completed.
                storeTasks.add( taskContext.getArkinGroupUtils().storeArkinGroupWithoutIndexing( newTier.build(), ModelKey.create( newTier.getModelKey() ) ) );
                savedMks.add( ModelKey.create( newTier.getModelKey() ) );
                if ( this.pattenDiscovery ) {
                    prbParamsPerTierMk.put( Reference.toReferenceDO( newTier.getModelKey(), newTier.getName() ), prbParamsPerTier.get( newTier.getName() ) );
                } else {
                    discoveryInfoPerTierMk.put( Reference.toReferenceDO( newTier.getModelKey(), newTier.getName() ), discoveryInfoPerTier.get( newTier.getName() ) );
                }
            }
            // The application's group definition is replaced with one that lists only the new tier
            // references.
            newAppGroup.clearGroupDef();
            newAppGroup.setGroupDef( appGroupDefsBuilder.build() );

            List< ModelKey > updatedCurationInfoMks = new ArrayList<>();
            ReferenceDO appRef = Reference.toReferenceDO( newAppMk.getKey(), newAppName );

            CurationInfo.Builder curationInfoBuilder;
            // Collectors.toMap throws if two tiers share a model key.
            Map< String, String > tierMkToNameMap = newAppGroup.getGroupDef().getSubGroupList().stream().collect( Collectors.toMap( ReferenceDO::getModelKey, ReferenceDO::getName ) );
            if ( this.pattenDiscovery ) {
                // create curation info because it is not yet saved
                curationInfoBuilder = taskContext.getArkinGroupUtils().createOrUpdateGroupCurationInfo( appRef, taskContext.getArkinGroupUtils().getDiscoveryInfos( this.application ), this.application.getPrbParameters(), true, false );
                updatedCurationInfoMks.add( ModelKey.create( curationInfoBuilder.getModelKey() ) );
                // Sub-group curation is added only when at least one tier was recorded above.
                if ( !prbParamsPerTierMk.isEmpty() ) {
                    taskContext.getArkinGroupUtils().createOrUpdateSubGroupCurationInfo( appRef, tierMkToNameMap, curationInfoBuilder, prbParamsPerTierMk, null, ImmutableList.of(), true );
                }
            } else {
                // Stored apps reuse the old group's discovery info with an empty parameter list,
                // and the per-tier discovery info collected earlier goes into the sub-group
                // curation.
                curationInfoBuilder = taskContext.getArkinGroupUtils().createOrUpdateGroupCurationInfo( appRef, oldAppGroup.getDiscoveryInfoList(), ImmutableList.of(), true, false );
                updatedCurationInfoMks.add( ModelKey.create( curationInfoBuilder.getModelKey() ) );
                if ( !discoveryInfoPerTierMk.isEmpty() ) {
                    taskContext.getArkinGroupUtils().createOrUpdateSubGroupCurationInfo( appRef, tierMkToNameMap, curationInfoBuilder, null, discoveryInfoPerTierMk, ImmutableList.of(), true );
                }
            }

            // The application refers to its curation info by model key only.
            newAppGroup.setCurationInfo( ReferenceDO.newBuilder().setModelKey( curationInfoBuilder.getModelKey() ).build() );
            ArkinGroup newApp = newAppGroup.build();
            storeTasks.add( taskContext.getArkinGroupUtils().storeArkinGroupWithoutIndexing( newApp, newAppMk ) );
            savedMks.add( newAppMk );
            savedMks.addAll( updatedCurationInfoMks );
            return null;
        }, MoreExecutors.directExecutor() ).get();

        // Waits for every tier and application store; if any store fails, saveApp throws, and call
        // turns that into an error response.
        Futures.allAsList( storeTasks ).get();

        taskContext.getTimeTracker().start( "indexObject" );
        // Indexes tiers, the application and the curation info in one call, after all of them have
        // been stored.
        taskContext.getArkinGroupUtils().indexObjects( savedMks, BaseCoreEntity.PropertyName._denorm, 0L );
        taskContext.getTimeTracker().stop( "indexObject" );
        // A null error code marks success.
        return new TaskResponse( mkStr, oldAppName, null );
    }

    /**
     * Finds each tier VM's IPs with one search, then builds each tier with those IPs added. The
     * query matches generic VMs whose model key is in the application's translated virtual members
     * and projects only their IP entity keys, as of the current time. The results fill a VM-to-IP
     * multimap, and each Tier is converted and given the IPs of its own VMs before buildGroup
     * copies it under the new parent.
     */
    private Map< String, ArkinGroup.Builder > buildTiersForUnsavedDiscoveredApp( Application application, ArkinGroup oldAppGroup,
                                                                                  ModelKey newAppMk, String newAppName ) throws Exception {
        Map< String, ArkinGroup.Builder > newTiers = new HashMap<>();
        // query ip for vm
        List< Expression.ConstantExpression > vmMks = oldAppGroup.getTranslatedVirtualMembersList().stream()
            .map( ref -> new Expression.StringConstantExpression( ref.getModelKey(), true ) ).collect( Collectors.toList() );
        Multimap< String, String > vmToIp = ArrayListMultimap.create();
        List< String > projections = ImmutableList.of( "ipEntities.modelKey" );
        QueryContext queryContext = QueryContext.createFilterOnlyContext( DateTimeZone.UTC );
        // Both ends of the range are the query's current timestamp and isNow is set, so only the
        // present state is searched.
        TimeRange timeRange = new TimeRange( new DateTime( queryContext.getNowTs() ), new DateTime( queryContext.getNowTs() ) );
        timeRange.isNow = true;
        queryContext.setTimeRange( timeRange );
        QuerySemantics querySemantics = new QuerySemantics();
        querySemantics.objectType = new QuerySemantics.TypeAndName( ObjectType.GENERIC_VM, null );
        Expression.VariableExpression filterVar = new Expression.VariableExpression( "modelKey" );
        Expression.BinaryOp filterOp = Expression.BinaryOp.IN;
        Expression.ListConstantExpression filterVal = new Expression.ListConstantExpression( vmMks );
        querySemantics.filter = new Expression.BaseBinaryExpression( filterVar, filterOp, filterVal );
        querySemantics.timeRange = queryContext.getTimeRange();
        querySemantics.metricTimeRange = queryContext.getTimeRange();
        SearchUtils.QueryResult queryResult =
            taskContext.getArkinGroupUtils().getSearchUtils()
                .getQueryResult( taskContext.getCustomerId(), querySemantics, 0, -1, ImmutableSet.copyOf( projections ),
                    queryContext ).get();
        queryResult.getDocIds().docIdFieldsIter( projections, ( idx, cid, ot, oid, ts, name, values ) -> {
            // The result key is rebuilt from its customer, type and object parts so it matches the
            // model keys stored in the tier members.
            String mk = ModelKey.createKey( cid, ot, oid );
            for ( int i = 0; i < projections.size(); ++i ) {
                Set< Object > vals = values[ i ];
                Set< String > vStr = new HashSet<>();
                // A null or empty projection adds nothing for that VM.
                if ( NullOrEmpty.isFalse( vals ) ) {
                    vals.forEach( t -> vStr.add( t.toString() ) );
                }
                vmToIp.putAll( mk, vStr );
            }
            return true;
        } );
        for ( Tier tier : application.getTiers() ) {
            ArkinGroup.Builder oldTierGroup = ArkinGroupUtils.convertToArkinGroup( tier );
            for ( ReferenceDO vmMk : oldTierGroup.getTranslatedVirtualMembersList() ) {
                Collection< String > ipMks = vmToIp.get( vmMk.getModelKey() );
                // VMs with no resolved IP are skipped, so the tier keeps only the IPs it already
                // had for them.
                if ( NullOrEmpty.isTrue( ipMks ) ) {
                    continue;
                }
                for ( String ipMk : ipMks ) {
                    oldTierGroup.addTranslatedMemberIp( ReferenceDO.newBuilder().setModelKey( ipMk ).build() );
                }
            }
            ArkinGroup.Builder newTierGroup = buildGroup( oldTierGroup.build(), oldTierGroup.getName(), GroupType.TIER, newAppMk, newAppName );
            newTiers.put( newTierGroup.getName(), newTierGroup );
        }
        return newTiers;
    }

    /**
     * The lock is on the class, so all instances in this JVM claim names one at a time. A name
     * already claimed by an earlier task, or one marked as a duplicate, gets a millisecond suffix
     * and its own key; otherwise the key the caller passed in is returned unchanged. For example,
     * two tasks for "db": the first claims "db", and the second finds it in submitted and becomes
     * "db_" plus the current milliseconds. The chosen name is recorded in submitted before the
     * lock is released.
     */
    private Pair< ModelKey, String > getNewAppMkAndName( String oldAppName, boolean isDuplicateName, ModelKey newAppMk ) throws Exception {
        String newAppName = oldAppName;
        // Generate a unique application name and MK when the name is already taken
        synchronized ( DiscoveredAppSaveTask.class ) {
            if ( submitted.containsKey( oldAppName ) || isDuplicateName ) {
                newAppName = oldAppName + "_" + System.currentTimeMillis();
                newAppMk = taskContext.getArkinGroupUtils().getOrCreateKey( ObjectType.ARKIN_APPLICATION, null, newAppName, taskContext.getCustomerId(), true ).getLeft();
            }
            submitted.put( newAppName, false );
        }
        return Pair.of( newAppMk, newAppName );
    }

    /**
     * Copies the members and member IPs into a fresh builder with new info for the current user
     * and job time, and sets no model key. Only tiers get a group definition here, with the old
     * criteria and direct members and the new application as parent; the application's definition
     * is filled in later by saveApp.
     */
    private ArkinGroup.Builder buildGroup( ArkinGroup oldGroup, String groupName, GroupType groupType, ModelKey newAppMk, String newAppName ) {
        ArkinGroup.Builder newGroup = ArkinGroup.newBuilder();
        newGroup.setName( groupName );
        newGroup.setGroupType( groupType );
        newGroup.setInfo( taskContext.getArkinGroupUtils().createInfo( null, groupName, taskContext.getUser(), taskContext.getTime() ) );
        newGroup.addAllTranslatedVirtualMembers( oldGroup.getTranslatedVirtualMembersList() );
        newGroup.addAllTranslatedMemberIp( oldGroup.getTranslatedMemberIpList() );
        if ( groupType == GroupType.TIER ) {
            ArkinGroupDef.Builder tierGroupDef = ArkinGroupDef.newBuilder();
            tierGroupDef.addAllCriteria( oldGroup.getGroupDef().getCriteriaList() );
            tierGroupDef.addAllDirectMember( oldGroup.getGroupDef().getDirectMemberList() );
            tierGroupDef.setParent( ReferenceDO.newBuilder().setModelKey( newAppMk.getKey() ).setName( newAppName ) );
            newGroup.setGroupDef( tierGroupDef.build() );
        }
        return newGroup;
    }
}
