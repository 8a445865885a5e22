/*
 * Server side of the tunnel for one client connection. A REGISTER message opens a public listener
 * on the requested port. Each user who connects there is held unread and announced to the client
 * with a channel id and the target address, then resumed or closed according to the client's
 * CONNECTED_RESULT reply. After that, DATA from the client is written to the matching user
 * connection and DISCONNECTED closes it, both found through the channelId metadata. Losing the
 * client connection closes the listener and every user connection still mapped.
 */
package org.example.handler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.example.proto.NatProtocol;
import org.example.protocol.bytes.factory.ByteFactory;
import org.example.protocol.protobuf.factory.NatProtocolFactory;

public class NatServerHandler extends ChannelInboundHandlerAdapter {

    private final String targetAddress;
    private final int targetPort;

    private Channel publicChannel;

    /**
     * User connections keyed by Netty's long channel id; entries are added on accept and removed
     * through the callback given to ProxyChannelHandler.
     */
    private Map<String,Channel> maps = new ConcurrentHashMap<>();

    public NatServerHandler(String targetAddress, int targetPort) {
        this.targetAddress = targetAddress;
        this.targetPort = targetPort;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        if(null != publicChannel){
            publicChannel.close();
        }
        maps.values().forEach(Channel::close);
        super.channelInactive(ctx);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        NatProtocol.NatMessage natMessage = (NatProtocol.NatMessage) msg;
        NatProtocol.Type type = natMessage.getType();
        Map<String, String> metaDataMap = natMessage.getMetaDataMap();
        // Looked up once before dispatch; REGISTER and KEEPALIVE ignore it, and every other type
        // is dropped when no live user connection matches.
        Channel channel = maps.get(metaDataMap.getOrDefault("channelId", ""));
        if (type == NatProtocol.Type.REGISTER) {
            registry(metaDataMap.get("port"), ctx);
        } else if (type == NatProtocol.Type.KEEPALIVE) {
            // heartbeat, nothing to do
        } else if (null == channel) {
            // the user connection is already closed
        } else if (type == NatProtocol.Type.CONNECTED_RESULT) {
            if (Boolean.parseBoolean(metaDataMap.get("flag"))) {
                // Accepted user channels start with auto-read off, so their bytes are read only
                // once the client reports it reached the target.
                channel.config().setAutoRead(true);
            } else {
                channel.close();
            }
        } else if (type == NatProtocol.Type.DISCONNECTED) {
            channel.close();
        } else if (type == NatProtocol.Type.DATA) {
            channel.writeAndFlush(natMessage.getData().toByteArray());
        }
    }

    private void registry(String port, ChannelHandlerContext ctx) {
        // The public listener shares the client connection's event loop.
        new ServerBootstrap().group(ctx.channel().eventLoop()).channel(NioServerSocketChannel.class)
                             .childOption(ChannelOption.AUTO_READ,false)
                             .childHandler(new ChannelInitializer<SocketChannel>() {
            @Override protected void initChannel(SocketChannel ch) throws Exception {
                String channelId = ch.id().asLongText();
                // Stored before the connected message goes out, so the client's reply can already
                // find the channel.
                maps.put(channelId, ch);
                ch.pipeline().addLast(ByteFactory.getHandler())
                  .addLast(new ProxyChannelHandler(ctx, channelId, x -> maps.remove(channelId)));
                ctx.writeAndFlush(NatProtocolFactory.buildConnectedMessage(channelId, targetAddress, targetPort));
            }
        }).bind(Integer.parseInt(port)).addListener((ChannelFutureListener) future -> {
            if (future.isSuccess()) {
                publicChannel = future.channel();
            }
            System.err.println("注册端口:" + port + "," + future.isSuccess());
            ctx.writeAndFlush(NatProtocolFactory.buildRegistryResult(future.isSuccess(), port));
        });
    }
}
