/*
 * Turns a controller status-and-role command result, collected through an NSX manager, into
 * updated controller records and file-system metric messages. execute checks for a single Base64
 * protobuf payload, resolves the manager and skips secondary or transit ones, then
 * processOutputDetailList handles each connected controller whose record exists at the session
 * time. Each controller's sub-command outputs are parsed by line-rule TextProcessors: status
 * output sets join and majority status and role enablement, role output sets the master flag, and
 * node-status output creates file-system objects and collects used space. Role entries from the
 * status and role outputs are merged by role name before the controller is stored; customerId,
 * nsxManagerId and session are set by execute and read by every helper.
 */
package com.pelvanix.programs.store.vmware.nsxcontroller;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.pelvanix.common.KeyValueDO;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cli.output.CommandOutput;
import com.pelvanix.model.cli.output.CommandOutputDetail;
import com.pelvanix.model.cli.output.Output;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.ManagerRoleType;
import com.pelvanix.model.core.NodeFileSystem;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.NSXController;
import com.pelvanix.model.vmware.nsx.core.NSXControllerRoleInfo;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.store.vmware.nsx.utils.NSXMetricService;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.codec.binary.Base64;

public class NSXControllerStatusRoleProcessor extends BaseSDMProcessor {

	/**
	 * Exact, case-sensitive header tokens matched by the is...HeaderLine methods; note that status
	 * (lowercase) and Status are different tokens.
	 */
	private static final String Type = "Type";
	private static final String Status = "Status";
	private static final String Since = "Since";
	private static final String Role = "Role";
	private static final String Configured = "Configured";
	private static final String status = "status";
	private static final String Active = "Active";
	private static final String ListenIP = "Listen-IP";
	private static final String Master = "Master?";
	private static final String LastChanged = "Last-Changed";
	private static final String Count = "Count";

	/**
	 * Mode flags placed in a per-parse NEXT_READ set; their values only need to differ from each
	 * other.
	 */
	private static final String NEXT_READ_MASTER_ROLE_KEY = "next_read_master_key";

	private static final String NEXT_READ_STATUS_JOIN_KEY = "next_read_status_key";

	private static final String NEXT_READ_ACTIVE_ROLE_KEY = "next_read_role_key";

	private static final String STORAGE_KEY = "STORAGE";

	/**
	 * Assigned in doStart, so execute depends on the processor having been started.
	 */
	private NSXMetricService metricStore;

	@Override
	protected boolean doStart() {
		metricStore = NSXMetricService.getInstance();
		return super.doStart();
	}

	/**
	 * Per-message state overwritten at the start of each execute call and read by the parsing
	 * helpers.
	 */
	private int customerId;
	private String nsxManagerId;
	private ISession session;

	@Override
	protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM)
			throws Exception {

		logger.info("NSX Controller Status and Role message type {}", inputSDM.getType());

		// Exactly one payload is accepted; zero or several yield no output.
		if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
			logger.error("Invalid payloads size {}", inputSDM.getPayloadsCount());
			return Optional.absent();
		}

		ByteString payload = inputSDM.getPayloads(0);

		this.customerId = inputSDM.getCustomerId();

		// The session is fixed at the message timestamp, so every read and store below sees the
		// model as of that time.
		session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, inputSDM.getTimestamp(),
				changeEventQueue);
		SessionUtils sessionUtils = new SessionUtils(session);

		// The payload bytes are Base64 text that decodes to a serialized CommandOutput protobuf.
		CommandOutput commandOutput = CommandOutput.parseFrom(Base64.decodeBase64(payload.toByteArray()));

		this.nsxManagerId = CommonUtils.extractHostname(commandOutput.getManagerId());
		NSXManager nsxManager = sessionUtils.<NSXManager>get(customerId, nsxManagerId, ObjectType.NSX_MANAGER,
				BaseCoreEntity.PropertyName._canonical.name()).get();

		if (nsxManager == null) {
			logger.info("NSX Manager is not present for {}", nsxManagerId);
			return Optional.absent();
		}

		List<SelfDescribingMessageDO> sdms = new ArrayList<SelfDescribingMessageDO>();

		// Output from secondary or transit managers is ignored.
		if (nsxManager.getRole() == ManagerRoleType.SECONDARY || nsxManager.getRole() == ManagerRoleType.TRANSIT) {
			return Optional.absent();
		}

		String commandName = commandOutput.getCommandName();

		// 1. Get NSX CONTROLLER_STATUS_ROLE_CMD
		if (!"CONTROLLER_STATUS_ROLE_CMD".equals(commandName)) {
			logger.error("Invalid NSX Controller command {}", commandName);
			return Optional.absent();
		}

		List<CommandOutputDetail> outputDetailList = commandOutput.getOutputDetailList();

		if (NullOrEmpty.isTrue(outputDetailList)) {
			logger.error("NSX Controller command is null or empty");
			return Optional.absent();
		}

		processOutputDetailList(nsxManager.getObjectGuid(), outputDetailList, sdms);

		// The returned list holds only file-system metric messages and may be empty.
		return Optional.of(ImmutableList.copyOf(sdms.toArray(new SelfDescribingMessageDO[sdms.size()])));
	}

	private void processOutputDetailList(String nsxManagerGuid, List<CommandOutputDetail> odList,
			List<SelfDescribingMessageDO> sdms) throws Exception {
		for (CommandOutputDetail outputDetail : odList) {

			// The entity id is used as the controller IP when looking up its model key.
			String nsxCntrlIp = outputDetail.getEntityId();

			boolean nsxControllerConnected = outputDetail.getEntityConnected();

			if (!nsxControllerConnected) {
				logger.info("NSX Controller {} was not getting connected", nsxCntrlIp);
				continue;
			}

			ModelKey nsxControllerMK = new NSXControllerUtils(session).getNSXControllerModelKey(customerId,
					nsxManagerGuid, nsxCntrlIp);

			logger.info("Processing Status and Role for NSX Controller {}", nsxCntrlIp);

			if (nsxControllerMK == null) {
				logger.error("Failed to find NSX controller model key for nsx: {} , controller ip: {}", nsxManagerGuid,
						nsxCntrlIp);
				continue;
			}

			// 2. Find NSX Controller at this time by listening to scheduler
			// message timestamp
			NSXController nsxCntrl = getNSXController(nsxControllerMK);

			if (nsxCntrl == null) {
				logger.info("NSX Controller is not yet found for ip {} at time {}.", nsxCntrlIp,
						session.getSessionInitTime());
				continue;
			}

			// Shared by the status and role parsers for this controller so both fill the same
			// entry per role name.
			Map<String, NSXControllerRoleInfo> roleInfoMap = new HashMap<String, NSXControllerRoleInfo>();

			List<Output> outputList = outputDetail.getOutputList();
			for (Output output : outputList) {

				KeyValueDO command = output.getCommandParams();
				String data = output.getOutput();

				// Empty data is only logged; the switch below still runs for it.
				if (NullOrEmpty.isTrue(data)) {
					logger.error("Null or Empty Data {} for NSX Controller {}, command {}",
							data == null ? "null" : data, nsxCntrlIp, command.getValue());
				}

				// Unrecognised command values fall through with no effect.
				switch (command.getValue()) {
				case "CONTROLLER_STATUS_CMD":
					mapControllerStatus(data, nsxCntrl, roleInfoMap);
					break;
				case "CONTROLLER_ROLE_CMD":
					mapControllerRole(data, roleInfoMap);
					break;

				case "CONTROLLER_NODE_STATUS_CMD":
					mapControllerNodeStatus(data, nsxCntrl, sdms);
					break;
				}
			}

			// Replaces the controller's roles with those parsed from this message; if no status or
			// role output was present, the set is empty.
			nsxCntrl.setRolesInfo(Sets.<NSXControllerRoleInfo>newHashSet(roleInfoMap.values()));
			// The controller is stored even when no sub-command changed it.
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), nsxCntrl, DebugContext.create(this.getClass().getName()));
		}
	}

	/**
	 * Parses df-style output into NodeFileSystem objects, sets them as the controller's file
	 * systems and emits one metric message per file system with its used kilobytes, skipping any
	 * the metric service returns as null.
	 */
	private void mapControllerNodeStatus(String data, NSXController nsxCntrl, List<SelfDescribingMessageDO> sdms) {

		// File systems
		Map<Reference, Long> fileSystemRefsToUsedInKB = new HashMap<Reference, Long>();

		TextProcessor tp = getControllerStatusTextProcessor(nsxCntrl, fileSystemRefsToUsedInKB);
		tp.process(new StringReader(data));

		nsxCntrl.setFileSystems(fileSystemRefsToUsedInKB.keySet());

		for (Map.Entry<Reference, Long> entry : fileSystemRefsToUsedInKB.entrySet()) {

			SelfDescribingMessageDO sdm = metricStore.createMetricSDMforFS(entry.getKey(), entry.getValue(), customerId,
					nsxManagerId, session.getSessionInitTime());
			if (sdm != null) {
				sdms.add(sdm);
			}
		}
	}

	/**
	 * The single rule matches every line; lines up to number 8 and any line not split into exactly
	 * six fields are skipped. For example "/dev/sda2 8372640 3312976 4934928 41 /" gives name
	 * /dev/sda2, mount /, total 8372640 and used 3312976, while the wrapped "tmpfs 5120 0 5120 0"
	 * and "/run/lock" lines have five and one fields and are both dropped.
	 */
	private TextProcessor getControllerStatusTextProcessor(final NSXController nsxCntrl,
			final Map<Reference, Long> fileSystemRefsToUsedInKB) {

		final SessionUtils sessionUtils = new SessionUtils(session);
		TextProcessor tp = new TextProcessorBuilder()
				.rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
					@Override
					public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
						try {

							// TODO:: Optimize me.

							// Expected file system rows after the preamble:
							// Filesystem
							// 1K-blocks Used Available Use Mounted on
							// /dev/sda2 8372640 3312976 4934928 41 /
							// udev 10240 0 10240 0 /dev
							// tmpfs 200628 136 200492 1 /run
							// tmpfs 5120 0 5120 0
							// /run/lock
							// tmpfs 999132 0 999132 0 /run/shm
							// /dev/sda3 51604344 27142820 23816392 54 /var

							if (LINE_NUM <= 8 || FIELDS.length != 6) {
								logger.info("Ignoring line {}", LINE);
								return;
							}

							String name = FIELDS[0];
							String mount = FIELDS[5];
							// The guid is derived from controller guid, file-system name and
							// mount, so the same row in later messages updates the same object.
							String guid = GuidUtils.getNodeFileSystemGuid(nsxCntrl.getObjectGuid(), name, mount);

							NodeFileSystem nodeFileSystem = sessionUtils.getOrCreateObject(customerId, guid,
									ObjectType.NODE_FILE_SYSTEM, BaseCoreEntity.PropertyName._canonical.name());
							nodeFileSystem.setFileSystem(name);
							nodeFileSystem.setMount(mount);
							nodeFileSystem.setName(name);
							nodeFileSystem
									.setDevice(Reference.createRef(nsxCntrl.getModelKey(), nsxCntrl.getName()));

							long total = Long.parseLong(FIELDS[1]);
							nodeFileSystem.setTotal(total);

							// Objects created just now may lack a model key, which is resolved or
							// created for the same guid.
							if (nodeFileSystem.getModelKey() == null) {
								ModelKey modelKey = sessionUtils.getOrCreateModelKey(customerId, guid,
										ObjectType.NODE_FILE_SYSTEM);
								nodeFileSystem.setModelKey(modelKey);
							}

							nodeFileSystem.setManager(nsxCntrl.getManager());

							session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), nodeFileSystem, DebugContext.create(this.getClass().getSimpleName()));

							fileSystemRefsToUsedInKB.put(Reference.createCanonicalRef(nodeFileSystem),
									Long.parseLong(FIELDS[2]));
						} catch (Exception e) {
							logger.error("Unable to file systems ", e);
						}

					}
				})).build();
		return tp;
	}

	private void mapControllerStatus(String data, NSXController nsxCntrl,
			Map<String, NSXControllerRoleInfo> roleInfoMap) {

		TextProcessor tp = getStatusTextProcessor(nsxCntrl, roleInfoMap);
		tp.process(new StringReader(data));
	}

	/**
	 * Both rules match every line and share the NEXT_READ mode set. The first reads a row in the
	 * current mode; the second switches mode: the Type Status Since header selects join/majority
	 * parsing, the Role Configured status Active status header selects role parsing, each header
	 * clears the other mode, and a blank line clears both.
	 */
	private TextProcessor getStatusTextProcessor(final NSXController nsxCntrl,
			final Map<String, NSXControllerRoleInfo> roleInfoMap) {

		final Set<String> NEXT_READ = Sets.newHashSet();

		TextProcessor tp = new TextProcessorBuilder()
				.rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
					@Override
					public void execute(String[] ROW, String LINE, int LINE_NUM) {

						if (NEXT_READ.contains(NEXT_READ_STATUS_JOIN_KEY)) {
							processStatusJoin(ROW, nsxCntrl);
						} else if (NEXT_READ.contains(NEXT_READ_ACTIVE_ROLE_KEY) && ROW.length >= 3) {
							processActiveRole(ROW, roleInfoMap);
						}
					}
				}))
				.rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
					@Override
					public void execute(String[] FIELDS, String LINE, int LINE_NUM) {

						// Order does matter.
						// And expecting all the lines for major activity to be
						// in a single block. Is it the right assumption ?
						if (isStatusJoinHeaderLine(FIELDS)) {
							NEXT_READ.remove(NEXT_READ_ACTIVE_ROLE_KEY);
							NEXT_READ.add(NEXT_READ_STATUS_JOIN_KEY);
						} else if (isActiveRoleHeaderLine(FIELDS)) {
							NEXT_READ.remove(NEXT_READ_STATUS_JOIN_KEY);
							NEXT_READ.add(NEXT_READ_ACTIVE_ROLE_KEY);
						} else if (NullOrEmpty.isTrue(LINE)) {
							NEXT_READ.remove(NEXT_READ_STATUS_JOIN_KEY);
							NEXT_READ.remove(NEXT_READ_ACTIVE_ROLE_KEY);
						}
					}
				})).build();
		return tp;
	}

	/**
	 * "Join status: Join complete" sets Complete and any other "Join status:" text sets
	 * Incomplete; "Majority status: Connected to cluster majority" sets Connected and any other
	 * "Majority status:" text sets Disconnected. Shorter rows or other lines leave both unchanged.
	 */
	private void processStatusJoin(String[] ROW, NSXController nsxCntrl) {

		// Join status: Join complete
		// Majority status: Connected to cluster majority

		if (ROW.length >= 4 && "Join".equals(ROW[0]) && "status:".equals(ROW[1])) {
			if ("Join".equals(ROW[2]) && "complete".equals(ROW[3])) {
				nsxCntrl.setJoinStatus(NSXController.JoinStatus.Complete);
			} else {
				nsxCntrl.setJoinStatus(NSXController.JoinStatus.Incomplete);
			}
		} else if (ROW.length >= 6 && "Majority".equals(ROW[0]) && "status:".equals(ROW[1])) {
			if ("Connected".equals(ROW[2]) && "to".equals(ROW[3]) && "cluster".equals(ROW[4])
					&& "majority".equals(ROW[5])) {
				nsxCntrl.setMajorityStatus(NSXController.MajorityStatus.Connected);
			} else {
				nsxCntrl.setMajorityStatus(NSXController.MajorityStatus.Disconnected);
			}
		}
	}

	/**
	 * For a row "r1 enabled activated" the entry for r1 gets enabled and activated true; any other
	 * words in columns 1 or 2 set them false.
	 */
	private void processActiveRole(String[] ROW, Map<String, NSXControllerRoleInfo> roleInfoMap) {

		// Row layout: role name, configured status, active status
		int column = 0;
		String name = ROW[column];
		NSXControllerRoleInfo roleInfo = getRoleInfo(name, roleInfoMap);
		if (roleInfo != null) {
			roleInfo.setEnabled("enabled".equals(ROW[++column]));
			roleInfo.setActivated("activated".equals(ROW[++column]));
		}
	}

	private void mapControllerRole(String data, Map<String, NSXControllerRoleInfo> roleInfoMap) {

		TextProcessor tp = getMasterRoleTextProcessor(roleInfoMap);
		tp.process(new StringReader(data));
	}

	/**
	 * A row is read when the Listen-IP Master? Last-Changed Count header has been seen and the row
	 * has at least four fields, or, in any mode, when it has seven or more fields. A blank line
	 * ends the header mode.
	 */
	private TextProcessor getMasterRoleTextProcessor(final Map<String, NSXControllerRoleInfo> roleInfoMap) {

		final Set<String> NEXT_READ = Sets.newHashSet();
		TextProcessor tp = new TextProcessorBuilder()
				.rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
					@Override
					public void execute(String[] ROW, String LINE, int LINE_NUM) {

						if ((NEXT_READ.contains(NEXT_READ_MASTER_ROLE_KEY) && ROW.length >= 4) || ROW.length >= 7) {
							// The master flag is taken as the fourth field from the end: a
							// six-field row reads column 2. Only the exact word Yes marks the role
							// as master.
							int column = ROW.length - 1;
							column -= 3;
							String isMaster = ROW[column];

							column = 0;
							String name = ROW[column];

							NSXControllerRoleInfo roleInfo = getRoleInfo(name, roleInfoMap);
							if (roleInfo != null) {
								roleInfo.setMaster("Yes".equals(isMaster));
							}
						}
					}
				}))
				.rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
					@Override
					public void execute(String[] FIELDS, String LINE, int LINE_NUM) {

						if (isMasterRoleHeaderLine(FIELDS)) {
							NEXT_READ.add(NEXT_READ_MASTER_ROLE_KEY);
						} else if (NullOrEmpty.isTrue(LINE) && NEXT_READ.contains(NEXT_READ_MASTER_ROLE_KEY)) {
							NEXT_READ.remove(NEXT_READ_MASTER_ROLE_KEY);
						}
					}
				})).build();
		return tp;
	}

	/**
	 * Reads the canonical version of the controller at the session time.
	 */
	private NSXController getNSXController(ModelKey modelKey) throws Exception {
		return session.<NSXController>get(modelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
	}

	/**
	 * Creates and registers an entry on first use of a name, so repeated names across outputs
	 * update one shared entry and the result is never null.
	 */
	private NSXControllerRoleInfo getRoleInfo(String name, Map<String, NSXControllerRoleInfo> roleInfoMap) {
		NSXControllerRoleInfo roleInfo = roleInfoMap.get(name);
		if (roleInfo == null) {
			roleInfo = new NSXControllerRoleInfo();
			roleInfo.setName(name);
			roleInfoMap.put(name, roleInfo);
		}
		return roleInfo;
	}

	/**
	 * Each header check requires an exact field count as well as exact tokens, so extra columns
	 * make the header unrecognised.
	 */
	private boolean isStatusJoinHeaderLine(String[] FIELDS) {
		return FIELDS.length == 3 && Type.equals(FIELDS[0]) && Status.equals(FIELDS[1]) && Since.equals(FIELDS[2]);
	}

	private boolean isActiveRoleHeaderLine(String[] FIELDS) {
		return FIELDS.length == 5 && Role.equals(FIELDS[0]) && Configured.equals(FIELDS[1])
				&& status.equals(FIELDS[2]) && Active.equals(FIELDS[3]) && status.equals(FIELDS[4]);
	}

	private boolean isMasterRoleHeaderLine(String[] FIELDS) {
		return FIELDS.length == 4 && ListenIP.equals(FIELDS[0]) && Master.equals(FIELDS[1])
				&& LastChanged.equals(FIELDS[2]) && Count.equals(FIELDS[3]);
	}

}
