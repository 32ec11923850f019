/*
 * Hashes the UTF-8 bytes of a string with SHA-256 and returns the 32-byte digest as 64 lowercase
 * hex characters.
 */
package feature.flags.context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

class Sha256 {

    private Sha256() {
    }

    /**
     * NoSuchAlgorithmException is declared only because getInstance declares it; every Java
     * platform must support SHA-256.
     */
    static String encode(String toEncode) throws NoSuchAlgorithmException {
        var digest = MessageDigest.getInstance("SHA-256").digest(toEncode.getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(digest);
    }
}
