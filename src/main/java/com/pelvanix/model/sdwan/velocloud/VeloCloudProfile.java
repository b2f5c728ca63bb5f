package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

public class VeloCloudProfile {
    private List<Reference> edges = new ArrayList<>();
    private String id;
    private String name;

    public List<Reference> getEdges() {
        return edges;
    }

    public void setEdges(List<Reference> edges) {
        this.edges = edges;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
