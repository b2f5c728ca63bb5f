/*
 * Keeps a running flow count and byte total. addFlowInfo counts one flow and adds its bytes, and
 * merge adds another instance's totals; for example, 2 flows and 100 bytes merged with 1 and 50
 * gives 3 and 150.
 */
package com.pelvanix.plan2;

public class PortFlowInfo {
    private int flows = 0;
    private long bytes = 0;
    PortFlowInfo() {
    }

    public PortFlowInfo(int flows, long bytes) {
        this.flows = flows;
        this.bytes = bytes;
    }

    public void addFlowInfo(long bytes) {
        flows++;
        this.bytes += bytes;
    }

    public void merge(PortFlowInfo portFlowInfo) {
        flows += portFlowInfo.getFlows();
        bytes += portFlowInfo.getBytes();
    }

    public int getFlows() {
        return flows;
    }

    public long getBytes() {
        return bytes;
    }
}
