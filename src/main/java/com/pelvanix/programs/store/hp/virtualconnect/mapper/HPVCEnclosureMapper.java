/*
 * Turns an enclosure's colon-separated text report into an HPChassis and stores it in the
 * canonical view. map finds or creates the chassis under the core object's guid, attaches the
 * manager reference and fills fields through populateChassisInfo. It then copies the vendor id set
 * by the base constructor and stores the result. populateChassisInfo registers one text rule per
 * report label, each reading its value with getVal, and is static, so it depends only on its two
 * arguments.
 */
package com.pelvanix.programs.store.hp.virtualconnect.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.hp.HPChassis;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.hp.virtualconnect.HPVCEntityMapper;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

public class HPVCEnclosureMapper extends HPVCEntityMapper<UCSEntityModel> {

	public HPVCEnclosureMapper(UCSEntityModel coreObj, ISession session, int customerId, ListeningExecutorService executor) {
		super(coreObj, session, customerId, executor);
	}

	@Override
	public void map() {
		logger.debug("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", coreObj.getObjectGuid(),
					 coreObj.getEntityType(), ((UCSEntityData) coreObj.getDataObject()).getVendorId(),
					 ((UCSEntity) coreObj.getVendorObject()).getEntityType());

		UCSEntity vendorObj = (UCSEntity) coreObj.getVendorObject();
		String entityDescription = vendorObj.getEntityData();

		try {
			// The chassis is keyed by the core object's guid. The interconnect mapper can link to
			// it only if the guid it computes from the manager hostname and its entity id equals
			// this one.
			HPChassis hpChassis = (HPChassis) sessionUtils.get(customerId, coreObj.getObjectGuid(), ObjectType.HP_CHASSIS,
															   BaseCoreEntity.PropertyName._canonical.name()).get();
			if (hpChassis == null) {
				// A new chassis needs a model key from the session before it can be stored. An
				// existing chassis keeps its key, and only the fields found below are replaced.
				hpChassis = new HPChassis();
				hpChassis.setObjectGuid(coreObj.getObjectGuid());
				hpChassis.setModelKey(sessionUtils.getOrCreateModelKey(customerId, coreObj.getObjectGuid(), ObjectType.HP_CHASSIS));
			}

			updateManagerRef(hpChassis, coreObj, customerId);

			populateChassisInfo(hpChassis, entityDescription);

			// The vendor id is read from the data object rather than recomputed, because the base
			// constructor has already combined the entity type and entity id into it.
			hpChassis.setVendorId(((UCSEntityData) coreObj.getDataObject()).getVendorId());

			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), hpChassis, debugContext);
		} catch (Exception e) {
			logger.error("Exception {} while Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
						 e.getMessage(), coreObj.getObjectGuid(), coreObj.getEntityType(),
						 ((UCSEntityData) coreObj.getDataObject()).getVendorId(),
						 ((UCSEntity) coreObj.getVendorObject()).getEntityType());
			// After logging, runtime exceptions pass through unchanged and checked ones are
			// wrapped in RuntimeException; doMap then logs the entity id and rethrows again.
			Throwables.propagate(e);
		}
	}

	/**
	 * Enclosure Name                  : C7000-LAB-A
	 * Description                     : HP BladeSystem c7000 Enclosure (0x48E7DFA1)
	 * Serial Number                   : USE114000Q
	 * Asset Tag                       :
	 *
	 * @param hpChassis
	 * @param entityDescription
	 */
	public static void populateChassisInfo(final HPChassis hpChassis, final String entityDescription) {

		Set<Boolean> SKIP = new HashSet<>();
		SKIP.add(true);

		// Each rule's action parses its own LINE with getVal. A line that ends in its colon, such
		// as an empty "Asset Tag :" line, therefore yields null and leaves that field as it was
		// rather than clearing it.
		TextProcessor tp = new TextProcessorBuilder().
														 rule(new TextProcessorBuilder.Rule().
																													pattern("Enclosure Name").
																													action(new Action() {
																														@Override
																														public void execute(final String[] FIELDS, String LINE, final int LINE_NUM) {
																															String val = getVal(LINE);
																															if (null != val) {
																																hpChassis.setName(val);
																															}
																														}
																													})).
																													 rule(new TextProcessorBuilder.Rule().
																																														 pattern("Description").
																																														 action(new Action() {
																																															 @Override
																																															 public void execute(final String[] FIELDS, String LINE, final int LINE_NUM) {
																																																 String val = getVal(LINE);
																																																 if (null != val) {
																																																	 // Both model and description get the full text after
																																																	 // the colon, parentheses included.
																																																	 hpChassis.setModel(val);
																																																	 hpChassis.setDescription(val);
																																																 }
																																															 }
																																														 })).
																													 rule(new TextProcessorBuilder.Rule().
																																														 pattern("Serial Number").
																																														 action(new Action() {
																																															 @Override
																																															 public void execute(final String[] FIELDS, String LINE, final int LINE_NUM) {
																																																 String val = getVal(LINE);
																																																 if (null != val) {
																																																	 // Serial and chassis id share one value, e.g.
																																																	 // "Serial Number : USE114000Q" sets both to
																																																	 // USE114000Q.
																																																	 hpChassis.setSerial(val);
																																																	 hpChassis.setChassisId(val);
																																																 }
																																															 }
																																														 })).
																													 rule(new TextProcessorBuilder.Rule().
																																														 pattern("Asset Tag").
																																														 action(new Action() {
																																															 @Override
																																															 public void execute(final String[] FIELDS, String LINE, final int LINE_NUM) {
																																																 String val = getVal(LINE);
																																																 if (null != val) {
																																																	 hpChassis.setAssetIdentifier(val);
																																																 }
																																															 }
																																														 })).
																													 build();

		// A null entityDescription makes the StringReader constructor throw NullPointerException,
		// which map logs and rethrows. If the processor fires a rule on several lines, the last
		// value wins.
		tp.process(new StringReader(entityDescription));

		// Vendor type is set after processing and regardless of the text, so every chassis mapped
		// here is marked HP even when no rule matched.
		hpChassis.setVendorType(VendorType.hp);
	}
}
