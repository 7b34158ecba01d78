// Stand-in for the MSA OAID SDK (not served anywhere). It keeps the certificate it is given and,
// once one is set, answers the device's OAID through the listener; without a certificate it
// answers the SDK's certificate error code. The device's OAID is the stand-in device's state:
// made from its ANDROID_ID, or none where deviceOaid is set to "" (a device that gives none).
package com.bun.miitmdid.core;

import android.content.Context;
import android.provider.Settings;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.pojo.IdSupplierImpl;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MdidSdkHelper {
    public static final int INIT_INFO_RESULT_OK = 1008610;
    public static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;
    public static final int INIT_ERROR_CERT_ERROR = 1008616;

    /** The stand-in device's OAID; null means the one made from ANDROID_ID. */
    public static String deviceOaid = null;
    private static String cert = "";
    private static long timeout;

    public static boolean InitCert(Context context, String certificate) {
        // Any non-empty string passes here, unlike the MSA SDK, which checks the certificate
        // against the app.
        cert = certificate == null ? "" : certificate;
        return !cert.isEmpty();
    }

    public static void setGlobalTimeout(long millis) {
        timeout = millis;
    }

    public static int InitSdk(Context context, boolean isLogOn, boolean isGetOAID, boolean isGetVAID,
                              boolean isGetAAID, IIdentifierListener listener) {
        if (cert.isEmpty()) {
            return INIT_ERROR_CERT_ERROR;
        }
        String oaid = deviceOaid;
        if (oaid == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A name-based UUID of ANDROID_ID, the same for the same ANDROID_ID, where the real
            // SDK reads the device's own OAID.
            oaid = androidId == null ? "" : UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
        }
        if (oaid.isEmpty()) {
            return INIT_ERROR_DEVICE_NOSUPPORT;
        }
        listener.onSupport(new IdSupplierImpl(oaid));
        return INIT_INFO_RESULT_OK;
    }
}
