/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.exception.KDBizException;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * The message centre: sent messages get ids from a sequence and are kept in memory
 * ({@link #getSentMessages}). A message without receivers is refused.
 */
public class MessageCenterServiceHelper {

    private static final AtomicLong IDS = new AtomicLong(100000L);

    private static final List<MessageInfo> SENT = new ArrayList<>();

    private MessageCenterServiceHelper() {
    }

    /** Sends the message; its id. */
    public static Long sendMessage(MessageInfo info) {
        if (info.getUserIds() == null || info.getUserIds().isEmpty()) {
            throw new KDBizException("消息没有接收人。");
        }
        info.setId(IDS.incrementAndGet());
        synchronized (SENT) {
            SENT.add(info);
        }
        return info.getId();
    }

    /**
     * Sends the messages; the answer holds "success" (all sent) and "data" with "successMsgIds"
     * (ids of the sent ones) and "failMsgs" (the reasons of the others).
     */
    public static Map<String, Object> batchSendMessages(List<MessageInfo> infos) {
        List<Long> ids = new ArrayList<>();
        List<String> fails = new ArrayList<>();
        for (MessageInfo info : infos) {
            try {
                ids.add(sendMessage(info));
            } catch (KDBizException e) {
                fails.add(e.getMessage());
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("successMsgIds", ids);
        data.put("failMsgs", fails);
        Map<String, Object> result = new HashMap<>();
        result.put("success", fails.isEmpty());
        result.put("data", data);
        return result;
    }

    /** The messages sent so far, oldest first. */
    public static List<MessageInfo> getSentMessages() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }

    /** Forgets the sent messages (for tests and the runner). */
    public static void clear() {
        synchronized (SENT) {
            SENT.clear();
        }
    }
}
