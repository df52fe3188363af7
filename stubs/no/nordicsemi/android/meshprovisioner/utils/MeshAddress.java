package no.nordicsemi.android.meshprovisioner.utils;

import java.util.Locale;

/* Part of the mesh library stand-in (see MeshManagerApi): mesh addresses as text. */
public class MeshAddress {

    /** The 16-bit address as four hex digits, with a 0x in front when asked. */
    public static String formatAddress(final int address, final boolean withPrefix) {
        final String hex = String.format(Locale.US, "%04X", address & 0xFFFF);
        return withPrefix ? "0x" + hex : hex;
    }
}
