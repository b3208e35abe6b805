// Stand-in for Yandex AppMetrica (not served): the settings AppMetrica is started with.
package com.yandex.metrica;

public final class YandexMetricaConfig {

    private final String apiKey;
    private final int sessionTimeout;

    private YandexMetricaConfig(Builder builder) {
        apiKey = builder.apiKey;
        sessionTimeout = builder.sessionTimeout;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static final class Builder {

        private final String apiKey;
        private int sessionTimeout;

        private Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public Builder withSessionTimeout(int seconds) {
            sessionTimeout = seconds;
            return this;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig(this);
        }
    }
}
