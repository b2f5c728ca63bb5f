/*
 * Periodically closes port and router-interface operational-down events whose entity is
 * operational again. doStart creates the EventManager and a close strategy. Each scheduledExecute
 * takes one current time and opens a fresh session and search helper with it. For every customer
 * it searches for open down events of those kinds whose problem entity is up, loads them, and asks
 * the EventManager to close each one by bookmark key. doStart must run before scheduledExecute,
 * because the manager and strategy are created there.
 */
package com.pelvanix.events;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.PortOperationalDownEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.EventKeyV2;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ClosePortOperationalDownEventProgram extends BaseSDMProcessor {
    /**
     * Captured once per scheduled run and shared by the session, the search window and the close
     * calls, so all of them work from the same instant.
     */
    protected long currentTime;
    private EventManager eventManager;
    private ISession session;
    private SessionUtils sessionUtils;
    private EventManager.CloseStrategy closeStrategy;
    private final String NAMESPACE ="default";
    private SearchUtils searchUtils;

    public ClosePortOperationalDownEventProgram() {
    }

    protected boolean doStart() {
        boolean retVal = super.doStart();
        if(!retVal) {
            return false;
        } else {
            this.eventManager = new EventManager(this.configStore);
            this.closeStrategy = new EventManager.CloseStrategy() {
                // Selects open events whose timestamp is strictly earlier than currentTime; an
                // event stamped exactly at currentTime or later stays open.
                public Collection<EventKeyV2> close(Collection<EventKeyV2> openEvents, long currentTime) {
                    List ret = Lists.newArrayList();
                    Iterator eventIterator = openEvents.iterator();

                    while(eventIterator.hasNext()) {
                        EventKeyV2 e = (EventKeyV2)eventIterator.next();
                        logger.info("Event is :" + e);
                        if(e.getTimestamp() < currentTime) {
                            logger.info("Event to close is :" + e);
                            ret.add(e);
                        }
                    }

                    return ret;
                }
            };
            return true;
        }
    }

    protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {
        this.logger.info("Starting ClosePortOperationalDownEventProgram");
        this.currentTime = Clock.instance().getCurrentTimeMillis();
        this.session = SessionFactory.getInstance().getInitTimeSession(this.configStore, this.dataModel, this.currentTime, this.changeEventQueue);
        this.sessionUtils = new SessionUtils(this.session);
        this.searchUtils = new SearchUtils(this.dataModel, StoreProgramLibrary.schema, this.session.getConfigStore(), this.metricStore, this.esClient, true);
        // Blocks on the customer list; customers are then processed one after another.
        Iterable customerIds = (Iterable) this.configStore.getCustomerStore().listCustomers().get();
        Iterator customerIdIterator = customerIds.iterator();

        while(customerIdIterator.hasNext()) {
            int nextCustomerId = ((Integer)customerIdIterator.next()).intValue();
            int customerId = nextCustomerId;
            logger.info("customer Ids are {}", Integer.valueOf(customerId));
            // closeEvents catches its own exceptions, so a failure for one customer does not stop
            // the loop for the remaining customers.
            this.closeEvents(customerId);
        }
        // Absent, because this program emits no messages; its effect is the closed events.
        return Optional.absent();
    }

    public void closeEvents(int customerId) throws Exception {
        // Any failure in searching, loading or closing is logged and swallowed. An exception from
        // one event also skips the remaining events of this customer.
        try {
            Set incorrectSwitchPortDownEvents = this.getIncorrectSwitchDownEventsFromElasticSearch(customerId);
            Iterable portOperationalDownEvents = (Iterable) (this.sessionUtils.getEntities(incorrectSwitchPortDownEvents, BaseCoreEntity.PropertyName._canonical.name()).get());
            Iterator eventIterator = portOperationalDownEvents.iterator();
            while(eventIterator.hasNext()) {
                PortOperationalDownEvent switchDownEvent = (PortOperationalDownEvent)eventIterator.next();
                this.closeEvent(switchDownEvent);
            }
        } catch (Exception e) {
            this.logger.error("Exception while fetching SwitchDownEvents", e);
        }
    }

    protected String makeBookmarkKey(ModelKey entity, int evtObjectType) {
        // Joins the entity's model key string and the event object type with an underscore, e.g.
        // key "sw-1" and type 42 give "sw-1_42".
        return String.format("%s_%d", new Object[]{entity.getKey(), Integer.valueOf(evtObjectType)});
    }

    private void closeEvent(PortOperationalDownEvent underlayDeviceGenericEvent) throws Exception {
        // Only the first anchor entity is used. An event with no anchors throws
        // NoSuchElementException here, which lands in the catch in closeEvents.
        Reference anchorEntityReference = (Reference)underlayDeviceGenericEvent.getAnchorEntities().stream().findFirst().get();
        int customerId = underlayDeviceGenericEvent.getModelKey().getCustomerId();
        String rootEvtBookmarkKey = this.makeBookmarkKey(anchorEntityReference.getModelKey(), underlayDeviceGenericEvent.getModelKey().getObjectType());
        // The shared closeStrategy and this run's currentTime decide which open events under this
        // bookmark key are closed.
        this.eventManager.closeEvents(customerId, this.getNamespace(), rootEvtBookmarkKey, this.currentTime, this.closeStrategy, true);
    }

    private String getNamespace() {
        return "default";
    }

    private Set<ModelKey> getIncorrectSwitchDownEventsFromElasticSearch(int customerId) throws Exception {
        // search the last 30 days, leaving out the most recent hour
        long startTs = this.currentTime - 2592000000L;
        long endTs = this.currentTime - 3600000L;
        HashSet mks = new HashSet();
        this.logger.info("fetching not closed events between {} and {}", Long.valueOf(startTs), Long.valueOf(endTs));
        // Asks for open switch-port and router-interface down problems whose problem entity now
        // reports operational status up, within the window, and blocks until the search completes.
        SearchUtils.QueryResult queryResult = (SearchUtils.QueryResult) this.searchUtils.runSearch(customerId, "Problems where Name in ('switchportoperationaldownevent', 'routerinterfaceoperationaldownevent') and Status = 'open' and Problem Entity.operational status = 'up'", startTs, endTs, false).get();
        this.logger.info("total got {} hits", queryResult.totalHits);
        // Stays empty when the search has no hits, so an empty key set is returned and nothing is
        // loaded.
        Object stringMks = new HashSet();
        if(queryResult.totalHits.intValue() > 0) {
            stringMks = DocIds.toMkStrsSet(queryResult.docIds);
            this.logger.info("event modelKeys between {} and {} is {} ", new Object[]{Long.valueOf(startTs), Long.valueOf(endTs), stringMks.toString()});
        }
        Iterator mkIterator = ((Set)stringMks).iterator();

        while(mkIterator.hasNext()) {
            String mk = (String)mkIterator.next();
            // Each hit's model key string is parsed back into a ModelKey so the session can load
            // the event.
            mks.add(new ModelKey(mk));
        }

        return mks;

    }

}
