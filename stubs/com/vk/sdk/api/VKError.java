// Stand-in for the VK SDK (not served): an SDK error; VK_CANCELED when the user backed out.
package com.vk.sdk.api;

public class VKError {

    public static final int VK_CANCELED = -102;

    public final int errorCode;

    public VKError(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "VKError (" + (errorCode == VK_CANCELED ? "Canceled" : "code " + errorCode) + ")";
    }
}
