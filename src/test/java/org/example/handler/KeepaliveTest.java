/*
 * Feeds a KEEPALIVE message to the client and server handlers in embedded channels and checks that
 * neither answers, throws or closes.
 */
package org.example.handler;

import io.netty.channel.embedded.EmbeddedChannel;

import org.example.proto.NatProtocol;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KeepaliveTest {

    private static final NatProtocol.NatMessage KEEPALIVE =
            NatProtocol.NatMessage.newBuilder().setType(NatProtocol.Type.KEEPALIVE).build();

    @Test
    void keepaliveIsIgnoredOnBothSides() {
        EmbeddedChannel client = new EmbeddedChannel(new NatClientHandler(null));
        // The client handler sends REGISTER when its channel becomes active; reading it here
        // leaves the outbound queue empty, so the later null check sees only replies to the
        // keepalive.
        assertEquals(NatProtocol.Type.REGISTER, ((NatProtocol.NatMessage) client.readOutbound()).getType());
        EmbeddedChannel server = new EmbeddedChannel(new NatServerHandler("127.0.0.1", 22));
        for (EmbeddedChannel channel : new EmbeddedChannel[]{client, server}) {
            channel.writeInbound(KEEPALIVE);
            channel.checkException();
            assertNull(channel.readOutbound());
            assertTrue(channel.isOpen());
            channel.finishAndReleaseAll();
        }
    }
}
