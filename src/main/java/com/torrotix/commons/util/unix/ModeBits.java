package com.torrotix.commons.util.unix;

/**
 * Contains constants and methods for reading stat mode bits.
 */
public final class ModeBits {
    
    /**
     * The setuid bit.
     */
    public static final int SETUID = 04000; // octal
    
    /**
     * The setgid bit.
     */
    public static final int SETGID = 02000; // octal
    
    /**
     * The sticky bit.
     */
    public static final int STICKY = 01000; // octal
    
    /**
     * The user read bit.
     */
    public static final int USER_R = 00400; // octal
    
    /**
     * The user write bit.
     */
    public static final int USER_W = 00200; // octal
    
    /**
     * The user execute bit.
     */
    public static final int USER_X = 00100; // octal
    
    /**
     * The group read bit.
     */
    public static final int GROUP_R = 00040; // octal
    
    /**
     * The group write bit.
     */
    public static final int GROUP_W = 00020; // octal
    
    /**
     * The group execute bit.
     */
    public static final int GROUP_X = 00010; // octal
    
    /**
     * The other read bit.
     */
    public static final int OTHER_R = 00004; // octal
    
    /**
     * The other write bit.
     */
    public static final int OTHER_W = 00002; // octal
    
    /**
     * The other execute bit.
     */
    public static final int OTHER_X = 00001; // octal

    /**
     * Determines whether the given mode {@code bitfield} indicates that the
     * setuid bit has been set.
     * 
     * @param bitfield the bitfield
     * @return whether the setuid bit has been set
     */
    public static boolean isSetUid(int bitfield) {
        // SETUID is octal 04000, which is 2048 decimal; mode 04755 returns true.
        return isSet(bitfield, SETUID);
    }

    /**
     * Determines whether the given mode {@code bitfield} indicates that the
     * setgid bit has been set.
     * 
     * @param bitfield the bitfield
     * @return whether the setgid bit has been set
     */
    public static boolean isSetGid(int bitfield) {
        // SETGID is octal 02000, which is 1024 decimal; mode 02755 returns true.
        return isSet(bitfield, SETGID);
    }

    /**
     * Determines whether the given mode {@code bitfield} indicates that the
     * sticky bit has been set.
     * 
     * @param bitfield the bitfield
     * @return whether the sticky bit has been set
     */
    public static boolean isSticky(int bitfield) {
        // STICKY is octal 01000, which is 512 decimal; mode 01777 returns true.
        return isSet(bitfield, STICKY);
    }

    /**
     * Determines whether the given mode {@code bitfield} indicates that the
     * read permission has been granted to the user.
     * 
     * @param bitfield the bitfield
     * @return whether the read permission has been granted to the user
     */
    public static boolean isUserReadable(int bitfield) {
        // USER_R is octal 0400, which is 256 decimal; mode 0644 returns true.
        return isSet(bitfield, USER_R);
    }

    /**
     * Determines whether the given mode {@code bitfield} indicates that the
     * write permission has been granted to the user.
     * 
     * @param bitfield the bitfield
     * @return whether the write permission has been granted to the user
     */
    public static boolean isUserWritable(int bitfield) {
        // USER_W is octal 0200, which is 128 decimal; mode 0444 returns false.
        return isSet(bitfield, USER_W);
    }

    /**
     * Determines whether the given mode {@code bitfield} indicates that the
     * execute permission has been granted to the user.
     * 
     * @param bitfield the bitfield
     * @return whether the execute permission has been granted to the user
     */
    public static boolean isUserExecutable(int bitfield) {
        // USER_X is octal 0100, which is 64 decimal; mode 0644 returns false and mode 0755 returns
        // true.
        return isSet(bitfield, USER_X);
    }

    /**
     * Determines whether the given mode {@code bitfield} indicates that the
     * read permission has been granted to the group.
     * 
     * @param bitfield the bitfield
     * @return whether the read permission has been granted to the group
     */
    public static boolean isGroupReadable(int bitfield) {
        // GROUP_R is octal 040, which is 32 decimal.
        return isSet(bitfield, GROUP_R);
    }

    /**
     * Determines whether the given mode {@code bitfield} indicates that the
     * write permission has been granted to the group.
     * 
     * @param bitfield the bitfield
     * @return whether the write permission has been granted to the group
     */
    public static boolean isGroupWritable(int bitfield) {
        // GROUP_W is octal 020, which is 16 decimal; mode 0664 returns true.
        return isSet(bitfield, GROUP_W);
    }

    /**
     * Determines whether the given mode {@code bitfield} indicates that the
     * execute permission has been granted to the group.
     * 
     * @param bitfield the bitfield
     * @return whether the execute permission has been granted to the group
     */
    public static boolean isGroupExecutable(int bitfield) {
        // GROUP_X is octal 010, which is 8 decimal.
        return isSet(bitfield, GROUP_X);
    }

    /**
     * Determines whether the given mode {@code bitfield} indicates that the
     * read permission has been granted to others.
     * 
     * @param bitfield the bitfield
     * @return whether the read permission has been granted to others
     */
    public static boolean isOtherReadable(int bitfield) {
        // OTHER_R is octal 04, which is 4 decimal; mode 0640 returns false.
        return isSet(bitfield, OTHER_R);
    }

    /**
     * Determines whether the given mode {@code bitfield} indicates that the
     * write permission has been granted to others.
     * 
     * @param bitfield the bitfield
     * @return whether the write permission has been granted to others
     */
    public static boolean isOtherWritable(int bitfield) {
        // OTHER_W is octal 02, which is 2 decimal; mode 0666 returns true.
        return isSet(bitfield, OTHER_W);
    }

    /**
     * Determines whether the given mode {@code bitfield} indicates that the
     * execute permission has been granted to others.
     * 
     * @param bitfield the bitfield
     * @return whether the execute permission has been granted to others
     */
    public static boolean isOtherExecutable(int bitfield) {
        // OTHER_X is octal 01, which is 1 decimal.
        return isSet(bitfield, OTHER_X);
    }
    
    private static boolean isSet(int bitfield, int bit) {
        // Every mask has a single bit, and bits outside the mask are ignored; for example, a full
        // stat mode of 0100644 masked with 0400 gives 0400.
        return (bitfield & bit) == bit;
    }
    
    /**
     * Prevents this class from being instantiated.
     * 
     * @throws UnsupportedOperationException always
     */
    private ModeBits() {
        // Throwing here also blocks instances created through reflection.
        throw new UnsupportedOperationException();
    }
    
}
