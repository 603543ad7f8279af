/*
 * Receives one file for each accepted connection. It reads a name and a byte count, and it writes
 * exactly that many bytes into a file under the save folder. Any I/O failure is printed to
 * standard error, and the connection is then closed.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

public class ClientHandler implements Runnable {
    private static final int BUFFER_SIZE = 8192;
    private final Socket socket;
    private final String savePath;

    public ClientHandler(Socket socket, String savePath) {
        this.socket = socket;
        this.savePath = savePath;
    }

    @Override
    public void run() {
        // One file a connection: name (writeUTF), length (writeLong), then the bytes
        try (socket; DataInputStream in = new DataInputStream(socket.getInputStream())) {
            String fileName = in.readUTF();
            long remaining = in.readLong();
            File directory = new File(savePath);
            // Creates nested folders such as "received/files" on first use. If the folder already
            // exists, nothing changes.
            directory.mkdirs();
            File file = new File(directory, fileName);
            // Appending the separator stops a sibling folder such as "filesX" from passing the
            // prefix test. The name "../x" resolves outside the folder and is rejected before any
            // file is opened.
            if (!file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
                throw new IOException("name leaves the save folder: " + fileName);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                while (remaining > 0) {
                    // Reading at most the remaining count leaves any extra bytes unread. The cast
                    // cannot overflow because the value is never above 8192.
                    int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    if (read < 0) {
                        throw new EOFException("connection closed before the whole file was sent");
                    }
                    out.write(buffer, 0, read);
                    remaining -= read;
                }
            }
            System.out.println("Saved " + file.getPath() + " (" + file.length() + " bytes)");
        } catch (IOException e) {
            // The socket is still closed here, so the client sees end of stream.
            System.err.println("Error receiving file: " + e);
        }
    }
}
