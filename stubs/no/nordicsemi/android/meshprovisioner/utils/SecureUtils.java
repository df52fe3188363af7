package no.nordicsemi.android.meshprovisioner.utils;

import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.macs.CMac;
import org.spongycastle.crypto.params.KeyParameter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/*
 * Part of the mesh library stand-in (see MeshManagerApi): the Mesh Profile's key derivations
 * (s1, k1, k3) on AES-CMAC, the node identity hash, and AES-CMAC for the stand-in's
 * provisioning confirmation.
 */
public class SecureUtils {
    private static final byte[] NKIK = "nkik".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] ID128 = {'i', 'd', '1', '2', '8', 0x01};
    private static final byte[] SMK3 = "smk3".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] ID64 = {'i', 'd', '6', '4', 0x01};

    public static byte[] calculateCMAC(final byte[] data, final byte[] key) {
        final CMac mac = new CMac(new AESEngine());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        final byte[] out = new byte[16];
        mac.doFinal(out, 0);
        return out;
    }

    private static byte[] calculateS1(final byte[] data) {
        return calculateCMAC(data, new byte[16]);
    }

    private static byte[] calculateK1(final byte[] n, final byte[] salt, final byte[] p) {
        return calculateCMAC(p, calculateCMAC(n, salt));
    }

    /** The 8-byte network id of a network key. */
    public static byte[] calculateK3(final byte[] n) {
        final byte[] t = calculateCMAC(n, calculateS1(SMK3));
        return Arrays.copyOfRange(calculateCMAC(ID64, t), 8, 16);
    }

    /** The node identity hash: e(IdentityKey, 0xFF x 6 || random || address), last 8 bytes. */
    public static byte[] calculateNodeIdentityHash(final byte[] networkKey, final byte[] random, final int address) {
        final byte[] identityKey = calculateK1(networkKey, calculateS1(NKIK), ID128);
        final byte[] block = new byte[16];
        Arrays.fill(block, 0, 6, (byte) 0xFF);
        System.arraycopy(random, 0, block, 6, 8);
        block[14] = (byte) (address >> 8);
        block[15] = (byte) address;
        final BlockCipher aes = new AESEngine();
        aes.init(true, new KeyParameter(identityKey));
        final byte[] out = new byte[16];
        aes.processBlock(block, 0, out, 0);
        return Arrays.copyOfRange(out, 8, 16);
    }
}
