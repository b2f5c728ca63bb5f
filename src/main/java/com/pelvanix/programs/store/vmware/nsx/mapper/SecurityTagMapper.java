/*
 * Fills a stored security tag from its NSX v4_0 vendor entity. The constructor copies the vendor
 * entity id into the data object as its vendor id, so it is present before map runs; map then
 * copies the name, description and system-resource flag.
 */
package com.pelvanix.programs.store.vmware.nsx.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.model.core.SecurityTag;
import com.pelvanix.model.vmware.nsx.core.SecurityTagEntity;
import com.pelvanix.programs.store.mapper.AbstractModelObjectMapper;
import com.pelvanix.storage.session.ISession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityTagMapper extends AbstractModelObjectMapper<SecurityTagEntity> {

   public final Logger logger = LoggerFactory.getLogger(getClass());

   public SecurityTagMapper(final SecurityTagEntity coreObj, final ISession session,
            int customerId, ListeningExecutorService executor) {
      super(coreObj, session, customerId, executor);
      ((SecurityTag) coreObj.getDataObject())
               .setVendorId(((com.pelvanix.model.vmware.nsx.v4_0.SecurityTagEntity) coreObj
                        .getVendorObject()).getEntityId());
   }

   @Override
   public void map() {
      logger.info("Mapping data from vendor object {} type {} ",
               coreObj.getObjectGuid(), coreObj.getEntityType());
      com.pelvanix.model.vmware.nsx.v4_0.SecurityTagEntity vendorObj =
               (com.pelvanix.model.vmware.nsx.v4_0.SecurityTagEntity) coreObj.getVendorObject();
      SecurityTag dataObj = (SecurityTag) coreObj.getDataObject();
      dataObj.setName(vendorObj.getEntity().getName());
      // The tag name also serves as the asset identifier, so the two stay equal after mapping.
      dataObj.setAssetIdentifier(vendorObj.getEntity().getName());
      dataObj.setDescription(vendorObj.getEntity().getDescription());
      dataObj.setSystemResource(vendorObj.getEntity().isSystemResource());
   }

}
