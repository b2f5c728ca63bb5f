/*
 * Turns a grouping object's membership change into added VNIC relations for the firewall rules
 * that reference it. The handler first asks the cache whether any rule depends on the object. It
 * then lets the shared delete check decide whether to stop early. Otherwise it gathers the VNIC
 * keys added in any of the event's changes.
 */
package com.pelvanix.programs.security.handler;

import com.pelvanix.model.MkDOUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.security.cache.FirewallTranslationCache;
import com.pelvanix.programs.security.container.FWRuleVnicRelUpdateSet;
import com.pelvanix.storage.session.IReadSession;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class GOVnicChangeFWTranslationHandler extends FWTranslationHandler {

    public GOVnicChangeFWTranslationHandler(IReadSession session, FirewallTranslationCache translationCache,
            ModelKeyDO mkDO) {
        super(session, translationCache, mkDO);
    }

    @Override
    protected void doRun(ModelKeyDO goMkDO, ChangeEvent changeEvent, FirewallTranslationCache translationCache,
            Map<ModelKeyDO, FWRuleVnicRelUpdateSet> out) {
        if (!translationCache.fwDependsOn(goMkDO)) {
            // ignore the change as no recompute is required
            return;
        }

        // A true result ends processing here, which skips the incremental VNIC gathering below.
        boolean recomputeRule = checkDeleteAndSetRecompute(goMkDO, changeEvent, out);
        if (recomputeRule)
            return;
        Set<ModelKeyDO> vnicMkDos = new HashSet<ModelKeyDO>();
        // Only additions are read; removed collection entries are not looked at in this path.
        changeEvent.getChangeList().forEach(propertyChange -> {
            vnicMkDos.addAll(MkDOUtils.mkDO(filterVnics(propertyChange.getAddedToCollectionList())));
        });

        addToUpdateSet(translationCache, goMkDO, vnicMkDos, out);

    }

    /**
     * Keeps only keys whose parsed ModelKey object type equals the VNIC enum number. If an added
     * list holds one VNIC key and one VM key, only the VNIC key survives.
     */
    private List<String> filterVnics(List<String> nicCollection) {
        return nicCollection.stream().filter(t -> ObjectType.VNIC.getNumber() == (new ModelKey(t).getObjectType()))
                .collect(Collectors.toList());
    }

}
