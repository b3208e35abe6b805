package com.talsafen.content.engine;

import com.talsafen.promtservicelib.MobileContent2;

/**
 * Version and base URL of a content component, as the catalogue gives them for the offline
 * dictionary (the OfflineDictionary element with BaseURL and Version, the same element that
 * MobileContent2 reads). The version is kept as MobileContent2.Version, so it must start with
 * "major.minor".
 */
public class VersionAndURL extends MobileContent2.OfflineDictionaryInfo
{
    public VersionAndURL(String version, String url) throws Exception
    {
        this.version = new MobileContent2.Version(version);
        this.url = url;
    }

    public String getVersion()
    {
        return version.string;
    }

    public String getUrl()
    {
        return url;
    }
}
