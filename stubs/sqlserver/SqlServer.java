/*
 * Stand-in for the shop's Microsoft SQL Server, for tests and tries: speaks the part of TDS that
 * jTDS 1.3.1 uses and runs every statement in H2 (MODE=MSSQLServer).
 *
 * This file: starting and stopping the stand-in. Each instance has its own in-memory H2 database
 * (created from schema.sql beside this class, then the SQL files given), listens on 127.0.0.1 and
 * serves every client connection in its own daemon thread with its own H2 session (see TdsSession).
 */
package sqlserver;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.h2.tools.RunScript;

public final class SqlServer {
    private static final AtomicInteger INSTANCES = new AtomicInteger();

    private final String url;
    private final Connection db;
    private final ServerSocket listener;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    private SqlServer(String url, Connection db, ServerSocket listener) {
        this.url = url;
        this.db = db;
        this.listener = listener;
    }

    /** Creates a fresh database (schema.sql, then sqlFiles) and listens on 127.0.0.1:port (0 = any free port). */
    public static SqlServer start(int port, String... sqlFiles) throws Exception {
        String url = "jdbc:h2:mem:sqlserver" + INSTANCES.incrementAndGet()
                + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE"
                + ";IGNORECASE=TRUE;DB_CLOSE_DELAY=-1";
        Connection db = DriverManager.getConnection(url);
        try (InputStream schema = SqlServer.class.getResourceAsStream("schema.sql")) {
            if (schema == null) {
                throw new IllegalStateException("sqlserver/schema.sql is not on the classpath");
            }
            run(db, new InputStreamReader(schema, StandardCharsets.UTF_8));
        }
        for (String file : sqlFiles) {
            run(db, Files.newBufferedReader(Path.of(file), StandardCharsets.UTF_8));
        }
        SqlServer server = new SqlServer(url, db,
                new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        daemon(server::accept, "sqlserver-stand-in:" + server.port());
        return server;
    }

    private static void run(Connection db, Reader script) throws SQLException {
        try (Reader r = script) {
            RunScript.execute(db, r);
        } catch (java.io.IOException e) {
            throw new SQLException(e);
        }
    }

    private static void daemon(Runnable task, String name) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket client = listener.accept();
                client.setTcpNoDelay(true);
                clients.add(client);
                daemon(() -> {
                    try {
                        new TdsSession(client, url).run();
                    } finally {
                        clients.remove(client);
                    }
                }, "sqlserver-client:" + client.getPort());
            } catch (Exception e) {
                if (!listener.isClosed()) {
                    System.err.println("sqlserver stand-in: " + e);
                }
            }
        }
    }

    public int port() {
        return listener.getLocalPort();
    }

    /** How many client connections are open now. */
    public int clients() {
        return clients.size();
    }

    /** A JDBC connection straight to the H2 database behind the stand-in, to seed and check data. */
    public Connection db() {
        return db;
    }

    /** Stops listening, drops the clients and throws the database away. */
    public void stop() {
        try {
            listener.close();
        } catch (java.io.IOException ignored) {
            // closing anyway
        }
        for (Socket client : clients) {
            try {
                client.close();
            } catch (java.io.IOException ignored) {
                // closing anyway
            }
        }
        try (Statement st = db.createStatement()) {
            st.execute("SHUTDOWN");
        } catch (SQLException ignored) {
            // already gone
        }
    }

    /** Usage: java sqlserver.SqlServer [port (default 1433)] [file.sql ...] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1433;
        String[] files = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0];
        SqlServer server = start(port, files);
        System.out.println("SQL Server stand-in listening on 127.0.0.1:" + server.port()
                + " (jdbc:jtds:sqlserver://127.0.0.1:" + server.port() + "/<any db>)");
        Thread.currentThread().join();
    }
}
