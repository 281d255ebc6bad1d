/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.tx.TX;
import kd.bos.standin.MetadataFiles;

/**
 * The message queues, in process: a publisher hands each message straight to the queue's consumer
 * on the calling thread. The consumer class is bound in the queue's metadata file
 * ({@code metadata/<queue>.json}: {"kind": "queue", "consumer": class name}) or by
 * {@link #subscribe}. Every message sent is kept in the queue's log with whether it was acked.
 */
public final class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    private final Map<String, MessageConsumer> consumers = new ConcurrentHashMap<>();
    private final Map<String, List<Delivery>> deliveries = new ConcurrentHashMap<>();

    private MQFactory() {
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    /** A publisher to the queue of the region (the region only names where the queue lives). */
    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new Publisher(queue);
    }

    /** Binds a consumer to a queue (instead of its metadata file). */
    public void subscribe(String queue, MessageConsumer consumer) {
        consumers.put(queue, consumer);
    }

    /** The messages sent to the queue, in order. */
    public List<Delivery> getDeliveries(String queue) {
        return Collections.unmodifiableList(new ArrayList<>(deliveries.getOrDefault(queue, Collections.emptyList())));
    }

    private MessageConsumer consumer(String queue) {
        MessageConsumer c = consumers.get(queue);
        if (c != null) {
            return c;
        }
        JSONObject meta = MetadataFiles.get(queue);
        String className = meta == null ? null : meta.getString("consumer");
        if (className == null) {
            return null;
        }
        try {
            c = (MessageConsumer) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create consumer " + className + " of queue " + queue, e);
        }
        consumers.put(queue, c);
        return c;
    }

    /** Delivers a message to the queue's consumer; without a consumer it stays unacked in the log. */
    void deliver(String queue, Object body) {
        Delivery d = new Delivery(queue, UUID.randomUUID().toString(), body);
        deliveries.computeIfAbsent(queue, k -> new CopyOnWriteArrayList<>()).add(d);
        MessageConsumer c = consumer(queue);
        if (c != null) {
            c.onMessage(body, d.messageId, false, id -> {
                if (d.messageId.equals(id)) {
                    d.acked = true;
                }
            });
        }
    }

    /** A message sent to a queue. */
    public static final class Delivery {
        private final String queue;
        private final String messageId;
        private final Object body;
        private volatile boolean acked;

        Delivery(String queue, String messageId, Object body) {
            this.queue = queue;
            this.messageId = messageId;
            this.body = body;
        }

        public String getQueue() {
            return queue;
        }

        public String getMessageId() {
            return messageId;
        }

        public Object getBody() {
            return body;
        }

        public boolean isAcked() {
            return acked;
        }
    }

    private final class Publisher implements MessagePublisher {
        private final String queue;
        private boolean closed;

        Publisher(String queue) {
            this.queue = queue;
        }

        private void checkOpen() {
            if (closed) {
                throw new IllegalStateException("Publisher of " + queue + " is closed");
            }
        }

        @Override
        public void publish(Object message) {
            checkOpen();
            deliver(queue, message);
        }

        @Override
        public void publishInDbTranscation(Object message) {
            checkOpen();
            TX.addCommitListener(rollbacked -> {
                if (!rollbacked) {
                    deliver(queue, message);
                }
            });
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
