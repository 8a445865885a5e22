package org.example.server;

import java.io.IOException;
import java.nio.file.Paths;

import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.DefaultAuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.InteractiveProcessShellFactory;

public class SshdServer {

    private final SshServer sshServer = ServerBuilder.builder().build();

    public void start(int port) {
        sshServer.setPort(port);
        sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get("hostkey.ser")));
        sshServer.setPublickeyAuthenticator(new DefaultAuthorizedKeysAuthenticator(true));
        sshServer.setShellFactory(InteractiveProcessShellFactory.INSTANCE);
        try {
            sshServer.start();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
