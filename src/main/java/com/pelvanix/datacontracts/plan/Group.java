/*
 * Carries one group through the plan service as a mutable bean, with a getter and setter per field
 * and no logic of its own. Collection fields start empty, so they read as empty rather than null
 * until a setter replaces them. Counts are plain fields set by the caller, and nothing here keeps
 * them in step with the lists they describe.
 */
package com.pelvanix.datacontracts.plan;

import com.pelvanix.datacontracts.BasicInfo;
import com.pelvanix.datacontracts.plan.application.DirectMembers;
import com.pelvanix.datacontracts.plan.application.MembershipCriteria;
import com.pelvanix.model.core.LiteReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A group of members as the plan service returns and takes it: a tier, an application or a
 * policy group. Members come from criteria and direct members; translated members are what they
 * resolved to.
 */
public class Group {

    /**
     * id and modelKey are separate strings; nothing here ties one to the other.
     */
    private String id;
    private String modelKey;
    private String name;
    private BasicInfo info;
    private LiteReference parent;
    /**
     * criteria starts as an empty list while directMembers starts null, so code reading both must
     * handle a missing DirectMembers apart from an empty criteria list.
     */
    private List<MembershipCriteria> criteria = new ArrayList<>();
    private DirectMembers directMembers;
    /**
     * Holds one entry per way the group was found; DiscoveryInfo converts each entry to and from
     * its denormalized form.
     */
    private List<DiscoveryInfo> discoveryInfos = new ArrayList<>();
    /**
     * A list of string sets kept in the order added; each set drops repeated strings.
     */
    private List<Set<String>> prbParameters = new ArrayList<>();
    /**
     * The LinkedHashSet keeps insertion order and drops any reference equal, by LiteReference's
     * equals, to one already held.
     */
    private Set<LiteReference> curatedApps = new LinkedHashSet<>();
    /**
     * The translated lists hold resolved members, while translatedVirtualMembersCount and
     * translatedMemberIpCount are separate fields. A list size and its count can therefore differ,
     * for example a count of 500 set beside a list holding no references.
     */
    private List<LiteReference> translatedVirtualMembers = new ArrayList<>();
    private List<LiteReference> translatedMemberIps = new ArrayList<>();
    /**
     * These two counts are boxed, so null stays distinct from a count of 0; the int counts below
     * read 0 when never set.
     */
    private Integer vmMemberCount;
    private Integer serviceMemberCount;
    private int physicalIpMemberCount;
    private int translatedMemberIpCount;
    private int translatedVirtualMembersCount;
    /**
     * totalMemberCount is set by the caller, not summed here from the other counts;
     * totalMemberCountError is a separate flag beside it, false by default.
     */
    private int totalMemberCount;
    private boolean totalMemberCountError;
    /**
     * Both flags default to false and change only through their setters.
     */
    private boolean unclassified;
    private boolean changed;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getModelKey() {
        return modelKey;
    }

    public void setModelKey(String modelKey) {
        this.modelKey = modelKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BasicInfo getInfo() {
        return info;
    }

    public void setInfo(BasicInfo info) {
        this.info = info;
    }

    public LiteReference getParent() {
        return parent;
    }

    public void setParent(LiteReference parent) {
        this.parent = parent;
    }

    public List<MembershipCriteria> getCriteria() {
        return criteria;
    }

    public void setCriteria(List<MembershipCriteria> criteria) {
        this.criteria = criteria;
    }

    public DirectMembers getDirectMembers() {
        return directMembers;
    }

    public void setDirectMembers(DirectMembers directMembers) {
        this.directMembers = directMembers;
    }

    public List<DiscoveryInfo> getDiscoveryInfos() {
        return discoveryInfos;
    }

    public void setDiscoveryInfos(List<DiscoveryInfo> discoveryInfos) {
        this.discoveryInfos = discoveryInfos;
    }

    public List<Set<String>> getPrbParameters() {
        return prbParameters;
    }

    public void setPrbParameters(List<Set<String>> prbParameters) {
        this.prbParameters = prbParameters;
    }

    public Set<LiteReference> getCuratedApps() {
        return curatedApps;
    }

    /**
     * Replaces the set by reference, so passing a plain HashSet loses the insertion order the
     * default LinkedHashSet keeps.
     */
    public void setCuratedApps(Set<LiteReference> curatedApps) {
        this.curatedApps = curatedApps;
    }

    public List<LiteReference> getTranslatedVirtualMembers() {
        return translatedVirtualMembers;
    }

    public void setTranslatedVirtualMembers(List<LiteReference> translatedVirtualMembers) {
        this.translatedVirtualMembers = translatedVirtualMembers;
    }

    public List<LiteReference> getTranslatedMemberIps() {
        return translatedMemberIps;
    }

    public void setTranslatedMemberIps(List<LiteReference> translatedMemberIps) {
        this.translatedMemberIps = translatedMemberIps;
    }

    public Integer getVmMemberCount() {
        return vmMemberCount;
    }

    public void setVmMemberCount(Integer vmMemberCount) {
        this.vmMemberCount = vmMemberCount;
    }

    public Integer getServiceMemberCount() {
        return serviceMemberCount;
    }

    public void setServiceMemberCount(Integer serviceMemberCount) {
        this.serviceMemberCount = serviceMemberCount;
    }

    public int getPhysicalIpMemberCount() {
        return physicalIpMemberCount;
    }

    public void setPhysicalIpMemberCount(int physicalIpMemberCount) {
        this.physicalIpMemberCount = physicalIpMemberCount;
    }

    public int getTranslatedMemberIpCount() {
        return translatedMemberIpCount;
    }

    public void setTranslatedMemberIpCount(int translatedMemberIpCount) {
        this.translatedMemberIpCount = translatedMemberIpCount;
    }

    public int getTranslatedVirtualMembersCount() {
        return translatedVirtualMembersCount;
    }

    public void setTranslatedVirtualMembersCount(int translatedVirtualMembersCount) {
        this.translatedVirtualMembersCount = translatedVirtualMembersCount;
    }

    public int getTotalMemberCount() {
        return totalMemberCount;
    }

    public void setTotalMemberCount(int totalMemberCount) {
        this.totalMemberCount = totalMemberCount;
    }

    public boolean isTotalMemberCountError() {
        return totalMemberCountError;
    }

    public void setTotalMemberCountError(boolean totalMemberCountError) {
        this.totalMemberCountError = totalMemberCountError;
    }

    public boolean isUnclassified() {
        return unclassified;
    }

    public void setUnclassified(boolean unclassified) {
        this.unclassified = unclassified;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

}
