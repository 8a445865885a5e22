package org.example.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.function.Consumer;

import org.example.protocol.protobuf.factory.NatProtocolFactory;

public class ProxyChannelHandler extends ChannelInboundHandlerAdapter {
   private final ChannelHandlerContext proxy;
   private final String channelId;
   private final Consumer<String> callback;
    private ChannelHandlerContext ctx;

    public ProxyChannelHandler(ChannelHandlerContext proxy, String channelId, Consumer<String> callback) {
        this.proxy = proxy;
        this.channelId = channelId;
        this.callback = callback;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        this.ctx = ctx;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        proxy.writeAndFlush(NatProtocolFactory.buildDisConnected(channelId));
        callback.accept(channelId);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        byte[] bytes = (byte[])msg;
        proxy.writeAndFlush(NatProtocolFactory.buildDataMessage(channelId,bytes));
    }

    public void disConnect() {
        if(null == ctx){
            return;
        }

        ctx.close();
    }

    public void sendData(byte[] byteArray) {
        ctx.writeAndFlush(byteArray);
    }
}
