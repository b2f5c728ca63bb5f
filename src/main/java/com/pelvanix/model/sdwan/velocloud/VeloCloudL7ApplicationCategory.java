package com.pelvanix.model.sdwan.velocloud;

public class VeloCloudL7ApplicationCategory {
}
