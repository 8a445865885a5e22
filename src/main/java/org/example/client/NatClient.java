package org.example.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import org.example.handler.NatClientHandler;
import org.example.protocol.protobuf.factory.NatProtocolFactory;
import org.example.server.NetServer;
import org.example.server.SshdServer;

public class NatClient {
    private final Bootstrap bootstrap = new Bootstrap();
    private final NetServer netServer;

    public NatClient(NioEventLoopGroup group) {
        netServer = new NetServer(group);
        bootstrap.group(group).channel(NioSocketChannel.class)
                 .option(ChannelOption.SO_KEEPALIVE,true)
                 .handler(new ChannelInitializer<SocketChannel>() {
            @Override protected void initChannel(SocketChannel ch) throws Exception {
                ch.pipeline().addLast(NatProtocolFactory.getHandler())
                  .addLast(new IdleStateHandler(60,30,0))
                  .addLast(new NatClientHandler(netServer));
            }
        });
    }

    public void connect(String address, int port) {
        try {
            bootstrap.connect(address,port).sync();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) {
        new SshdServer().start(Integer.parseInt(args[2]));
        new NatClient(new NioEventLoopGroup()).connect(args[0], Integer.parseInt(args[1]));
    }

}
