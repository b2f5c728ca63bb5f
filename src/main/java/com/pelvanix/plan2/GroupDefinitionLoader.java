/*
 * Lazily builds one process-wide loader holding all group definitions, parsed from the protobuf
 * text file group-criteria.txt on the classpath. The first getInstance call registers two
 * qualification-rule extensions, reads the file and merges it into an AllGroupDefinition builder.
 * Only after that does it publish the instance; later calls return that same object.
 */
package com.pelvanix.plan2;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.TextFormat;
import com.pelvanix.model.protobufs.ObjectTypeQualificationRule;
import com.pelvanix.model.protobufs.ParameterQualificationRule;
import com.pelvanix.plan.AllGroupDefinition;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

public final class GroupDefinitionLoader {

    private static final Logger logger = LoggerFactory.getLogger(GroupDefinitionLoader.class);
    /**
     * volatile so that, under double-checked locking, other threads see either null or a fully
     * built loader.
     */
    private static volatile GroupDefinitionLoader instance;
    private final ExtensionRegistry extensionRegistry = ExtensionRegistry.newInstance();
    private AllGroupDefinition allDefs;

    /**
     * Returns the shared loader, loading the group definitions on first use.
     */
    public static GroupDefinitionLoader getInstance() {
        if (instance == null) {
            synchronized(GroupDefinitionLoader.class) {
                if (instance == null) {
                    // Built in a local variable and assigned to instance last, so no thread sees a
                    // loader whose allDefs is still unset.
                    GroupDefinitionLoader tempInstance = new GroupDefinitionLoader();
                    // The extensions are registered before merging so TextFormat can parse the
                    // extension fields in the file.
                    tempInstance.extensionRegistry.add(ObjectTypeQualificationRule.objectTypeRule);
                    tempInstance.extensionRegistry.add(ParameterQualificationRule.parameterQualificationRule);
                    AllGroupDefinition.Builder builder = AllGroupDefinition.newBuilder();
                    try {
                        ClassPathResource resource = new ClassPathResource
                                ("group-criteria.txt");
                        String str;
                        try (InputStream in = resource.getInputStream()) {
                            str = IOUtils.toString(in);
                        }
                        TextFormat.merge(str, tempInstance.extensionRegistry, builder);
                        tempInstance.allDefs = builder.build();
                    } catch (IOException e) {
                        logger.error("Problem in loading group criteria definition file", e);
                        // TextFormat parse errors are IOExceptions too. Either failure leaves
                        // instance null, so the next getInstance call tries the load again.
                        throw new RuntimeException(e);
                    }

                    instance = tempInstance;
                }
            }
        }
        return instance;
    }

    public AllGroupDefinition getAllGroupDefinition() {
        return allDefs;
    }
}
