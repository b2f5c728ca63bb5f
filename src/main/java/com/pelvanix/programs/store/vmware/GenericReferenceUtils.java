/*
 * Builds the SDMs and FieldUpdateData messages read by GenericReferenceMapperStoreProgram. Each
 * SDM carries one serialized GenericReferenceMapping payload holding the source key, the updates
 * and a retry count. The overloads chain down to one builder, defaulting the retry count to 0 and
 * the type to the field-reference type, while the deprecated overloads fill destMKs and fieldName
 * instead, which the program reads through its deprecated branch.
 */
package com.pelvanix.programs.store.vmware;

import com.google.common.collect.Lists;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.GenericReferenceMapping;
import com.pelvanix.programs.store.vmware.nsxt.NSXTSdmUtils;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

public class GenericReferenceUtils {

	public static SelfDescribingMessageDO createGenericReferenceSDM(String srcKey, List<FieldUpdateData> fieldUpdateDataList, int customerId, String hashKey, long timestamp) {
		return createGenericReferenceSDM(srcKey, fieldUpdateDataList, 0, customerId, hashKey, timestamp);
	}

	/**
	 * Fixes the SDM type to the field-reference type that the generic mapper handles.
	 */
	public static SelfDescribingMessageDO createGenericReferenceSDM(String srcKey, List<FieldUpdateData> fieldUpdateDataList, int retryCount,
																	int customerId, String hashKey, long timestamp) {
		return createGenericReferenceSDM(srcKey, fieldUpdateDataList, retryCount, customerId, hashKey, timestamp, "com.pelvanix.model.update.fieldRef");
	}

	public static SelfDescribingMessageDO createGenericReferenceSDM(String srcKey, List<FieldUpdateData> fieldUpdateDataList, int retryCount,
														int customerId, String hashKey, long timestamp, String sdmType)
	{
		GenericReferenceMapping.Builder gr = GenericReferenceMapping.newBuilder();
		gr.setSrcMK(srcKey);
		gr.addAllFieldUpdateDataList(fieldUpdateDataList);
		gr.setRetryCount(retryCount);
		// The source id is always the NSXTSdmUtils class name, whichever caller builds the
		// message.
		return SelfDescribingMessageDO.newBuilder()
					.setCustomerId(customerId)
					.setType(sdmType)
					.setHashKey(hashKey)
					.setSourceId(NSXTSdmUtils.class.getName())
					.setTimestamp(timestamp)
					.addPayloads(gr.build().toByteString()).build();
	}

	/**
	 * An empty value list under REMOVE makes the program clear a whole collection or null a
	 * single-valued field.
	 */
	public static FieldUpdateData createFieldUpdateDataToRemove(String fieldName) {
		return createFieldUpdateData(FieldUpdateData.ActionTypeEnum.REMOVE, fieldName, Lists.newArrayList());
	}

	/**
	 * OVERWRITE with one value replaces a reference collection with that single reference, or sets
	 * a single-valued field to it.
	 */
	public static FieldUpdateData createFieldUpdateDataToOverwrite(String fieldName, String value) {
		return createFieldUpdateData(FieldUpdateData.ActionTypeEnum.OVERWRITE, fieldName, Lists.newArrayList(value));
	}

	public static FieldUpdateData createFieldUpdateData(FieldUpdateData.ActionTypeEnum action, String fieldName, List<String> values) {
		return FieldUpdateData.newBuilder()
					.setFieldName(fieldName)
					.setAction(action)
					.addAllFieldValues(values).build();
	}

	/**
	 * Read by the program's deprecated path, which takes no action and treats an empty first key
	 * as a delete.
	 */
	@Deprecated
	public static SelfDescribingMessageDO createGenericReferenceSDM(String srcKey, Collection<String> destKeys, String fieldName, int customerId, String hashKey, long timestamp) {
		return createGenericReferenceSDM(srcKey, destKeys, fieldName, customerId, hashKey, timestamp, 0);
	}

	@Deprecated
	public static SelfDescribingMessageDO createGenericReferenceSDM(String srcKey, Collection<String> destKeys, String fieldName, int customerId, String hashKey, long timestamp, int retryCount) {
		GenericReferenceMapping.Builder gr = GenericReferenceMapping.newBuilder();
		gr.setSrcMK(srcKey);
		gr.addAllDestMKs(destKeys);
		gr.setFieldName(fieldName);
		gr.setRetryCount(retryCount);
		SelfDescribingMessageDO sdm = SelfDescribingMessageDO.newBuilder()
					.setCustomerId(customerId)
					.setType("com.pelvanix.model.update.fieldRef")
					.setHashKey(hashKey)
					.setSourceId(NSXTSdmUtils.class.getName())
					.setTimestamp(timestamp)
					.addPayloads(gr.build().toByteString()).build();
		return sdm;
	}
	
	/**
	 * Uses the source entity's vendor id as the hash key; returns null when the key is null, the
	 * entity is missing, or it has no vendor id.
	 */
	public static SelfDescribingMessageDO getGenericRefSdm(ModelKey srcMk, List<ModelKey> destMks, int customerId, 
																		String fieldName, ISession session, FieldUpdateData.ActionTypeEnum actionType, String sdmType) throws ExecutionException, InterruptedException {
		if (srcMk == null) {
			return null;
		}
		IEntity srcEntity = (IEntity)session.get(srcMk, BaseCoreEntity.PropertyName._canonical.name()).get();
		if (srcEntity == null || srcEntity.getVendorId() == null) {
			return null;
		}
		return getGenericRefSdm(srcMk, destMks, customerId, fieldName, session, srcEntity.getVendorId(), actionType, sdmType);
	}

	/**
	 * Wraps all destination keys in one FieldUpdateData with the given action and stamps the SDM
	 * with the session's init time rather than the current time, at retry count 0.
	 */
	public static SelfDescribingMessageDO getGenericRefSdm(ModelKey srcMk, List<ModelKey> destMks, int customerId, String fieldName,
																ISession session, String hashKey, FieldUpdateData.ActionTypeEnum actionType,  String sdmType) {
		List<String> keys = destMks.stream().map(ModelKey::getKey).collect(Collectors.toList());
		List<FieldUpdateData> fieldUpdateDataList = new ArrayList<>();
		fieldUpdateDataList.add(createFieldUpdateData(actionType, fieldName, keys));
		return createGenericReferenceSDM(srcMk.getKey(), fieldUpdateDataList, 0, customerId, hashKey, session.getSessionInitTime(), sdmType);
	}
}
