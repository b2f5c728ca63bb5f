/*
 * Decides which connected pnics a MAC is associated with by following each pnic, through the model
 * graph, to its active veth switch port. A pnic is kept when that port's model key equals one of
 * the switch ports the MAC maps to.
 */
package com.pelvanix.programs.paths.functions;

import com.google.common.collect.Multimap;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.mapper.ModelPathUtils;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.storage.session.ISession;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class CiscoUCSVnicToPnicAssociationFunction extends BaseVnicToPnicAssociationFunction
{
	public CiscoUCSVnicToPnicAssociationFunction(ISession source, Vnic vnic, Multimap<String, Reference> macToSPRefMap, ExecutorService executorService)
	{
		super(executorService, source, macToSPRefMap, vnic);
	}

	/**
	 * Checks every pnic against every mapped port. For example, with pnics {P1, P2}, MAC ports
	 * {S1}, and veths S1 for P1 and S3 for P2, the result is {P1}. Pnics with no active veth are
	 * logged and skipped.
	 */
	@Override
	protected Set<ModelKey> geMacToPnicAssociation(String macToLookup, Iterable<ModelKey> connectedPnics) throws Exception
	{
		Set<ModelKey> pnics = new HashSet<>();
		Collection<Reference> sps = locateSwitchPortForMac(macToLookup);
		for (ModelKey pnic : connectedPnics)
		{
			SwitchPort vethSp = ModelPathUtils.getConnectedActiveVeth(modelGraph, pnic);
			if (vethSp != null)
			{
				for (Reference sp : sps)
				{
					if (vethSp.getModelKey().equals(sp.getModelKey()))
					{
						logger.info("Found mac based association from vnic {} to pnic {}", vnic.getObjectGuid(), pnic.getKey());
						pnics.add(pnic);
					}
				}
			}
			else
			{
				logger.info("Active Veth connected to pnic {} not found", pnic.getKey());
			}
		}
		return pnics;
	}
}
