package stub;

import static java.nio.charset.StandardCharsets.UTF_16LE;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for Microsoft SQL Server: a small TDS server on 127.0.0.1 that the real jTDS driver logs
 * into (TDS 8.0, no SSL). Each SQL batch is run by an in-memory H2 database in MSSQLServer mode, and
 * H2's update counts, rows (every column as NVARCHAR) and errors are sent back as TDS tokens. Any
 * login is taken; the database name is not looked at.
 */
public class TdsServer {
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x00};

    public final String h2Url;
    private final ServerSocket listener;

    public TdsServer(String name) throws IOException {
        h2Url = "jdbc:h2:mem:" + name + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = listener.accept();
                    new Thread(() -> serve(client)).start();
                }
            } catch (IOException closed) {
                // the listener was closed
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return listener.getLocalPort();
    }

    private void serve(Socket client) {
        try (Socket socket = client; Connection h2 = DriverManager.getConnection(h2Url)) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                // A message is one or more packets: an 8-byte header, then the body; status bit 1 marks the last.
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                byte[] header = new byte[8];
                do {
                    in.readFully(header);
                    byte[] body = new byte[((header[2] & 0xFF) << 8 | header[3] & 0xFF) - 8];
                    in.readFully(body);
                    message.write(body);
                } while ((header[1] & 1) == 0);

                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                if (header[0] == 0x10) {
                    // LOGIN7: the SQL collation, then DONE.
                    reply.write(0xE3);
                    le(reply, 8, 2);
                    reply.write(7);
                    reply.write(COLLATION.length);
                    reply.write(COLLATION);
                    reply.write(0);
                    done(reply, 0, 0);
                } else {
                    batch(h2, new String(message.toByteArray(), UTF_16LE), reply);
                }
                send(socket.getOutputStream(), reply.toByteArray());
            }
        } catch (EOFException closed) {
            // jTDS closes the connection by closing the socket
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void batch(Connection h2, String sql, ByteArrayOutputStream reply) throws IOException {
        // jTDS's first batch asks for @@MAX_PRECISION and sets session options that H2 does not know.
        if (sql.startsWith("SELECT @@MAX_PRECISION")) sql = "SELECT 38";
        try (Statement statement = h2.createStatement()) {
            if (!statement.execute(sql)) {
                done(reply, 0x10, statement.getUpdateCount());
                return;
            }
            ResultSet rows = statement.getResultSet();
            ResultSetMetaData columns = rows.getMetaData();
            reply.write(0x81);
            le(reply, columns.getColumnCount(), 2);
            for (int i = 1; i <= columns.getColumnCount(); i++) {
                le(reply, 0, 2); // user type
                le(reply, 1, 2); // flags: nullable
                reply.write(0xE7); // NVARCHAR
                le(reply, 8000, 2);
                reply.write(COLLATION);
                reply.write(columns.getColumnLabel(i).length());
                reply.write(columns.getColumnLabel(i).getBytes(UTF_16LE));
            }
            int count = 0;
            for (; rows.next(); count++) {
                reply.write(0xD1);
                for (int i = 1; i <= columns.getColumnCount(); i++) {
                    String value = rows.getString(i);
                    if (value == null) {
                        le(reply, 0xFFFF, 2);
                    } else {
                        le(reply, value.length() * 2, 2);
                        reply.write(value.getBytes(UTF_16LE));
                    }
                }
            }
            done(reply, 0x10, count);
        } catch (SQLException e) {
            ByteArrayOutputStream error = new ByteArrayOutputStream();
            le(error, e.getErrorCode(), 4);
            error.write(1); // state
            error.write(16); // severity
            le(error, e.getMessage().length(), 2);
            error.write(e.getMessage().getBytes(UTF_16LE));
            error.write(0); // server name
            error.write(0); // procedure name
            le(error, 1, 2); // line
            reply.write(0xAA);
            le(reply, error.size(), 2);
            error.writeTo(reply);
            done(reply, 0x02, 0);
        }
    }

    private static void done(ByteArrayOutputStream reply, int status, int count) {
        reply.write(0xFD);
        le(reply, status, 2);
        le(reply, 0, 2);
        le(reply, count, 4);
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(value >> (8 * i));
    }

    /** Sends a reply as packets of type 4 of at most 512 bytes. */
    private static void send(OutputStream out, byte[] body) throws IOException {
        int offset = 0;
        do {
            int length = Math.min(504, body.length - offset);
            boolean last = offset + length == body.length;
            out.write(new byte[]{4, (byte) (last ? 1 : 0), (byte) ((length + 8) >> 8), (byte) (length + 8), 0, 0, 1, 0});
            out.write(body, offset, length);
            offset += length;
        } while (offset < body.length);
        out.flush();
    }
}
