package com.talsafen.offlinelib;

/**
 * A translation provider named by the connector (HistoryElement.provider, getTrProvider()): its
 * id, its site for Russian-speaking users and for everyone else, and the logo shown in the
 * result header. The logo opens the site.
 */
public class ProviderInfo {

    private static final ProviderInfo[] PROVIDERS = {
            new ProviderInfo("promt", "https://www.translate.ru/", "https://www.online-translator.com/", R.drawable.provider_promt),
            new ProviderInfo("bing", "https://www.bing.com/translator?setlang=ru", "https://www.bing.com/translator", R.drawable.provider_bing),
            new ProviderInfo("google", "https://translate.google.ru/", "https://translate.google.com/", R.drawable.provider_google),
    };

    private final String mId;
    private final String mUrlRu;
    private final String mUrlInt;
    private final int mLogoResId;

    private ProviderInfo(String id, String urlRu, String urlInt, int logoResId) {
        mId = id;
        mUrlRu = urlRu;
        mUrlInt = urlInt;
        mLogoResId = logoResId;
    }

    /**
     * @return the provider with this id (case ignored), or null for an unknown or missing id
     */
    public static ProviderInfo fromId(String id) {
        if (id == null)
            return null;
        String key = id.trim();
        for (ProviderInfo p : PROVIDERS) {
            if (p.mId.equalsIgnoreCase(key))
                return p;
        }
        return null;
    }

    public String getId() {
        return mId;
    }

    public String getUrlRu() {
        return mUrlRu;
    }

    public String getUrlInt() {
        return mUrlInt;
    }

    public int getLogoResId() {
        return mLogoResId;
    }
}
