// Stand-in for the OneSignal push SDK 3.x (not served): there is no push server here; the settings and the
// user/session values the SDK would persist are only kept in memory.
package com.onesignal;

public class OneSignal {

    /** Answer to a tag change. */
    public interface ChangeTagsUpdateHandler {
        void onFailure(SendTagsError error);
    }

    public static class SendTagsError {

        private final int code;
        private final String message;

        public SendTagsError(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    private static boolean requiresUserPrivacyConsent;
    private static boolean userProvidedPrivacyConsent;
    private static boolean locationShared = true;
    private static String userId;
    private static String emailId;
    private static long lastSessionTime;

    private OneSignal() {
    }

    public static synchronized void setRequiresUserPrivacyConsent(boolean required) {
        requiresUserPrivacyConsent = required;
    }

    public static synchronized void provideUserConsent(boolean consent) {
        userProvidedPrivacyConsent = consent;
    }

    public static synchronized void setLocationShared(boolean enable) {
        locationShared = enable;
    }

    static synchronized void saveUserId(String id) {
        userId = id;
    }

    static synchronized void saveEmailId(String id) {
        emailId = id;
    }

    static synchronized void setLastSessionTime(long time) {
        lastSessionTime = time;
    }
}
