// Stand-in for the Huawei HMF tasks library (not served): makes succeeded tasks.
package com.huawei.hmf.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> fromResult(TResult result) {
        return new Task<>(result);
    }
}
