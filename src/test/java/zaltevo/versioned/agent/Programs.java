package zaltevo.versioned.agent;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the programs as processes the way the README does, on the device stand-in's default
 * config with the given lines added (a key given again takes the new value).
 */
public class Programs {
  public static Process start(String configLines, String mainClass, String... args) throws IOException {
    List<String> command = new ArrayList<>(Arrays.asList(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-Djava.library.path=target/native", "-cp", "target/classes", mainClass));
    // A new config per process, so parallel or later runs don't share one.
    File config = File.createTempFile("array", ".properties");

    // The arguments go after the main class, so the program sees them.
    command.addAll(Arrays.asList(args));
    config.deleteOnExit();
    // Defaults first, then the given lines: Properties.load keeps the last value of a repeated
    // key, so the given lines win.
    Files.writeString(config.toPath(), Files.readString(Paths.get("stubs/array.properties")) + "\n" + configLines + "\n");

    ProcessBuilder builder = new ProcessBuilder(command);
    // The array config is read from this variable.
    builder.environment().put("SMAGENT_ARRAY_CONFIG", config.getPath());
    return builder.start();
  }

  /** Reads lines until one holds <i>text</i>; returns all that it read. */
  public static String readUntil(BufferedReader reader, String text) throws IOException {
    StringBuilder read = new StringBuilder();

    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
      read.append(line).append('\n');
      // Returns at the first match; later lines stay unread in reader.
      if (line.contains(text)) {
        return read.toString();
      }
    }
    // fail throws, so the null is never returned.
    fail("Ended before \"" + text + "\":\n" + read);
    return null;
  }

  /** Stops the process and waits until it has ended. */
  public static void stop(Process process) throws InterruptedException {
    if (process != null) {
      // Waiting for the end frees port 2463 before the next test starts.
      process.destroy();
      process.waitFor();
    }
  }
}
