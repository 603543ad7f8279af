/*
 * Starts FileServer in a separate JVM on a free port and waits for its listening line. It then
 * sends files in the handler's format, checks that they are saved byte for byte, and checks that a
 * name leaving the folder is not written. Finally, it destroys the process and expects the
 * shutdown message.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileServerTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test(timeout = 30000)
    public void savesEachClientsFileAndShutsDownOnSigterm() throws Exception {
        int port;
        // Port 0 gets a free port from the system. The probe is closed so that the server can bind
        // the same port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        File savePath = new File(temporaryFolder.getRoot(), "received/files");
        // Merging standard error into standard output lets one reader see both the ready line and
        // the handler's error lines.
        Process server = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "FileServer", String.valueOf(port), "2", savePath.getPath())
                .redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(
                new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Blocks until the server reports it is listening, so the clients do not connect too
        // early. The loop also stops at end of stream.
        while ((line = output.readLine()) != null && !line.startsWith("Server is listening")) {
        }

        // One byte followed by a hang-up leaves readUTF without its two-byte length, so that
        // handler fails with EOFException. The later sends check that the server keeps serving.
        try (Socket hangUp = new Socket("localhost", port)) {
            hangUp.getOutputStream().write(0);
        }
        byte[] text = "hello\n".getBytes(StandardCharsets.UTF_8);
        byte[] binary = new byte[100000];
        // A fixed seed gives repeatable data, and 100000 bytes need several 8192-byte reads.
        new Random(1).nextBytes(binary);
        send(port, "hello.txt", text);
        send(port, "data.bin", binary);
        send(port, "../x", text);
        assertTrue(!new File(savePath, "../x").exists());
        assertArrayEquals(text, Files.readAllBytes(new File(savePath, "hello.txt").toPath()));
        assertArrayEquals(binary, Files.readAllBytes(new File(savePath, "data.bin").toPath()));

        server.toHandle().destroy();
        StringBuilder rest = new StringBuilder();
        // Drains the output until the process closes it, so the shutdown line is captured.
        while ((line = output.readLine()) != null) {
            rest.append(line).append('\n');
        }
        server.waitFor();
        assertTrue(rest.toString(), rest.toString().contains("Server has been shut down."));
    }

    private static void send(int port, String name, byte[] content) throws Exception {
        try (Socket socket = new Socket("localhost", port)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeUTF(name);
            out.writeLong(content.length);
            out.write(content);
            out.flush();
            // The handler closes the socket only after it has finished with the file. Waiting for
            // -1 therefore makes sure the file is complete before the assertions read it.
            while (socket.getInputStream().read() != -1) {
            }
        }
    }
}
