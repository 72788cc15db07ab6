/*
 * Identifies an executable's container format, OS and CPU from a few header fields and returns one
 * of the ExeFingerprint constants. Each call builds a fresh Impl around a BinaryReader, and
 * Impl.fingerprint dispatches on the first byte to the PE, ELF or Mach-O parser, each of which
 * seeks to fixed header offsets. A header that doesn't match is signalled by throwing the shared
 * UNEXPECTED exception, and input that ends early by EOFException; both become UNKNOWN. For ELF
 * input whose reader can't seek backwards, the rest of the input is first copied to a temp file,
 * which the ELF path closes and deletes before returning.
 */
package com.torrotix.jpackfp;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Holds no instance state; every fingerprint call works on its own Impl.
 */
public class ExeFingerprinter {
    /**
     * Byte sizes of ELF Word and Half fields, which are the same in 32-bit and 64-bit files;
     * address-sized fields use ELF_MACHINE_WORD_SIZE instead.
     */
    private static final int ELF_WORD_SIZE = 4;
    private static final int ELF_HALF_SIZE = 2;

    private static final byte ELF_MAGIC_B0 = (byte) 0x7f;
    private static final byte ELF_MAGIC_B1 = (byte) 'E';
    private static final byte ELF_MAGIC_B2 = (byte) 'L';
    private static final byte ELF_MAGIC_B3 = (byte) 'F';
    /**
     * Offsets into the identification bytes at the start of the file; these are single bytes, so
     * byte order doesn't matter when reading them.
     */
    private static final int ELF_BITNESS_ADDR = 4;
    private static final byte ELF_BITNESS_32 = 1;
    private static final byte ELF_BITNESS_64 = 2;
    private static final int ELF_ENDIANNESS_ADDR = 5;
    private static final byte ELF_ENDIANNESS_LITTLE = 1;
    private static final byte ELF_ENDIANNESS_BIG = 2;
    private static final int ELF_ABI_ADDR = 7;
    private static final byte ELF_ABI_SYSV = 0x00;
    /**
     * e_type and e_machine follow the 16 identification bytes, so they sit at the same offsets for
     * both bitnesses.
     */
    private static final int ELF_TYPE_ADDR = 16;
    private static final short ELF_TYPE_REL = 0x01;
    private static final short ELF_TYPE_EXEC = 0x02;
    private static final short ELF_TYPE_DYN = 0x03;
    private static final int ELF_MACHINE_ADDR = 18;
    private static final short ELF_MACHINE_X86 = 0x03;
    private static final short ELF_MACHINE_PPC = 0x14;
    private static final short ELF_MACHINE_PPC64 = 0x15;
    private static final short ELF_MACHINE_S390X = 0x16;
    private static final short ELF_MACHINE_ARM = 0x28;
    private static final short ELF_MACHINE_X86_64 = 0x3e;
    private static final short ELF_MACHINE_ARM64 = (short) 0xb7;
    /**
     * Section type value that marks a note section.
     */
    private static final short ELF_SH_TYPE_NOTE = 0x07;
    /**
     * Includes the terminating NUL, so its length of 4 is what a matching note's namesz must
     * equal.
     */
    private static final byte[] ELF_GNU_NOTE = "GNU\0".getBytes(StandardCharsets.US_ASCII);
    /**
     * A matching ABI tag note has type 1 and a 16-byte descriptor whose first 4-byte word is the
     * OS; 0 is the only value treated as Linux.
     */
    private static final int ELF_GNU_ABI_TAG = 1;
    private static final int ELF_GNU_ABI_TAG_SIZE = 16;
    private static final int ELF_GNU_ABI_OS_LINUX = 0;

    /**
     * The stream is expected to start at the executable's first byte; it isn't closed here, so
     * closing it stays with the caller.
     */
    public ExeFingerprint fingerprint(InputStream in) throws IOException {
        return new Impl(in).fingerprint();
    }

    /**
     * Opens the file read-only as a seekable channel and closes it on every exit, including when
     * parsing throws.
     */
    public ExeFingerprint fingerprint(Path exe) throws IOException {
        try (SeekableByteChannel ch = Files.newByteChannel(exe)) {
            return new Impl(ch).fingerprint();
        }
    }

    /**
     * Per-call parser state; it is non-static so the format parsers, including the nested
     * ElfFormat, share its reader and tempFile.
     */
    class Impl {
        /**
         * useRandomAccess can swap this for a reader over a temp copy when the original can't seek
         * backwards.
         */
        private BinaryReader reader;
        /**
         * Set only after a temp copy has been fully written and reopened; a non-null value tells
         * ElfFormat.fingerprint to close that reader and delete the file.
         */
        private Path tempFile;

        Impl(InputStream in) {
            this.reader = BinaryReader.forInputStream(in);
        }

        Impl(SeekableByteChannel ch) {
            this.reader = BinaryReader.forSeekableByteChannel(ch);
        }

        /**
         * Consumes one byte and picks a parser from it; each parser then checks its own remaining
         * magic bytes. EOFException means the input ended inside a header, and the UNEXPECTED
         * sentinel means a field failed expect, so both give UNKNOWN; any other IOException is
         * rethrown as a real read failure.
         */
        ExeFingerprint fingerprint() throws IOException {
            try {
                byte byte0 = reader.readInt8();
                switch (byte0) {
                    case PE_MAGIC0_B0:
                        return fingerprintPE();

                    case ELF_MAGIC_B0:
                        return new ElfFormat().fingerprint();

                    case MO_64LE_MAGIC_B0:
                        return fingerprintMachO();

                    default:
                        return ExeFingerprint.UNKNOWN;
                }
            } catch (EOFException e) {
                return ExeFingerprint.UNKNOWN;
            } catch (IOException e) {
                // Compared by identity: only the shared sentinel instance counts as a format
                // mismatch.
                if (e == UNEXPECTED) {
                    return ExeFingerprint.UNKNOWN;
                }
                throw e;
            }
        }

        private static final byte PE_MAGIC0_B0 = (byte) 'M';
        private static final byte PE_MAGIC0_B1 = (byte) 'Z';
        /**
         * Offset in the DOS header of the 32-bit little-endian pointer to the PE signature.
         */
        private static final int PE_MAGIC1_POS_ADDR = 0x3c;
        /**
         * Value that the 32-bit little-endian read at that pointer must equal.
         */
        private static final int PE_MAGIC1 = 17744;
        /**
         * The machine field starts 4 bytes after the signature.
         */
        private static final short PE_MACHINE_MAGIC1_OFF = 4;
        private static final short PE_MACHINE_X86_64 = (short) 0x8664;
        private static final short PE_MACHINE_X86 = (short) 0x014c;
        private static final short PE_MACHINE_ARM64 = (short) 0xaa64;

        /**
         * Follows the DOS header pointer to the signature, then maps the 16-bit machine field; for
         * example, a pointer of 0x80 puts the signature at 0x80 and the machine at 0x84. Any other
         * machine gives UNKNOWN.
         */
        private ExeFingerprint fingerprintPE() throws IOException {
            expect(reader.readInt8(), PE_MAGIC0_B1);
            reader.setPosition(PE_MAGIC1_POS_ADDR);
            int magic1_pos = reader.readInt32LE();
            reader.setPosition(magic1_pos);
            expect(reader.readInt32LE(), PE_MAGIC1);
            // Widened to long before the addition, so a pointer near Integer.MAX_VALUE can't
            // overflow int arithmetic.
            reader.setPosition(magic1_pos + (long) PE_MACHINE_MAGIC1_OFF);
            short machine = reader.readInt16LE();
            switch (machine) {
                case PE_MACHINE_X86_64:
                    return ExeFingerprint.PE_WINDOWS_X86_64;

                case PE_MACHINE_ARM64:
                    return ExeFingerprint.PE_WINDOWS_ARM64;

                case PE_MACHINE_X86:
                    return ExeFingerprint.PE_WINDOWS_X86;

                default:
                    return ExeFingerprint.UNKNOWN;
            }
        }

        /**
         * Bitness and byte order must be read before any multi-byte or address-sized field,
         * because readHalf, readWord, readMachineWord and the offset helpers all switch on them.
         */
        private class ElfFormat {
            private byte bitness;
            private byte endianness;
            private byte abi = -1;
            private short type;
            private short machine;
            private long shoff;
            private int shentsize;
            private short shnum;
            /**
             * Stays -1 when no GNU ABI tag note is found; -1 never equals the Linux value 0, so
             * such files map to UNKNOWN.
             */
            private long gnuAbiOs = -1;

            /**
             * Closing and deleting run only when a temp copy exists, so the caller's stream or
             * channel is left open; the nested finally still deletes the file if close throws.
             */
            ExeFingerprint fingerprint() throws IOException {
                try {
                    return fingerpint0();
                } finally {
                    try {
                        if (tempFile != null) {
                            BinaryReader toClose = reader;
                            if (toClose != null) {
                                toClose.close();
                            }
                        }
                    } finally {
                        if (tempFile != null) {
                            Files.deleteIfExists(tempFile);
                        }
                    }
                }
            }

            /**
             * The remaining magic bytes are checked before any copying, so input that starts with
             * 0x7f but isn't ELF never creates a temp file.
             */
            private ExeFingerprint fingerpint0() throws IOException {
                expect(reader.readInt8(), ELF_MAGIC_B1);
                expect(reader.readInt8(), ELF_MAGIC_B2);
                expect(reader.readInt8(), ELF_MAGIC_B3);

                // Four bytes have already been consumed; they are written ahead of the rest of the
                // stream, so offset 0 of the copy is the file's first byte and header offsets can
                // be used directly.
                useRandomAccess(ELF_MAGIC_B0, ELF_MAGIC_B1, ELF_MAGIC_B2, ELF_MAGIC_B3);

                reader.setPosition(ELF_BITNESS_ADDR);
                bitness = reader.readInt8();
                // After this check bitness is 1 or 2, which ELF_MACHINE_WORD_SIZE turns into 4 or
                // 8 bytes.
                expect(bitness, ELF_BITNESS_32, ELF_BITNESS_64);

                reader.setPosition(ELF_ENDIANNESS_ADDR);
                endianness = reader.readInt8();
                expect(endianness, ELF_ENDIANNESS_LITTLE, ELF_ENDIANNESS_BIG);
                switch (endianness) {
                    case ELF_ENDIANNESS_LITTLE:
                        reader.setByteOrder(ByteOrder.LITTLE_ENDIAN);
                        break;

                    case ELF_ENDIANNESS_BIG:
                        reader.setByteOrder(ByteOrder.BIG_ENDIAN);
                        break;

                    default:
                        throw new RuntimeException("bad endianess");
                }

                reader.setPosition(ELF_ABI_ADDR);
                abi = reader.readInt8();
                // Any ABI byte other than SYSV ends parsing with UNKNOWN, before the section scan.
                expect(abi, ELF_ABI_SYSV);

                reader.setPosition(ELF_TYPE_ADDR);
                type = readHalf();
                expect(type, ELF_TYPE_REL, ELF_TYPE_EXEC, ELF_TYPE_DYN);

                reader.setPosition(ELF_MACHINE_ADDR);
                machine = readHalf();

                // e_shoff is at 0x20 in 32-bit files and at 0x28 in 64-bit files: 0x18 plus two
                // machine words.
                reader.setPosition(ELF_SHOFF_ADDR());
                shoff = readMachineWord();
                // Only a 64-bit value with its top bit set can read as negative here, because
                // 32-bit offsets are zero-extended.
                if (shoff < 0) {
                    return ExeFingerprint.UNKNOWN;
                }

                reader.setPosition(ELF_SHENTSIZE_ADDR());
                // Masked so the 16-bit field reads unsigned. It must equal the header size for
                // this bitness (40 bytes for 32-bit, 64 for 64-bit) for the fixed in-entry offsets
                // used below to hold.
                shentsize = readHalf() & 0xffff;
                if (shentsize != ELF_SHDR_SIZE()) {
                    return ExeFingerprint.UNKNOWN;
                }

                reader.setPosition(ELF_SHNUM_ADDR());
                // Read as a signed value, so counts of 0x8000 and above come out negative and are
                // rejected.
                shnum = readHalf();
                if (shnum < 0) {
                    return ExeFingerprint.UNKNOWN;
                }

                // A zero offset or zero count means there is no section table to scan, and
                // gnuAbiOs then stays -1.
                if (shoff > 0 && shnum > 0) {
                    long currentShoff = shoff;
                    for (int i = 0; i < shnum; i++) {
                        // sh_type is the second 4-byte field of each section header.
                        reader.setPosition(currentShoff + 0x04);
                        int sectionType = readWord();
                        if (sectionType == ELF_SH_TYPE_NOTE) {
                            // sh_offset is 16 bytes into a 32-bit section header and 24 bytes into
                            // a 64-bit one.
                            reader.setPosition(currentShoff + ELF_SHDR_OFFSET_OFFSET());
                            final long noteOffset = readMachineWord();
                            reader.setPosition(noteOffset);
                            int namesz = readWord();
                            int descsz = readWord();
                            int noteType = readWord();
                            // Only a note with a 4-byte name, a 16-byte descriptor and type 1 is
                            // examined further; any other note is skipped and the scan moves on.
                            if (namesz == ELF_GNU_NOTE.length && descsz == ELF_GNU_ABI_TAG_SIZE
                                    && noteType == ELF_GNU_ABI_TAG) {
                                // The 12-byte note header (namesz, descsz, type) is followed
                                // directly by the name.
                                reader.setPosition(noteOffset + ELF_NHDR_SIZE());
                                byte[] name = reader.readNInt8Fully(namesz);
                                if (Arrays.equals(name, ELF_GNU_NOTE)) {
                                    // 4-byte alignment
                                    reader.setPosition(noteOffset + ELF_NHDR_SIZE() + align(namesz, 4));
                                    // With namesz 4, align gives 4, so the descriptor starts 16
                                    // bytes after the note offset.
                                    byte[] desc = reader.readNInt8Fully(descsz);
                                    gnuAbiOs = extractGnuAbiOs(desc);
                                    // Stops at the first matching note; later sections are not
                                    // examined.
                                    break;
                                }
                            }
                        }
                        // Advances by the entry size already checked above, so currentShoff steps
                        // through consecutive section headers.
                        currentShoff += shentsize;
                    }
                }

                return mapToFingerprint();
            }

            /**
             * readHalf, readWord and readXWord read 2, 4 and 8 bytes in the file's byte order;
             * they throw for any endianness other than the two values checked earlier.
             */
            private short readHalf() throws IOException {
                switch (endianness) {
                    case ELF_ENDIANNESS_LITTLE:
                        return reader.readInt16LE();

                    case ELF_ENDIANNESS_BIG:
                        return reader.readInt16BE();

                    default:
                        throw new RuntimeException("bad endianess");
                }
            }

            private int readWord() throws IOException {
                switch (endianness) {
                    case ELF_ENDIANNESS_LITTLE:
                        return reader.readInt32LE();

                    case ELF_ENDIANNESS_BIG:
                        return reader.readInt32BE();

                    default:
                        throw new RuntimeException("bad endianess");
                }
            }

            private long readXWord() throws IOException {
                switch (endianness) {
                    case ELF_ENDIANNESS_LITTLE:
                        return reader.readInt64LE();

                    case ELF_ENDIANNESS_BIG:
                        return reader.readInt64BE();

                    default:
                        throw new RuntimeException("bad endianess");
                }
            }

            /**
             * Reads an address-sized field. In 32-bit files a 4-byte value is zero-extended, so
             * 0xFFFFFFF0 becomes 4294967280 rather than -16; in 64-bit files 8 bytes are read as
             * signed.
             */
            private long readMachineWord() throws IOException {
                switch (bitness) {
                    case ELF_BITNESS_32:
                        return readWord() & 0x00000000ffffffffL;

                    case ELF_BITNESS_64:
                        return readXWord();

                    default:
                        throw new RuntimeException("bad bitness");
                }
            }

            /**
             * Decodes the first 4 descriptor bytes in the file's byte order; the descsz check of
             * 16 guarantees those bytes are present.
             */
            private int extractGnuAbiOs(byte[] desc) {
                switch (endianness) {
                    case ELF_ENDIANNESS_LITTLE:
                        return BinaryReader.constructInt32LE(desc, 0);
                    case ELF_ENDIANNESS_BIG:
                        return BinaryReader.constructInt32BE(desc, 0);
                    default:
                        throw new RuntimeException("bad endianess");
                }
            }

            /**
             * Gives 4 for bitness 1 and 8 for bitness 2; it is 0 before bitness is read, so the
             * offset helpers must not run earlier.
             */
            private int ELF_MACHINE_WORD_SIZE() {
                return 4 * this.bitness;
            }

            private int ELF_PHOFF_ADDR() {
                return 0x18 + ELF_MACHINE_WORD_SIZE();
            }

            private int ELF_SHOFF_ADDR() {
                return ELF_PHOFF_ADDR() + ELF_MACHINE_WORD_SIZE();
            }

            /**
             * Skips e_shoff, the 4-byte e_flags and three halves (e_ehsize, e_phentsize, e_phnum),
             * giving 0x2e for 32-bit and 0x3a for 64-bit files.
             */
            private int ELF_SHENTSIZE_ADDR() {
                return ELF_SHOFF_ADDR() + ELF_MACHINE_WORD_SIZE() + 4 + ELF_HALF_SIZE + ELF_HALF_SIZE + ELF_HALF_SIZE;
            }

            /**
             * Gives 0x30 for 32-bit and 0x3c for 64-bit files.
             */
            private int ELF_SHNUM_ADDR() {
                return ELF_SHENTSIZE_ADDR() + ELF_HALF_SIZE;
            }

            /**
             * Four 4-byte fields plus six address-sized ones: 16 + 6*4 = 40, or 16 + 6*8 = 64.
             */
            private int ELF_SHDR_SIZE() {
                return ELF_WORD_SIZE + ELF_WORD_SIZE + 4 * ELF_MACHINE_WORD_SIZE() + ELF_WORD_SIZE + ELF_WORD_SIZE + 2 * ELF_MACHINE_WORD_SIZE();
            }

            private int ELF_SHDR_OFFSET_OFFSET() {
                return ELF_WORD_SIZE + ELF_WORD_SIZE + ELF_MACHINE_WORD_SIZE() + ELF_MACHINE_WORD_SIZE();
            }

            private int ELF_NHDR_SIZE() {
                return 3 * ELF_WORD_SIZE;
            }

            /**
             * Rounds value up to a multiple of align, which must be a power of two: align(5, 4) =
             * (5 + 3) & ~3 = 8, and align(4, 4) = 4.
             */
            private long align(long value, int align) {
                return (value + align - 1) & ~(align - 1);
            }

            /**
             * Each predicate requires Linux plus a different combination of bitness, byte order
             * and machine, so at most one matches; PPC64 and PPC64LE differ only in byte order.
             */
            private ExeFingerprint mapToFingerprint() {
                if (isLinuxX86()) {
                    return ExeFingerprint.ELF_LINUX_X86;
                }
                if (isLinuxX86_64()) {
                    return ExeFingerprint.ELF_LINUX_X86_64;
                }
                if (isLinuxPPC()) {
                    return ExeFingerprint.ELF_LINUX_PPC;
                }
                if (isLinuxPPC64()) {
                    return ExeFingerprint.ELF_LINUX_PPC64;
                }
                if (isLinuxPPC64LE()) {
                    return ExeFingerprint.ELF_LINUX_PPC64LE;
                }
                if (isLinuxS390X()) {
                    return ExeFingerprint.ELF_LINUX_S390X;
                }
                if (isLinuxARM()) {
                    return ExeFingerprint.ELF_LINUX_ARM;
                }
                if (isLinuxARM64()) {
                    return ExeFingerprint.ELF_LINUX_ARM64;
                }
                return ExeFingerprint.UNKNOWN;
            }

            /**
             * Requires both the SYSV ABI byte in the header and a GNU ABI tag note whose OS word
             * is 0.
             */
            private boolean isLinux() {
                return abi == ELF_ABI_SYSV && gnuAbiOs == ELF_GNU_ABI_OS_LINUX;
            }

            private boolean isLinuxX86() {
                return isLinux() && bitness == ELF_BITNESS_32 && endianness == ELF_ENDIANNESS_LITTLE && machine == ELF_MACHINE_X86;
            }

            private boolean isLinuxX86_64() {
                return isLinux() && bitness == ELF_BITNESS_64 && endianness == ELF_ENDIANNESS_LITTLE && machine == ELF_MACHINE_X86_64;
            }

            private boolean isLinuxPPC64LE() {
                return isLinux() && bitness == ELF_BITNESS_64 && endianness == ELF_ENDIANNESS_LITTLE && machine == ELF_MACHINE_PPC64;
            }

            private boolean isLinuxPPC64() {
                return isLinux() && bitness == ELF_BITNESS_64 && endianness == ELF_ENDIANNESS_BIG && machine == ELF_MACHINE_PPC64;
            }

            private boolean isLinuxPPC() {
                return isLinux() && bitness == ELF_BITNESS_32 && endianness == ELF_ENDIANNESS_BIG && machine == ELF_MACHINE_PPC;
            }

            private boolean isLinuxS390X() {
                return isLinux() && bitness == ELF_BITNESS_64 && endianness == ELF_ENDIANNESS_BIG && machine == ELF_MACHINE_S390X;
            }

            private boolean isLinuxARM() {
                return isLinux() && bitness == ELF_BITNESS_32 && endianness == ELF_ENDIANNESS_LITTLE && machine == ELF_MACHINE_ARM;
            }

            private boolean isLinuxARM64() {
                return isLinux() && bitness == ELF_BITNESS_64 && endianness == ELF_ENDIANNESS_LITTLE && machine == ELF_MACHINE_ARM64;
            }
        }

        /**
         * Only this first byte is dispatched to fingerprintMachO, so a header that starts with any
         * other byte never reaches it.
         */
        private static final byte MO_64LE_MAGIC_B0 = (byte) 0xcf;
        private static final byte MO_64LE_MAGIC_B1 = (byte) 0xfa;
        private static final byte MO_64LE_MAGIC_B2 = (byte) 0xed;
        private static final byte MO_64LE_MAGIC_B3 = (byte) 0xfe;
        /**
         * Setting this bit marks the 64-bit CPU types, giving 0x01000007 for x86-64 and 0x0100000C
         * for ARM64.
         */
        private static final int MO_CPU_ARCH_ABI64 = 0x01000000;
        private static final int MO_CPU_TYPE_X86 = 7;
        private static final int MO_CPU_TYPE_ARM = 12;
        private static final int MO_CPU_TYPE_X86_64 = MO_CPU_TYPE_X86 | MO_CPU_ARCH_ABI64;
        private static final int MO_CPU_TYPE_ARM64 = MO_CPU_TYPE_ARM | MO_CPU_ARCH_ABI64;

        private static final int MO_FILE_TYPE_EXECUTE = 2;

        /**
         * After the 4-byte magic the header holds cputype, cpusubtype (skipped) and filetype as
         * little-endian ints; only executable files of the two 64-bit CPU types are mapped, and
         * everything else gives UNKNOWN.
         */
        private ExeFingerprint fingerprintMachO() throws IOException {
            expect(reader.readInt8(), MO_64LE_MAGIC_B1);
            expect(reader.readInt8(), MO_64LE_MAGIC_B2);
            expect(reader.readInt8(), MO_64LE_MAGIC_B3);
            int cpuType = reader.readInt32LE();
            reader.readInt32LE();
            int fileType = reader.readInt32LE();
            if (fileType == MO_FILE_TYPE_EXECUTE) {
                if (cpuType == MO_CPU_TYPE_X86_64) {
                    return ExeFingerprint.MACHO_MACOS_X86_64;
                }
                if (cpuType == MO_CPU_TYPE_ARM64) {
                    return ExeFingerprint.MACHO_MACOS_ARM64;
                }
            }
            return ExeFingerprint.UNKNOWN;
        }

        /**
         * On a mismatch the expect overloads throw the shared UNEXPECTED sentinel, which
         * fingerprint turns into UNKNOWN. Byte arguments passed with two allowed values widen to
         * the int overload.
         */
        private void expect(byte actual, byte expect) throws IOException {
            if (actual != expect) {
                throw UNEXPECTED;
            }
        }

        private void expect(int actual, int expect) throws IOException {
            if (actual != expect) {
                throw UNEXPECTED;
            }
        }

        private void expect(short actual, short expect1, short expect2, short expect3) throws IOException {
            if (actual != expect1 && actual != expect2 && actual != expect3) {
                throw UNEXPECTED;
            }
        }

        private void expect(int actual, int expect1, int expect2) throws IOException {
            if (actual != expect1 && actual != expect2) {
                throw UNEXPECTED;
            }
        }

        /**
         * A reader that can already seek backwards is left untouched. Otherwise the prefix plus
         * the rest of the stream is copied into a temp file, 4096 bytes at a time, and the reader
         * is switched to that file at the same position.
         */
        void useRandomAccess(byte... prefix) throws IOException {
            if (reader.isReverseSeekSupported()) {
                return;
            }
            final byte[] buf = new byte[4096];
            Path tmp = Files.createTempFile("elf-", ".tmp");
            try {
                long savedPos = reader.getPosition();
                try (OutputStream out = Files.newOutputStream(tmp)) {
                    out.write(prefix);
                    int n;
                    while ((n = reader.readNInt8(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                }
                // The previous stream reader is replaced here, not closed.
                this.reader = BinaryReader.forSeekableByteChannel(Files.newByteChannel(tmp));
                reader.setPosition(savedPos);
                // Assigned last, so any failure above leaves tempFile null and the finally deletes
                // the partial copy.
                tempFile = tmp;
            } finally {
                if (tempFile == null) {
                    Files.deleteIfExists(tmp);
                }
            }
        }
    }

    /**
     * A single preallocated sentinel that fingerprint recognises by reference; any other
     * IOException, even one with no message, propagates as a real error.
     */
    private static final IOException UNEXPECTED = new IOException();
}
