package zaltevo.versioned.symbol;

import java.nio.charset.StandardCharsets;

/**
 * Reads the labels that the inquiry pages hold in Unicode (UTF-16, big-endian).
 */
public class UnicodeTranslator {
  public static String getString(byte[] label) {
    // Decodes every byte pair, so zero padding stays as U+0000 characters.
    return new String(label, StandardCharsets.UTF_16BE);
  }
}
