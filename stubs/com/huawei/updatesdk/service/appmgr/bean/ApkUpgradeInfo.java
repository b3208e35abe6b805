// Stand-in for the Huawei AppGallery update SDK (not served): the update found by an update check.
package com.huawei.updatesdk.service.appmgr.bean;

import java.io.Serializable;

public class ApkUpgradeInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
