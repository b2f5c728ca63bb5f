package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.vrni.datasource.core.SwitchDataSource;

/**
 * A Cisco switch or router data source.
 */
public class CiscoSwitchDataSource extends SwitchDataSource {
}
