package com.pelvanix.analytics.api.utils;

import com.pelvanix.model.datamodel.DataModel;

/** Converts metric values between units; the data model gives the metrics (and their units). */
public class MetricUnitConverter {

    private final DataModel dataModel;

    public MetricUnitConverter(DataModel dataModel) {
        this.dataModel = dataModel;
    }

    public DataModel getDataModel() {
        return dataModel;
    }
}
