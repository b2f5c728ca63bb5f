/*
 * Turns an NSX site record into an NSXSite tied to its federation's global manager and to the
 * reporting local manager. After the base transform, the JSON is read for its unique id and
 * display name, and the federation id is taken from the record's associations. Without a
 * federation id only the base entities are returned. Site and global manager GUIDs come from the
 * federation id. A global manager already in the session gets the site added directly, while the
 * policy manager and the NSX-T manager are updated through queued generic reference messages on
 * their "site" fields.
 */
package com.pelvanix.programs.store.vmware.policymanager;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.model.vmware.policymanager.core.NSXGlobalManager;
import com.pelvanix.model.vmware.policymanager.core.NSXSite;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class NSXPolicyManagerSiteStoreProgram extends BaseNsxPolicyStoreConfigProgram {


  @Override
  protected List<IEntity> transform(BasePolicyCoreEntity entity2, int customerId,
                                    List<SelfDescribingMessageDO> dataMessages) {

    //first transform the parent class
    logger.info("Starting transform for {} customerId {}", entity2.getVendorObject().getEntityId(), customerId);
    List<IEntity> ret = super.transform(entity2, customerId, dataMessages);
    PolicyManagerEntity entity = entity2.getVendorObject();
    String siteJson = entity.getEntityData();
    // Parsing runs before the try block, so malformed JSON leaves this method without the error
    // log below.
    JsonObject siteJsonObj = new JsonParser().parse(siteJson).getAsJsonObject();
    String siteUniqueId = CommonUtils.getAsString(siteJsonObj, "unique_id");
    String siteName = CommonUtils.getAsString(siteJsonObj, "display_name");

    String fedId = getAssociatedValue("FEDERATION_ID", entity);
    logger.info("FederationId is {} for site {}", fedId, siteName );
    //Without a federation id no site is created
    if(NullOrEmpty.isTrue(fedId)) {
      logger.error("Federation Id is null / empty for site {}. Exiting.", siteName);
      // The base entities are still returned, so they are stored even though no site is built.
      return ret;
    }

    Stopwatch sw = Stopwatch.createStarted();
    String managerId = CommonUtils.extractHostname(entity.getManagerId());
    Reference managerRef = getManagerRef(entity2, customerId);
    try {
      // The global manager GUID depends only on the federation id, so sites reported by different
      // local managers of one federation all point to the same global manager.
      String gmGuid = PolicyManagerGuidCreator.getGlobalManagerGuid(fedId);
      String siteGuid = PolicyManagerGuidCreator.getGlobalEntityGuid(fedId, siteUniqueId);
      NSXSite site = (NSXSite) sessionUtilsProxy.getOrCreateObject(customerId, siteGuid,
                                                                   ObjectType.NSX_SITE, BaseCoreEntity.PropertyName._canonical.name());

      Reference siteRef = sessionUtilsProxy.createRef(customerId, siteGuid, ObjectType.NSX_SITE);
      Reference gmRef = sessionUtilsProxy.createRef(customerId, gmGuid, ObjectType.NSX_GBL_MANAGER);


      site.setGlobalManager(gmRef);
      site.setLocalManager(managerRef);
      site.setName(siteName);
      ret.add(site);

      //Add the site to the global manager, if it exists

      NSXGlobalManager gm = (NSXGlobalManager) sessionUtilsProxy.get(customerId, gmGuid,
              ObjectType.NSX_GBL_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get();
      // A global manager not yet in the session is not created here; the site alone holds the
      // reference to it until it exists.
      if(gm!=null) {
        gm.addSite(siteRef);
        ret.add(gm);
      }
      //Add the site reference to the local policy manager
      SelfDescribingMessageDO sdm = GenericReferenceUtils.getGenericRefSdm(managerRef.getModelKey(),
              Lists.newArrayList(siteRef.getModelKey()), customerId, "site", session, managerId,
              FieldUpdateData.ActionTypeEnum.ADD, "com.pelvanix.model.update.nsxGlobalEntityFieldRef");
      // The policy manager is updated through a queued ADD message on its "site" field, using the
      // global-entity message type.
      dataMessages.add(sdm);

      //Also, update the NSX Local manager
      String nsxManagerGUID = PolicyManagerGuidCreator.getHostNameFromPolicyManagerGuid(managerId);
      // The NSX-T manager GUID is derived from the policy manager hostname, and the second message
      // uses the plain field reference type instead of the global-entity one.
      Reference nsxManagerRef = sessionUtils.createRef(customerId, nsxManagerGUID, ObjectType.NSXT_MANAGER);
      sdm = GenericReferenceUtils.getGenericRefSdm(nsxManagerRef.getModelKey(), Lists.newArrayList(siteRef.getModelKey()),
              customerId, "site", session, nsxManagerGUID, FieldUpdateData.ActionTypeEnum.ADD, "com.pelvanix.model.update.fieldRef");
      dataMessages.add(sdm);

    } catch (Exception e) {
      logger.error("Could not transform Site entity {} for customer {}", entity2.getVendorObject().getEntityId(), customerId, e);
      throw Throwables.propagate(e);
    } finally {
      sw.stop();
    }
    logger.info("Completed transform for Provider entity {} for customer {} in {} ms",
        entity2.getVendorObject().getEntityId(), customerId, sw.elapsed(TimeUnit.MILLISECONDS));
    return ret;
  }




}
