package com.pelvanix.datacontracts.appexport.hcx;

public class HcxSitePairing {
}
