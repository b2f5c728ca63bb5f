/*
 * Contract for publishing one entity; the result type is left open.
 */
package com.pelvanix.programs.publish;

import com.pelvanix.programs.publish.model.BaseEntity;

public interface EntityPublisher {
  Object publish(BaseEntity entity);

}
