// Stand-in for the VK SDK (not served): utilities; the signing-certificate fingerprints VK checks an app by.
package com.vk.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class VKUtil {

    private VKUtil() {
    }

    /** The SHA-1 fingerprints (upper-case hex) of the package's signing certificates; none when it cannot be read. */
    public static String[] getCertificateFingerprint(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures != null ? info.signatures : new Signature[0];
            String[] result = new String[signatures.length];
            MessageDigest md = MessageDigest.getInstance("SHA1");
            for (int i = 0; i < signatures.length; i++) {
                byte[] digest = md.digest(signatures[i].toByteArray());
                StringBuilder hex = new StringBuilder();
                for (byte b : digest)
                    hex.append(String.format("%02X", b & 0xff));
                result[i] = hex.toString();
            }
            return result;
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            return new String[0];
        }
    }
}
