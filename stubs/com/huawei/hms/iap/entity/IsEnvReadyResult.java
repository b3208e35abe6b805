// Stand-in for Huawei IAP (not served): IAP can be used on this device.
package com.huawei.hms.iap.entity;

public class IsEnvReadyResult {
}
