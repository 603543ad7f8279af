/*
 * Accepts TCP connections and hands each one, with the save path, to a ClientHandler running on a
 * fixed pool of maxThreads threads. start() binds the port and loops on accept() until the shared
 * running flag is cleared. stop() can be called from any thread: it clears the flag and closes the
 * stored server socket, so a blocked accept() throws and the loop ends. main routes SIGTERM,
 * SIGHUP and JVM shutdown to stop(), then calls start(), which blocks.
 */
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import sun.misc.Signal;

public class FileServer {
    private static final int DEFAULT_PORT = 1204;
    private static final int DEFAULT_MAX_THREADS = 10;
    private static final String DEFAULT_SAVE_PATH = "./received_files";
    private final int port;
    private final int maxThreads;
    private final String savePath;
    /**
     * The flag starts true and is never set back, so a stopped instance cannot loop again; if
     * stop() runs before start(), the loop body never runs.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    // Kept so that stop() can unblock a pending accept()
    private volatile ServerSocket activeServerSocket;

    public FileServer(int port, int maxThreads, String savePath) {
        this.port = port;
        this.maxThreads = maxThreads;
        this.savePath = savePath;
    }

    public void start() {
        // Connections beyond maxThreads wait in the pool's unbounded queue instead of being
        // refused.
        ExecutorService executorService = Executors.newFixedThreadPool(maxThreads);
        try (ServerSocket serverSocket = new ServerSocket(port)) {
            activeServerSocket = serverSocket;
            System.out.println("Server is listening on port " + port);
            while (running.get()) {
                try {
                    Socket socket = serverSocket.accept();
                    executorService.execute(new ClientHandler(socket, savePath));
                } catch (IOException e) {
                    // Closing the socket in stop() makes accept() throw, and this check keeps that
                    // expected exception quiet.
                    if (running.get()) {
                        System.err.println("Error accepting connection: " + e.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // shutdown() lets running and queued handlers finish but does not wait for them.
            executorService.shutdown();
            System.out.println("Server has been shut down.");
        }
    }

    public void stop() {
        running.set(false);
        System.out.println("Stopping the server...");
        ServerSocket serverSocket = activeServerSocket;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void main(String[] args) {
        int port = DEFAULT_PORT;
        int maxThreads = DEFAULT_MAX_THREADS;
        String savePath = DEFAULT_SAVE_PATH;

        // Arguments are used only when all three are given; a non-numeric port or thread count
        // throws NumberFormatException.
        if (args.length >= 3) {
            port = Integer.parseInt(args[0]);
            maxThreads = Integer.parseInt(args[1]);
            savePath = args[2];
        }

        FileServer fileServer = new FileServer(port, maxThreads, savePath);

        // 使用sun.misc.Signal 处理Unix信号量
        Signal.handle(new Signal("TERM"), signal -> {
            System.out.println("Received SIGTERM, shutting down...");
            fileServer.stop();
        });
        Signal.handle(new Signal("HUP"), signal -> {
            System.out.println("Received SIGHUP, reloading configuration...");
            fileServer.stop();
        });
        Runtime.getRuntime().addShutdownHook(new Thread(fileServer::stop));

        fileServer.start();
    }
}
