package com.syratec.dataservices.publisher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;
import org.junit.jupiter.api.Test;

class ConfigUtilsTest {

  @Test
  void replacesKnownPlaceholdersAndLeavesTheRest() {
    Properties properties = new Properties();
    properties.setProperty("topic.name", "events-${orgId}-${orgId}");
    properties.setProperty("bootstrap.servers", "${bootstrap.servers}");
    properties.setProperty("other", "${unknown} costs $5");
    Properties resolver = new Properties();
    resolver.setProperty("orgId", "42");
    resolver.setProperty("bootstrap.servers", "host:9092");

    ConfigUtils.resolveInPlace(properties, resolver);

    assertEquals("events-42-42", properties.getProperty("topic.name"));
    assertEquals("host:9092", properties.getProperty("bootstrap.servers"));
    assertEquals("${unknown} costs $5", properties.getProperty("other"));
  }
}
