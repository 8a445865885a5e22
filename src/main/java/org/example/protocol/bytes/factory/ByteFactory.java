package org.example.protocol.bytes.factory;

import io.netty.channel.ChannelHandler;
import io.netty.handler.codec.bytes.ByteArrayDecoder;
import io.netty.handler.codec.bytes.ByteArrayEncoder;

public class ByteFactory {
    public static ChannelHandler[] getHandler(){
        return new ChannelHandler[]{
                new ByteArrayDecoder(), new ByteArrayEncoder()
        };
    }
}
