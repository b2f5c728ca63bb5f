package com.pelvanix.model.firewall;

import java.util.ArrayList;
import java.util.List;

/**
 * A firewall manager object as the collector sends it (read from JSON).
 */
public class GenericNatRule {
    private List<Ref> dstInterfaceList = new ArrayList<>();
    private String enabled;
    private String logEnable;
    private String name;
    private List<String> originalIPsList = new ArrayList<>();
    private Ref originalService;
    private String ruleId;
    private String rulePriority;
    private List<Ref> srcInterfaceList = new ArrayList<>();
    private List<String> translatedIPsList = new ArrayList<>();
    private Ref translatedService;
    private String type;

    public List<Ref> getDstInterfaceList() {
        return dstInterfaceList;
    }

    public void setDstInterfaceList(List<Ref> dstInterfaceList) {
        this.dstInterfaceList = dstInterfaceList;
    }

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public String getLogEnable() {
        return logEnable;
    }

    public void setLogEnable(String logEnable) {
        this.logEnable = logEnable;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getOriginalIPsList() {
        return originalIPsList;
    }

    public void setOriginalIPsList(List<String> originalIPsList) {
        this.originalIPsList = originalIPsList;
    }

    public Ref getOriginalService() {
        return originalService;
    }

    public void setOriginalService(Ref originalService) {
        this.originalService = originalService;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRulePriority() {
        return rulePriority;
    }

    public void setRulePriority(String rulePriority) {
        this.rulePriority = rulePriority;
    }

    public List<Ref> getSrcInterfaceList() {
        return srcInterfaceList;
    }

    public void setSrcInterfaceList(List<Ref> srcInterfaceList) {
        this.srcInterfaceList = srcInterfaceList;
    }

    public List<String> getTranslatedIPsList() {
        return translatedIPsList;
    }

    public void setTranslatedIPsList(List<String> translatedIPsList) {
        this.translatedIPsList = translatedIPsList;
    }

    public Ref getTranslatedService() {
        return translatedService;
    }

    public void setTranslatedService(Ref translatedService) {
        this.translatedService = translatedService;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
