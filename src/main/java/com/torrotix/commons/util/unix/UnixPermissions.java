package com.torrotix.commons.util.unix;

import com.torrotix.commons.util.Check;

import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Immutable representation of UNIX permissions: a combination of user, group, and access mode.
 *
 */
public final class UnixPermissions {

    private static final String TYPE = ".";
    private static final String READ = "(?:-|r)";
    private static final String WRITE = "(?:-|w)";
    private static final String SEXEC = "(?:-|x|s|S)";
    private static final String TEXEC = "(?:-|x|t|T)";
    private static final String EXATTR = "\\S?";
    /**
     * Matches an ls-style mode of 10 or 11 characters: any type character, nine permission
     * characters, then an optional non-blank trailing marker. parseTextMode never reads the type
     * or trailing character.
     */
    private static final Pattern MODE_PATTERN =
        Pattern.compile(TYPE + READ + WRITE + SEXEC + READ + WRITE + SEXEC + READ + WRITE + TEXEC + EXATTR);

    private final int mode;
    private final String user;
    private final String group;

    /**
     * Create an instance of the specified numeric mode and user/group names.
     *
     * @param mode Numeric mode.  Using the conventional three-digit octal form (e.g. 0644), each
     *   digit represents user, group, or other, and the sum of read (04), write (02), and/or execute
     *   (01) access.  Set user ID, set group ID, and sticky bits can be set by using an optional
     *   fourth octal digit (e.g. 1750).  All four digits can be represented as a single hexadecimal
     *   number (e.g. 0x1f0).
     *
     * @param user Name of the user that will own the file.
     *
     * @param group Name of the group that will own the file.
     *
     */
    public static UnixPermissions createFromNumeric(int mode, String user, String group) {
        // The range check is in the constructor. A mode outside 0..07777, e.g. 010000 or -1,
        // throws IllegalArgumentException.
        return new UnixPermissions(mode, user, group);
    }

    /**
     * Create an instance of the mode represented by the specified text string and specified user
     * and group names.
     *
     * @param mode Captial octal from such as that used by the unix utility ls, e.g., -rw------T.
     *
     * @param user Name of the user that will own the file.
     *
     * @param group Name of the group that will own the file.
     *
     * @throws ModeParseException The specified string was not a valid octal form.
     *
     */
    public static UnixPermissions createFromText(String mode, String user, String group)
        throws ModeParseException {
        Check.nonNull(mode, "mode");
        // The trimmed string is matched, so surrounding blanks are accepted. A mismatch raises
        // ModeParseException.
        return createFromNumeric(parseTextMode(mode.trim()), user, group);
    }

    /**
     * Create an instance of the mode represented by the specified octal string and user and group names.
     *
     * @param mode Octal string, e.g., "644".
     *   Support set-user-ID, set-group-ID, and sticky bits using an optional fourth digit.
     *
     * @param user Name of the user that will own the file.
     *
     * @param group Name of the group that will own the file.
     *
     * @throws ModeParseException The specified string was not a valid octal form.
     *
     */
    public static UnixPermissions createFromOctal(String mode, String user, String group)
        throws ModeParseException {
        Check.nonNull(mode, "mode");
        try {
            // parseInt accepts a leading sign and any number of digits. So "-1" or "10000" parse
            // here, then fail the constructor's range check with IllegalArgumentException rather
            // than ModeParseException. An empty or non-octal string such as "648" lands in the
            // catch.
            int numericMode = Integer.parseInt(mode.trim(), 8);
            return createFromNumeric(numericMode, user, group);
        }
        catch (NumberFormatException e) {
            throw new ModeParseException("Invalid mode: " + mode, e);
        }
    }

    /**
     * Create an instance from a PosixFileAttributes object.
     *
     */
    public static UnixPermissions createFromPosixFileAttributes(PosixFileAttributes attrs) {
        // PosixFilePermission has no set-uid, set-gid or sticky values, so the mode built here
        // never exceeds 0777.
        int mode = toMode(attrs.permissions());
        return createFromPosixFileAttributesAndRawMode(mode, attrs);
    }

    /**
     * Convenience, performance-enhanced version of createFromPosixFileAttributes when the numeric
     * file mode has already been obtained.
     *
     * @param mode numeric mode value as retrieved from the Posix attributes
     * @param attrs object of retrieved Posix attributes, must match provided mode value
     */
    public static UnixPermissions createFromPosixFileAttributesAndRawMode(int mode, PosixFileAttributes attrs)
    {
        // The mode is used as given and is not compared with attrs. Only the constructor's
        // 0..07777 range check applies.
        String owner = attrs.owner().getName();
        String group = attrs.group().getName();
        return createFromNumeric(mode, owner, group);
    }

    /**
     * Convert a set of POSIX permissions into a numeric form.
     *
     */
    private static int toMode(Set<PosixFilePermission> perms) {
        // An empty set yields 0, shown as "----------".
        int mode = 0;
        for (PosixFilePermission perm : perms) {
            mode |= encodePermEnum(perm);
        }
        return mode;
    }

    /**
     * Convert one permission enum into a UNIX octal mode mask.
     *
     */
    private static int encodePermEnum(PosixFilePermission permEnum) {
        switch (permEnum) {
            case OWNER_READ:
                return 0400;
            case OWNER_WRITE:
                return 0200;
            case OWNER_EXECUTE:
                return 0100;
            case GROUP_READ:
                return 040;
            case GROUP_WRITE:
                return 020;
            case GROUP_EXECUTE:
                return 010;
            case OTHERS_READ:
                return 04;
            case OTHERS_WRITE:
                return 02;
            case OTHERS_EXECUTE:
                return 01;
            default:
                // Reached only by a constant other than the nine handled above.
                throw new IllegalArgumentException();
        }
    }

    /**
     * Convert a UNIX octal mode to a set of POSIX permissions.
     *
     */
    public static EnumSet<PosixFilePermission> toJavaEnumSet(int mode) {
        // Only the nine rwx bits are decoded and set-uid, set-gid and sticky are dropped, so 04755
        // and 0755 give the same set.
        EnumSet<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
        decodePerm(mode, 0400, perms, PosixFilePermission.OWNER_READ);
        decodePerm(mode, 0200, perms, PosixFilePermission.OWNER_WRITE);
        decodePerm(mode, 0100, perms, PosixFilePermission.OWNER_EXECUTE);
        decodePerm(mode, 040, perms, PosixFilePermission.GROUP_READ);
        decodePerm(mode, 020, perms, PosixFilePermission.GROUP_WRITE);
        decodePerm(mode, 010, perms, PosixFilePermission.GROUP_EXECUTE);
        decodePerm(mode, 04, perms, PosixFilePermission.OTHERS_READ);
        decodePerm(mode, 02, perms, PosixFilePermission.OTHERS_WRITE);
        decodePerm(mode, 01, perms, PosixFilePermission.OTHERS_EXECUTE);
        return perms;
    }

    /**
     * Helper to perform one step of decoding a UNIX octal mode to a set of POSIX permissions.
     *
     */
    private static void decodePerm(
        int mode,
        int perm,
        EnumSet<PosixFilePermission> perms,
        PosixFilePermission permEnum) {

        if ((mode & perm) != 0) {
            perms.add(permEnum);
        }
    }

    /**
     * Get the equivalent octal mode string for the specified mode.
     *
     * @param mode Mode.
     *
     * @return 4-character octal string.
     *
     */
    static String toOctal(int mode) {
        // At least four digits, zero-padded: 0644 gives "0644" and 05750 gives "5750".
        return String.format("%04o", mode);
    }

    /**
     * Parse a UNIX capital octal mode, e.g,. -rw------T, into an corresponding octal mode.
     *
     * @param modeStr Capital octal mode string.
     *
     * @return Equivalent octal mode.
     *
     * @throws NullPointerException The modeStr is null
     *
     * @throws ModeParseException Invalid octal mode string.
     *
     */
    static int parseTextMode(String modeStr)
        throws ModeParseException {

        // A match guarantees that indexes 1 through 9 exist. Index 0 is the type character and is
        // ignored.
        if (!MODE_PATTERN.matcher(modeStr).matches()) {
            throw new ModeParseException("Invalid mode: " + modeStr);
        }
        int mode = 0;

        char ur = modeStr.charAt(1);
        char uw = modeStr.charAt(2);
        char ux = modeStr.charAt(3);
        char gr = modeStr.charAt(4);
        char gw = modeStr.charAt(5);
        char gx = modeStr.charAt(6);
        char or = modeStr.charAt(7);
        char ow = modeStr.charAt(8);
        char ox = modeStr.charAt(9);

        // One character carries both an execute bit and a special bit. 's' sets both, 'S' only the
        // special bit, and 'x' only execute. For example "-rwsr-x--T" yields 04000 | 01000 | 0700
        // | 050 = 05750.
        mode = set(mode, 04000, ux == 'S' || ux == 's');
        mode = set(mode, 02000, gx == 'S' || gx == 's');
        mode = set(mode, 01000, ox == 'T' || ox == 't');

        mode = set(mode, 0400, ur == 'r');
        mode = set(mode, 0200, uw == 'w');
        mode = set(mode, 0100, ux == 'x' || ux == 's');
        mode = set(mode, 040, gr == 'r');
        mode = set(mode, 020, gw == 'w');
        mode = set(mode, 010, gx == 'x' || gx == 's');
        mode = set(mode, 04, or == 'r');
        mode = set(mode, 02, ow == 'w');
        mode = set(mode, 01, ox == 'x' || ox == 't');

        return mode;
    }

    /**
     * Set or clear the specified bits in a value.
     *
     * @param value Initial value.
     *
     * @param bits Bits to set or clear.
     *
     * @param b Controls if bits are set (true) or cleared (false).
     *
     * @return Resulting value.
     *
     */
    private static int set(int value, int bits, boolean b) {
        if (b) {
            return value | bits;
        }
        // In parseTextMode the value starts at 0 and each bit is touched once, so this branch
        // leaves it unchanged there.
        return value & ~bits;
    }

    private UnixPermissions(
        int mode,
        String user,
        String group) {

        // Twelve bits: the special-bits digit plus three rwx digits. No file type is stored, which
        // is why getTextMode always starts with '-'.
        if (mode < 0 || mode > 07777) {
            throw new IllegalArgumentException(String.format("Invalid mode %04o", mode));
        }
        this.mode  = mode;
        // Names are stored trimmed, so " g " and "g" give the same getGroup result.
        this.user  = Check.nonNull(user,  "user").trim();
        this.group = Check.nonNull(group, "group").trim();
    }

    /**
     * Get a readable summary of this object.
     *
     * @return Readable string representation of this object.
     *
     */
    @Override
    public String toString() {
        // For example, mode 0644 with user "u" and group "g" gives "-rw-r--r-- u:g".
        return getTextMode() + " " + getUser() + ":" + getGroup();
    }

    /**
     * Get the equivalent numeric mode.
     *
     * @return Bit mask-based mode.
     *
     */
    public int getMode() {
        return mode;
    }

    /**
     * Get the equivalent octal mode string.
     *
     * @return 4-character octal string.
     *
     */
    public String getOctalMode() {
        return toOctal(getMode());
    }

    /**
     * Get the equivalent capital octal mode string.
     *
     * @return 10-character readable string.
     *
     */
    public String getTextMode() {
        // Always ten characters with '-' as the type. Passing the result to parseTextMode gives
        // back the same mode for every value in 0..07777.
        StringBuilder builder = new StringBuilder();

        builder.append('-');
        builder.append(isUserReadable() ? 'r' : '-');
        builder.append(isUserWritable() ? 'w' : '-');

        // Execute and the special bit share one position: lower case when both are set, upper case
        // when only the special bit is set.
        if (isUserExecutable() && isSetUid()) {
            builder.append('s');
        }
        else if (isUserExecutable()) {
            builder.append('x');
        }
        else if (isSetUid()) {
            builder.append('S');
        }
        else {
            builder.append('-');
        }

        builder.append(isGroupReadable() ? 'r' : '-');
        builder.append(isGroupWritable() ? 'w' : '-');

        if (isGroupExecutable() && isSetGid()) {
            builder.append('s');
        }
        else if (isGroupExecutable()) {
            builder.append('x');
        }
        else if (isSetGid()) {
            builder.append('S');
        }
        else {
            builder.append('-');
        }

        builder.append(isOtherReadable() ? 'r' : '-');
        builder.append(isOtherWritable() ? 'w' : '-');

        // The sticky bit uses 't' and 'T' in the same way.
        if (isOtherExecutable() && isSticky()) {
            builder.append('t');
        }
        else if (isOtherExecutable()) {
            builder.append('x');
        }
        else if (isSticky()) {
            builder.append('T');
        }
        else {
            builder.append('-');
        }

        return builder.toString();
    }

    /**
     * Get the user that owns the file.
     *
     * @return User name.
     *
     */
    public String getUser() {
        return user;
    }

    /**
     * Get the group that owns the file.
     *
     * @return Group name.
     *
     */
    public String getGroup() {
        return group;
    }

    /**
     * Get the set-uid bit.
     *
     * @return true if the set-uid bit is set; false otherwise.
     *
     */
    public boolean isSetUid() {
        return ModeBits.isSetUid(getMode());
    }

    /**
     * Get the set-gid bit.
     *
     * @return true if the set-gid bit is set; false otherwise.
     *
     */
    public boolean isSetGid() {
        return ModeBits.isSetGid(getMode());
    }

    /**
     * Get the sticky bit.
     *
     * @return true if the sticky bit is set; false otherwise.
     *
     */
    public boolean isSticky() {
        return ModeBits.isSticky(getMode());
    }

    /**
     * Get the user-read bit.
     *
     * @return true if the user-read bit is set; false otherwise.
     *
     */
    public boolean isUserReadable() {
        return ModeBits.isUserReadable(getMode());
    }

    /**
     * Get the user-write bit.
     *
     * @return true if the user-write bit is set; false otherwise.
     *
     */
    public boolean isUserWritable() {
        return ModeBits.isUserWritable(getMode());
    }

    /**
     * Get the user-execute bit.
     *
     * @return true if the user-execute bit is set; false otherwise.
     *
     */
    public boolean isUserExecutable() {
        return ModeBits.isUserExecutable(getMode());
    }

    /**
     * Get the group-read bit.
     *
     * @return true if the group-read bit is set; false otherwise.
     *
     */
    public boolean isGroupReadable() {
        return ModeBits.isGroupReadable(getMode());
    }

    /**
     * Get the group-write bit.
     *
     * @return true if the group-write bit is set; false otherwise.
     *
     */
    public boolean isGroupWritable() {
        return ModeBits.isGroupWritable(getMode());
    }

    /**
     * Get the group-execute bit.
     *
     * @return true if the group-execute bit is set; false otherwise.
     *
     */
    public boolean isGroupExecutable() {
        return ModeBits.isGroupExecutable(getMode());
    }

    /**
     * Get the other-read bit.
     *
     * @return true if the other-read bit is set; false otherwise.
     *
     */
    public boolean isOtherReadable() {
        return ModeBits.isOtherReadable(getMode());
    }

    /**
     * Get the other-write bit.
     *
     * @return true if the other-write bit is set; false otherwise.
     *
     */
    public boolean isOtherWritable() {
        return ModeBits.isOtherWritable(getMode());
    }

    /**
     * Get the other-execute bit.
     *
     * @return true if the other-execute bit is set; false otherwise.
     *
     */
    public boolean isOtherExecutable() {
        return ModeBits.isOtherExecutable(getMode());
    }

    /**
     * Represent POSIX-style mode in the POSIX set-of-enums form.
     *
     */
    public EnumSet<PosixFilePermission> toJavaEnumSet() {
        return toJavaEnumSet(getMode());
    }
}
