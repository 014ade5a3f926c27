package zaltevo.versioned.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class AgentResourceTest {
  @Test
  public void catalogGivesTheTextItsFirstCharacterAndNothingForAMissingKey() {
    assertEquals("Activating", AgentResource.getString("ACTIVATING"));
    assertEquals('A', AgentResource.getChar("ACTIVATING"));
    assertEquals("", AgentResource.getString("NO_SUCH_KEY"));
    assertEquals('\u0000', AgentResource.getChar("NO_SUCH_KEY"));
  }

  @Test
  public void catalogHoldsEveryKeyThatTheProgramsRead() throws IOException {
    Pattern key = Pattern.compile("AgentResource\\.getString\\(\"(\\w+)\"\\)");

    try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
      for (Path file : (Iterable<Path>)files.filter(p -> p.toString().endsWith(".java"))::iterator) {
        Matcher matcher = key.matcher(Files.readString(file));
        while (matcher.find()) {
          assertNotEquals(matcher.group(1) + " in " + file, "", AgentResource.getString(matcher.group(1)));
        }
      }
    }
  }
}
