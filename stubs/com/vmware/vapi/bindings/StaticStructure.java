// Stand-in for com.vmware.vapi.bindings.StaticStructure of the network manager SDK's binding layer,
// which no registry serves: a model object whose type is a generated class (all of the SDK's models).
package com.vmware.vapi.bindings;

/**
 * A model object of a fixed class.
 */
public interface StaticStructure extends Structure {
}
