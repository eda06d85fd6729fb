// Stand-in for a network device: an SSH server with SFTP over a folder that holds the device's config file,
// password login, and a plain answer to the reload command.
package com.selleza.stubs;

import com.selleza.services.DeviceContactServiceImpl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class DeviceStandIn implements AutoCloseable {
    public static final String RELOAD_ANSWER = "Services reloaded.\n";

    private final SshServer server = SshServer.setUpDefaultServer();

    public DeviceStandIn(int port, Path folder, String username, String password) throws IOException {
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, pass, session) -> username.equals(user) && password.equals(pass));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(folder));
        server.setCommandFactory((channel, command) -> new AbstractCommandSupport(command, null) {
            @Override
            public void run() {
                var known = DeviceContactServiceImpl.RELOAD_COMMAND.equals(command);
                try {
                    getOutputStream().write((known ? RELOAD_ANSWER : "Unknown command\n").getBytes(StandardCharsets.UTF_8));
                    getOutputStream().flush();
                    onExit(known ? 0 : 127);
                } catch (IOException e) {
                    onExit(1, e.getMessage());
                }
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getPort();
    }

    @Override
    public void close() throws IOException {
        server.stop(true);
    }
}
