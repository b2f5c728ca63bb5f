/*
 * Chooses the artifact generator for a generator type, returning null when no generator fits.
 */
package com.pelvanix.programs.plan.rules;

import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.resourcemanager.ResourceManager;

public final class ArtifactGeneratorFactory {

    public static ArtifactGenerator getArtifactGenerator(ArtifactGeneratorType artifactGeneratorType,
                                                         ResourceManager resourceManager,
                                                         DomainUniqueIdService domainUniqueIdService,
                                                         boolean universalGroups,
                                                         ObjectType groupType) {

        // NSX ignores groupType and alone receives universalGroups. KUBERNETES picks the namespace
        // or service generator from groupType, so groupType must be non-null there or equals
        // throws.
        switch (artifactGeneratorType) {
            case NSX:
                return new NSXArtifactGenerator(resourceManager,
                        domainUniqueIdService, universalGroups);
            case KUBERNETES:
                if (groupType.equals(ObjectType.KUBERNETES_NAMESPACE)) {
                    return new NamespaceArtifactGenerator(resourceManager,
                            domainUniqueIdService);
                } else if (groupType.equals(ObjectType.KUBERNETES_SERVICE)) {
                    return new ServiceArtifactGenerator(resourceManager,
                            domainUniqueIdService);
                } else {
                    // Any other Kubernetes group type yields null, so callers must check the
                    // result.
                    return null;
                }
            default:
                return null;
        }
    }
}
