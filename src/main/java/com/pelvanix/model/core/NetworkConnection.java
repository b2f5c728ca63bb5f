/*
 * Value object for one observed connection: endpoints, destination port, protocol, a key and TCP
 * states. The states live in two lists, state and states; addState appends only to states, while
 * hasState looks in both.
 */
package com.pelvanix.model.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A network connection, as part of the model.
 */
public class NetworkConnection {
    private IpAddress dstIP;
    /**
     * Primitive int, so 0 when unset; nothing limits it to the 0 to 65535 port range.
     */
    private int dstPort;
    private String key;
    private NetworkProtocol protocol;
    private IpAddress srcIP;
    private List<TCPState> state = new ArrayList<>();
    /**
     * Lists keep order and duplicates, so calling addState twice with the same value stores it
     * twice.
     */
    private List<TCPState> states = new ArrayList<>();

    public IpAddress getDstIP() {
        return dstIP;
    }

    public void setDstIP(IpAddress dstIP) {
        this.dstIP = dstIP;
    }

    public int getDstPort() {
        return dstPort;
    }

    public void setDstPort(int dstPort) {
        this.dstPort = dstPort;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public NetworkProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(NetworkProtocol protocol) {
        this.protocol = protocol;
    }

    public IpAddress getSrcIP() {
        return srcIP;
    }

    public void setSrcIP(IpAddress srcIP) {
        this.srcIP = srcIP;
    }

    public List<TCPState> getState() {
        return state;
    }

    public void setState(List<TCPState> state) {
        this.state = state;
    }

    public List<TCPState> getStates() {
        return states;
    }

    public void setStates(List<TCPState> states) {
        this.states = states;
    }

    public void addState(TCPState value) {
        getStates().add(value);
    }

    /**
     * @return true if the connection was seen in the TCP state
     */
    public boolean hasState(TCPState tcpState) {
        // A TCPState listed in either list, or both, gives true; two empty lists give false.
        return states.contains(tcpState) || state.contains(tcpState);
    }
}
