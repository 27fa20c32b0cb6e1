package com.syratec.dataservices.publisher;

import com.google.cloud.ServiceOptions;
import com.google.cloud.pubsub.v1.Publisher;
import com.google.protobuf.ByteString;
import com.google.pubsub.v1.ProjectTopicName;
import com.google.pubsub.v1.PubsubMessage;

import java.io.IOException;
import java.time.Clock;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.serialization.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pub/Sub counterpart of the Kafka publisher. It uses the same lazy refresh and a single-thread
 * executor, but serializes payloads with a Kafka Serializer named in the properties.
 */
public class PubSubDataservicesPublisher<T> implements IDataservicesPublisher<T> {

  private static final Logger LOGGER = LoggerFactory.getLogger(PubSubDataservicesPublisher.class);
  private static final String CREDENTIALS_ENV_KEY = "GOOGLE_APPLICATION_CREDENTIALS";
  private static final String ORG_ID_PROPERTY = "orgId";
  private static final long CONFIG_UPDATE_INTERVAL_MS = TimeUnit.MINUTES.toMillis(15);
  private static final long SHUTDOWN_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(1);

  private final ExecutorService publishExecutor;
  private final Properties resolver;
  private final Supplier<Boolean> enabledCheckSupplier;
  private final Supplier<Properties> producerPropertiesSupplier;
  private final Supplier<String> schemaRegistryUrlSupplier;

  private volatile long lastUpdateTimestamp;
  private volatile boolean enabled;

  private Publisher publisher;
  private Serializer<T> serializer;
  private Properties publisherProperties;

  Clock clock = Clock.systemUTC();

  private PubSubDataservicesPublisher(long orgId,
                                      ExecutorService publishExecutor,
                                      Supplier<Boolean> enabledCheckSupplier,
                                      Supplier<Properties> producerCreatePropertiesSupplier,
                                      Supplier<String> schemaRegistryUrlSupplier) {
    // Missing credentials are only logged. Construction continues, and any failure surfaces later
    // when the publisher is created.
    String credentials = System.getenv(CREDENTIALS_ENV_KEY);
    if (credentials == null || credentials.isEmpty()) {
      LOGGER.error("Path to Google credentials file is not provided via {} environment variable",
          CREDENTIALS_ENV_KEY);
    }
    this.resolver = new Properties();
    // orgId is required
    this.resolver.put(ORG_ID_PROPERTY, String.valueOf(orgId));
    this.publishExecutor = publishExecutor;
    this.enabledCheckSupplier = enabledCheckSupplier;
    this.producerPropertiesSupplier = producerCreatePropertiesSupplier;
    this.schemaRegistryUrlSupplier = schemaRegistryUrlSupplier;
  }

  /**
   * Returns instance of {@link PubSubDataservicesPublisher.Builder} to allow proper construction
   * of {@link PubSubDataservicesPublisher}.
   * Example of the object construction:
   * <pre><code>
   *   publisher = PubSubDataservicesPublisher.<String>newInstance()
   *       .setOrgId(org.getId())
   *       ...
   *       .build();
   * </code></pre>
   *
   * @param <T> type of the message payload
   * @return {@link PubSubDataservicesPublisher.Builder} instance
   */
  public static <T> Builder<T> newInstance() {
    return new Builder<>();
  }

  Properties getPublisherProperties() {
    return publisherProperties;
  }

  /**
   * Unlike the Kafka variant, only topic.name is required: no bootstrap servers are involved.
   */
  private boolean areValidProperties(Properties properties) {
    if (properties == null) {
      LOGGER.error("APubSubDataServicesPublisher 'create' settings are null");
      return false;
    }
    if (properties.isEmpty()) {
      LOGGER.error("APubSubDataServicesPublisher 'create' settings are empty");
      return false;
    }

    if (properties.get("topic.name") == null) {
      LOGGER.error("Invalid 'create' settings, required parameter '{}' is "
              + "missing",
          "topic.name");
      return false;
    }

    return true;
  }

  /**
   * The project is the default project id resolved by ServiceOptions. Of the properties, only
   * topic.name shapes the publisher itself.
   */
  private Publisher createPubSubPublisher(Properties properties) throws IOException {
    ProjectTopicName projectTopicName =
        ProjectTopicName.of(ServiceOptions.getDefaultProjectId(),
            properties.getProperty("topic.name"));
    Publisher.Builder builder = Publisher.newBuilder(projectTopicName);
    LOGGER.info("Starting new PubSub publisher");
    return builder.build();
  }

  /**
   * Publishes {@code event} to the configured Pub/Sub topic.
   *
   * @param event message which is going to be published
   */
  @Override
  public void publish(DataservicesMessage<T> event) {

    if (event == null) {
      LOGGER.trace("PubSubDataservicesPublisher.publish(): event is null, ignored");
      return;
    }

    // Exceptions thrown inside the task, e.g. by serialize or publish, are captured in the
    // discarded Future and are not logged. Once shutdown() has stopped the executor, submit throws
    // to the caller.
    publishExecutor.submit(() -> {

      refreshConfiguration();
      if (!enabled) {
        LOGGER.trace("PubSubDataservicesPublisher.publish(): publisher is not enabled, ignored: {}",
            event);
        return;
      }
      // The publisher is null while disabled, after shutdown, or when creation failed during
      // refresh.
      if (publisher == null) {
        LOGGER.trace("PubSubDataservicesPublisher.publish(): publisher shut down, ignored: {}",
            event);
        return;
      }
      if (serializer == null) {
        LOGGER.trace("PubSubDataservicesPublisher.publish(): serializer was not provided, "
            + "ignored: {}", event);
        return;
      }
      // The serializer receives the publisher's topic name string as its topic argument.
      byte[] serializedMessage = serializer.serialize(publisher.getTopicNameString(),
          event.getPayload());
      ByteString data = ByteString.copyFrom(serializedMessage);

      PubsubMessage.Builder pubsubMessageBuilder = PubsubMessage.newBuilder().setData(data);
      Map<String, String> attributes = event.getAttributes();
      // Attributes are optional. A null or empty map adds nothing to the message.
      if (attributes != null && !attributes.isEmpty()) {
        pubsubMessageBuilder.putAllAttributes(attributes);
      }

      // The returned future is not awaited, so delivery failures go unreported here.
      publisher.publish(pubsubMessageBuilder.build());
    });
  }

  @Override
  public void shutdown() {
    if (publisher == null) {
      // Tasks still queued may create a publisher, so it is shut down after them.
      shutdownExecutor();
      shutdownPublisher();
      return;
    }
    // The publisher goes first, so tasks still queued afterwards see a null publisher and drop
    // their events.
    shutdownPublisher();
    shutdownExecutor();
  }

  private void shutdownPublisher() {
    if (publisher == null) {
      return;
    }
    try {
      publisher.shutdown();
      // Shutdown flushes pending messages; waits at most SHUTDOWN_TIMEOUT_MS for that.
      publisher.awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      // NOTE: InterruptedException is only thrown by the awaitTermination method.
      LOGGER.warn("InterruptedException while publisher shutdown: " + e.getMessage(), e);
      Thread.currentThread().interrupt();
    } finally {
      LOGGER.info("Publisher shutdown completed");
      // Cleared in finally, so even an interrupted shutdown leaves no half-closed publisher for
      // later tasks.
      publisher = null;
    }
  }

  private void shutdownExecutor() {
    try {
      publishExecutor.shutdown();
      publishExecutor.awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      LOGGER.warn("InterruptedException while executor shutdown: " + e.getMessage(), e);
      Thread.currentThread().interrupt();
    } finally {
      LOGGER.info("Executor shutdown completed");
      // Runs even after an interrupt and drops tasks still queued.
      publishExecutor.shutdownNow();
    }
  }

  private void refreshConfiguration() {

    long currentTimestamp = clock.millis();

    if ((currentTimestamp - lastUpdateTimestamp) < CONFIG_UPDATE_INTERVAL_MS) {
      return;
    }
    // Stored before the attempt, so a failing supplier or publisher creation is retried only after
    // the next interval.
    lastUpdateTimestamp = currentTimestamp;

    try {
      // Refresh enable/disable state
      enabled = enabledCheckSupplier.get();
      LOGGER.info("PubSubDataServicesPublisher.enabled={}", enabled);
      // Clearing publisherProperties makes a later enable recreate the publisher, even with
      // unchanged settings.
      if (!enabled) {
        shutdownPublisher();
        publisherProperties = null;
        return;
      }

      Properties newProperties = producerPropertiesSupplier.get();
      if (!areValidProperties(newProperties)) {
        LOGGER.error("Invalid settings supplied, ignoring");
        return;
      }

      // Schema registry url can be null or empty. Put it only if defined.
      String schemaRegistryUrl = schemaRegistryUrlSupplier.get();
      if (schemaRegistryUrl != null && !schemaRegistryUrl.isEmpty()) {
        resolver.put("schema.registry.url", schemaRegistryUrl);
      } else {
        LOGGER.info("Schema registry is not defined for this producer");
        // Remove if is configured
        resolver.remove("schema.registry.url");
      }
      // Resolution happens after the schema URL entry is updated, so the current URL is the one
      // substituted.
      ConfigUtils.resolveInPlace(newProperties, resolver);

      // recreate the publisher
      if (!newProperties.equals(getPublisherProperties())) {
        // shutdown existing publisher instance (if any)
        shutdownPublisher();

        // create publisher with new properties
        this.publisher = createPubSubPublisher(newProperties);
        this.publisherProperties = newProperties;
        // This must follow the assignment above, because getSerializerInstance reads
        // getPublisherProperties().
        this.serializer = getSerializerInstance();
      }
    } catch (Exception e) {
      LOGGER.error("Failed to update configuration: " + e.getMessage(), e);
    }
  }

  <S> Serializer<S> getSerializerInstance() {
    try {
      String serializerClassName =
              getPublisherProperties().getProperty("value.serializer");
      if (serializerClassName == null) {
        return null;
      }
      Class<?> serializerClass = Class.forName(serializerClassName);
      if (serializerClass == null) {
        return null;
      }
      Object serializerObject = serializerClass.newInstance();
      if (serializerObject instanceof Serializer) {
        if (serializerObject instanceof Configurable) {
          ((Configurable) serializerObject).configure(getPublisherProperties().entrySet().stream().collect(
              Collectors.toMap(e -> e.getKey().toString(), e -> e.getValue())
          ));
        }
        return (Serializer<S>) serializerObject;
      } else {
        LOGGER.error("PubSubDataServicesPublisher: {} is not an instance of Serializer",
                serializerClassName);
        return null;
      }
    } catch (IllegalAccessException | InstantiationException e) {
      LOGGER.error("PubSubDataServicesPublisher: serializer cannot be instantiated", e);
      return null;
    } catch (ClassNotFoundException e) {
      LOGGER.error("PubSubDataServicesPublisher: serializer not found", e);
      return null;
    }
  }

  /**
   * A {@link PubSubDataservicesPublisher} builder class.
   */
  public static class Builder<T> {

    private Long orgId;
    private ThreadFactory publishThreadFactory;
    private Supplier<Boolean> enabledCheckSupplier;
    private Supplier<Properties> producerPropertiesSupplier;
    private Supplier<String> schemaRegistryUrlSupplier;

    Builder() {
    }

    /**
     * Sets the org id for dataservices
     *
     * @param orgId the organization id
     * @return the Builder for {@link PubSubDataservicesPublisher}
     */
    public Builder setOrgId(Long orgId) {
      this.orgId = orgId;
      return this;
    }

    /**
     * Provides custom thread factory for internal executor. The new {@link
     * PubSubDataservicesPublisher} instance should <b>not</b> share the thread factory instances
     * between each other.
     *
     * @param publishThreadFactory the thread factory
     * @return the Builder for {@link PubSubDataservicesPublisher}
     */
    public Builder setPublishThreadFactory(ThreadFactory publishThreadFactory) {
      this.publishThreadFactory = publishThreadFactory;
      return this;
    }

    /**
     * Sets the method to determine if the specific Dataservices feature is enabled.
     *
     * @param enabledCheckSupplier the method to determine if the specific Dataservices feature is
     *                             enabled
     * @return the Builder for {@link PubSubDataservicesPublisher}
     */
    public Builder setEnabledCheckSupplier(Supplier<Boolean> enabledCheckSupplier) {
      this.enabledCheckSupplier = enabledCheckSupplier;
      return this;
    }

    /**
     * Sets the method to supply publisher properties (if they are not valid, the Pub/Sub
     * publisher won't be created).
     *
     * @param producerCreatePropertiesSupplier the object which supplies the properties
     * @return the Builder for {@link PubSubDataservicesPublisher}, will not be null
     */
    public Builder setProducerCreatePropertiesSupplier(
        Supplier<Properties> producerCreatePropertiesSupplier) {
      this.producerPropertiesSupplier = producerCreatePropertiesSupplier;
      return this;
    }

    /**
     * Sets the method to get the URL of Confluent schema registry.
     *
     * @param schemaRegistryUrlSupplier the URL of the schema registry
     * @return the Builder for {@link PubSubDataservicesPublisher}, will not be null
     */
    public Builder<T> setSchemaRegistryUrlSupplier(
        Supplier<String> schemaRegistryUrlSupplier) {
      this.schemaRegistryUrlSupplier = schemaRegistryUrlSupplier;
      return this;
    }

    /**
     * Returns the {@link PubSubDataservicesPublisher} built from parameters of this {@link
     * PubSubDataservicesPublisher.Builder}.
     *
     * @return the {@link PubSubDataservicesPublisher} instance
     */
    public PubSubDataservicesPublisher<T> build() {
      ExecutorService publishExecutor = publishThreadFactory == null
          ? Executors.newSingleThreadExecutor()
          : Executors.newSingleThreadExecutor(publishThreadFactory);

      // No bootstrap supplier is needed here. An absent schema registry supplier becomes one that
      // returns null.
      return new PubSubDataservicesPublisher<>(
          Objects.requireNonNull(orgId),
          publishExecutor,
          Objects.requireNonNull(enabledCheckSupplier),
          Objects.requireNonNull(producerPropertiesSupplier),
          schemaRegistryUrlSupplier == null ? () -> null : this.schemaRegistryUrlSupplier
      );
    }
  }
}
