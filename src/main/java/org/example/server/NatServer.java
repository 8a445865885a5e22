/*
 * Accepts tunnel clients on a given port and gives each connection the codec from
 * NatProtocolFactory followed by its own NatServerHandler, which carries the target address and
 * port it hands out.
 */
package org.example.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.example.handler.NatServerHandler;
import org.example.protocol.protobuf.factory.NatProtocolFactory;

public class NatServer {

    private final ServerBootstrap serverBootstrap = new ServerBootstrap();

    public NatServer(NioEventLoopGroup group, String targetAddress, int targetPort) {
        serverBootstrap.group(group).channel(NioServerSocketChannel.class)
                       .childHandler(new ChannelInitializer<SocketChannel>() {
            @Override protected void initChannel(SocketChannel ch) throws Exception {
                // A new handler per connection keeps each client's listener and user map apart
                // from other clients.
                ch.pipeline().addLast(NatProtocolFactory.getHandler())
                  .addLast(new NatServerHandler(targetAddress, targetPort));
            }
        });
    }

    public void start(int port) {
        try {
            serverBootstrap.bind(port).sync();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) {
        // Arguments are the listen port, then the target address, then the target port.
        new NatServer(new NioEventLoopGroup(), args[1], Integer.parseInt(args[2])).start(Integer.parseInt(args[0]));
    }
}
