/*
 * Validates that the properties used by application membership search criteria and by scope search
 * filters are ones the data model allows in application context. It also keeps a per-customer
 * record of unsupported properties in the config store's key-value store. The constructor fills a
 * class-wide, lazily built map from each supported member object type to its allowed property
 * names. Every validation path ends in the private string-filter check, which parses the filter,
 * collects the property paths it uses and compares them with that map. Results are merged by error
 * code, and an empty Optional means no problems were found.
 */
package com.pelvanix.plan.service.helper;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.pelvanix.common.ErrorCodes.ArkinEntityErrorCode;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.appsuggestion.ScopeItem;
import com.pelvanix.datacontracts.plan.application.Application;
import com.pelvanix.datacontracts.plan.application.MembershipCriteriaUtils;
import com.pelvanix.datacontracts.plan.application.Tier;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.denormalized.MembershipDef;
import com.pelvanix.model.denormalized.MembershipDefType;
import com.pelvanix.model.denormalized.SearchMembershipDef;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.UnsupportedAppProps;
import com.pelvanix.query.parser.Expression;
import com.pelvanix.query.parser.ExpressionParser;
import com.pelvanix.query.parser.QueryParser;
import com.pelvanix.storage.config.ConfigStore;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppMembershipPropertyUtils {
    private static final Logger logger = LoggerFactory.getLogger(AppMembershipPropertyUtils.class);
    private final ConfigStore configStore;
    private final DataModel dataModel;

    public static String UNSUPPORTED_PROPERTIES_KEY = "APP_UNSUPPORTED_PROPERTIES_KEY";
    /**
     * Shared by all instances and built once, from the data model of whichever instance is
     * constructed first; volatile so that the map published inside the lock is visible to other
     * threads.
     */
    private static volatile Map<ObjectType, Set<String>> otToSupportedProps = null;

    /**
     * Only these object types get a cache entry, so a filter against any other type finds no
     * allowed set and is reported as INVALID_QUERY.
     */
    private static final Set<ObjectType> supportedMemberOts = ImmutableSet.of(ObjectType.VM,
            ObjectType.KVM_VM, ObjectType.AWS_INSTANCE, ObjectType.AZURE_VIRTUAL_MACHINE,
            ObjectType.GENERIC_VM, ObjectType.ENDPOINT_IP_ENTITY, ObjectType.KUBERNETES_SERVICE);

    public AppMembershipPropertyUtils(ConfigStore configStore,
            DataModel dataModel) throws IOException {
        // A null data model is replaced by one loaded from resources, which is where the declared
        // IOException can come from.
        if (dataModel == null) {
            this.dataModel = DataModelFactory.createFromResources();
        } else {
            this.dataModel = dataModel;
        }
        this.configStore = configStore;
        // Must run after dataModel is assigned, because the cache is filled from it.
        initializeSupportedPropertiesCache();
    }

    private void initializeSupportedPropertiesCache() {
        // Double-checked locking: the unsynchronized check skips the lock once the cache exists,
        // and the second check inside the lock stops two threads from both building it.
        if (otToSupportedProps != null) return;
        synchronized (AppMembershipPropertyUtils.class) {
            if (otToSupportedProps != null) return;
            Map<ObjectType, Set<String>> tempMap = new HashMap<>();
            for (ObjectType objectType : supportedMemberOts) {
                tempMap.put(objectType, dataModel.getPropNamesInAppContext(objectType, false));
            }
        // The map is assigned only after every entry has been added, so readers never see a partly
        // filled map.
        otToSupportedProps = tempMap;
        }
    }

    /**
     * Tiers are checked in order, and the first tier with any error is returned on its own; later
     * tiers are not examined. A null application or one with no tiers counts as having no errors.
     */
    public Optional<Map<ArkinEntityErrorCode, Set<String>>> checkSupportedMembershipProperties(
            Application application) {
        if (application == null || NullOrEmpty.isTrue(application.getTiers())) {
            return Optional.empty();
        }
        logger.debug("Got application: {}", application.getName());

        for (Tier tier : application.getTiers()) {
            List<MembershipDef> tierMembership = MembershipCriteriaUtils
                    .toDenorm(tier.getCriteria());
            logger.debug("Checking tier: {} with membership: {}", tier.getName(), tierMembership);
            Optional<Map<ArkinEntityErrorCode, Set<String>>> tierPropErrors = checkSupportedMembershipProperties(
                    tierMembership);
            if (tierPropErrors.isPresent()) {
                return tierPropErrors;
            }
        }
        return Optional.empty();
    }

    public Optional<Map<ArkinEntityErrorCode, Set<String>>> checkSupportedMembershipProperties(
            List<MembershipDef> tierCriteria) {
        if (NullOrEmpty.isTrue(tierCriteria)) {
            return Optional.empty();
        }

        Map<ArkinEntityErrorCode, Set<String>> errors = new HashMap<>();
        for (MembershipDef criteria : tierCriteria) {
            logger.debug("Checking membership: {}", criteria.toString());
            // Only search-based membership definitions carry a filter expression; other definition
            // types are skipped without an error.
            if (criteria.getType() != MembershipDefType.SEARCH) {
                continue;
            }
            SearchMembershipDef searchDef =
                    (SearchMembershipDef) criteria.getExtension(SearchMembershipDef.searchMembershipDef);
            // Any type that dataModel.isVm accepts is checked against the GENERIC_VM entry, so all
            // such VM types share one allowed-property set.
            ObjectType objectType = dataModel.isVm(searchDef.getType()) ? ObjectType.GENERIC_VM :
                    searchDef.getType();
            Optional<Pair<ArkinEntityErrorCode, Set<String>>> filterPropErrors = checkSupportedMembershipProperties(
                    searchDef.getExpression(), objectType);
            // Errors from every search criterion in the tier are merged. Two criteria failing with
            // the same code yield one entry holding the union of their properties.
            addPropErrorToMap(filterPropErrors, errors);
        }
        return errors.isEmpty() ? Optional.empty() : Optional.of(errors);
    }

    public Optional<Map<ArkinEntityErrorCode, Set<String>>> checkScopeForSupportedMembershipProperties(
            List<ScopeItem> scopeItems) {
        if (NullOrEmpty.isTrue(scopeItems)) {
            return Optional.empty();
        }

        Map<ArkinEntityErrorCode, Set<String>> errors = new HashMap<>();
        for (ScopeItem scopeItem : scopeItems) {
            logger.debug("Checking scope item: {}", scopeItem.toString());
            Optional<Pair<ArkinEntityErrorCode, Set<String>>> filterPropErrors = checkSupportedMembershipProperties(
                    scopeItem.search, ObjectType.forNumber(scopeItem.objectType));
            addPropErrorToMap(filterPropErrors, errors);
        }
        return errors.isEmpty() ? Optional.empty() : Optional.of(errors);
    }

    // Check supported membership properties
    private Optional<Pair<ArkinEntityErrorCode, Set<String>>> checkSupportedMembershipProperties(
            String queryFilter, ObjectType objectType) {
        // The parser expects a leading where clause. For example, "name = x" becomes "where name =
        // x", while a filter that already starts with "where" is left unchanged.
        if (!queryFilter.startsWith("where")) {
            queryFilter = "where " + queryFilter;
        }
        logger.debug("Query: {}", queryFilter);

        // Parse the expression, return error if parsing fails
        ExpressionParser parser =
                new ExpressionParser(new QueryParser.Input(queryFilter), 0, objectType, dataModel);
        try {
            parser.parse();
        } catch (Exception e) {
            CommonUtils.logException(logger, e, "Could not parse expression: " + queryFilter);
            // A parse failure is reported as INVALID_QUERY with a null property set, since no
            // properties could be extracted.
            return Optional.of(Pair.of(ArkinEntityErrorCode.INVALID_QUERY, null));
        }

        // Obtain variable expressions, throws exception if expression is invalid
        List<Expression.VariableExpression> vars;
        try {
            vars = QueryParser
                    .getPropUsedFromExpr(objectType, parser.getExpression(), true, dataModel);
        } catch (Exception e) {
            CommonUtils.logException(logger, e,
                    "Property validation failed for custom search criteria: " + queryFilter);
            return Optional.of(Pair.of(ArkinEntityErrorCode.INVALID_QUERY, null));
        }


        // Get properties in the parsed expressions
        Set<String> requestedProperties = vars.stream()
                .map(Expression.VariableExpression::getFullPath)
                .collect(Collectors.toSet());
        // Get properties allowed for the object type
        Set<String> allowedProperties = otToSupportedProps.get(objectType);
        logger.debug("Requested properties: {}", requestedProperties);
        logger.debug("Allowed properties: {}", allowedProperties);

        // Reached when the object type, after any VM mapping, has no cache entry.
        if (allowedProperties == null) {
            logger.error("Invalid object type used for custom search criteria: " + queryFilter);
            return Optional.of(Pair.of(ArkinEntityErrorCode.INVALID_QUERY, null));
        }

        // Example: requested {name, ipAddress} and allowed {name} give differences {ipAddress},
        // which is returned under UNSUPPORTED_APP_MEMBERSHIP_PROPERTY. If every requested property
        // is allowed, the result is empty.
        Set<String> differences = Sets.difference(requestedProperties, allowedProperties);
        logger.debug("Differences: {}", differences);
        if (!differences.isEmpty()) {
            logger.error(
                    "One or more unsupported properties {} in custom search criteria: {}",
                    differences, queryFilter);
            return Optional.of(
                    Pair.of(ArkinEntityErrorCode.UNSUPPORTED_APP_MEMBERSHIP_PROPERTY, differences));
        }
        return Optional.empty();
    }

    private void addPropErrorToMap(
            Optional<Pair<ArkinEntityErrorCode, Set<String>>> optionalError,
            Map<ArkinEntityErrorCode, Set<String>> errorsMap) {
        if (!optionalError.isPresent()) {
            return;
        }
        Pair<ArkinEntityErrorCode, Set<String>> existingError = optionalError.get();
        // A null property set, as returned for INVALID_QUERY, goes through emptyIfNull before it
        // is merged.
        if (errorsMap.containsKey(existingError.getKey())) {
            errorsMap.get(existingError.getKey())
                    .addAll(CollectionUtils.emptyIfNull(existingError.getValue()));
        } else {
            // The first set for a code is copied into a new HashSet. The incoming set may be a
            // read-only view such as the Sets.difference result, and later errors with the same
            // code are added into this copy.
            errorsMap.put(existingError.getKey(), new HashSet<>(
                    CollectionUtils.emptyIfNull(existingError.getValue())));
        }
    }

    /**
     * Store the unsupported properties into Keyval store for future retrieval.
     * Nothing is stored if there are no unsupported properties.
     */
    public void storeUnsupportedPropertiesInKeyValStore(int customerId,
            UnsupportedAppProps unsupportedProps) {
        // A null or empty list returns early and leaves any previously stored record untouched.
        if (unsupportedProps == null || NullOrEmpty.isTrue(
                unsupportedProps.getUnsupportedPropsList())) {
            return;
        }
        try {
            // encode it into the string.
            String encodedMap = Base64.getEncoder()
                    .encodeToString(unsupportedProps.toByteArray());
            configStore.getKeyValStore()
                    .set(customerId, UNSUPPORTED_PROPERTIES_KEY, encodedMap, Long.MAX_VALUE).get();
            logger.info("Stored the unsupported properties in the KeyVal store.");
        } catch (Exception e) {
            CommonUtils.logException(logger, e,
                    "Error happened when storing unsupported properties to the KeyVal store.");
        }
    }

    /**
     * Retrieve as optional UnsupportedAppProps from the KeyVal store.
     */
    @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
    public Optional<UnsupportedAppProps> getUnsupportedPropertiesFromKeyValStore(
            int customerId) {
        try {
            String val = configStore.getKeyValStore().get(customerId, UNSUPPORTED_PROPERTIES_KEY)
                    .get();
            // A null value means nothing is stored for this customer. Decode or parse failures
            // also end up as empty, through the catch.
            if (val == null) {
                return Optional.empty();
            }
            UnsupportedAppProps.Builder unsupportedPropsBuilder = UnsupportedAppProps.newBuilder();
            unsupportedPropsBuilder.mergeFrom(Base64.getDecoder().decode(val));
            return Optional.of(unsupportedPropsBuilder.build());
        } catch (Exception e) {
            CommonUtils.logException(logger, e,
                    "Error happened when reading unsupported properties from the KeyVal store.");
            return Optional.empty();
        }
    }

    /**
     * Delete unsupported properties record from KeyVal store.
     */
    public void deleteUnsupportedPropertiesFromKeyVal(int customerId) {
        try {
            // Blocks until the delete completes; a failure is only logged.
            configStore.getKeyValStore().delete(customerId, UNSUPPORTED_PROPERTIES_KEY).get();
            logger.info("Deleted the unsupported properties from the KeyVal store.");
        } catch (Exception e) {
            CommonUtils.logException(logger, e, 
                    "Error happened when deleting unsupported properties from the KeyVal store.");
        }
    }

    public static Set<ObjectType> getSupportedMemberOts() {
        // The set is an ImmutableSet, so callers cannot change which object types are supported.
        return supportedMemberOts;
    }
}
