// Stand-in for the Huawei HMF tasks library (not served): called with a task's exception when it fails.
package com.huawei.hmf.tasks;

public interface OnFailureListener {

    void onFailure(Exception e);
}
