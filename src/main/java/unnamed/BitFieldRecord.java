package unnamed;

/**
 * Record of typed values kept in arrays, with one mask bit per index marking which entries have
 * been set.
 */
public abstract class BitFieldRecord {
    /**
     * Called from the constructor before subclass fields are initialized, so overrides must return
     * constants.
     */
    public byte stringCount() {
        return 0;
    }
    public byte intCount() {
        return 0;
    }
    public byte longCount() {
        return 0;
    }
    public byte byteCount() {
        return 0;
    }
    /**
     * Final and 0, so flags is always empty and no boolean values are stored.
     */
    public final byte boolCount() {
        return 0;
    }
    public int refCount;
    /**
     * One bit per index, so each kind can mark at most 32 entries; for index 32 and up, 1 << index
     * wraps in Java.
     */
    public int stringMask;
    public int intMask;
    public int longMask;
    public int byteMask;
    public int boolMask;

    public String[] strings;
    public int[] ints;
    public long[] longs;
    public byte[] bytes;
    public boolean[] flags;

    public void onClose() {
    }

    public void onOpen() {
    }

    /** Initializes internal storage arrays and resets the reference counter. */
    public BitFieldRecord() {
        this.strings = new String[this.stringCount()];
        this.ints = new int[this.intCount()];
        this.longs = new long[this.longCount()];
        this.bytes = new byte[this.byteCount()];
        this.flags = new boolean[this.boolCount()];
        this.reset();
        this.refCount = 0;
    }

    /** Increments the reference count to track the number of clients using this object. */
    public final synchronized void addRef() {
        // Unlike retain, this never calls onOpen.
        ++this.refCount;
    }

    /** Increments the reference count and triggers onOpen when the first reference is added. */
    public final synchronized void retain() {
        // onOpen runs only on the 0 to 1 transition.
        ++this.refCount;
        if(this.refCount == 1) {
            this.onOpen();
        }
    }

    /** Releases a reference by decrementing the internal counter and clamping at zero, then triggers onClose when the counter reaches zero. */
    public final synchronized void release() {
        --this.refCount;
        // Clamped at zero, so each extra release after the count reaches zero calls onClose again.
        if(this.refCount < 0) {
            this.refCount = 0;
        }
        if(this.refCount == 0) {
            this.onClose();
        }
    }

    /** Resets the entire state by clearing all stored values and mask flags. */
    public final void reset() {
        // The byte counter means each array must stay below 128 entries.
        byte i;
        for(i = 0; i < this.strings.length; ++i) {
            this.strings[i] = null;
        }
        for(i = 0; i < this.ints.length; ++i) {
            this.ints[i] = 0;
        }
        for(i = 0; i < this.longs.length; ++i) {
            this.longs[i] = 0;
        }
        for(i = 0; i < this.bytes.length; ++i) {
            this.bytes[i] = 0;
        }
        for(i = 0; i < this.flags.length; ++i) {
            this.flags[i] = false;
        }
        this.boolMask = 0;
        this.byteMask = 0;
        this.longMask = 0;
        this.intMask = 0;
        this.stringMask = 0;
    }

    /** Copies all field values from another BitFieldRecord into this instance. */
    public void copyFrom(BitFieldRecord record) {
        // The other record's arrays must be at least as long as this one's.
        byte i;
        for(i = 0; i < this.strings.length; ++i) {
            this.strings[i] = record.strings[i];
        }
        for(i = 0; i < this.ints.length; ++i) {
            this.ints[i] = record.ints[i];
        }
        for(i = 0; i < this.longs.length; ++i) {
            this.longs[i] = record.longs[i];
        }
        for(i = 0; i < this.bytes.length; ++i) {
            this.bytes[i] = record.bytes[i];
        }
        for(i = 0; i < this.flags.length; ++i) {
            this.flags[i] = record.flags[i];
        }
        this.stringMask = record.stringMask;
        this.intMask = record.intMask;
        this.longMask = record.longMask;
        this.byteMask = record.byteMask;
        this.boolMask = record.boolMask;
    }

    /** Copies only the values whose bits are set in the other record's masks, then takes over its masks. */
    public final void copyMasked(BitFieldRecord record) {
        // Values whose bits are clear keep their current values, yet all masks are replaced by the
        // other record's, not merged.
        byte i;
        for(i = 0; i < this.strings.length; ++i) {
            if((record.stringMask & (1 << i)) != 0) {
                this.strings[i] = record.strings[i];
            }
        }
        for(i = 0; i < this.ints.length; ++i) {
            if((record.intMask & (1 << i)) != 0) {
                this.ints[i] = record.ints[i];
            }
        }
        for(i = 0; i < this.longs.length; ++i) {
            if((record.longMask & (1 << i)) != 0) {
                this.longs[i] = record.longs[i];
            }
        }
        for(i = 0; i < this.bytes.length; ++i) {
            if((record.byteMask & (1 << i)) != 0) {
                this.bytes[i] = record.bytes[i];
            }
        }
        for(i = 0; i < this.flags.length; ++i) {
            if((record.boolMask & (1 << i)) != 0) {
                this.flags[i] = record.flags[i];
            }
        }
        this.stringMask = record.stringMask;
        this.intMask = record.intMask;
        this.longMask = record.longMask;
        this.byteMask = record.byteMask;
        this.boolMask = record.boolMask;
    }

    /** Retrieves a non-null string field, defaulting to an empty string when the field is null. */
    public final String getString(byte index) {
        return StringUtil.nullToEmpty(this.strings[index]);
    }

    /** Sets a string field and updates the corresponding mask bit, storing an empty string if the input is null. */
    public final void setString(byte index, String value) {
        // A null and "" are stored alike; only the mask shows that the field was written.
        this.strings[index] = StringUtil.nullToEmpty(value);
        this.stringMask |= (1 << index);
    }

    /** Retrieves an integer field value by index. */
    public final int getInt(byte index) {
        return this.ints[index];
    }

    /** Stores an integer at the given index and marks it as set in the bitmask. */
    public final void setInt(byte index, int value) {
        this.ints[index] = value;
        this.intMask |= (1 << index);
    }

    /** Retrieves a long value stored at the specified index from internal storage. */
    public final long getLong(byte index) {
        return this.longs[index];
    }

    /** Updates a long value at the specified index and marks it as set in the bitmask. */
    public final void setLong(byte index, long value) {
        this.longs[index] = value;
        this.longMask |= (1 << index);
    }

    /** Checks whether the specified index bit is set in the internal byte bitmask. */
    public final boolean isSet(byte index) {
        // Tests only byteMask, so it says whether a byte field was set.
        return (this.byteMask & (1 << index)) != 0;
    }

    /** Retrieves a byte from the internal bytes array according to the provided index. */
    public final byte getByte(byte index) {
        return this.bytes[index];
    }

    /** Stores a byte at the specified index and marks that position as set in the byte mask. */
    public final void setByte(byte index, byte value) {
        this.bytes[index] = value;
        this.byteMask |= (1 << index);
    }
}
