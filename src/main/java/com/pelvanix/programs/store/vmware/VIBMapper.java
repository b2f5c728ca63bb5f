/*
 * Turns a text listing of the VIBs installed on one host into VIBData records, keeping only names
 * in the supported list. doMap feeds the text line by line through a TextProcessor whose three
 * rules share a one-element set used as an on/off flag. A header line turns reading on and a blank
 * line turns it off. While reading is on, each five-column row becomes a VIBData tied to the
 * vCenter and host references given to the constructor. Any line containing "error" sets an
 * instance flag that makes doMap return null.
 */
package com.pelvanix.programs.store.vmware;

import com.google.common.collect.Sets;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.schema.CoreDomainClass;
import com.pelvanix.model.vmware.VIBData;
import com.pelvanix.model.vmware.VIBDataHelper;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CoreDomainClass
public class VIBMapper {
	/**
	 * Set by the third rule on any error line and never reset, so once it is true every later
	 * doMap call on this instance returns null.
	 */
	private boolean dataError = false;
	private Reference vcRef;
	private Reference hostRef;
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private static final String NEXT_READ_KEY = "next_read_key";
	/**
	 * Matched case-insensitively against the first column; rows naming any other VIB are dropped.
	 */
	private static final String[] supportedVIBs = {"esx-dvfilter-switch-security", "esx-vsip", "esx-vxlan", "esx-nsxv",
			"nsx-da", "nsx-mpa", "nsx-netcpa", "nsx-nestdb", "nsx-aggservice", "nsx-esx-datapath", "nsx-exporter",
			"nsx-host", "nsx-lldp", "nsx-sfhc", "nsxcli", "nsx-proxy"};

	public VIBMapper(Reference vcRef, Reference hostRef) {
		this.vcRef = vcRef;
		this.hostRef = hostRef;
	}

	private boolean isSupportedVIB(String name) {
		for (String vib : supportedVIBs) {
			if(vib.toLowerCase().equals(name.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	private TextProcessor getTextProcessor(final Set<VIBData> vibs) {
		// A set rather than a boolean so the anonymous actions can change it through an
		// effectively final local; it holds NEXT_READ_KEY only while rows are being read, and each
		// processor gets a new one.
		final Set<String> nextRead = Sets.newHashSet();
		return new TextProcessorBuilder()
			.rule(new TextProcessorBuilder.Rule()
				.pattern(".*")
				.action(new Action() {
					@Override
					public void execute(String[] row, String line,
					                    int lineNum) {
						// Parse a data row only while reading is enabled
						if (!nextRead.contains(NEXT_READ_KEY)) {
							return;
						}
						// The header has seven fields because "Acceptance Level" and "Install
						// Date" are two words each, so it fails this check; any other line of the
						// wrong width inside the table is logged and skipped.
						if(row.length != 5) {
							logger.debug("Invalid vib list length {}: {} ", row.length, row);
							return;
						}
						int column = 0;
						VIBData vib = new VIBData();
						String vibName = row[column];
						if (!isSupportedVIB(vibName)) {
							return;
						}
						vib.setName(vibName);
						column += 1;
						vib.setVersion(row[column]);
						column += 1;
						vib.setVendor(row[column]);
						column += 1;
						vib.setAcceptanceLevel(row[column]);
						column += 1;
						vib.setInstalledDate(row[column]);
						// The GUID is derived from the vCenter key, the host key and the VIB name,
						// so the same VIB on the same host maps to the same object on each run.
						String vibGuid = VIBDataHelper.getVIBGuid(vcRef.getModelKey().getKey(),
								hostRef.getModelKey().getKey(), vibName);
						vib.setObjectGuid(vibGuid);
						vib.setManager(vcRef);
						vib.setInstalledOnServer(hostRef);
						vibs.add(vib);
					}
				}))
			.rule(new TextProcessorBuilder.Rule()
				.pattern(".*")
				.action(new Action() {
					@Override
					public void execute(String[] fields, String line,
					                    int lineNum) {
						// Enable reading after the header line, disable it on a blank line
						if (isHeaderLine(fields)) {
							nextRead.add(NEXT_READ_KEY);
						} else if (NullOrEmpty.isTrue(line)
							&& nextRead.contains(NEXT_READ_KEY)) {
							nextRead.remove(NEXT_READ_KEY);
						}
					}
				}))
			.rule(new TextProcessorBuilder.Rule()
				.pattern(".*")
				.action(new Action() {
					@Override
					public void execute(String[] fields, String line,
					                    int lineNum) {
						// Flag error output, otherwise toggle reading on blank / header lines
						if (isDataError(line)) {
							logger.error("Got error in command data {}", line);
							dataError = true;
						} else if (NullOrEmpty.isTrue(line)
							&& nextRead.contains(NEXT_READ_KEY)) {
							nextRead.remove(NEXT_READ_KEY);
						} else if (isHeaderLine(fields)) {
							nextRead.add(NEXT_READ_KEY);
						}
					}
				}))
			.build();
	}

	private boolean isDataError(String line) {
		// Matches "error" anywhere in the line and in any case, for example "ERROR: command
		// failed".
		return NullOrEmpty.isFalse(line)
				&& line.toLowerCase().contains("error");
	}

	//Name                      Version                                Vendor       Acceptance Level  Install Date
	private boolean isHeaderLine(String[] fields) {
		return fields.length == 7 &&
				"Name".equals(fields[0]) &&
				"Version".equals(fields[1]) &&
				"Vendor".equals(fields[2]) &&
				"Acceptance".equals(fields[3]) &&
				"Level".equals(fields[4]) &&
				"Install".equals(fields[5]) &&
				"Date".equals(fields[6]);
	}

	public Set<VIBData> doMap(String data) {
		Set<VIBData> vibs = new HashSet<>();
		if(data == null) {
			return null;
		}
		TextProcessor tp = getTextProcessor(vibs);
		tp.process(new StringReader(data));
		// Rows already collected are discarded if any error line was seen.
		return dataError ? null : vibs;
	}
}
