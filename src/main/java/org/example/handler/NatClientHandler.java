package org.example.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.example.proto.NatProtocol;
import org.example.protocol.protobuf.factory.NatProtocolFactory;
import org.example.server.NetServer;

public class NatClientHandler extends ChannelInboundHandlerAdapter {

    private NetServer netServer;
    private AtomicInteger port = new AtomicInteger(30000);

    private AtomicBoolean registered = new AtomicBoolean(false);

    private Map<String,ProxyChannelHandler> maps = new ConcurrentHashMap<>();

    public NatClientHandler(NetServer netServer) {
        this.netServer = netServer;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        int port = this.port.incrementAndGet();
        System.err.println("注册端口:" + port);
        ctx.writeAndFlush(NatProtocolFactory.buildRegistryMessage(port));
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        maps.values().forEach(ProxyChannelHandler::disConnect);
        super.channelInactive(ctx);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        NatProtocol.NatMessage natMessage = (NatProtocol.NatMessage) msg;
        NatProtocol.Type type = natMessage.getType();
        if (type == NatProtocol.Type.REGISTER_RESULT) {
            registry(natMessage,ctx);
        } else if (type == NatProtocol.Type.CONNECTED) {
            connect(natMessage,ctx);
        } else if (type == NatProtocol.Type.DISCONNECTED) {
            disConnect(natMessage,ctx);
        } else if (type == NatProtocol.Type.DATA) {
            sendData(natMessage,ctx);
        } else if (type == NatProtocol.Type.KEEPALIVE) {
            // heartbeat, nothing to do
        }else {
            System.err.println("未知类型");
        }
    }

    private void sendData(NatProtocol.NatMessage natMessage, ChannelHandlerContext ctx) {
        Map<String, String> metaDataMap = natMessage.getMetaDataMap();
        String channelId = metaDataMap.get("channelId");
        ProxyChannelHandler proxyChannelHandler = maps.get(channelId);
        if(null == proxyChannelHandler){
            return;
        }
        proxyChannelHandler.sendData(natMessage.getData().toByteArray());
    }

    private void disConnect(NatProtocol.NatMessage natMessage, ChannelHandlerContext ctx) {
        Map<String, String> metaDataMap = natMessage.getMetaDataMap();
        String channelId = metaDataMap.get("channelId");
        ProxyChannelHandler proxyChannelHandler = maps.get(channelId);
        if(null == proxyChannelHandler){
            return;
        }
        proxyChannelHandler.disConnect();
    }

    private void connect(NatProtocol.NatMessage natMessage, ChannelHandlerContext ctx) {
        Map<String, String> metaDataMap = natMessage.getMetaDataMap();
        String address = metaDataMap.get("address");
        String port = metaDataMap.get("port");
        String channelId = metaDataMap.get("channelId");
        ProxyChannelHandler proxyChannelHandler = new ProxyChannelHandler(ctx,channelId, x-> maps.remove(channelId));
        netServer.connect(
                address,
                Integer.parseInt(port),
                proxyChannelHandler
                ,channelFuture -> {
                    if(channelFuture.isSuccess()){
                        ctx.writeAndFlush(NatProtocolFactory.buildConnectResultMessage(channelId,true));
                        maps.put(channelId,proxyChannelHandler);
                    }else{
                        ctx.writeAndFlush(NatProtocolFactory.buildConnectResultMessage(channelId,false));
                    }
                });
    }

    private void registry(NatProtocol.NatMessage natMessage,ChannelHandlerContext ctx) {
        Map<String, String> metaDataMap = natMessage.getMetaDataMap();
        String flag = metaDataMap.get("flag");
        String port = metaDataMap.get("port");
        if(Boolean.parseBoolean(flag)){
            if(this.registered.get()){
                System.err.println("代理端口已经注册成功");
            }
            if(this.registered.compareAndSet(false,true)){
                System.err.println("代理端口建立成功，port:" + port);
            }else{
                System.err.println("代理端口建立已经成功，应该销毁port:" + port);
            }
        }else{
            if(!this.registered.get()){
                //再来注册
                ctx.writeAndFlush(NatProtocolFactory.buildRegistryMessage(this.port.incrementAndGet()));
            }

        }


    }
}
