/*
 * Builds self-describing ISP messages that carry the caller's ISP name next to a normalized
 * primary name. getInstance lazily creates one instance per JVM. Its constructor picks a config
 * source, parses it into a map from alternate name to primary name, and keeps that map for every
 * later lookup.
 */
package com.pelvanix.programs.common;

import com.google.common.annotations.VisibleForTesting;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.protobufs.ISPSdmPayload;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to build ISP SDM
 */
public class ISPHelper {

    private static final String IGNORE_LINE_CHAR = "#";
    private static final String SEPARATOR_CHAR = ",";

    @VisibleForTesting
    public static final String ISP_SDM_TYPE = "com.pelvanix.model.isp";

    private static final String DEFAULT_ISP_NAMES_FILE = "/isp-name.txt";
    private static final String ISP_NAME_CONFIG_FLAG = "isp.configuration";

    @VisibleForTesting
    static final String ISP_HASH_KEY = "ISPHashKey";

    private static final Logger logger = LoggerFactory.getLogger(ISPHelper.class.getName());

    /**
     * Keys are names exactly as written in the file, untrimmed and case-sensitive; each value is
     * the first name on the same line. The map is filled only in the constructor.
     */
    private Map<String, String> ispPrimaryNameByAlternateName = new HashMap<>();

    private static volatile ISPHelper instance;

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the second check stops two threads that both saw null from parsing the table
     * twice.
     */
    public static ISPHelper getInstance() {
        if (instance == null) {
            synchronized (ISPHelper.class) {
                if (instance == null) {
                    instance = new ISPHelper();
                }
            }
        }
        return instance;
    }

    public SelfDescribingMessageDO getISPSdm(int cid, String sourceId, long ts, String ispName) {

        // The display name keeps the caller's spelling, while the guid name is the lowercased
        // primary name, so different spellings of one ISP share a guid name.
        ISPSdmPayload payload = ISPSdmPayload.newBuilder()
            .setDisplayName(ispName)
            .setGuidName(getISPPrimaryName(ispName))
            .build();

        return SelfDescribingMessageDO.newBuilder()
            .setType(ISP_SDM_TYPE)
            .setSourceId(sourceId)
            .setCustomerId(cid)
            .setTimestamp(ts)
            .addPayloads(payload.toByteString())
            .setHashKey(ISP_HASH_KEY)
            .build();
    }

    /**
     * Example: after loading the line "isp1,isp one", the name "isp one" returns "isp1". Lookups
     * are case-sensitive, so "ISP One" is not found; it is logged and returned lowercased as "isp
     * one".
     */
    public String getISPPrimaryName(String ispName) {
        if (ispPrimaryNameByAlternateName.containsKey(ispName)) {
            return ispPrimaryNameByAlternateName.get(ispName).toLowerCase();
        }

        logger.warn("ISP mapping is missing for ISP name: {}", ispName);
        return ispName.toLowerCase();
    }

    private ISPHelper() {
        buildISPNameMapping();
    }

    private void buildISPNameMapping() {
        InputStream inputStream = loadConfig();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            while (reader.ready()) {
                String line = reader.readLine();

                // A line containing "#" anywhere is skipped, not only a line that starts with it.
                if (line.contains(IGNORE_LINE_CHAR)) {
                    continue;
                }
                String args[] = line.split(SEPARATOR_CHAR);
                // String.split drops trailing empty strings, so a line of only commas such as ",,"
                // yields zero tokens and is rejected here.
                if (args.length == 0) {
                    logger.error("Invalid line");
                    continue;
                }
                String ispPrimaryName = args[0];
                // The first token also maps to itself, so primary names resolve too; a name
                // repeated on a later line takes that line's primary.
                for (String ispName : args) {
                    ispPrimaryNameByAlternateName.put(ispName, ispPrimaryName);
                }
            }
        } catch (Exception e) {
            // A parse failure is only logged, and the lines already read stay in the map.
            logger.error("Failed to build ISP name mapping", e);
        }
    }

    private InputStream loadConfig() {
        try {
            // A configured path is used only when it is non-empty and the file exists; otherwise
            // the bundled resource is read. A failure here is rethrown and escapes the
            // constructor.
            String confFile = System.getProperty(ISP_NAME_CONFIG_FLAG, "");
            if (NullOrEmpty.isFalse(confFile)
                    && Files.exists(Paths.get(confFile))) {
                return new FileInputStream(confFile);
            }

            return CommonUtils.loadResourceInputStream(DEFAULT_ISP_NAMES_FILE);
        } catch (Exception ex) {
            logger.error("Unable to load configuration", ex);
            throw new RuntimeException(ex);
        }
    }
}
