/*
 * Maps vCenter folders into the core Folder model within the shared store flow.
 * createCoreEntityInstance supplies the entity, getOrCreateDataEntityInstance always returns a
 * fresh Folder, and doMap runs FolderMapper on the entity, handing the mapper no message list, so
 * doMap itself adds nothing to sdms.
 */
package com.pelvanix.programs.store.vmware.vcenter;

import com.pelvanix.model.core.Folder;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.VcFolder;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.store.vmware.vcenter.mapper.FolderMapper;

import java.util.List;

public class FolderStoreConfigProgram extends BaseVcStoreConfigProgram<VcFolder, Folder> {
    @Override
    protected VcFolder createCoreEntityInstance() {
        return new VcFolder();
    }

    @Override
    protected Folder getOrCreateDataEntityInstance(VcFolder coreObj, int cid)
    {
        // Never reuses an earlier data object, so each mapping starts from an empty Folder.
        return new Folder();
    }

    @Override
    protected String getVendorType()
    {
        return VendorType.vmware.name();
    }

    @Override
    protected void doMap(VcFolder coreObj, int cid, List<SelfDescribingMessageDO> sdms)
    {
        FolderMapper mapper = new FolderMapper(coreObj, session, cid, false, executor, new EntityAssociationService(session));
        mapper.map();
    }

}
