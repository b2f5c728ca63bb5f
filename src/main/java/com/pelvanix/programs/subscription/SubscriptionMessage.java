/*
 * Pairs an HTTP response status with string parameters; the constructor copies the varargs into a
 * new mutable list, empty when none are passed.
 */
package com.pelvanix.programs.subscription;

import com.google.common.collect.Lists;

import java.util.List;

import javax.ws.rs.core.Response;

public class SubscriptionMessage {
    public final Response.Status status;
    public final List<String> params;

    public SubscriptionMessage(Response.Status status, String...params) {
        this.status = status;
        this.params = Lists.newArrayList(params);
    }
}
