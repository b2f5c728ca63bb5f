package com.pelvanix.datacontracts.subscription;

import com.pelvanix.datacontracts.PelvanixBaseUiObject;

public class SubscriptionUI extends PelvanixBaseUiObject {
}
