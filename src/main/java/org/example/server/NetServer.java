/*
 * Opens outbound TCP connections on a shared event loop group, placing the byte handler from
 * ByteFactory ahead of the caller's handler.
 */
package org.example.server;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import org.example.protocol.bytes.factory.ByteFactory;

public class NetServer {
    private final NioEventLoopGroup group;

    public NetServer(NioEventLoopGroup group) {
        this.group = group;
    }

    /**
     * The listener receives the connect future, so success or failure is reported through it
     * rather than by an exception from this method.
     */
    public void connect(String address, int port, ChannelHandler handler, ChannelFutureListener listener) {
        new Bootstrap().group(group).channel(NioSocketChannel.class)
                       .handler(new ChannelInitializer<SocketChannel>() {
            @Override protected void initChannel(SocketChannel ch) throws Exception {
                ch.pipeline().addLast(ByteFactory.getHandler()).addLast(handler);
            }
        }).connect(address, port).addListener(listener);
    }
}
