package delivery.shell;

import android.content.Context;

import delivery.shell.core.DirectoryEntry;
import delivery.shell.core.EntryCheck;
import delivery.shell.core.EntryFormatException;
import delivery.shell.core.EntryVerifier;
import delivery.shell.core.LogoCheck;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

/**
 * The one place a company code stops being a string: asks the directory, verifies with the keys
 * built into the shell, parses, runs the offline checks, collects the logo. What comes out is a
 * believed entry, or a reason to refuse — nothing half-way.
 */
final class DirectoryLookup {
    private static final String DEV_FOLDER = "dev-directory";

    private DirectoryLookup() {
    }

    /** Why a code was refused — each with its own line to say. */
    enum Problem {
        /** The directory answered and names no such company. */
        UNKNOWN_CODE,
        /** No usable answer — DNS, refused, timed out, or an error status. */
        NO_CONNECTION,
        /** Something answered but it could not be believed: bad signature or bad file. */
        NOT_BELIEVED,
        /** The company's door is shut right now. */
        CLOSED,
        /** The entry is for the other role. */
        WRONG_ROLE,
        /** The entry wants a newer app than this one. */
        APP_TOO_OLD
    }

    /**
     * Either the parts to keep the company with, or the reason there is none. `fromDevDirectory`
     * decides the source marker the store writes.
     */
    static final class Outcome {
        final Problem problem;
        final DirectoryEntry entry;
        final byte[] entryBytes;
        final byte[] signatureFile;
        final boolean fromDevDirectory;
        /** The entry's logo png when it fits what the entry names, else `null`. */
        final byte[] logo;

        private Outcome(Problem problem, DirectoryEntry entry, byte[] entryBytes, byte[] signatureFile,
                boolean fromDevDirectory, byte[] logo) {
            this.problem = problem;
            this.entry = entry;
            this.entryBytes = entryBytes;
            this.signatureFile = signatureFile;
            this.fromDevDirectory = fromDevDirectory;
            this.logo = logo;
        }

        static Outcome found(DirectoryEntry entry, byte[] entryBytes, byte[] signatureFile,
                boolean fromDevDirectory, byte[] logo) {
            // The logo is checked here, so `logo` is null unless it fits the entry.
            return new Outcome(null, entry, entryBytes, signatureFile, fromDevDirectory,
                    LogoCheck.checked(entry, logo));
        }

        static Outcome refused(Problem problem) {
            // Holds only the problem. With no bytes to save, nothing of it can be kept.
            return new Outcome(problem, null, null, null, false, null);
        }

        /** The verified entry is kept on the screen, but not saved. */
        static Outcome tooOld(DirectoryEntry entry) {
            // The bytes and signature stay null, so this entry can be shown but not saved.
            return new Outcome(Problem.APP_TOO_OLD, entry, null, null, false, null);
        }
    }

    /**
     * Looks a code up in the directory. Blocks on the network: never runs on the screen thread.
     */
    static Outcome find(Context context, String code) {
        byte[] entry;
        byte[] signature;
        try {
            DirectoryClient.Answer answer = DirectoryClient.fetch("https://directory.shell.example", code);
            byte[] signed = EntryVerifier.signatureOf(answer.signatureFile);
            // Nothing from an answer is parsed before it is believably the directory's.
            if (signed == null
                    || !EntryVerifier.verify(answer.entryBytes, signed, CompanyStore.keys())) {
                return Outcome.refused(Problem.NOT_BELIEVED);
            }
            entry = answer.entryBytes;
            signature = answer.signatureFile;
        } catch (DirectoryClient.UnknownCode notInTheDirectory) {
            return Outcome.refused(Problem.UNKNOWN_CODE);
        } catch (IOException noWay) {
            return Outcome.refused(Problem.NO_CONNECTION);
        } catch (GeneralSecurityException | IllegalArgumentException couldNotVerify) {
            return Outcome.refused(Problem.NOT_BELIEVED);
        }
        DirectoryEntry parsed;
        try {
            // Parsing only ever runs on bytes that passed verification above.
            parsed = DirectoryEntry.parse(entry);
        } catch (EntryFormatException notAnEntry) {
            return Outcome.refused(Problem.NOT_BELIEVED);
        }
        EntryCheck.Refusal refusal =
                EntryCheck.check(parsed, code, "merchant", CompanyStore.appVersion());
        // APP_TOO_OLD has to be caught before the general refusal; problemOf would turn it into a
        // plain refusal with no entry to show.
        if (refusal == EntryCheck.Refusal.APP_TOO_OLD) {
            // not kept, but shown on the screen
            return Outcome.tooOld(parsed);
        }
        if (refusal != null) {
            return Outcome.refused(problemOf(refusal));
        }
        return Outcome.found(parsed, entry, signature, false,
                parsed.logo == null ? null : logoOf(context, parsed, false));
    }

    /**
     * The logo the entry names, from the dev directory's assets or from the directory, or
     * `null` when it cannot be had.
     */
    private static byte[] logoOf(Context context, DirectoryEntry entry, boolean fromDevDirectory) {
        if (fromDevDirectory) {
            return devFile(context, "logos/" + entry.logo + ".png", 65536);
        }
        try {
            return DirectoryClient.logo("https://directory.shell.example", entry.logo);
        } catch (DirectoryClient.UnknownCode | IOException | IllegalArgumentException missingWhatever) {
            // the company is shown without a logo
            return null;
        }
    }

    /** The problem shown for a refusal of the offline checks. */
    static Problem problemOf(EntryCheck.Refusal refusal) {
        switch (refusal) {
            case CLOSED:
                return Problem.CLOSED;
            case WRONG_ROLE:
                return Problem.WRONG_ROLE;
            case APP_TOO_OLD:
                return Problem.APP_TOO_OLD;
            // Any other refusal is shown as not believed.
            default:
                return Problem.NOT_BELIEVED;
        }
    }

    /** A file out of the dev directory in the assets, or `null` when missing or longer than `limit`. */
    private static byte[] devFile(Context context, String name, int limit) {
        // The asset stream is closed on every path, including the early over-limit return.
        try (InputStream in = context.getAssets().open(DEV_FOLDER + "/" + name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
                if (out.size() > limit) {
                    return null;
                }
            }
            return out.toByteArray();
        } catch (IOException notShipped) {
            return null;
        }
    }
}
