package com.pelvanix.storage.metrics.reducer;

public class SeriesReducer {
}
