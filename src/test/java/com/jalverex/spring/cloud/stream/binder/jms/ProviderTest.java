/*
 * Starts the binder on the TIBCOEMS, IBMMQ and ORACLEAQ connector ids and checks what each one
 * builds. For TIBCOEMS it checks a working bridge over the embedded broker and the client ids of
 * its connections. For IBMMQ and ORACLEAQ it reads the settings back from the connection factory
 * and expects health RECONNECTING, since those connections do not come up here. A last case checks
 * that ORACLEAQ consumes a topic through a durable subscription.
 */
package com.jalverex.spring.cloud.stream.binder.jms;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.ibm.mq.jakarta.jms.MQConnectionFactory;

import jakarta.jms.TextMessage;

import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.jakarta.jms.AQjmsConnectionFactory;

import org.apache.activemq.artemis.jms.client.ActiveMQDestination;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

class ProviderTest extends BinderTestSupport {

    @Test
    void tibcoEmsSharesTheConnectionWhenAClientIdIsSet() throws Exception {
        // Runs once with the client id binder-1 and once with an empty one; each pass closes its
        // context at the end, so the next pass sees only its own connections.
        for (String clientId : new String[] {"binder-1", ""}) {
            ConfigurableApplicationContext context = startRecord(with(WITHOUT_JNDI, "solace.connector-id=TIBCOEMS",
                    "jms-binder.tibcoems.server-url=" + URL, "jms-binder.tibcoems.client-id=" + clientId));
            JMS.convertAndSend("in", "via " + clientId);
            assertThat(((TextMessage) receive("out")).getText()).isEqualTo("via " + clientId);
            // The TibjmsConnectionFactory used here extends the Artemis ActiveMQConnectionFactory,
            // so health names ActiveMQ as the provider.
            assertThat(connectionHealth(context).getDetails()).containsEntry("provider", "ActiveMQ");

            // The broker may still list the test's own closed connections for a moment.
            await().untilAsserted(() -> {
                List<String> clientIds = BROKER.getActiveMQServer().getRemotingService().getConnections().stream()
                        .map(connection -> String.valueOf(connection.getClientID())).toList();
                // With an empty id String.valueOf renders the missing client id as "null", and
                // exactly two connections must be listed; with an id set, the only connection
                // listed must carry that id.
                if (clientId.isEmpty()) {
                    assertThat(clientIds).hasSize(2).contains("null");
                } else {
                    assertThat(clientIds).containsExactly(clientId);
                }
            });
            context.close();
        }
    }

    @Test
    void ibmMqStartsOnItsConnectionFactoryAndReportsReconnecting() {
        ConfigurableApplicationContext context = startRecord(with(WITHOUT_JNDI, "solace.connector-id=IBMMQ",
                "jms-binder.ibmmq.host=localhost", "jms-binder.ibmmq.port=1", "jms-binder.ibmmq.queue-manager=QM1",
                "jms-binder.ibmmq.channel=DEV.APP.SVRCONN"));
        // The cast itself checks that IBMMQ builds an MQConnectionFactory; the asserts then read
        // back each configured setting.
        MQConnectionFactory connectionFactory = (MQConnectionFactory) binderConnectionFactory(context);
        assertThat(connectionFactory.getHostName()).isEqualTo("localhost");
        assertThat(connectionFactory.getPort()).isEqualTo(1);
        assertThat(connectionFactory.getQueueManager()).isEqualTo("QM1");
        assertThat(connectionFactory.getChannel()).isEqualTo("DEV.APP.SVRCONN");
        // Health is read right after start without waiting, so RECONNECTING must already be
        // reported.
        assertThat(connectionHealth(context).getStatus().getCode()).isEqualTo("RECONNECTING");
    }

    @Test
    void oracleAqStartsOnItsConnectionFactoryAndReportsReconnecting() {
        String jdbcUrl = "jdbc:oracle:thin:@//localhost:1/FREEPDB1";
        ConfigurableApplicationContext context = startRecord(with(WITHOUT_JNDI, "solace.connector-id=ORACLEAQ",
                "jms-binder.oracleaq.jdbc-url=" + jdbcUrl));
        // The cast checks the factory type, and the JDBC URL must be passed through unchanged.
        assertThat(((AQjmsConnectionFactory) binderConnectionFactory(context)).getJdbcURL()).isEqualTo(jdbcUrl);
        assertThat(connectionHealth(context).getStatus().getCode()).isEqualTo("RECONNECTING");
    }

    @Test
    void oracleAqConsumesATopicThroughAPlainDurableSubscriber() throws Exception {
        // A plain durable subscription needs the connection's client id; the function keeps failing, so
        // nothing is published on a producer connection, which would take its own id.
        FAILURES.set(Integer.MAX_VALUE);
        // The connection factory comes from the JNDI context property, whose URL sets clientID=aq,
        // and the input is a TOPIC with the durable subscription name aq-reader.
        ConfigurableApplicationContext context = startRecord("solace.connector-id=ORACLEAQ",
                "jms-binder.jndi.context.connectionFactory.ConnectionFactory=" + URL + "?clientID=aq",
                "spring.cloud.stream.bindings.record-in-0.destination=news.aq",
                "spring.cloud.stream.jms.bindings.record-in-0.consumer.destination-type=TOPIC",
                "spring.cloud.stream.jms.bindings.record-in-0.consumer.durable-subscription-name=aq-reader");
        // Artemis names a durable subscription queue clientId.subscriptionName, so the queue
        // aq.aq-reader showing up proves the subscription exists before anything is published.
        await().until(() -> BROKER.getActiveMQServer().locateQueue("aq.aq-reader") != null);
        JMS.send(ActiveMQDestination.createTopic("news.aq"), session -> session.createTextMessage("for aq"));
        // The payload is taken from BATCHES within ten seconds and must be a list holding only
        // this one text.
        assertThat(BATCHES.poll(10, TimeUnit.SECONDS).getPayload()).containsExactly("for aq");
        // For this provider the health check also opens a session.
        assertThat(connectionHealth(context).getStatus().getCode()).isEqualTo("UP");
    }
}
