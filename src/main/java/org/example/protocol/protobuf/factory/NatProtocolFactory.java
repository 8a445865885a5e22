package org.example.protocol.protobuf.factory;

import com.google.protobuf.ByteString;

import io.netty.channel.ChannelHandler;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;

import org.example.proto.NatProtocol;

public class NatProtocolFactory {

    private static final String CHANNEL_ID = "channelId";

    public static ChannelHandler[] getHandler(){
        return new ChannelHandler[]{
                new ProtobufVarint32FrameDecoder(), new ProtobufDecoder(NatProtocol.NatMessage.getDefaultInstance()),
                new ProtobufVarint32LengthFieldPrepender(), new ProtobufEncoder()
        };
    }

    public static NatProtocol.NatMessage buildConnectedMessage(String channelId,String address,int port){
        NatProtocol.NatMessage.Builder builder = NatProtocol.NatMessage.newBuilder();
        builder.setId(0);
        builder.setType(NatProtocol.Type.CONNECTED);
        builder.putMetaData(CHANNEL_ID,channelId);
        builder.putMetaData("address",address);
        builder.putMetaData("port",String.valueOf(port));
        return builder.build();
    }

    public static NatProtocol.NatMessage buildDataMessage(String channelId,byte[] data){
        NatProtocol.NatMessage.Builder builder = NatProtocol.NatMessage.newBuilder();
        builder.setId(0);
        builder.setType(NatProtocol.Type.DATA);
        builder.putMetaData(CHANNEL_ID,channelId);
        builder.setData(ByteString.copyFrom(data));
        return builder.build();
    }

    public static NatProtocol.NatMessage buildDisConnected(String channelId) {
        NatProtocol.NatMessage.Builder builder = NatProtocol.NatMessage.newBuilder();
        builder.setId(0);
        builder.setType(NatProtocol.Type.DISCONNECTED);
        builder.putMetaData(CHANNEL_ID,channelId);
        return builder.build();
    }

    public static NatProtocol.NatMessage buildRegistryResult(boolean flag,String port){
        NatProtocol.NatMessage.Builder builder = NatProtocol.NatMessage.newBuilder();
        builder.setId(0);
        builder.setType(NatProtocol.Type.REGISTER_RESULT);
        builder.putMetaData("flag",String.valueOf(flag));
        builder.putMetaData("port",port);
        return builder.build();
    }

    public static NatProtocol.NatMessage buildConnectResultMessage(String channelId,boolean flag){
        NatProtocol.NatMessage.Builder builder = NatProtocol.NatMessage.newBuilder();
        builder.setId(0);
        builder.setType(NatProtocol.Type.CONNECTED_RESULT);
        builder.putMetaData(CHANNEL_ID,channelId);
        builder.putMetaData("flag",String.valueOf(flag));
        return builder.build();
    }

    public static NatProtocol.NatMessage buildRegistryMessage(int port){
        NatProtocol.NatMessage.Builder builder = NatProtocol.NatMessage.newBuilder();
        builder.setId(0);
        builder.setType(NatProtocol.Type.REGISTER);
        builder.putMetaData("port",String.valueOf(port));
        return builder.build();
    }
}
