package com.pelvanix.model.veriflow.core;

import com.google.protobuf.Message;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.storage.config.ConfigStore;
import org.slf4j.Logger;

/**
 * A result of topology inference (an end host, an STP domain) that is stored in the config store
 * in denormalized form under its own model key.
 */
public interface DenormSerializable {

    /** The model key the object is stored under for the customer (created when it has none). */
    ModelKey getMk(int customerId, ConfigStore configStore) throws Exception;

    /** The object's denormalized form, or null when it has none (it is then not stored). */
    Message convertToDenorm(Logger logger, int customerId, ConfigStore configStore) throws Exception;
}
