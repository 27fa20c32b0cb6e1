package com.syratec.dataservices.publisher;

/**
 * A publisher of {@link DataservicesMessage} events, built by the caller and handed events to send.
 *
 * @param <T> type of the message payload
 */
public interface IDataservicesPublisher<T> {

  /**
   * Publishes {@code event}, off the caller's thread.
   *
   * @param event message which is going to be published
   */
  void publish(DataservicesMessage<T> event);

  /**
   * Shuts down the publisher completely.
   */
  void shutdown();
}
