/*
 * Contract for one translation step: given the cache and change events keyed by model object,
 * return firewall-rule keys mapped to their VNIC relation updates.
 */
package com.pelvanix.programs.security.handler;

import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.programs.security.cache.FirewallTranslationCache;
import com.pelvanix.programs.security.container.FWRuleVnicRelUpdateSet;

import java.util.Map;

public interface IFWTranslationHandler {
    Map<ModelKeyDO, FWRuleVnicRelUpdateSet> run(FirewallTranslationCache translationCache,
            Map<ModelKeyDO, ChangeEvent> modelEvents);
}
