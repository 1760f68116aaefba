package delivery.shell;

import android.content.Context;

import delivery.shell.core.DirectoryEntry;
import delivery.shell.core.EntryCheck;
import delivery.shell.core.EntryFormatException;
import delivery.shell.core.EntryVerifier;
import delivery.shell.core.LogoCheck;
import delivery.shell.core.Places;
import delivery.shell.core.Version;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.List;

/** Keeps the chosen company's signed entry on the device */
final class CompanyStore {
    /** The verification keys the shell is built against. */
    static final List<PublicKey> keys() throws GeneralSecurityException {
        // Parsed again on each call. A failure to parse throws GeneralSecurityException, which
        // load and the lookups treat as an entry that cannot be believed.
        return EntryVerifier.parseKeys("3059301306072a8648ce3d020106082a8648ce3d030107034200040f4b52a2d3c7580172b11d548b021f763e83c220320fcbfcfa07a19aa2f7d2c14f9113b66cc8ecf2dff2c0a59662711daf0ba44901e05340a2ae27f7fa495c29,3059301306072a8648ce3d020106082a8648ce3d03010703420004185ff91bcda181b574dfb17f64c93626e90f7818bdb76a8f70a0c9b2e909395deed5b63c632c5c3a4177f9db14da758a4f4c9e0f3b96c5da692836eaf5b69e41");
    }

    /** This build's version, as the entry checks see it. */
    static final Version appVersion() {
        // Entry checks compare against this value, so it has to be raised with each build or newer
        // entries may be refused as APP_TOO_OLD.
        return Version.parse("0.3.5");
    }

    private static final String ENTRY = "entry.txt";
    private static final String SIGNATURE = "entry.sig";
    /**
     * The marker file. Load treats a slot without it as holding nothing, whatever else is in the
     * folder.
     */
    private static final String SOURCE = "source.txt";
    private static final String SOURCE_DEV = "dev-directory";
    /** The source marker of an entry that came from the directory. */
    private static final String SOURCE_DIRECTORY = "directory";
    static final String LOGO = "logo.bin";
    /**
     * Matches the 4096-byte limit the client fetches an entry with, so any entry that was fetched
     * can be read back. A longer file reads as missing.
     */
    private static final int MAX_FILE = 4 * 1024;

    private CompanyStore() {
    }

    /** What was found on the device, verified. */
    static final class Loaded {
        final DirectoryEntry entry;
        final EntryCheck.Refusal refusal;
        final boolean fromDevDirectory;
        /** The believed entry that the offline checks refused — `null` unless there is a refusal. */
        final DirectoryEntry refused;
        /**
         * A kept entry that could not be believed: one from the dev directory, one without a
         * valid signature, or one that does not parse.
         */
        final boolean unbelieved;

        /**
         * Only used for believed outcomes, so `unbelieved` is always false here.
         */
        Loaded(DirectoryEntry entry, EntryCheck.Refusal refusal, boolean fromDevDirectory,
                DirectoryEntry refused) {
            this(entry, refusal, fromDevDirectory, refused, false);
        }

        private Loaded(DirectoryEntry entry, EntryCheck.Refusal refusal, boolean fromDevDirectory,
                DirectoryEntry refused, boolean unbelieved) {
            this.entry = entry;
            this.refusal = refusal;
            this.fromDevDirectory = fromDevDirectory;
            this.refused = refused;
            this.unbelieved = unbelieved;
        }

        /**
         * All fields are empty, so held() is false even though something was kept.
         */
        static Loaded unbelievedOne() {
            return new Loaded(null, null, false, null, true);
        }

        /** Whether a believed company is kept, accepted or refused. */
        boolean held() {
            return entry != null || refused != null;
        }
    }

    /** Reads the company (slot 0) kept on the device. */
    static Loaded load(Context context) {
        return load(context, Places.SHARED);
    }

    /**
     * Reads and verifies the company kept under `slot`. Without a signature that checks out
     * against a key built into the shell, nothing here is believed.
     */
    static Loaded load(Context context, int slot) {
        File folder = new File(context.getFilesDir(), Places.entryFolder(slot));
        byte[] entry = read(new File(folder, ENTRY));
        byte[] source = read(new File(folder, SOURCE));
        // A missing marker means a save did not finish or a forget began. Either way this reads as
        // nothing kept, not as unbelieved.
        if (entry == null || source == null) {
            return new Loaded(null, null, false, null);
        }
        // The marker must match exactly as ASCII. Any other content goes on to the signature check
        // like a directory entry.
        boolean fromDevDirectory = SOURCE_DEV.equals(new String(source, StandardCharsets.US_ASCII));
        try {
            if (fromDevDirectory) {
                // An entry from the dev directory is never believed here.
                return Loaded.unbelievedOne();
            }
            // The raw bytes are verified before any parsing, so an unsigned file never reaches the
            // parser.
            byte[] signature = EntryVerifier.signatureOf(read(new File(folder, SIGNATURE)));
            if (signature == null
                    || !EntryVerifier.verify(entry, signature, keys())) {
                return Loaded.unbelievedOne();
            }
            DirectoryEntry parsed = DirectoryEntry.parse(entry);
            // The shell's role on the device: an entry for the other role is believed but
            // not entered.
            EntryCheck.Refusal refusal = EntryCheck.check(parsed, parsed.code,
                    "merchant", appVersion());
            // A refused entry sits in `refused` with `entry` null, so held() still reports a
            // company.
            return refusal == null
                    ? new Loaded(parsed, null, fromDevDirectory, null)
                    : new Loaded(null, refusal, fromDevDirectory, parsed);
        } catch (EntryFormatException | GeneralSecurityException rejected) {
            return Loaded.unbelievedOne();
        }
    }

    /**
     * The company code under which `slot` is kept, read from the entry without verifying it,
     * or `null` when there is none.
     */
    static String keptCode(Context context, int slot) {
        byte[] entry = read(new File(new File(context.getFilesDir(), Places.entryFolder(slot)),
                ENTRY));
        if (entry == null) {
            return null;
        }
        try {
            // The code is only read, never believed. A malformed file of any kind reads as no
            // code.
            return DirectoryEntry.parse(entry).code;
        } catch (EntryFormatException | RuntimeException notABelievedEntry) {
            return null;
        }
    }

    /**
     * Keeps the company (slot 0): the verified files, then the source marker (written last, so a
     * half-saved company is not loaded).
     */
    static void save(Context context, byte[] entry, byte[] signature, boolean fromDevDirectory)
            throws IOException {
        save(context, 0, entry, signature, fromDevDirectory);
    }

    /**
     * Keeps the company under `slot`. A missing signature is kept as an empty signature file.
     */
    static void save(Context context, int slot, byte[] entry, byte[] signature, boolean fromDevDirectory)
            throws IOException {
        File folder = new File(context.getFilesDir(), Places.entryFolder(slot));
        // mkdirs returns false for a folder that already exists, so the existing-folder case is
        // checked first.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("the app's own folder could not be made");
        }
        // If the process dies anywhere between here and the last write, no marker is left. Load
        // then reports nothing, instead of pairing a new entry with an old signature.
        delete(new File(folder, SOURCE));
        write(new File(folder, ENTRY), entry);
        write(new File(folder, SIGNATURE), signature == null ? new byte[0] : signature);
        // The marker goes first and comes back last, so a half-saved company is never loaded.
        write(new File(folder, SOURCE), (fromDevDirectory ? SOURCE_DEV : SOURCE_DIRECTORY)
                .getBytes(StandardCharsets.US_ASCII));
    }

    /** Forgets the company (slot 0) — the marker first, so the files behind it are never believed. */
    static void forget(Context context) {
        forget(context, Places.SHARED);
    }

    /** Forgets the company under `slot` — the marker first, so the files behind it are never believed. */
    static void forget(Context context, int slot) {
        File folder = new File(context.getFilesDir(), Places.entryFolder(slot));
        delete(new File(folder, SOURCE));
        delete(new File(folder, ENTRY));
        delete(new File(folder, SIGNATURE));
        // The logo goes as well, so a later company in this slot never shows it.
        delete(new File(folder, LOGO));
    }

    /**
     * Keeps the company's logo under `slot`, or clears it for `null`. A logo that cannot be
     * written is cleared.
     */
    static void keepLogo(Context context, int slot, byte[] png) {
        File file = new File(new File(context.getFilesDir(), Places.entryFolder(slot)), LOGO);
        if (png == null) {
            delete(file);
            return;
        }
        try {
            // A failed write clears the old logo rather than leaving one that may belong to an
            // earlier entry.
            write(file, png);
        } catch (IOException notKept) {
            delete(file);
        }
    }

    /**
     * The kept company's logo, if it is there and fits what the entry names; anything else is
     * dropped from the device here.
     */
    static byte[] keptLogo(Context context, int slot, DirectoryEntry entry) {
        File file = new File(new File(context.getFilesDir(), Places.entryFolder(slot)), LOGO);
        // Same 65536-byte limit the logo is downloaded with.
        byte[] png = read(file, 65536);
        // With no entry to check against, any kept logo is dropped.
        png = entry == null ? null : LogoCheck.checked(entry, png);
        if (png == null && file.exists()) {
            delete(file);
        }
        return png;
    }

    private static void delete(File file) {
        if (file.exists() && !file.delete()) {
            // Only removed at a normal VM exit. Until then the file stays.
            file.deleteOnExit();
        }
    }

    private static void write(File file, byte[] bytes) throws IOException {
        File folder = file.getParentFile();
        // Clears temporaries left by an earlier interrupted write of this same file.
        removeLeftTemporaries(folder, file.getName());

        // Created in the target's own folder, so the rename below stays within one filesystem.
        File temporary = File.createTempFile(file.getName() + ".", ".tmp", folder);
        try {
            try (FileOutputStream out = new FileOutputStream(temporary)) {
                out.write(bytes);
                // Synced before the rename, so the renamed file already holds its bytes on disk.
                out.getFD().sync();
            }
        } catch (IOException cannotWrite) {
            delete(temporary);
            throw cannotWrite;
        }

        // If a plain rename over the existing file fails, the old file is deleted and the rename
        // is tried once more. In between, the target is briefly absent.
        if (!temporary.renameTo(file) && (!file.delete() || !temporary.renameTo(file))) {
            delete(temporary);
            throw new IOException("a file of the chosen company could not be written");
        }
    }

    /** Temporaries left by a write that did not finish — never read, removed the next time the file is written. */
    private static void removeLeftTemporaries(File folder, String name) {
        // Matches the createTempFile names used above: e.g. "entry.txt." + random part + ".tmp".
        // listFiles gives null when the folder is missing or unreadable.
        File[] leftovers = folder.listFiles((dir, fileName) -> fileName.startsWith(name + ".")
                && fileName.endsWith(".tmp"));
        if (leftovers != null) {
            for (File leftover : leftovers) {
                if (!leftover.delete()) {
                    leftover.deleteOnExit();
                }
            }
        }
    }

    /** A short kept file, or `null` when it is missing, too long, or not readable. */
    private static byte[] read(File file) {
        return read(file, MAX_FILE);
    }

    private static byte[] read(File file, int limit) {
        try {
            // The length is checked before opening, and the loop checks again in case the file
            // grows while being read.
            if (!file.isFile() || file.length() > limit) {
                return null;
            }
            try (FileInputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    if (out.size() > limit) {
                        return null;
                    }
                }
                return out.toByteArray();
            }
        } catch (IOException unreadable) {
            // Any I/O failure reads the same as a missing file.
            return null;
        }
    }
}
