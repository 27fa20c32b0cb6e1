package com.syratec.dataservices.publisher;

import java.util.Map;

/**
 * An event handed to {@link IDataservicesPublisher#publish(DataservicesMessage)}.
 *
 * @param <T> type of the message payload
 */
public class DataservicesMessage<T> {

  private final String partitionKey;
  private final T payload;
  private final Map<String, String> attributes;

  /**
   * @param partitionKey the Kafka record key
   * @param payload      the message payload
   * @param attributes   the Pub/Sub message attributes, may be null
   */
  public DataservicesMessage(String partitionKey, T payload, Map<String, String> attributes) {
    this.partitionKey = partitionKey;
    this.payload = payload;
    this.attributes = attributes;
  }

  public String getPartitionKey() {
    return partitionKey;
  }

  public T getPayload() {
    return payload;
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }

  @Override
  public String toString() {
    return "DataservicesMessage{partitionKey=" + partitionKey + ", payload=" + payload
        + ", attributes=" + attributes + "}";
  }
}
