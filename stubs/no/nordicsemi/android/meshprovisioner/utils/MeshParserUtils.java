package no.nordicsemi.android.meshprovisioner.utils;

/*
 * Part of the mesh library stand-in (see MeshManagerApi): hex and the IMEI that a device UUID
 * carries. The IMEI's 15 digits are the first 15 nibbles of the UUID (its first 8 bytes), as
 * ExtendedBluetoothDevice reads them from the provisioning service data.
 */
public class MeshParserUtils {

    public static byte[] toByteArray(final String hex) {
        final byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /** The IMEI in a UUID string, or null when the string is too short. */
    public static String imeiFromUUID(final String uuid) {
        final String hex = uuid == null ? "" : uuid.replace("-", "");
        return hex.length() < 15 ? null : hex.substring(0, 15);
    }

    /** The UUID string that a device with this IMEI advertises in its first 8 bytes; the rest is zero. */
    public static String uuidFromIMEI(final String imei) {
        final String hex = (imei + "f" + new String(new char[32]).replace('\0', '0')).substring(0, 32);
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20);
    }

    /** Whether both UUIDs carry the same IMEI. */
    public static boolean uuidCompareByIMEI(final String uuid, final String uuidFromImei) {
        final String imei = imeiFromUUID(uuid);
        return imei != null && imei.equalsIgnoreCase(imeiFromUUID(uuidFromImei));
    }
}
