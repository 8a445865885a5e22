package org.example.server;

import java.io.IOException;

import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;

public class SshdServer {

    private final SshServer sshServer = ServerBuilder.builder().build();

    public void start(int port) {
        sshServer.setPort(port);
        try {
            sshServer.start();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
