package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.vrni.datasource.core.BaseDataSource;

/**
 * A Cisco ACI controller data source.
 */
public class CiscoACIDataSource extends BaseDataSource {
}
