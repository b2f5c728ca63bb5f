/*
 * Serves as an EntityPublisher for tests by handing each entity to a static listener instead of
 * sending it anywhere.
 */
package com.pelvanix.programs.publish;

import com.pelvanix.programs.publish.model.BaseEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestEntityPublisher implements EntityPublisher {
    public static interface TestEntityListener {
        void call(BaseEntity entity);
    }

    private static final Logger logger = LoggerFactory.getLogger(TestEntityPublisher.class);
    /**
     * Static, so every instance shares one listener; when it is null, publish only logs.
     */
    public static TestEntityListener listener;

    @Override public Object publish(BaseEntity entity) {
        logger.info("Publishing to test listener {} entity {} ", listener, entity);
        if (listener != null) {
            listener.call(entity);
        }
        return null;
    }
}
