// Stand-in for the VK SDK (not served): the token of a signed-in VK user. The stand-in login never yields one.
package com.vk.sdk;

public class VKAccessToken {

    public String accessToken;
    public String userId;
    public String email;

    private VKAccessToken() {
    }
}
