package com.syratec.dataservices.publisher;

import java.time.Clock;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.errors.InterruptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes through its own single-thread executor, so supplier calls, producer creation and sends
 * all run off the caller's thread and in submission order. Configuration is reloaded lazily from
 * publish(), at most once per CONFIG_UPDATE_INTERVAL_MILLIS.
 */
public class KafkaDataservicesPublisher<T> implements IDataservicesPublisher<T> {

  private static final Logger LOGGER = LoggerFactory.getLogger(KafkaDataservicesPublisher.class);
  private static final Flogger EXCEPTION_LOGGER = new Flogger(LOGGER);

  private static final long CONFIG_UPDATE_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(15);
  private static final long SHUTDOWN_TIMEOUT = TimeUnit.MINUTES.toMillis(1);

  private final Properties resolver = new Properties();
  private final Supplier<Boolean> enabledCheckSupplier;
  private final Supplier<String> bootstrapServersSupplier;
  private final Supplier<Properties> producerPropertiesSupplier;
  private final Supplier<String> schemaRegistryUrlSupplier;

  /**
   * Starts at 0, so the first publish always refreshes: any clock.millis() minus 0 is far above 15
   * minutes.
   */
  private volatile long lastUpdateTimestamp;
  private volatile boolean enabled;
  private volatile boolean closed;

  /**
   * These three fields are written by tasks on the executor thread and by shutdown() on the
   * caller's thread.
   */
  private Properties producerProperties;
  private String topic;
  protected Producer<String, T> producer;

  Clock clock;
  ExecutorService executor;

  /**
   * The orgId entry in resolver is one of the values ConfigUtils.resolveInPlace uses when filling
   * placeholders in the supplied properties.
   */
  private KafkaDataservicesPublisher(long orgId, ExecutorService executorService,
      Supplier<Boolean> enabledCheckSupplier,
      Supplier<String> bootstrapServersSupplier,
      Supplier<Properties> producerPropertiesSupplier,
      Supplier<String> schemaRegistryUrlSupplier) {

    // orgId is required, we use it for properties resolving
    resolver.put("orgId", String.valueOf(orgId));

    clock = Clock.systemUTC();
    executor = executorService;

    this.enabledCheckSupplier = enabledCheckSupplier;
    this.bootstrapServersSupplier = bootstrapServersSupplier;
    this.producerPropertiesSupplier = producerPropertiesSupplier;
    this.schemaRegistryUrlSupplier = schemaRegistryUrlSupplier;
  }

  /**
   * Returns instance of {@link Builder} to allow proper construction of {@link
   * KafkaDataservicesPublisher}. Example of the object construction:
   * <pre><code>
   *   publisher = KafkaDataservicesPublisher.<String>newInstance()
   *       .setOrgId(org.getId())
   *       ...
   *       .build();
   * </code></pre>
   *
   * @param <T> type of the message payload
   * @return {@link Builder} instance
   */
  public static <T> Builder<T> newInstance() {
    return new Builder<>();
  }

  /**
   * Publishes {@code event} to the configured topic.
   *
   * @param event message which is going to be published
   */
  @Override
  public void publish(DataservicesMessage<T> event) {

    if (event == null) {
      LOGGER.error("KafkaDataservicesPublisher.publish(): event is null, ignored");
      return;
    }
    // A shut-down executor would reject the task and throw to the caller. Checking first turns
    // that into a logged drop.
    if (executor.isShutdown()) {
      LOGGER.error("KafkaDataservicesPublisher.publish(): executor is shut down, ignored: {}",
          event);
      return;
    }

    // execute in a dedicated single-thread executor
    executor.execute(() -> {

      // 'adhoc' refresh
      refreshProperties();

      // Both enabled and the producer come from refreshProperties() just above, so this check must
      // stay after that call.
      if (!enabled) {
        LOGGER.error("KafkaDataservicesPublisher.publish(): publisher is not enabled, ignored: {}",
            event);
        return;
      }
      // Set by shutdown() before the executor drains, so tasks still queued at that point drop
      // their event instead of sending.
      if (closed) {
        LOGGER.error("KafkaDataservicesPublisher.publish(): publisher shut down, ignored: {}",
            event);
        return;
      }
      if (topic == null) {
        LOGGER.error("KafkaDataservicesPublisher.publish(): topic is not defined, ignored: {}",
            event);
        return;
      }
      if (producer == null) {
        LOGGER.error(
            "KafkaDataservicesPublisher.publish(): producer has not been created, ignored: {}",
            event);
        return;
      }
      // The Future returned by send is not awaited. Only exceptions thrown synchronously by send,
      // e.g. from the serializer, are logged here.
      try {
        ProducerRecord<String, T> record = new ProducerRecord<>(topic,
            event.getPartitionKey(),
            event.getPayload());
        producer.send(record);
      } catch (RuntimeException e) {
        EXCEPTION_LOGGER.exception("", e);
      }
    });
  }

  /*
   * Shuts down the publisher completely
   */
  @Override
  public void shutdown() {

    LOGGER.info("KafkaDataservicesPublisher.shutdown is called");
    // Disable the producer
    closed = true;

    // The executor is drained before the producer is closed, so no task touches a producer that is
    // closing or null.
    shutdownExecutor();

    // shutdown Kafka producer
    shutdownKafkaProducer();

    LOGGER.info("KafkaDataservicesPublisher.shutdown is finished");

  }

  private void shutdownExecutor() {
    if (executor.isShutdown()) {
      LOGGER.info("executor is already shut down");
      return;
    }
    executor.shutdown();
    try {
      executor.awaitTermination(SHUTDOWN_TIMEOUT, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      LOGGER.warn("InterruptedException while executor shutdown", e);
      Thread.currentThread().interrupt();
    }
    // Drops any tasks still queued after the one-minute wait. It has no effect if the executor
    // already terminated.
    executor.shutdownNow();
  }

  /**
   * The fields are cleared only when close returns normally. Clearing producerProperties makes the
   * next applyProducerProperties() build a new producer even if the settings are unchanged, e.g.
   * after disable then re-enable.
   */
  private void shutdownKafkaProducer() {
    if (producer == null) {
      LOGGER.info("Kafka producer is not active, shutdown request ignored");
      return;
    }
    long startTimestamp = clock.millis();
    try {
      // Waits up to SHUTDOWN_TIMEOUT for buffered records to be sent before returning.
      producer.close(SHUTDOWN_TIMEOUT, TimeUnit.MILLISECONDS);
      producer = null;
      producerProperties = null;
    } catch (InterruptException e) {
      LOGGER.warn("InterruptedException while producer shutdown", e);
    }
    LOGGER.info("KafkaProducer shutdown in {} millis", clock.millis() - startTimestamp);
  }

  private void refreshProperties() {

    long currentTimestamp = clock.millis();

    // Example: if the last refresh was at 1,000,000 ms, refreshes are skipped until 1,900,000 ms,
    // which is 15 minutes later.
    if ((currentTimestamp - lastUpdateTimestamp) < CONFIG_UPDATE_INTERVAL_MILLIS) {
      return;
    }

    try {
      // Refresh enable/disable state
      enabled = enabledCheckSupplier.get();
      LOGGER.info("KafkaDataservicesPublisher.enabled={}", enabled);
      // Disabling closes the producer. A later enable recreates it, because producerProperties is
      // then null.
      if (!enabled) {
        shutdownKafkaProducer();
        return;
      }

      // Init/re-init Kafka producer and update settings
      applyProducerProperties();

    } catch (Exception e) {
      LOGGER.error("Failed to update configuration: " + e.getMessage(), e);
    } finally {
      // Set in finally so a throwing supplier is retried only after the next interval, not on
      // every publish.
      lastUpdateTimestamp = currentTimestamp;
    }
  }

  // package visible to enable unit testing
  void applyProducerProperties() {

    // May return null or empty. arePropertiesValid rejects both and leaves the current producer in
    // place.
    Properties properties = producerPropertiesSupplier.get();
    if (!arePropertiesValid(properties)) {
      LOGGER.error("Invalid KafkaDataservicesPublisher settings supplied, ignoring");
      return;
    }

    // bootstrap servers come from a dedicated supplier and are resolved into the properties
    resolver.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServersSupplier.get());
    // Schema registry url can be null or empty. Put it only if defined.
    String schemaRegistryUrl = schemaRegistryUrlSupplier.get();
    // The key is removed when no URL is given, so a URL from an earlier refresh is not resolved
    // into the new properties.
    if (schemaRegistryUrl != null && !schemaRegistryUrl.isEmpty()) {
      resolver.put("schema.registry.url", schemaRegistryUrl);
    } else {
      LOGGER.info("Schema registry is not defined for this producer");
      resolver.remove("schema.registry.url");
    }

    // you can put simple ${} macro placeholders to parameter values
    ConfigUtils.resolveInPlace(properties, resolver);

    // The comparison is done after resolution. A change in the bootstrap servers or the schema
    // registry URL alone is therefore enough to replace the producer.
    if (!properties.equals(producerProperties)) {

      // shutdown existing producer instance (if any)
      shutdownKafkaProducer();

      // create producer with new properties
      producer = createProducer(properties);
      // populate the current properties and topic
      producerProperties = properties;
      // Presence of the key was checked before resolution. Its resolved value becomes the target
      // of every send.
      topic = properties.getProperty("topic.name");

      LOGGER.info("KafkaProducer created with properties={}", properties);
    }
  }

  /**
   * Not private so tests can override it and return a stub producer.
   */
  Producer<String, T> createProducer(Properties properties) {
    return new KafkaProducer<>(properties);
  }

  // package-private visible for tests
  static boolean arePropertiesValid(Properties properties) {
    if (properties == null) {
      LOGGER.error("KafkaDataservicesPublisher settings are null");
      return false;
    }
    if (properties.isEmpty()) {
      LOGGER.error("KafkaDataservicesPublisher settings are empty");
      return false;
    }

    if (properties.get(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG) == null) {
      LOGGER.error("Invalid KafkaDataservicesPublisher settings, required parameter '{}' is "
              + "missing",
          ProducerConfig.BOOTSTRAP_SERVERS_CONFIG);
      return false;
    }
    if (properties.get("topic.name") == null) {
      LOGGER.error("Invalid KafkaDataservicesPublisher settings, required parameter '{}' is "
              + "missing",
          "topic.name");
      return false;
    }

    return true;
  }

  /**
   * An {@link KafkaDataservicesPublisher} builder class.
   *
   * @param <T> the data type of the message payload
   */
  public static class Builder<T> {

    private Long orgId;
    private ThreadFactory publishThreadFactory;
    private Supplier<Boolean> enabledCheckSupplier;
    private Supplier<String> bootstrapServersSupplier;
    private Supplier<Properties> producerPropertiesSupplier;
    private Supplier<String> schemaRegistryUrlSupplier;

    Builder() {
    }

    /**
     * Sets the org id for dataservices
     *
     * @param orgId the organization id
     * @return the Builder for {@link KafkaDataservicesPublisher}
     */
    public Builder<T> setOrgId(Long orgId) {
      this.orgId = orgId;
      return this;
    }

    /**
     * Provides custom thread factory for internal executor. The new {@link KafkaDataservicesPublisher} instance
     * should <b>not</b> share the thread factory instances between each other.
     *
     * @param publishThreadFactory the thread factory
     * @return the Builder for {@link KafkaDataservicesPublisher}
     */
    public Builder<T> setPublishThreadFactory(ThreadFactory publishThreadFactory) {
      this.publishThreadFactory = publishThreadFactory;
      return this;
    }

    /**
     * Sets the method to determine if the specific Dataservices feature is enabled.
     *
     * @param enabledCheckSupplier the method to determine if the specific Dataservices feature is
     *                             enabled
     * @return the Builder for {@link KafkaDataservicesPublisher}
     */
    public Builder<T> setEnabledCheckSupplier(Supplier<Boolean> enabledCheckSupplier) {
      this.enabledCheckSupplier = enabledCheckSupplier;
      return this;
    }

    /**
     * Sets the bootstrapServersSupplier value for the Kafka producer.
     *
     * @param bootstrapServersSupplier the bootstrapServersSupplier value for the publisher, must
     *                                 not be null
     * @return the Builder for {@link KafkaDataservicesPublisher}
     */
    public Builder<T> setBootstrapServersSupplier(Supplier<String> bootstrapServersSupplier) {
      this.bootstrapServersSupplier = bootstrapServersSupplier;
      return this;
    }

    /**
     * Sets the method to supply producer properties (if they are not valid, the Kafka producer
     * won't be created).
     *
     * @param producerCreatePropertiesSupplier the object which supplies the properties
     * @return the Builder for {@link KafkaDataservicesPublisher}, will not be null
     */
    public Builder<T> setProducerPropertiesSupplier(
        Supplier<Properties> producerCreatePropertiesSupplier) {
      this.producerPropertiesSupplier = producerCreatePropertiesSupplier;
      return this;
    }

    /**
     * Sets the method to get the URL of Confluent schema registry.
     *
     * @param schemaRegistryUrlSupplier the URL of the schema registry
     * @return the Builder for {@link KafkaDataservicesPublisher}, will not be null
     */
    public Builder<T> setSchemaRegistryUrlSupplier(
        Supplier<String> schemaRegistryUrlSupplier) {
      this.schemaRegistryUrlSupplier = schemaRegistryUrlSupplier;
      return this;
    }

    /**
     * Returns the {@link KafkaDataservicesPublisher} built from parameters of this {@link Builder}.
     *
     * @return the {@link KafkaDataservicesPublisher} instance
     */
    public KafkaDataservicesPublisher<T> build() {
      // One thread per publisher keeps sends ordered and confines producer use to that thread.
      ExecutorService publishExecutor = publishThreadFactory == null
          ? Executors.newSingleThreadExecutor()
          : Executors.newSingleThreadExecutor(publishThreadFactory);

      // Missing required settings fail here with a NullPointerException. An absent schema registry
      // supplier becomes one that returns null, meaning no registry.
      return new KafkaDataservicesPublisher<>(
          Objects.requireNonNull(orgId),
          publishExecutor,
          Objects.requireNonNull(enabledCheckSupplier),
          Objects.requireNonNull(bootstrapServersSupplier),
          Objects.requireNonNull(producerPropertiesSupplier),
          schemaRegistryUrlSupplier == null ? () -> null : schemaRegistryUrlSupplier
      );
    }
  }
}
