package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class GzipInflater {
    private static int bitBuffer;
    private static int bitCount;
    private static GrowableByteBuffer output;
    private static int outputPos;
    private static byte[] LENGTH_EXTRA_BITS =
            new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3,
                    4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99};
    private static short[] LENGTH_BASE =
            new short[]{3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
                    35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, '\u0000', '\u0000'};
    private static byte[] DIST_EXTRA_BITS =
            new byte[]{0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6,
                    6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11,
                    12, 12, 13, 13};
    private static short[] DIST_BASE =
            new short[]{1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
                    257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145,
                    8193, 12289, 16385, 24577};
    private static byte[] CODE_LENGTH_ORDER =
            new byte[]{16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11,
                    4, 12, 3, 13, 2, 14, 1, 15};
    private static InputStream input;

    public final static synchronized GrowableByteBuffer inflate(InputStream in)
            throws IOException {
        try {
            input = in;

            if (readBits(16) != 0x8b1f || readBits(8) != 8) {
                throw new IOException("Invalid GZIP format");
            }

            int flags = readBits(8);
            input.skip(6L);

            if ((flags & 4) != 0) {
                input.skip(readBits(16));
            }

            if ((flags & 8) != 0) {
                while (readByte() != 0) {
                }
            }

            if ((flags & 16) != 0) {
                while (readByte() != 0) {
                }
            }

            if ((flags & 2) != 0) {
                input.skip(2L);
            }

            output = new GrowableByteBuffer(input.available() * 4 / 3);
            int finished = 0;

            do {
                finished = readBits(1);
                int type = readBits(2);
                if (type == 0) {
                    copyStoredBlock();
                } else if (type == 1) {
                    inflateFixedBlock();
                } else if (type == 2) {
                    inflateDynamicBlock();
                } else {
                    throw new IOException("Invalid GZIP block");
                }
            } while (finished == 0);

            output.length = outputPos;
            return output;
        } finally {
            outputPos = bitCount = bitBuffer = 0;
            output = null;
            input = null;
        }
    }

    private static void copyStoredBlock() throws IOException {
        bitCount = 0;
        int len = readBits(16);
        readBits(16);

        for (int i = 0; i < len; i++) {
            int b = input.read();
            if (b < 0) {
                throw new IOException("Invalid GZIP block");
            }
            output.setByte(outputPos++, (byte) b);
        }

        output.length = len;
    }

    private static void inflateFixedBlock() throws IOException {
        byte[] lenLengths = new byte[288];
        int i = 0;

        while (i < 144) {
            lenLengths[i++] = (byte) 8;
        }
        while (i < 256) {
            lenLengths[i++] = (byte) 9;
        }
        while (i < 280) {
            lenLengths[i++] = (byte) 7;
        }
        while (i < 288) {
            lenLengths[i++] = (byte) 8;
        }

        int[] lenNodes = buildHuffmanTable(lenLengths, 287);

        byte[] distLengths = new byte[32];

        for (i = 0; i < distLengths.length; i++) {
            distLengths[i] = (byte) 5;
        }

        int[] distNodes = buildHuffmanTable(distLengths, 31);
        inflateCodes(lenNodes, distNodes);
    }

    private static void inflateDynamicBlock() throws IOException {
        int lenCount = readBits(5) + 257;
        int distCount = readBits(5) + 1;
        int codeCount = readBits(4) + 4;
        byte[] codeLengths = new byte[19];

        for (int i = 0; i < codeCount; i++) {
            codeLengths[CODE_LENGTH_ORDER[i]] = (byte) readBits(3);
        }

        int[] codeNodes = buildHuffmanTable(codeLengths, 18);
        byte[] lenLengths = readCodeLengths(codeNodes, lenCount);
        int[] lenNodes = buildHuffmanTable(lenLengths, lenCount - 1);
        byte[] distLengths = readCodeLengths(codeNodes, distCount);
        int[] distNodes = buildHuffmanTable(distLengths, distCount - 1);

        inflateCodes(lenNodes, distNodes);
    }

    private static void inflateCodes(int[] lenNodes, int[] distNodes)
            throws IOException {
        int len = 0;
        int dist = 0;
        int c = 0;

        while ((c = decodeSymbol(lenNodes)) != 256) {
            if (c > 256) {
                c -= 257;
                if (c >= 29) {
                    throw new IOException("Invalid GZIP block");
                }
                len = LENGTH_BASE[c];
                int extraBits = LENGTH_EXTRA_BITS[c];

                if (extraBits > 0) {
                    len += readBits(extraBits);
                }

                c = decodeSymbol(distNodes);
                if (c >= DIST_BASE.length) {
                    throw new IOException("Invalid GZIP block");
                }
                dist = DIST_BASE[c];
                extraBits = DIST_EXTRA_BITS[c];
                if (extraBits > 0) {
                    dist += readBits(extraBits);
                }

                if (dist > outputPos) {
                    throw new IOException("Invalid GZIP block");
                }

                int p = outputPos - dist;

                for (int i = 0; i < len; i++) {
                    output.setByte(outputPos++, output.getByte(p + i));
                }
            } else {
                output.setByte(outputPos++, (byte) c);
            }
        }
    }

    private static int readBits(int len) throws IOException {
        int bits = bitCount == 0 ?
                (bitBuffer = readByte()) : bitBuffer >> bitCount;

        int bitsRead = 8 - bitCount;

        while (bitsRead < len) {
            bitBuffer = readByte();
            bits |= bitBuffer << bitsRead;
            bitsRead += 8;
        }

        bitCount = bitCount + len & 7;
        return bits & (1 << len) - 1;
    }

    // The end of the input inside the data is an error, not a byte of ones.
    private static int readByte() throws IOException {
        int b = input.read();
        if (b < 0) {
            throw new IOException("Invalid GZIP block");
        }
        return b;
    }

    private static int decodeSymbol(int[] nodes) throws IOException {
        int node = nodes[0];

        while (node >= 0) {
            if (bitCount == 0) {
                bitBuffer = readByte();
            }
            node = (bitBuffer & 1 << bitCount) == 0 ?
                    nodes[node >> 16] : nodes[node & 0xffff];
            bitCount = bitCount + 1 & 7;
        }

        return node & 0xffff;
    }

    // Inner nodes keep the zero-bit child index in the high 16 bits and the
    // one-bit child index in the low 16 bits; leaves have the sign bit set.
    private static int[] buildHuffmanTable(byte[] lengths, int maxSymbol) {
        int[] blCount = new int[17];

        for (int i = 0; i < lengths.length; i++) {
            blCount[lengths[i]]++;
        }

        int[] startCodes = new int[17];
        int code = 0;
        blCount[0] = 0;

        for (int bits = 1; bits <= 16; bits++) {
            startCodes[bits] = code = code + blCount[bits - 1] << 1;
        }

        int[] table = new int[(maxSymbol << 1) + 16];
        int nextNode = 1;

        for (int symbol = 0; symbol <= maxSymbol; symbol++) {
            byte len = lengths[symbol];
            if (len != 0) {
                int value = startCodes[len]++;
                int node = 0;
                int bit = len - 1;

                while (bit >= 0) {
                    int bitValue = 0;
                    if ((value & 1 << bit) != 0) {
                        bitValue = 1;
                    }

                    if (bitValue == 0) {
                        if ((code = table[node] >> 16) == 0) {
                            table[node] |= nextNode << 16;
                            node = nextNode++;
                        } else {
                            node = code;
                        }
                    } else if ((code = table[node] & 0xffff) == 0) {
                        table[node] |= nextNode;
                        node = nextNode++;
                    } else {
                        node = code;
                    }

                    bit--;
                }

                table[node] = symbol | Integer.MIN_VALUE;
            }
        }
        return table;
    }

    private static byte[] readCodeLengths(int[] nodes, int count)
            throws IOException {
        byte[] lengths = new byte[count];
        int i = 0;
        int repeat = 0;
        int fill = 0;

        while (i < count) {
            int symbol = decodeSymbol(nodes);

            if (symbol >= 16) {
                if (symbol == 16) {
                    symbol = fill;
                    repeat = 3 + readBits(2);
                } else {
                    if (symbol == 17) {
                        repeat = 3 + readBits(3);
                    } else {
                        repeat = 11 + readBits(7);
                    }
                    symbol = 0;
                }

                while (repeat-- > 0) {
                    lengths[i++] = (byte) symbol;
                }
            } else if (symbol != 0) {
                lengths[i++] = (byte) symbol;
            } else {
                i++;
            }

            fill = symbol;
        }

        return lengths;
    }
}
