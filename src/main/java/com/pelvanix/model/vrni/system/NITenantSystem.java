package com.pelvanix.model.vrni.system;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The product's own system object of a customer (tenant); metrics of the product itself are kept
 * under its guid.
 */
public class NITenantSystem extends BaseDataEntity {
}
