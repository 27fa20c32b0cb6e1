package com.syratec.dataservices.publisher;

import java.util.Map;
import java.util.Properties;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Publishes each message of its command line through both publishers, e.g. {@code 42 k1=hello
 * k2=world}: to the Kafka topic dataservices-42 with key k1 and value hello, and to the Pub/Sub
 * topic dataservices-42 with data hello and the attribute key=k1. The Kafka bootstrap servers come
 * from the bootstrap.servers system property, localhost:9092 by default.
 */
public class PublishExample {

  public static void main(String[] args) throws InterruptedException {
    long orgId = Long.parseLong(args[0]);
    String bootstrapServers = System.getProperty("bootstrap.servers", "localhost:9092");

    KafkaDataservicesPublisher<String> kafka = KafkaDataservicesPublisher.<String>newInstance()
        .setOrgId(orgId)
        .setEnabledCheckSupplier(() -> true)
        .setBootstrapServersSupplier(() -> bootstrapServers)
        .setProducerPropertiesSupplier(PublishExample::settings)
        .build();
    @SuppressWarnings("unchecked")
    PubSubDataservicesPublisher<String> pubSub = PubSubDataservicesPublisher.<String>newInstance()
        .setOrgId(orgId)
        .setEnabledCheckSupplier(() -> true)
        .setProducerCreatePropertiesSupplier(PublishExample::settings)
        .build();

    for (int i = 1; i < args.length; i++) {
      String[] keyAndValue = args[i].split("=", 2);
      kafka.publish(new DataservicesMessage<>(keyAndValue[0], keyAndValue[1], null));
      pubSub.publish(new DataservicesMessage<>(keyAndValue[0], keyAndValue[1],
          Map.of("key", keyAndValue[0])));
    }
    // shutdown() drops the events still queued, so give them time to leave
    Thread.sleep(5000);
    kafka.shutdown();
    pubSub.shutdown();
  }

  private static Properties settings() {
    Properties properties = new Properties();
    properties.setProperty("topic.name", "dataservices-${orgId}");
    properties.setProperty("bootstrap.servers", "${bootstrap.servers}");
    properties.setProperty("key.serializer", StringSerializer.class.getName());
    properties.setProperty("value.serializer", StringSerializer.class.getName());
    return properties;
  }
}
