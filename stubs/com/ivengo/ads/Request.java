// Stand-in for the iVengo ads SDK (not served): an ad request.
package com.ivengo.ads;

public class Request {

    private String appId;

    public Request() {
    }

    public Request setAppId(String appId) {
        this.appId = appId;
        return this;
    }
}
