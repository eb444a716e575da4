package com.sellalia.common.basenew;

import net.ixvatra.MessagePacket;

/** Receives the routed connection packets of the quote and other non-trade lines. */
public interface MessageListener {
    void onMessage(MessagePacket packet);
}
