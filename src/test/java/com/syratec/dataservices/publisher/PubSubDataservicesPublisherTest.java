package com.syratec.dataservices.publisher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.pubsub.v1.PubsubMessage;
import java.time.Clock;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import pubsub.PubSubStandIn;

class PubSubDataservicesPublisherTest {

  private static PubSubStandIn standIn;

  private final AtomicBoolean enabled = new AtomicBoolean(true);
  private final AtomicReference<Properties> settings = new AtomicReference<>();
  /** One permit for each value read by the enabled or the settings supplier. */
  private final Semaphore supplierCalls = new Semaphore(0);

  @BeforeAll
  static void startStandIn() throws Exception {
    standIn = PubSubStandIn.start();
  }

  @AfterAll
  static void stopStandIn() {
    standIn.stop();
  }

  private static Properties settings(String topic, Class<?> serializer) {
    Properties properties = new Properties();
    if (topic != null) {
      properties.setProperty("topic.name", topic);
    }
    if (serializer != null) {
      properties.setProperty("value.serializer", serializer.getName());
    }
    return properties;
  }

  @SuppressWarnings("unchecked")
  private PubSubDataservicesPublisher<String> publisher(long orgId) {
    return PubSubDataservicesPublisher.<String>newInstance()
        .setOrgId(orgId)
        .setEnabledCheckSupplier(() -> {
          boolean value = enabled.get();
          supplierCalls.release();
          return value;
        })
        .setProducerCreatePropertiesSupplier(() -> {
          Properties value = settings.get();
          supplierCalls.release();
          return value;
        })
        .setSchemaRegistryUrlSupplier(() -> "http://registry:8081")
        .build();
  }

  private static String topicName(String topic) {
    return "projects/" + PubSubStandIn.PROJECT_ID + "/topics/" + topic;
  }

  /**
   * Waits until {@code count} messages arrived under the topic, then shuts the publisher down,
   * which flushes any others.
   */
  private static void awaitAndShutdown(PubSubDataservicesPublisher<String> publisher, String topic,
      int count) throws InterruptedException {
    for (int i = 0; i < 300 && standIn.messages(topicName(topic)).size() < count; i++) {
      Thread.sleep(100);
    }
    publisher.shutdown();
  }

  /**
   * Returns the data and attributes of the messages that arrived under the topic. The client sends
   * batches side by side, so their order is not kept.
   */
  private static Set<String> arrived(String topic) {
    Set<String> arrived = new HashSet<>();
    for (PubsubMessage message : standIn.messages(topicName(topic))) {
      arrived.add(message.getData().toStringUtf8() + message.getAttributesMap());
    }
    return arrived;
  }

  @Test
  void publishesSerializedPayloadsWithAttributes() throws Exception {
    settings.set(settings("events-${orgId}", StringSerializer.class));
    PubSubDataservicesPublisher<String> publisher = publisher(42);

    publisher.publish(new DataservicesMessage<>("k1", "hello", Map.of("source", "test")));
    publisher.publish(new DataservicesMessage<>("k2", "world", null));

    awaitAndShutdown(publisher, "events-42", 2);
    assertEquals(Set.of("hello{source=test}", "world{}"), arrived("events-42"));
  }

  @Test
  void dropsEventsUntilRefreshedSettingsAreValid() throws Exception {
    Properties withoutTopic = settings(null, StringSerializer.class);
    Properties withoutSerializer = settings("dropped-${orgId}", null);
    Properties valid = settings("dropped-${orgId}", StringSerializer.class);
    Object[][] cases = {{false, valid}, {true, withoutTopic}, {true, withoutSerializer}};
    for (int orgId = 0; orgId < cases.length; orgId++) {
      enabled.set((Boolean) cases[orgId][0]);
      settings.set((Properties) cases[orgId][1]);
      PubSubDataservicesPublisher<String> publisher = publisher(orgId);
      supplierCalls.drainPermits();
      publisher.publish(new DataservicesMessage<>("k", "dropped", null));
      // the settings are read only when enabled
      supplierCalls.acquire(enabled.get() ? 2 : 1);

      enabled.set(true);
      settings.set(settings("refreshed-${orgId}", StringSerializer.class));
      publisher.clock = Clock.offset(Clock.systemUTC(), Duration.ofMinutes(16));
      publisher.publish(new DataservicesMessage<>("k", "sent", null));

      awaitAndShutdown(publisher, "refreshed-" + orgId, 1);
      assertEquals(Set.of("sent{}"), arrived("refreshed-" + orgId));
      assertEquals(Set.of(), arrived("dropped-" + orgId));
    }
  }

  @Test
  void reEnablingWithUnchangedSettingsRecreatesThePublisher() throws Exception {
    settings.set(settings("toggled-${orgId}", StringSerializer.class));
    PubSubDataservicesPublisher<String> publisher = publisher(3);
    String[] payloads = {"before", "disabled", "after"};
    for (int step = 0; step < payloads.length; step++) {
      enabled.set(step != 1);
      publisher.clock = Clock.offset(Clock.systemUTC(), Duration.ofMinutes(16 * step));
      supplierCalls.drainPermits();
      publisher.publish(new DataservicesMessage<>("k", payloads[step], null));
      supplierCalls.acquire(enabled.get() ? 2 : 1);
    }

    awaitAndShutdown(publisher, "toggled-3", 2);
    assertEquals(Set.of("before{}", "after{}"), arrived("toggled-3"));
  }

  @Test
  void shutdownStopsTheExecutorOfAPublisherThatWasNeverCreated() throws Exception {
    enabled.set(false);
    PubSubDataservicesPublisher<String> publisher = publisher(4);
    publisher.publish(new DataservicesMessage<>("k", "dropped", null));
    supplierCalls.acquire();

    publisher.shutdown();
    assertThrows(RejectedExecutionException.class,
        () -> publisher.publish(new DataservicesMessage<>("k", "late", null)));
  }

  @Test
  void configuresConfigurableSerializerWithResolvedSettings() throws Exception {
    Properties properties = settings("registry-${orgId}", RegistrySerializer.class);
    properties.setProperty("schema.registry.url", "${schema.registry.url}");
    settings.set(properties);
    PubSubDataservicesPublisher<String> publisher = publisher(7);

    publisher.publish(new DataservicesMessage<>("k", "payload", null));

    awaitAndShutdown(publisher, "registry-7", 1);
    assertEquals(Set.of("http://registry:8081|payload{}"), arrived("registry-7"));
  }

  /**
   * Prefixes each payload with the schema.registry.url it was configured with.
   */
  public static class RegistrySerializer implements Serializer<String>, Configurable {

    private Object registryUrl;

    @Override
    public void configure(Map<String, ?> configs) {
      registryUrl = configs.get("schema.registry.url");
    }

    @Override
    public byte[] serialize(String topic, String data) {
      return (registryUrl + "|" + data).getBytes();
    }
  }
}
