/*
 * Turns a host's NSX controller text output into VTEP records. getHostVtepRecords first resolves
 * the host reference and fills the host fields of a HostVtepRecord, returning early when the host
 * is missing or no data was fetched; only then does it build a TextProcessor over the host's text.
 * Two rules share a flag set: one turns the flag on at a column header line and off at an empty
 * line, and the other parses a data row into a VtepRecord while the flag is on. Each parsed record
 * goes into the host's own set and, by VNI, into a map the caller passes in and keeps across
 * hosts.
 */
package com.pelvanix.programs.store.vmware.nsxcontroller.mapper;

import com.google.common.collect.Sets;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Layer3Domain;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.vmware.nsx.core.HostVtepRecord;
import com.pelvanix.model.vmware.nsx.core.VtepRecord;
import com.pelvanix.model.vmware.nsx.v4_0.RecordEntity;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.store.vmware.nsxcontroller.NSXControllerUtils;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class VtepRecordMapper {

  private Logger logger;
  private int customerId;
  private ISession session;
  private String managerId;

  private VCManager vcManager;
  /**
   * Set by getHostVtepRecords before the text is processed and read by the row action, so one
   * mapper instance handles one host at a time.
   */
  private Reference hostRef;

  private final NSXControllerUtils nsxControllerUtils;
  private boolean gotErrorInData = false;
  /**
   * Sole value ever held in the nextRead set; its presence means data rows are being read.
   */
  private static final String NEXT_READ_KEY = "next_read_key";

  public VtepRecordMapper(ISession session, int customerId, Logger logger, String managerId,
      VCManager vcManager, NSXControllerUtils nsxControllerUtils) {
    this.logger = logger;
    this.customerId = customerId;
    this.session = session;
    this.managerId = managerId;
    this.vcManager = vcManager;
    this.nsxControllerUtils = nsxControllerUtils;
  }

  /**
   * Builds the processor for one host; hostMgmtIpAddress goes into each record key, and records
   * reach vtepRecords and vxlanVtepRecordMap only as a side effect of process.
   */
  private TextProcessor getTextProcessor(String hostMgmtIpAddress, Set<VtepRecord> vtepRecords,
      Map<String, Set<VtepRecord>> vxlanVtepRecordMap) {
    // rows are only read between a header line and the next empty line
    Set<String> nextRead = Sets.newHashSet();


    // A set serves as the on/off flag because locals captured by the anonymous actions must be
    // effectively final, while a set's contents can still change.
    return new TextProcessorBuilder()
        .rule(new TextProcessorBuilder.Rule().pattern(
            ".*").action(new Action() {
              @Override
              public void execute(String[] row, String line, int lineNum) {
                // Columns follow the header order VNI, IP, Segment, MAC, Connection-ID; column
                // tracks the position as each is consumed.
                int column = 0;
                VtepRecord vtepRecord = new VtepRecord();
                // Outside a header-to-blank-line block every line is ignored.
                if (!nextRead.contains(NEXT_READ_KEY)) {
                  return;
                }

                String vxlanId = row[column];
                // The VNI must parse as an integer, so a header text such as "VNI" reaching here
                // while the flag is on is logged and skipped; a null first column is caught the
                // same way.
                try {
                  Integer.parseInt(vxlanId);
                } catch (NumberFormatException | NullPointerException e) {
                  logger.error("This row start with invalid vxlan Id {}", vxlanId);
                  return;
                }

                vtepRecord.setNetworkId(vxlanId);
                // The map is shared by every host passed in, so records for one VNI build up under
                // a single set. It is stored in the map at the end of the row.
                Set<VtepRecord> vxlanVtepRecords = vxlanVtepRecordMap.get(vxlanId);
                // The first row seen for this VNI starts a new set.
                if(vxlanVtepRecords == null) {
                  vxlanVtepRecords = new HashSet<>();
                }

                // get reference of L2 management domain entity
                Reference layer2ManagementDomainRef;
                try {
                  layer2ManagementDomainRef = nsxControllerUtils
                      .getVxlanLayer2ManagementDomainRefFromId(vxlanId, customerId,
                          managerId);
                  // A VNI with no layer 2 management domain is dropped without logging; a lookup
                  // that throws is logged and dropped.
                  if (layer2ManagementDomainRef == null) {
                    return;
                  }
				} catch (Exception e) {
					logger.error("Failed to find model key for vxlan {}", vxlanId);
                    return;
				}

                vtepRecord.setLayer2ManagementDomain(layer2ManagementDomainRef);
                vtepRecord.setHost(hostRef);
                column++;
                String vtepIp = row[column];
                // The VTEP address is stored as a /32 endpoint address.
                IpAddress ipAddress = IpAddress.create(vtepIp, 32, IPAddressType.ENDPOINT);
                vtepRecord.setVtepIp(ipAddress);
                // get reference of NIC entity
                Set<Reference> vtepsRef;
				try {
					vtepsRef = nsxControllerUtils.getNicRefFromIp(customerId, Layer3Domain.DEFAULT_DOMAIN, vtepIp);
				} catch (Exception e) {
					logger.error("Failed to get vmknic for vtep ip {}", vtepIp);
					return;
				}
                // Exactly one NIC must match the VTEP IP; none or several drops the row, so the
                // forEach below sets that single reference.
                if (NullOrEmpty.isTrue(vtepsRef)
                    || vtepsRef.size() != 1) {
                  logger.error("Invalid vmknic references {} found for vtep ip {}", vtepsRef, vtepIp);
                  return;
                }
                vtepsRef.forEach(vtepRecord::setVtep);
                // Skips the Segment column to reach MAC in column 3.
                column += 2;
                vtepRecord.setVtepPhysicalAddress(row[column]);
                column++;
                // Connection-ID in column 4 is parsed as an int.
                vtepRecord.setConnectionId(Integer.parseInt(row[column]));

                String key = VtepRecord.createVtepRecordKey(vtepIp, vxlanId, hostMgmtIpAddress);
                vtepRecord.setKey(key);
                
                // Records are added to the VNI set and the host set only after every lookup
                // succeeded, so a dropped row changes neither.
                vxlanVtepRecords.add(vtepRecord);
                vxlanVtepRecordMap.put(vxlanId, vxlanVtepRecords);
                vtepRecords.add(vtepRecord);
              }
            })
        )
        .rule(new TextProcessorBuilder.Rule()
        	    .pattern(".*")
        	    .action(new Action() {
                @Override
                public void execute(String[] fields, String line, int lineNum) {
                  // A header needs at least five fields matching exactly; an empty line closes the
                  // block, so a later header in the same text opens a new one.
                  if (isHeaderLine(fields)) {
                    nextRead.add(NEXT_READ_KEY);
                  } else if (NullOrEmpty.isTrue(line)) {
                    if (nextRead.contains(NEXT_READ_KEY)) {
                      nextRead.remove(NEXT_READ_KEY);
                    }
                  }
                }
            }))
         .build();


  }

  /**
   * Callers must pass at least five fields, otherwise indexing throws; isHeaderLine checks the
   * length first.
   */
  private boolean checkFixedHeader(String[] fields) {
    return "VNI".equals(fields[0]) &&
        "IP".equals(fields[1]) &&
        "Segment".equals(fields[2]) &&
        "MAC".equals(fields[3]) &&
        "Connection-ID".equals(fields[4]);
  }

  /**
   * Needs at least seven fields, adding Is-Active and Out-Of-Sync at positions 5 and 6 to the
   * fixed five-column header.
   */
  private boolean checkExtendedHeader(String[] fields) {
    return checkFixedHeader(fields) &&
        "Is-Active".equals(fields[5]) &&
        "Out-Of-Sync".equals(fields[6]);
  }

  private boolean isHeaderLine(String[] fields) {
      return (fields.length >= 5) ? checkFixedHeader(fields) : false;
  }


  /**
   * vxlanVtepRecordMap belongs to the caller and grows across calls, while vtepRecords is new for
   * each host.
   */
  public HostVtepRecord getHostVtepRecords(RecordEntity recordEntity, Map<String, Set<VtepRecord>> vxlanVtepRecordMap) {
    String hostId = recordEntity.getId();
    String hostMgmtIpAddress = recordEntity.getIpAddress();

    HostVtepRecord hostVtepRecord = new HostVtepRecord();
    Set<VtepRecord> vtepRecords = new HashSet<>();

    if (recordEntity.isDataFetched()) {
      hostVtepRecord.setDataFetched(true);
    } else {
      hostVtepRecord.setDataFetched(false);
    }

    // hostFound stays false, with no host fields set, when the host lookup returns null or throws.
    hostVtepRecord.setHostFound(false);
    try {
	      // get host reference
	      this.hostRef = nsxControllerUtils.getHostFromId(hostId, customerId, this.vcManager);
	      if (this.hostRef == null) {
	        return hostVtepRecord;
	      }
	      hostVtepRecord.setHost(this.hostRef);
	
		  } catch (Exception e) {
			  logger.error("Failed to get host for hostId {}", hostId);
		      return hostVtepRecord;
		  }
    hostVtepRecord.setHostFound(true);
    hostVtepRecord.setHostId(hostId);
    // The management IP is stored with a /32 prefix.
    hostVtepRecord.setHostManagementIp(IpAddress.create(hostMgmtIpAddress, 32));

    // If data not fetched from Nsx controller
    if (!recordEntity.isDataFetched()) {
      // A found host whose data was not fetched is returned with host fields but no VTEP records.
      hostVtepRecord.setDataFetched(false);
      return hostVtepRecord;
    } else {
      hostVtepRecord.setDataFetched(true);
    }

    // Parsing fills vtepRecords and vxlanVtepRecordMap in place; hostRef has to be set first, as
    // it is above.
    TextProcessor tp = getTextProcessor(hostMgmtIpAddress, vtepRecords, vxlanVtepRecordMap);
    tp.process(new StringReader(recordEntity.getData()));
    if (gotErrorInData) {
      hostVtepRecord.setDataError(true);
      return hostVtepRecord;
    } else {
      hostVtepRecord.setDataError(false);
    }

    hostVtepRecord.setVtepRecords(vtepRecords);

    return hostVtepRecord;
  }

}
