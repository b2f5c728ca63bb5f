/*
 * Builds or updates an HPInterconnect from an interconnect's text report and links it into its
 * enclosure's HPChassis. map derives both guids from the manager hostname and the colon-separated
 * entity id, then finds or creates the interconnect. It attaches the manager reference and fills
 * fields through populateInterconnectInfo, then adds a reference to the interconnect on the
 * chassis if that chassis is already stored. The chassis is saved before the interconnect, and
 * both go to the canonical view.
 */
package com.pelvanix.programs.store.hp.virtualconnect.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.hp.HPChassis;
import com.pelvanix.model.hp.HPInterconnect;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.hp.virtualconnect.HPVCEntityMapper;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;

public class HPVCInterconnectMapper extends HPVCEntityMapper<UCSEntityModel> {

	public HPVCInterconnectMapper(UCSEntityModel coreObj, ISession session, int customerId, ListeningExecutorService executor) {
		super(coreObj, session, customerId, executor);
	}

	@Override
	public void map() {
		logger.debug("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", coreObj.getObjectGuid(),
					 coreObj.getEntityType(), ((UCSEntityData) coreObj.getDataObject()).getVendorId(),
					 ((UCSEntity) coreObj.getVendorObject()).getEntityType());

		UCSEntity vendorObj = (UCSEntity) coreObj.getVendorObject();

		String managerId = CommonUtils.extractHostname(vendorObj.getManagerId());
		String entityId = vendorObj.getEntityId();
		// The entity id needs two colon-separated parts, e.g. "enc1:bay2" gives ["enc1", "bay2"].
		// The first part alone forms the chassis guid, and both parts together form the
		// interconnect guid. An id with no colon, or nothing after it, leaves one element.
		// fields[1] then throws ArrayIndexOutOfBoundsException outside the try block, so only
		// doMap's handler logs it.
		String[] fields = entityId.split(":");
		String chassisGuid = CiscoUtils.getObjectGuid(managerId, fields[0]);

		String interconnectGuid = CiscoUtils.getHPVCInterconnectGuid(managerId, fields[0], fields[1]);

		String entityDescription = vendorObj.getEntityData();

		try {
			HPInterconnect hpInterconnect = (HPInterconnect) sessionUtils.get(customerId, interconnectGuid,
																			  ObjectType.HP_INTERCONNECT, BaseCoreEntity.PropertyName._canonical.name()).get();
			// A new interconnect gets its guid and a model key from the session. An existing one
			// keeps both, and only the fields found in the report are replaced.
			if (hpInterconnect == null) {
				hpInterconnect = new HPInterconnect();
				hpInterconnect.setObjectGuid(interconnectGuid);
				hpInterconnect.setModelKey(sessionUtils.getOrCreateModelKey(customerId, interconnectGuid, ObjectType.HP_INTERCONNECT));
			}

			updateManagerRef(hpInterconnect, coreObj, customerId);

			populateInterconnectInfo(hpInterconnect, entityDescription);

			// Chassis Mapping..........................
			HPChassis chassis = (HPChassis) sessionUtils.get(customerId, chassisGuid, ObjectType.HP_CHASSIS, BaseCoreEntity.PropertyName._canonical.name()).get();
			// The link is made only if the enclosure has already been mapped and stored; otherwise
			// the interconnect is stored without it, and nothing here retries the link. When the
			// chassis exists, addInterconnect is called and the chassis is re-stored on every run.
			if (chassis != null) {
				chassis.addInterconnect(Reference.createCanonicalRef(hpInterconnect));
				session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), chassis, debugContext);
			}

			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), hpInterconnect, debugContext);
		} catch (Exception e) {
			logger.error("mapping chassis threw exception", e);
			// Runtime exceptions pass through unchanged and checked ones are wrapped in
			// RuntimeException; doMap then logs the entity id and rethrows.
			Throwables.propagate(e);
		}
	}

	/**
	 * "Product Name                    : Virtual Connect Flex-10/10D Module",
	 * "Serial Number                   : CN7224Y010",
	 *
	 * @param hpInterconnect
	 * @param entityDescription
	 */
	private void populateInterconnectInfo(final HPInterconnect hpInterconnect, String entityDescription) {

		// Each rule reads the value after the colon with getVal and ignores a null result, so a
		// label with an empty value leaves that field unchanged.
		TextProcessor tp = new TextProcessorBuilder().
														 rule(new TextProcessorBuilder.Rule().
																													pattern("Product Name").
																													action(new Action() {
																														@Override
																														public void execute(final String[] FIELDS, String LINE, final int LINE_NUM) {
																															String val = getVal(LINE);
																															if (null != val) {
																																hpInterconnect.setModel(val);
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
																																																	 hpInterconnect.setSerial(val);
																																																 }
																																															 }
																																														 })).
																													 rule(new TextProcessorBuilder.Rule().
																																														 pattern("Manufacturer").
																																														 action(new Action() {
																																															 @Override
																																															 public void execute(final String[] FIELDS, String LINE, final int LINE_NUM) {
																																																 String val = getVal(LINE);
																																																 // Vendor type changes only when the manufacturer
																																																 // text normalises to a known VendorType. An unknown
																																																 // name is logged by the IllegalArgumentException
																																																 // handler, and the previous vendor type is kept.
																																																 // Unlike the chassis mapper, this code applies no HP
																																																 // default.
																																																 VendorType vendorType = null;
																																																 if (null != val) {
																																																	 try {
																																																		 vendorType = VendorType.getTypeFromVendorName(VendorType.getNormalizedVendorName(val));
																																																	 }
																																																	 catch (IllegalArgumentException ex) {
																																																		 logger.error("Unknown Vendor {}", val);
																																																	 }
																																																 }
																																																 if (null != vendorType) {
																																																	 hpInterconnect.setVendorType(vendorType);
																																																 }
																																															 }
																																														 })).
																													 rule(new TextProcessorBuilder.Rule().
																																														 pattern("Hostname").
																																														 action(new Action() {
																																															 @Override
																																															 public void execute(final String[] FIELDS, String LINE, final int LINE_NUM) {
																																																 String val = getVal(LINE);
																																																 if (null != val) {
																																																	 hpInterconnect.setName(val);
																																																	 // The reported hostname serves as both the display
																																																	 // name and the hostname.
																																																	 hpInterconnect.setHostname(val);
																																																 }
																																															 }
																																														 })).
																													 build();

		// A null entityDescription makes the StringReader constructor throw NullPointerException,
		// which map logs and rethrows.
		tp.process(new StringReader(entityDescription));

		// Unlike populateChassisInfo, this method reads the instance's coreObj here, so it needs a
		// mapper instance rather than being static.
		hpInterconnect.setVendorId(((UCSEntityData) coreObj.getDataObject()).getVendorId());
	}

}
