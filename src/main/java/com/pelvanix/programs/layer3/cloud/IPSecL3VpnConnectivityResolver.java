/*
 * Declares a resolver whose build returns relations between IPsec VPN sessions, each pairing a
 * local and a remote session descriptor. A descriptor holds four model keys: session, service,
 * associated VRF and tunnel. Both nested classes are immutable value types whose equals and
 * hashCode cover every field, so equal relations collapse into one entry of the returned set.
 */
package com.pelvanix.programs.layer3.cloud;

import com.pelvanix.model.core.system.ModelKey;

import java.util.Objects;
import java.util.Set;

/**
 * Resolver to search for and provide all associated VPN details for VPN layer 3 connectivity
 */
public interface IPSecL3VpnConnectivityResolver {

    /**
     * Returned as a set, so duplicate relations appear once under the value equality defined
     * below.
     */
    Set<SessionVRFRelation> build();

    /**
     * Any of the four keys may be null; equality and hashing still work because they use
     * Objects.equals and Objects.hash.
     */
    final class VPNSessionDescriptor {
        private final ModelKey ipsecVPNSessionMk;
        private final ModelKey ipsecVPNServiceMK;
        private final ModelKey associatedVrfMk;
        private final ModelKey tunnelMk;

        public VPNSessionDescriptor(final ModelKey ipsecVPNSessionMk,
                                    final ModelKey ipsecVPNServiceMK,
                                    final ModelKey associatedVrfMk,
                                    final ModelKey tunnelMk) {
            this.ipsecVPNSessionMk = ipsecVPNSessionMk;
            this.ipsecVPNServiceMK = ipsecVPNServiceMK;
            this.associatedVrfMk = associatedVrfMk;
            this.tunnelMk = tunnelMk;
        }

        public ModelKey getIpsecVPNSessionMk() {
            return ipsecVPNSessionMk;
        }

        public ModelKey getIpsecVPNServiceMK() {
            return ipsecVPNServiceMK;
        }

        public ModelKey getAssociatedVrfMk() {
            return associatedVrfMk;
        }

        public ModelKey getTunnelMk() {
            return tunnelMk;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            // Compares exact classes rather than using instanceof; the class is final, so this
            // only rejects other types.
            if (o == null || getClass() != o.getClass()) return false;
            final VPNSessionDescriptor that = (VPNSessionDescriptor) o;
            // Two descriptors are equal only when all four keys match; two null keys count as
            // equal.
            return Objects.equals(ipsecVPNSessionMk, that.ipsecVPNSessionMk) &&
                    Objects.equals(ipsecVPNServiceMK, that.ipsecVPNServiceMK) &&
                    Objects.equals(associatedVrfMk, that.associatedVrfMk) &&
                    Objects.equals(tunnelMk, that.tunnelMk);
        }

        @Override
        public int hashCode() {
            // Hashes the same four fields as equals, keeping the two consistent for use in hash
            // sets.
            return Objects.hash(ipsecVPNSessionMk, ipsecVPNServiceMK, associatedVrfMk, tunnelMk);
        }

        @Override
        public String toString() {
            return "VPNSessionDescriptor{" +
                    "ipsecVPNSessionMk=" + ipsecVPNSessionMk +
                    ", ipsecVPNServiceMK=" + ipsecVPNServiceMK +
                    ", associatedVrfMk=" + associatedVrfMk +
                    ", tunnelMk=" + tunnelMk +
                    '}';
        }
    }

    /**
     * Order matters: a relation with local A and remote B is not equal to one with local B and
     * remote A.
     */
    final class SessionVRFRelation {
        private final VPNSessionDescriptor localVpnSessionDescriptor;
        private final VPNSessionDescriptor remoteVpnSessionDescriptor;

        public SessionVRFRelation(final VPNSessionDescriptor localVpnSession,
                                  final VPNSessionDescriptor remoteVpnSession) {
            this.localVpnSessionDescriptor = localVpnSession;
            this.remoteVpnSessionDescriptor = remoteVpnSession;
        }

        public VPNSessionDescriptor getLocalVpnSessionDescriptor() {
            return localVpnSessionDescriptor;
        }

        public VPNSessionDescriptor getRemoteVpnSessionDescriptor() {
            return remoteVpnSessionDescriptor;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final SessionVRFRelation that = (SessionVRFRelation) o;
            return Objects.equals(localVpnSessionDescriptor, that.localVpnSessionDescriptor) &&
                    Objects.equals(remoteVpnSessionDescriptor, that.remoteVpnSessionDescriptor);
        }

        @Override
        public int hashCode() {
            // Built from the two descriptors' hashes, matching the fields compared in equals.
            return Objects.hash(localVpnSessionDescriptor, remoteVpnSessionDescriptor);
        }

        @Override
        public String toString() {
            return "SessionVRFRelation{" +
                    "localVpnSessionDescriptor=" + localVpnSessionDescriptor +
                    ", remoteVpnSessionDescriptor=" + remoteVpnSessionDescriptor +
                    '}';
        }
    }
}
