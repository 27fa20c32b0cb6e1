package com.syratec.dataservices.publisher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;

class KafkaDataservicesPublisherTest {

  private final AtomicBoolean enabled = new AtomicBoolean(true);
  private final AtomicReference<Properties> settings =
      new AtomicReference<>(settings("events-${orgId}"));

  private static Properties settings(String topic) {
    Properties properties = new Properties();
    properties.setProperty("bootstrap.servers", "${bootstrap.servers}");
    properties.setProperty("topic.name", topic);
    properties.setProperty("key.serializer", StringSerializer.class.getName());
    properties.setProperty("value.serializer", StringSerializer.class.getName());
    return properties;
  }

  private static MockProducer<String, String> mockProducer() {
    return new MockProducer<>(true, new StringSerializer(), new StringSerializer());
  }

  @SafeVarargs
  private KafkaDataservicesPublisher<String> publisher(MockProducer<String, String>... producers) {
    KafkaDataservicesPublisher<String> publisher = spy(KafkaDataservicesPublisher.<String>newInstance()
        .setOrgId(42L)
        .setEnabledCheckSupplier(enabled::get)
        .setBootstrapServersSupplier(() -> "broker:9092")
        .setProducerPropertiesSupplier(() -> settings.get())
        .build());
    doReturn(producers[0], Arrays.copyOfRange(producers, 1, producers.length))
        .when(publisher).createProducer(any());
    return publisher;
  }

  private static void send(KafkaDataservicesPublisher<String> publisher, String key, String value)
      throws Exception {
    publisher.publish(new DataservicesMessage<>(key, value, null));
    // the executor runs one task at a time, in order: this one ends after the publish above
    publisher.executor.submit(() -> { }).get();
  }

  private static List<String> sent(MockProducer<String, String> producer) {
    List<String> sent = new ArrayList<>();
    for (ProducerRecord<String, String> record : producer.history()) {
      sent.add(record.topic() + "/" + record.key() + "=" + record.value());
    }
    return sent;
  }

  @Test
  void publishesKeyAndPayloadToResolvedTopic() throws Exception {
    MockProducer<String, String> producer = mockProducer();
    KafkaDataservicesPublisher<String> publisher = publisher(producer);

    send(publisher, "k1", "hello");
    send(publisher, "k2", "world");

    assertEquals(List.of("events-42/k1=hello", "events-42/k2=world"), sent(producer));
    Properties resolved = settings("events-42");
    resolved.setProperty("bootstrap.servers", "broker:9092");
    verify(publisher).createProducer(resolved);
  }

  @Test
  void invalidSettingsCreateNoProducer() throws Exception {
    Properties withoutServers = settings("events");
    withoutServers.remove("bootstrap.servers");
    Properties withoutTopic = settings("events");
    withoutTopic.remove("topic.name");
    for (Properties invalid : Arrays.asList(null, new Properties(), withoutServers, withoutTopic)) {
      settings.set(invalid);
      MockProducer<String, String> producer = mockProducer();
      KafkaDataservicesPublisher<String> publisher = publisher(producer);

      send(publisher, "k", "v");

      verify(publisher, never()).createProducer(any());
      assertEquals(List.of(), sent(producer));
    }
  }

  @Test
  void disabledPublisherSendsNothing() throws Exception {
    enabled.set(false);
    MockProducer<String, String> producer = mockProducer();
    KafkaDataservicesPublisher<String> publisher = publisher(producer);

    send(publisher, "k", "v");

    verify(publisher, never()).createProducer(any());
  }

  @Test
  void refreshAfterFifteenMinutesReplacesOrClosesProducer() throws Exception {
    MockProducer<String, String> first = mockProducer();
    MockProducer<String, String> second = mockProducer();
    KafkaDataservicesPublisher<String> publisher = publisher(first, second);
    send(publisher, "k1", "before");

    settings.set(settings("changed-${orgId}"));
    send(publisher, "k2", "within interval");
    publisher.clock = Clock.offset(Clock.systemUTC(), Duration.ofMinutes(16));
    send(publisher, "k3", "after interval");

    assertEquals(List.of("events-42/k1=before", "events-42/k2=within interval"), sent(first));
    assertTrue(first.closed());
    assertEquals(List.of("changed-42/k3=after interval"), sent(second));

    enabled.set(false);
    publisher.clock = Clock.offset(Clock.systemUTC(), Duration.ofMinutes(32));
    send(publisher, "k4", "disabled");

    assertTrue(second.closed());
    assertEquals(1, second.history().size());
  }

  @Test
  void shutdownClosesProducerAndDropsLaterEvents() throws Exception {
    MockProducer<String, String> producer = mockProducer();
    KafkaDataservicesPublisher<String> publisher = publisher(producer);
    send(publisher, "k1", "before");

    publisher.shutdown();
    publisher.publish(new DataservicesMessage<>("k2", "after", null));

    assertTrue(producer.closed());
    assertEquals(List.of("events-42/k1=before"), sent(producer));
  }

  @Test
  void buildFailsWithoutRequiredSupplier() {
    assertThrows(NullPointerException.class, () -> KafkaDataservicesPublisher.<String>newInstance()
        .setOrgId(42L)
        .setEnabledCheckSupplier(() -> true)
        .setBootstrapServersSupplier(() -> "broker:9092")
        .build());
    assertThrows(NullPointerException.class, () -> KafkaDataservicesPublisher.<String>newInstance()
        .setOrgId(42L)
        .setEnabledCheckSupplier(() -> true)
        .setProducerPropertiesSupplier(Properties::new)
        .build());
    assertThrows(NullPointerException.class, () -> KafkaDataservicesPublisher.<String>newInstance()
        .setOrgId(42L)
        .setBootstrapServersSupplier(() -> "broker:9092")
        .setProducerPropertiesSupplier(Properties::new)
        .build());
  }
}
