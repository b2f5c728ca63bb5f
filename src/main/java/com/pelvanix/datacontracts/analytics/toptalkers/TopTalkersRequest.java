package com.pelvanix.datacontracts.analytics.toptalkers;

public class TopTalkersRequest {
}
