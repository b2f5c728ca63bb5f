package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

public class VnicFirewallTranslationEntity extends BaseDataEntity {
    private String appliedToNotAny;
    private String dstInvertedRules;
    private String dstRules;
    private String dstRulesAppliedToAny;
    private String dstRulesAppliedToNotAny;
    private String srcInvertedRules;
    private String srcRules;
    private String srcRulesAppliedToAny;
    private String srcRulesAppliedToNotAny;
    private Reference vnic;

    public String getAppliedToNotAny() {
        return appliedToNotAny;
    }

    public void setAppliedToNotAny(String appliedToNotAny) {
        this.appliedToNotAny = appliedToNotAny;
    }

    public String getDstInvertedRules() {
        return dstInvertedRules;
    }

    public void setDstInvertedRules(String dstInvertedRules) {
        this.dstInvertedRules = dstInvertedRules;
    }

    public String getDstRules() {
        return dstRules;
    }

    public void setDstRules(String dstRules) {
        this.dstRules = dstRules;
    }

    public String getDstRulesAppliedToAny() {
        return dstRulesAppliedToAny;
    }

    public void setDstRulesAppliedToAny(String dstRulesAppliedToAny) {
        this.dstRulesAppliedToAny = dstRulesAppliedToAny;
    }

    public String getDstRulesAppliedToNotAny() {
        return dstRulesAppliedToNotAny;
    }

    public void setDstRulesAppliedToNotAny(String dstRulesAppliedToNotAny) {
        this.dstRulesAppliedToNotAny = dstRulesAppliedToNotAny;
    }

    public String getSrcInvertedRules() {
        return srcInvertedRules;
    }

    public void setSrcInvertedRules(String srcInvertedRules) {
        this.srcInvertedRules = srcInvertedRules;
    }

    public String getSrcRules() {
        return srcRules;
    }

    public void setSrcRules(String srcRules) {
        this.srcRules = srcRules;
    }

    public String getSrcRulesAppliedToAny() {
        return srcRulesAppliedToAny;
    }

    public void setSrcRulesAppliedToAny(String srcRulesAppliedToAny) {
        this.srcRulesAppliedToAny = srcRulesAppliedToAny;
    }

    public String getSrcRulesAppliedToNotAny() {
        return srcRulesAppliedToNotAny;
    }

    public void setSrcRulesAppliedToNotAny(String srcRulesAppliedToNotAny) {
        this.srcRulesAppliedToNotAny = srcRulesAppliedToNotAny;
    }

    public Reference getVnic() {
        return vnic;
    }

    public void setVnic(Reference vnic) {
        this.vnic = vnic;
    }
}
