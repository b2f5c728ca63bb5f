package com.pelvanix.model.cisco.aci;

public class ACIContext extends ACIBase {
    private String name;
    private String node;
    private String routerInterfaces;
    private String routes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public String getRouterInterfaces() {
        return routerInterfaces;
    }

    public void setRouterInterfaces(String routerInterfaces) {
        this.routerInterfaces = routerInterfaces;
    }

    public String getRoutes() {
        return routes;
    }

    public void setRoutes(String routes) {
        this.routes = routes;
    }
}
