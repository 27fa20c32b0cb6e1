/*
 * STAND-IN for Google Cloud Pub/Sub, which can't be reached here. A gRPC server on port 443 with
 * TLS, serving the Publisher service's Publish call only: each message gets a new id, is kept under
 * its topic and printed as one line. The unchanged client reaches it through settings (see README):
 * a hosts file that maps pubsub.googleapis.com to this machine, a trust store holding this
 * server's self-signed certificate, and a service account credentials file with a local key.
 */
package pubsub;

import com.google.pubsub.v1.PublishRequest;
import com.google.pubsub.v1.PublishResponse;
import com.google.pubsub.v1.PublisherGrpc;
import com.google.pubsub.v1.PubsubMessage;
import io.grpc.Grpc;
import io.grpc.Server;
import io.grpc.TlsServerCredentials;
import io.grpc.stub.StreamObserver;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;

public class PubSubStandIn extends PublisherGrpc.PublisherImplBase {

  public static final String PROJECT_ID = "dataservices-local";
  private static final String ALIAS = "pubsub";

  private long lastMessageId;
  private final Map<String, List<PubsubMessage>> messagesByTopic = new ConcurrentHashMap<>();
  private Server server;

  /**
   * Starts the stand-in on port 443. Its key and certificate are in the PKCS12 file that the
   * javax.net.ssl.trustStore property names, and are generated there, with the credentials file
   * that GOOGLE_APPLICATION_CREDENTIALS names, when missing.
   */
  public static PubSubStandIn start() throws Exception {
    Path keyStoreFile = Path.of(System.getProperty("javax.net.ssl.trustStore"));
    String password = System.getProperty("javax.net.ssl.trustStorePassword");
    if (!Files.exists(keyStoreFile)) {
      Files.createDirectories(keyStoreFile.getParent());
      Process keytool = new ProcessBuilder(
          Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
          "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-validity", "3650",
          "-dname", "CN=pubsub.googleapis.com", "-ext", "san=dns:pubsub.googleapis.com",
          "-storetype", "PKCS12", "-keystore", keyStoreFile.toString(), "-storepass", password)
          .inheritIO().start();
      if (keytool.waitFor() != 0) {
        throw new IllegalStateException("keytool failed to create " + keyStoreFile);
      }
    }
    KeyStore keyStore = KeyStore.getInstance(keyStoreFile.toFile(), password.toCharArray());
    writeCredentials(keyStore, password);

    KeyManagerFactory keyManagers =
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, password.toCharArray());
    PubSubStandIn standIn = new PubSubStandIn();
    standIn.server = Grpc.newServerBuilderForPort(443,
            TlsServerCredentials.newBuilder().keyManager(keyManagers.getKeyManagers()).build())
        .addService(standIn)
        .build()
        .start();
    System.out.println("Pub/Sub stand-in listening on port 443");
    return standIn;
  }

  /**
   * A service account file whose key is the stand-in's own: the client signs its tokens with it.
   */
  private static void writeCredentials(KeyStore keyStore, String password) throws Exception {
    Path credentials = Path.of(System.getenv("GOOGLE_APPLICATION_CREDENTIALS"));
    if (Files.exists(credentials)) {
      return;
    }
    String pem = "-----BEGIN PRIVATE KEY-----\n"
        + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(
            keyStore.getKey(ALIAS, password.toCharArray()).getEncoded())
        + "\n-----END PRIVATE KEY-----\n";
    Files.writeString(credentials, "{\n"
        + "  \"type\": \"service_account\",\n"
        + "  \"project_id\": \"" + PROJECT_ID + "\",\n"
        + "  \"private_key_id\": \"" + ALIAS + "\",\n"
        + "  \"private_key\": \"" + pem.replace("\n", "\\n") + "\",\n"
        + "  \"client_email\": \"publisher@" + PROJECT_ID + ".iam.gserviceaccount.com\",\n"
        + "  \"client_id\": \"1\",\n"
        + "  \"token_uri\": \"https://oauth2.googleapis.com/token\"\n"
        + "}\n");
  }

  /**
   * Returns the messages that arrived under {@code topic}, in their order.
   */
  public List<PubsubMessage> messages(String topic) {
    return messagesByTopic.getOrDefault(topic, List.of());
  }

  public void stop() {
    server.shutdownNow();
  }

  @Override
  public synchronized void publish(PublishRequest request,
      StreamObserver<PublishResponse> responseObserver) {
    PublishResponse.Builder response = PublishResponse.newBuilder();
    for (PubsubMessage message : request.getMessagesList()) {
      String messageId = String.valueOf(++lastMessageId);
      messagesByTopic.computeIfAbsent(request.getTopic(), topic -> new CopyOnWriteArrayList<>())
          .add(message.toBuilder().setMessageId(messageId).build());
      System.out.println("topic=" + request.getTopic() + " id=" + messageId
          + " data=" + message.getData().toStringUtf8()
          + " attributes=" + message.getAttributesMap());
      response.addMessageIds(messageId);
    }
    responseObserver.onNext(response.build());
    responseObserver.onCompleted();
  }

  public static void main(String[] args) throws Exception {
    start().server.awaitTermination();
  }
}
