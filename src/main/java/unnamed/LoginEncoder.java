package unnamed;

/**
 * Encodes the password for the login frame: each UTF-8 byte XOR a fixed key, written as two
 * uppercase hex digits. The result is twice the UTF-8 length and never holds 0x00 or the 0x02
 * separator. The server reverses it.
 */
public final class LoginEncoder {
    private static final int KEY = 0x5A;
    static final String HEX = "0123456789ABCDEF";

    public LoginEncoder() {
    }

    /**
     * A null password encodes as empty. "ab" gives "3B38".
     */
    public static final byte[] encode(String password) {
        byte[] data = StringUtil.toUtf8Bytes(StringUtil.nullToEmpty(password));
        byte[] result = new byte[data.length * 2];
        for(int i = 0; i < data.length; ++i) {
            int b = (data[i] ^ KEY) & 0xFF;
            result[2 * i] = (byte)HEX.charAt(b >> 4);
            result[2 * i + 1] = (byte)HEX.charAt(b & 0x0F);
        }
        return result;
    }
}
