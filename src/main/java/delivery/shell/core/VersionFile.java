/*
 * Decodes and validates the version file in a single pass of parse. It checks, in order, the byte
 * length, strict UTF-8, the byte-order mark and final newline, control characters, the first line,
 * each key line, the key order, and then each value's format. Any violation throws
 * EntryFormatException with a message naming the rule. Success returns an immutable object that
 * UpdateChecks and isNewerThan compare with what was downloaded and installed. Version, version
 * code and size are converted; the other values are kept as text.
 */
package delivery.shell.core;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The small version file the update compares before anything is downloaded.
 *
 * <p>Fixed syntax: the first line always {@code delivery-shell-version: 1}, then the
 * eight keys in their fixed order, each {@code key: value}, value without surrounding
 * whitespace, UTF-8 without byte-order mark, no control characters, and a newline at the
 * end of the last line. Unknown keys, missing keys and a duplicate key are rejected
 * rather than skipped.</p>
 */
public final class VersionFile {

  /** The first line, and at the same time the syntax's version. */
  public static final String FIRST_LINE = "delivery-shell-version: 1";

  /** What the version file may occupy: a few lines of text. */
  public static final int MAX_BYTES = 1024;

  /** The largest app the version file may announce. */
  public static final long MAX_APP_BYTES = 200L * 1024 * 1024;

  /** The eight keys, in the order they have to stand in. */
  static final List<String> KEYS =
      Collections.unmodifiableList(
          Arrays.asList(
              "app",
              "version",
              "version-code",
              "file",
              "size",
              "sha256",
              "signer-sha256",
              "issued"));

  /** The kinds of app a version file may belong to. */
  static final List<String> APPS =
      Collections.unmodifiableList(Arrays.asList("courier", "merchant"));

  public final String app;
  public final Version version;
  public final int versionCode;
  public final String file;
  public final long size;
  public final String sha256;
  public final String signerSha256;
  public final String issued;

  private VersionFile(
      Map<String, String> fields, Version version, int versionCode, long size) {
    this.app = fields.get("app");
    this.version = version;
    this.versionCode = versionCode;
    this.file = fields.get("file");
    this.size = size;
    this.sha256 = fields.get("sha256");
    this.signerSha256 = fields.get("signer-sha256");
    this.issued = fields.get("issued");
  }

  /**
   * Whether this file announces something to install over the installed one: both the
   * version and the version code have to be higher.
   */
  public boolean isNewerThan(Version installed, int installedVersionCode) {
    // A null installed version makes nothing newer. Both values must rise: 1.2.0 with code 12 over
    // 1.1.0 with code 12 is not newer.
    return installed != null
        && version.compareTo(installed) > 0
        && versionCode > installedVersionCode;
  }

  /** Decodes one file, or says which rule the syntax overstepped. */
  public static VersionFile parse(byte[] bytes) throws EntryFormatException {
    String[] lines = lines(bytes, MAX_BYTES, "the version file");
    if (!FIRST_LINE.equals(lines[0])) {
      throw new EntryFormatException("the first line is not «" + FIRST_LINE + "»");
    }
    Map<String, String> fields = fields(lines, KEYS, "the version file");
    if (!APPS.contains(fields.get("app"))) {
      throw new EntryFormatException("«app» is neither courier nor merchant");
    }
    Version version = Version.parse(fields.get("version"));
    if (version == null) {
      throw new EntryFormatException("«version» is not a version written X.Y.Z");
    }
    // The cap lies below Integer.MAX_VALUE, so the cast to int keeps the value.
    int versionCode = (int) wholeNumber("version-code", fields.get("version-code"), 2_100_000_000L);
    // The name starts with a lower-case letter or digit and has at most 62 more letters, digits,
    // dots or dashes before ".apk", so no slash can appear.
    if (!fields.get("file").matches("[a-z0-9][a-z0-9.-]{0,62}\\.apk")) {
      throw new EntryFormatException("«file» is not a plain app file's name");
    }
    long size = wholeNumber("size", fields.get("size"), MAX_APP_BYTES);
    for (String key : new String[] {"sha256", "signer-sha256"}) {
      if (!fields.get(key).matches("[0-9a-f]{64}")) {
        throw new EntryFormatException("«" + key + "» is not 64 lower-case hexadecimal digits");
      }
    }
    // Only the shape is checked: any four, two and two digits pass, with no calendar check.
    if (!fields.get("issued").matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
      throw new EntryFormatException("«issued» is not a date written YYYY-MM-DD");
    }
    return new VersionFile(fields, version, versionCode, size);
  }

  /**
   * The lines of a small signed text file ({@code what} names it in the messages): the byte length,
   * strict UTF-8, the byte-order mark and final newline, and control characters are checked here.
   * DirectoryEntry shares these rules.
   */
  static String[] lines(byte[] bytes, int maxBytes, String what) throws EntryFormatException {
    // The size limit is checked on the raw bytes, before any decoding.
    if (bytes == null || bytes.length == 0 || bytes.length > maxBytes) {
      throw new EntryFormatException(what + " is empty or longer than " + maxBytes + " bytes");
    }
    String text;
    try {
      // REPORT makes a malformed byte sequence throw instead of being replaced, so invalid bytes
      // cannot pass as replacement characters.
      text =
          StandardCharsets.UTF_8
              .newDecoder()
              .onMalformedInput(CodingErrorAction.REPORT)
              .onUnmappableCharacter(CodingErrorAction.REPORT)
              .decode(ByteBuffer.wrap(bytes))
              .toString();
    } catch (CharacterCodingException e) {
      throw new EntryFormatException(what + " is not UTF-8");
    }
    // Syntax before content: a byte-order mark is reported by its name rather than
    // ending up in the first line.
    if (text.charAt(0) == '\uFEFF' || text.charAt(text.length() - 1) != '\n') {
      throw new EntryFormatException(what + " starts with a byte-order mark, or its last line does not end");
    }
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // The newline is the only control character allowed, so a carriage return makes a CRLF file
      // fail here.
      if (c == '\n') continue;
      if (c < 0x20 || c == 0x7F)
        throw new EntryFormatException(what + " holds a control character");
    }
    // The final newline is dropped before the split with -1, so every blank line, an extra one at
    // the end included, shows up as an empty line and is rejected below.
    String body = text.substring(0, text.length() - 1);
    return body.split("\n", -1);
  }

  /** The key lines after the first, each of {@code keys} once and in their order. */
  static Map<String, String> fields(String[] lines, List<String> keys, String what)
      throws EntryFormatException {
    Map<String, String> fields = new LinkedHashMap<>();
    for (int i = 1; i < lines.length; i++) {
      int separator = lines[i].indexOf(": ");
      // A line without ": ", or one starting with it, gets the empty key, which is never in KEYS.
      // The split is at the first ": ", so a value may itself contain ": ".
      String key = separator <= 0 ? "" : lines[i].substring(0, separator);
      String value = separator <= 0 ? "" : lines[i].substring(separator + 2);
      // A value with whitespace at either end is rejected, not trimmed.
      if (!keys.contains(key) || fields.containsKey(key) || value.isEmpty() || !value.equals(value.trim())) {
        throw new EntryFormatException("line " + (i + 1) + " is not one of " + what + "'s keys, once, with a value");
      }
      fields.put(key, value);
    }
    // Comparing the keys in order catches missing keys and a wrong order at once.
    if (!new ArrayList<>(fields.keySet()).equals(keys)) {
      throw new EntryFormatException("the keys are not exactly " + keys + ", in that order");
    }
    return fields;
  }

  /** No leading zero, no sign, no comma: only the text that is the number itself is one. */
  private static long wholeNumber(String key, String value, long max) throws EntryFormatException {
    // With twelve digits at most, parseLong cannot overflow. Zero, "+5", "007" and "1,000" all
    // fail the pattern.
    if (!value.matches("[1-9][0-9]{0,11}") || Long.parseLong(value) > max) {
      throw new EntryFormatException("«" + key + "» is not a whole number from 1 to " + max);
    }
    return Long.parseLong(value);
  }
}
