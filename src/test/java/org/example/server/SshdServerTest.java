/*
 * Starts SshdServer with a temporary home whose .ssh/authorized_keys lists one generated EC key,
 * then checks that this key logs in and gets a working shell while a fresh unlisted key is
 * refused.
 */
package org.example.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.EnumSet;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.SshException;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static java.nio.file.attribute.PosixFilePermissions.asFileAttribute;
import static java.nio.file.attribute.PosixFilePermissions.fromString;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SshdServerTest {

    private static final Duration WAIT = Duration.ofSeconds(10);

    @Test
    void aListedKeyGetsAShellAndAnUnlistedKeyIsRefused(@TempDir Path home) throws Exception {
        // user.home is pointed at the temporary directory before the server starts, so the key
        // file written below lies under the home the process reports.
        System.setProperty("user.home", home.toString());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        KeyPair listed = generator.generateKeyPair();
        // The directory and the key file are both created with owner-only permissions.
        Path ssh = Files.createDirectory(home.resolve(".ssh"), asFileAttribute(fromString("rwx------")));
        Files.writeString(Files.createFile(ssh.resolve("authorized_keys"), asFileAttribute(fromString("rw-------"))),
                PublicKeyEntry.toString(listed.getPublic()) + "\n");

        SshdServer sshdServer = new SshdServer();
        // Started on port 0; the bound port is read back through the private sshServer field
        // below.
        sshdServer.start(0);
        Field field = SshdServer.class.getDeclaredField("sshServer");
        field.setAccessible(true);
        SshServer sshServer = (SshServer) field.get(sshdServer);
        SshClient client = SshClient.setUpDefaultClient();
        client.start();
        try (ClientSession session = login(client, sshServer.getPort(), listed);
             ChannelShell shell = session.createShellChannel()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The output contains tunnel-42 only if the shell evaluated $((6*7)), and exit closes
            // the channel so waitFor returns.
            shell.setIn(new ByteArrayInputStream("echo tunnel-$((6*7))\nexit\n".getBytes()));
            shell.setOut(out);
            shell.setErr(new ByteArrayOutputStream());
            shell.open().verify(WAIT);
            shell.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), WAIT);
            assertTrue(out.toString().contains("tunnel-42"), out.toString());

            // A newly generated key is not listed in authorized_keys, so authentication fails and
            // verify throws SshException.
            assertThrows(SshException.class, () -> login(client, sshServer.getPort(), generator.generateKeyPair()));
        } finally {
            client.stop();
            // stop(true) closes the server immediately instead of waiting for sessions to end.
            sshServer.stop(true);
        }
    }

    private static ClientSession login(SshClient client, int port, KeyPair key) throws IOException {
        // Connects as the current user name, offers only the given key, and waits up to WAIT for
        // both connect and authentication; a rejected key surfaces as the exception from
        // auth().verify.
        ClientSession session = client.connect(System.getProperty("user.name"), "127.0.0.1", port)
                                      .verify(WAIT).getSession();
        session.addPublicKeyIdentity(key);
        session.auth().verify(WAIT);
        return session;
    }
}
