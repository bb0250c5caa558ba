/*
 * A request event for a message-queue delivery, holding the topic, the payload and the message
 * headers as a single string. Lombok generates accessors, equals, hashCode and toString for these
 * three fields.
 */
package com.renmetec.iast.common.model.dto.manager;

import com.renmetec.iast.common.model.enums.ScanRequestType;

import java.io.Serializable;

import lombok.Data;

@Data
public class NewQueueRequestInfoEvent extends NewRequestInfoEvent implements Serializable {
    private String topic;
    private String payload;
    private String messageHeaders;

    public NewQueueRequestInfoEvent() {
        // Written as "MESSAGE_QUEUE" and read back as this class.
        setScanRequestType(ScanRequestType.MESSAGE_QUEUE);
    }
}
