/*
 * Applies field updates carried in a single-payload SDM to one stored source entity, stores it,
 * and emits a follow-up SDM for values that could not be resolved yet. execute parses the
 * GenericReferenceMapping, loads the source through the session from getSession, and passes it to
 * getFieldUpdateData, which sends each update through updateField. updateField finds the field by
 * reflection and picks a path from its declared type. Unresolved keys come back as retry sets,
 * which handleRetryMechanism turns into a new SDM; subclasses may override getSession and
 * postProcess.
 */
package com.pelvanix.programs.store.vmware;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.GenericReferenceMapping;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * A generic sdm program which updates fields of a source entity, either from a list of dest references and a field name
 * or from a list of field updates. Unresolved references are retried by emitting a new sdm.
 *
 */
@SuppressWarnings("unused")
public class GenericReferenceMapperStoreProgram extends BaseSDMProcessor {

	/**
	 * Highest incoming retry count that is still re-emitted, exclusive: counts 0 and 1 re-emit
	 * with 1 and 2, and a message arriving with count 2 is only logged, so one request yields at
	 * most two retries.
	 */
	private static final int SDM_PROCESS_RETRY_COUNT = 2;

	protected final Logger logger = LoggerFactory.getLogger(getClass().getName());
	protected DebugContext debugContext;
	/**
	 * Both fields are rebuilt at the start of every execute call; addOrOverwriteCollection reads
	 * sessionUtils, so it must be set before any field is updated.
	 */
	protected SessionUtils sessionUtils;

	@Override
	public Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {

		ISession session = getSession(inputSDM);
		this.sessionUtils = new SessionUtils(session);
		this.debugContext = DebugContext.create(getClass().getName());
		// Exactly one payload is accepted; zero or several payloads end processing with no output
		// and nothing stored.
		if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
			logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
			return Optional.absent();
		}

		List<SelfDescribingMessageDO> sdms = new ArrayList<>();

		ByteString payload = inputSDM.getPayloads(0);
		GenericReferenceMapping referenceMapping = GenericReferenceMapping.parseFrom(payload);
		String fieldName = referenceMapping.getFieldName();
		ModelKey srcMk = ModelKey.create(referenceMapping.getSrcMK());
		IEntity srcEntity;
		// A failed lookup yields an absent result, while a missing entity yields an empty list; in
		// neither case is anything stored.
		try {
			srcEntity = (IEntity)session.get(srcMk, BaseCoreEntity.PropertyName._canonical.name()).get();
		}
		catch (Exception e) {
			CommonUtils.logException(logger, e, String.format("Error fetching source entity - %s .", srcMk.toString()));
			return Optional.absent();
		}
		if (srcEntity == null) {
			logger.error("Source entity- {} doesn't exist.", srcMk.toString());
			return Optional.of(ImmutableList.copyOf(sdms));
		}

		// Null comes back only for the deprecated single-field form with no destination keys,
		// which also ends without storing.
		List<FieldUpdateData> retryFieldUpdateDataList = getFieldUpdateData(inputSDM, session, referenceMapping, fieldName, srcEntity);

		if (retryFieldUpdateDataList == null) {
			return Optional.absent();
		}

		// Implement in subclass if need to update other properties after storing source property
		postProcess(srcEntity, sdms, session);


		// Store runs after postProcess, so entity changes made there are saved with the field
		// updates, and SDMs added there come before the retry SDM in the output.
		session.store(inputSDM.getCustomerId(), BaseCoreEntity.PropertyName._canonical.name(), srcEntity, debugContext);

		handleRetryMechanism(inputSDM, sdms, referenceMapping, retryFieldUpdateDataList);

		return Optional.of(ImmutableList.copyOf(sdms.toArray(new SelfDescribingMessageDO[sdms.size()])));
	}

	/**
	 * The default session is an init-time session at the SDM's own timestamp rather than the
	 * current time.
	 */
	protected ISession getSession(@Nonnull SelfDescribingMessageDO inputSDM) {
		long currentTime = inputSDM.getTimestamp();
		return SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, currentTime, changeEventQueue);
	}

	/**
	 * Hook that receives the updated source entity before it is stored; the default does nothing.
	 */
	protected void postProcess(IEntity entity, List<SelfDescribingMessageDO> sdms, ISession session) {
	}

	/**
	 * A non-empty fieldName selects the deprecated form, which applies destMKs to that one field
	 * with no action and returns any unresolved keys as an ADD update. Otherwise each
	 * FieldUpdateData is applied in list order and keeps its own action for retries. With neither
	 * form present the list is empty, so the entity is still stored and no retry follows.
	 */
	private List<FieldUpdateData> getFieldUpdateData(@Nonnull SelfDescribingMessageDO inputSDM, ISession session,
													 GenericReferenceMapping referenceMapping, String fieldName, IEntity srcEntity) throws Exception {
		List<FieldUpdateData> retryFieldUpdateDataList = new ArrayList<>();
		if (NullOrEmpty.isFalse(fieldName)) {
			// deprecated but keeping old scenario to maintain backward compatibility
			List<String> destMks = referenceMapping.getDestMKsList();
			if (CollectionUtils.isEmpty(destMks)) {
				logger.error("Destination model keys are empty {}", referenceMapping.getSrcMK());
				return null;
			}
			logger.info("Processing the GenericReferenceMapperStoreProgram with the srcKey = {}, srcFieldName = {},dest keys = {}, " +
								"retry count = {}, hashKey = {}, sdmTime {}", referenceMapping.getSrcMK(), fieldName,
						referenceMapping.getDestMKsList().toString(), referenceMapping.getRetryCount(), inputSDM.getHashKey(), inputSDM.getTimestamp());
			Set<String> retryValues = updateField(session, fieldName, srcEntity, destMks, null);
			if (retryValues.size() > 0) {
				retryFieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD,
							referenceMapping.getFieldName(), Lists.newArrayList(retryValues)));
			}
		}
		else if (NullOrEmpty.isFalse(referenceMapping.getFieldUpdateDataListList())){
			List<FieldUpdateData> fieldUpdateDataList = referenceMapping.getFieldUpdateDataListList();
			for (FieldUpdateData fieldUpdateData : fieldUpdateDataList) {
				logger.info("Processing the GenericReferenceMapperStoreProgram with the srcKey = {}, srcFieldName = {}," +
									"dest keys = {}, retry count = {}, hashKey = {}, sdmTime = {}", referenceMapping.getSrcMK(),
							fieldUpdateData.getFieldName(), fieldUpdateData.getFieldValuesList().toString(),
							referenceMapping.getRetryCount(), inputSDM.getHashKey(), inputSDM.getTimestamp());
				Set<String> retryValues = updateField(session, fieldUpdateData.getFieldName(), srcEntity, fieldUpdateData.getFieldValuesList(),
							fieldUpdateData.getAction());
				if (retryValues.size() > 0) {
					retryFieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(fieldUpdateData.getAction(),
								fieldUpdateData.getFieldName(), Lists.newArrayList(retryValues)));
				}
			}
		}
		return retryFieldUpdateDataList;
	}

	/**
	 * Returns the keys that did not resolve to an existing entity; only the reference and
	 * reference-collection branches add any. Single-valued fields use only the first value, and in
	 * the deprecated path a type matched by no branch is left unchanged.
	 */
	private Set<String> updateField(ISession session, String fieldName, IEntity srcEntity, List<String> fieldValues, FieldUpdateData.ActionTypeEnum action) throws Exception {
		Class srcClass = ModelObjectMapper.getClassForId(srcEntity.getModelKey().getObjectType());
		Field field = getField(srcClass, fieldName);
		Class fieldType = field.getType();
		// Only fields declared exactly as List or Set count as collections; a field declared as
		// ArrayList or another concrete type does not.
		boolean isFieldACollection = fieldType.equals(List.class) || fieldType.equals(Set.class);

		Set<String> retryValues = Sets.newHashSet();
		// Without an action, an empty first value means delete, and collections are only added to,
		// never overwritten.
		if (action == null) {
			if (NullOrEmpty.isTrue(fieldValues)) {
				throw new IllegalArgumentException(String.format("Empty destMks can't be used with deprecated scenario" +
										"for srcMk - %s and field - %s", srcEntity.getModelKey().toString(), field.getName()));
			}
			else if (fieldValues.get(0).isEmpty()) {
				deleteField(srcEntity, fieldValues, field, isFieldACollection);
			}
			else if (isFieldACollection) {
				retryValues.addAll(addOrOverwriteCollection(srcEntity, fieldValues, false, field));
			}
			else if (fieldType.equals(Reference.class)) {
				retryValues.addAll(updateReference(session, srcEntity, fieldValues.get(0), field));
			}
			else if (fieldType.getSimpleName().toLowerCase().endsWith("string")) {
				field.set(srcEntity, fieldValues.get(0));
			}
			else if (fieldType.getSimpleName().toLowerCase().endsWith("boolean")) {
				field.set(srcEntity, Boolean.parseBoolean(fieldValues.get(0)));
			}
			else if (fieldType.isEnum()) {
				field.set(srcEntity, Enum.valueOf(fieldType, fieldValues.get(0)));
			}
		}
		else {
			// ADD and OVERWRITE differ only for collection fields; single-valued fields take the
			// first value either way, and an empty list under OVERWRITE yields null.
			boolean isOverwrite = action == FieldUpdateData.ActionTypeEnum.OVERWRITE;
			if (action == FieldUpdateData.ActionTypeEnum.REMOVE) {
				deleteField(srcEntity, fieldValues, field, isFieldACollection);
			}
			else if (isFieldACollection &&
								field.getGenericType().getTypeName().toLowerCase().endsWith("reference>")) {
				// Only collections whose generic type name ends in Reference> take this path;
				// collections of other element types fall to the final branch and are parsed from
				// JSON.
				retryValues.addAll(addOrOverwriteCollection(srcEntity, fieldValues, isOverwrite, field));
			}
			else if (fieldType.equals(Reference.class)) {
				String value = getValueToBeUpdated(srcEntity, fieldValues, isOverwrite, field);
				retryValues.addAll(updateReference(session, srcEntity, value, field));
			}
			else if (fieldType.getSimpleName().toLowerCase().endsWith("string")) {
				String value = getValueToBeUpdated(srcEntity, fieldValues, isOverwrite, field);
				field.set(srcEntity, value);
			}
			else if (fieldType.getSimpleName().toLowerCase().endsWith("int")) {
				String value = getValueToBeUpdated(srcEntity, fieldValues, isOverwrite, field);
				// The suffix test matches primitive int; Integer's simple name ends in "integer",
				// so it reaches the JSON branch instead.
				field.set(srcEntity, Integer.parseInt(value));
			}
			else if (fieldType.getSimpleName().toLowerCase().endsWith("boolean")) {
				String value = getValueToBeUpdated(srcEntity, fieldValues, isOverwrite, field);
				field.set(srcEntity, Boolean.parseBoolean(value));
			}
			else if (fieldType.isEnum()) {
				String value = getValueToBeUpdated(srcEntity, fieldValues, isOverwrite, field);
				field.set(srcEntity, Enum.valueOf(fieldType, value));
			}
			else{
				// Remaining types, non-reference collections included, are parsed from the first
				// value as JSON; a parse failure returns null and leaves the field untouched.
				String value = getValueToBeUpdated(srcEntity, fieldValues, isOverwrite, field);
				Object object = getFieldObjectValue(srcEntity, value, isOverwrite, isFieldACollection, field);
				if(object != null)
					field.set(srcEntity, object);
			}
		}
		return retryValues;
	}

	/**
	 * Returns the first value; an empty list gives null under OVERWRITE, which clears the field,
	 * and throws under ADD.
	 */
	private String getValueToBeUpdated(IEntity srcEntity, List<String> fieldValues, boolean isOverwrite, Field field) {
		if (NullOrEmpty.isTrue(fieldValues)) {
			if (isOverwrite) {
				return null;
			}
			else {
				throw new IllegalArgumentException(String.format("Empty fieldValues can't be used with action" +
									" ADD for srcMk - %s and field - %s",
							srcEntity.getModelKey().toString(), field.getName()));
			}
		}
		else {
			return fieldValues.get(0);
		}
	}

	/**
	 * Builds a new collection of the field's kind, seeded with the current references unless
	 * overwriting, and appends a Reference for each value whose entity exists; the rest become
	 * retry keys. The field is replaced only when some distinct value resolved or an empty
	 * OVERWRITE asks to clear it: for values [a, b] where only a exists, 2 distinct values differ
	 * from 1 retry key, so the field gets the old references plus a, and b is returned.
	 */
	private Set<String> addOrOverwriteCollection(IEntity srcEntity, List<String> fieldValues, boolean isOverwrite, Field field) throws Exception {
		Set<String> retryValues = Sets.newHashSet();
		final Collection<Reference> references = createCollectionRef(field.getType());
		final Collection<Reference> oldReferences = (Collection<Reference>)field.get(srcEntity);
		if (!isOverwrite) {
			references.addAll(oldReferences);
		}
		for (String fieldValue : fieldValues) {
			ModelKey desKey = ModelKey.create(fieldValue);
			Reference reference = new Reference(desKey);
			if (sessionUtils.checkEntityExistence(reference)) {
				references.add(reference);
			}
			else {
				retryValues.add(fieldValue);
			}
		}
		boolean overwriteToEmptyCollection = NullOrEmpty.isTrue(fieldValues) && isOverwrite;
		if (overwriteToEmptyCollection || Sets.newHashSet(fieldValues).size() != retryValues.size()) {
			field.set(srcEntity, references);
		}
		return retryValues;
	}

	/**
	 * Sets a canonical reference to the loaded entity, returns the key for retry when that entity
	 * is missing, and clears the field for a null or empty key.
	 */
	private Set<String> updateReference(ISession session, IEntity srcEntity, String fieldValue, Field field) throws Exception {
		Set<String> retryValues = Sets.newHashSet();
		if (NullOrEmpty.isFalse(fieldValue)) {
			ModelKey valueMk = ModelKey.create(fieldValue);
			BaseDataEntity entity = (BaseDataEntity)session.get(valueMk, BaseCoreEntity.PropertyName._canonical.name()).get();
			if (entity != null) {
				field.set(srcEntity, Reference.createCanonicalRef(entity));
			}
			else {
				retryValues.add(fieldValue);
			}
		} else {
			field.set(srcEntity, null);
		}
		return retryValues;
	}

	/**
	 * Collection values are parsed as a JSON list or set and, unless overwriting, merged with the
	 * current elements; any exception is logged and gives null.
	 */
	private Object getFieldObjectValue(IEntity srcEntity, String value, boolean isOverwrite, boolean isFieldACollection, Field field) {
		Object object = null;
		try {
			if (isFieldACollection) {
				Collection<Object> objects;
				if (field.getType().equals(List.class)) {
					objects = (Collection<Object>) CommonUtils.parseObject(value, List.class);
				}
				else {
					objects = (Collection<Object>) CommonUtils.parseObject(value, Set.class);
				}
				if (!isOverwrite) {
					Collection<Object> oldReferences = (Collection<Object>) field.get(srcEntity);
					objects.addAll(oldReferences);
				}
				object = objects;
			}
			else {
				object = CommonUtils.parseObjectFromJson(value);
			}
		} catch (Exception e) {
			logger.error("Exception while parsing object srcEntity {}, value {}",
										srcEntity.getModelKey(), value);
		}
		return object;
	}

	/**
	 * Collections are edited in place: no values, or a single empty string, clears every element,
	 * otherwise elements whose model key string is listed are removed. Single-valued fields become
	 * null whatever values are given.
	 */
	private void deleteField(IEntity srcEntity, List<String> fieldValues, Field field, boolean isFieldACollection) throws IllegalAccessException {
		if (isFieldACollection) {
			Collection<Reference> oldReferences = (Collection<Reference>)field.get(srcEntity);
			if (NullOrEmpty.isTrue(fieldValues) || (fieldValues.size() == 1 && fieldValues.get(0).isEmpty())) {
				oldReferences.clear();
			}
			else {
				oldReferences.removeIf(ref -> fieldValues.contains(ref.getModelKey().getKey()));
			}
			field.set(srcEntity, oldReferences);
		}
		else {
			field.set(srcEntity, null);
		}
	}

	/**
	 * Searches the class, then each superclass, for a declared field and stops at the first match;
	 * any exception other than NoSuchFieldException ends the search. Throws NoSuchMethodException
	 * with the field name when nothing is found, and makes the field accessible so private entity
	 * fields can be written.
	 */
	private Field getField(Class srcClass, String fieldName) throws NoSuchMethodException {
		Field field = null;
		do {
			try {
				field = srcClass.getDeclaredField(fieldName);
			} catch (Exception e) {
				if (e instanceof NoSuchFieldException) {
					srcClass = srcClass.getSuperclass();
					if (srcClass == null) {
						break;
					}
				} else {
					break;
				}
			}
		} while (field == null);
		if (field == null) {
			throw new NoSuchMethodException(fieldName);
		}

		field.setAccessible(true);
		return field;
	}

	/**
	 * Emits a follow-up only when some values stayed unresolved and the retry count is below the
	 * limit. It reuses the input's customer, hash key and timestamp, always uses the
	 * field-update-list form, and carries only the unresolved values, so values already applied
	 * are not applied again.
	 */
	private void handleRetryMechanism(@Nonnull SelfDescribingMessageDO inputSDM, List<SelfDescribingMessageDO> sdms,
									  GenericReferenceMapping referenceMapping, List<FieldUpdateData> fieldUpdateDataList) {
		if (NullOrEmpty.isFalse(fieldUpdateDataList)) {
			if (referenceMapping.getRetryCount() < SDM_PROCESS_RETRY_COUNT) {
				sdms.add(GenericReferenceUtils.createGenericReferenceSDM(referenceMapping.getSrcMK(), fieldUpdateDataList,
							referenceMapping.getRetryCount() + 1,
							inputSDM.getCustomerId(), inputSDM.getHashKey(), inputSDM.getTimestamp()));
				logger.info("Dest References are not available, reprocess the sdm by incrementing the retry count, with the " +
									"srcKey = {} and retry count = {}", referenceMapping.getSrcMK(), referenceMapping.getRetryCount() + 1);
			}
			else {
				logger.info("Dest References are not available and exceeds the SDM_PROCESS_RETRY_COUNT = {}, skip the sdm," +
									" with the srcKey = {}, retry count = {}", SDM_PROCESS_RETRY_COUNT,
							referenceMapping.getSrcMK(), referenceMapping.getRetryCount() + 1);
			}
		}
	}

	private Collection<Reference> createCollectionRef(Class fieldType) {
		if (fieldType.equals(List.class)) {
            return new ArrayList<>();
        } else {
            return new HashSet<>();
        }
	}
}
