package unnamed;

import java.util.Base64;

final class Codec {

    private Codec() {
    }

    /**
     * The Base64 bytes of the text; padding is optional and line breaks are skipped. The flags are
     * not used.
     */
    static byte[] decode(String input, int flags) {
        return Base64.getMimeDecoder().decode(input);
    }
}
