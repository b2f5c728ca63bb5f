/*
 * Decides which connected pnics a MAC is associated with by loading each switch port the MAC maps
 * to. A pnic is kept when the port's switchPortBase model key equals the pnic's key.
 */
package com.pelvanix.programs.paths.functions;

import com.google.common.collect.Multimap;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.storage.session.ISession;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class Force10VnicToPnicAssociationFunction extends BaseVnicToPnicAssociationFunction
{
	public Force10VnicToPnicAssociationFunction(ISession source, Vnic vnic, Multimap<String, Reference> macToSPRefMap, ExecutorService executorService)
	{
		super(executorService, source, macToSPRefMap, vnic);
	}

	/**
	 * Each mapped switch port is read from the session once per pnic, so n pnics and m ports cost
	 * n×m reads. For example, with ports S1 (base P2) and S2 (no base) and pnics {P1, P2}, the
	 * result is {P2}.
	 */
	@Override
	protected Set<ModelKey> geMacToPnicAssociation(String macToLookup, Iterable<ModelKey> connectedPnics) throws Exception
	{
		Set<ModelKey> pnics = new HashSet<>();
		Collection<Reference> sps = locateSwitchPortForMac(macToLookup);
		for (ModelKey pnic : connectedPnics)
		{
			// Null pnic keys are skipped without a log entry.
			if (pnic != null)
			{
				for (Reference sp : sps)
				{
					SwitchPort mxl10SP = (SwitchPort) session.get(sp.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
					// A port that cannot be loaded is logged and skipped, and the remaining ports
					// are still checked.
					if (mxl10SP == null)
					{
						logger.error("No SP for modelKey {}", sp.getModelKey());
						continue;
					}
					// A port without a base can never match any pnic; it only produces an info log
					// for each pnic checked.
					if (mxl10SP.getSwitchPortBase() != null)
					{
						if (mxl10SP.getSwitchPortBase().getModelKey().equals(pnic))
						{
							logger.info("Found mac based association from vnic {} to pnic {}", vnic.getObjectGuid(), pnic.getKey());
							pnics.add(pnic);
						}
					}
					else
					{
						logger.info("Active Veth connected to pnic {} not found", pnic.getKey());
					}
				}
			}
		}
		return pnics;
	}
}
