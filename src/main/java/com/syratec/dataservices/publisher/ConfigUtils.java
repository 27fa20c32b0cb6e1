package com.syratec.dataservices.publisher;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills simple ${name} placeholders in property values.
 */
public final class ConfigUtils {

  private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]*)}");

  private ConfigUtils() {
  }

  /**
   * Replaces, in every value of {@code properties}, each ${name} whose name is a key of
   * {@code resolver} with resolver's value. Other text, and placeholders that resolver does not
   * know, stay as written.
   *
   * @param properties the properties to resolve, changed in place
   * @param resolver   the values of the placeholders
   */
  public static void resolveInPlace(Properties properties, Properties resolver) {
    for (String name : properties.stringPropertyNames()) {
      Matcher matcher = PLACEHOLDER.matcher(properties.getProperty(name));
      StringBuilder resolved = new StringBuilder();
      while (matcher.find()) {
        String value = resolver.getProperty(matcher.group(1));
        matcher.appendReplacement(resolved,
            Matcher.quoteReplacement(value == null ? matcher.group() : value));
      }
      matcher.appendTail(resolved);
      properties.setProperty(name, resolved.toString());
    }
  }
}
