/*
 * Stand-in for the shop's Microsoft SQL Server, for tests and tries: speaks the part of TDS that
 * jTDS 1.3.1 uses and runs every statement in H2 (MODE=MSSQLServer).
 *
 * This file: one client connection, written from [MS-TDS] and from what jTDS 1.3.1 sends with its
 * default settings (TDS 8.0 / SQL Server 2000, no SSL, prepareSQL=3):
 *  - PRELOGIN (only if the client asks for SSL): answered "encryption not supported";
 *  - LOGIN7: any login, password and database accepted; answered with ENVCHANGE (database,
 *    collation Cyrillic_General_CI_AS, packet size 4096), LOGINACK (TDS 7.1, SQL Server 8.0) and DONE;
 *  - SQL batch: SQL Server session options (SET QUOTED_IDENTIFIER ... etc.) are dropped, @@NAME
 *    becomes the H2 variable @NAME (@MAX_PRECISION = 38 is set per session), the rest runs in H2;
 *  - RPC sp_prepare / sp_execute (what jTDS sends for a PreparedStatement), parameters @P0.. bound
 *    to H2 ? markers; a string bound where H2 expects a date/timestamp is parsed as SQL Server would.
 * Every result column goes back as NVARCHAR text (datetime as java.sql.Timestamp.toString()), update
 * counts in DONE tokens, H2 errors as ERROR tokens (the connection stays usable).
 */
package sqlserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TdsSession {
    // packet types and tokens, [MS-TDS] 2.2.3.1.1 and 2.2.7
    private static final int SQL_BATCH = 1, RPC = 3, TABULAR_RESULT = 4, LOGIN7 = 16, PRELOGIN = 18;
    private static final int COLMETADATA = 0x81, RETURNVALUE = 0xAC, ERROR = 0xAA, LOGINACK = 0xAD,
            ROW = 0xD1, ENVCHANGE = 0xE3, DONE = 0xFD, DONEPROC = 0xFE, DONEINPROC = 0xFF;
    private static final int DONE_MORE = 0x1, DONE_ERROR = 0x2, DONE_COUNT = 0x10;
    private static final int PACKET_SIZE = 4096;
    /** Cyrillic_General_CI_AS: LCID 0x0419, ignore case/kana/width; jTDS takes code page 1251 from it. */
    private static final byte[] COLLATION = {0x19, 0x04, (byte) 0xD0, 0, 0};
    private static final Charset UCS2 = StandardCharsets.UTF_16LE;
    /** TDS 8 names procedures by number: 0xFFFF followed by the index in this list. */
    private static final List<String> PROCS = List.of("", "sp_cursor", "sp_cursoropen",
            "sp_cursorprepare", "sp_cursorexecute", "sp_cursorprepexec", "sp_cursorunprepare",
            "sp_cursorfetch", "sp_cursoroption", "sp_cursorclose", "sp_executesql", "sp_prepare",
            "sp_execute", "sp_prepexec", "sp_prepexecrpc", "sp_unprepare");
    /** Session options that jTDS (and SQL Server tools) set; H2 has no use for them. */
    private static final Pattern SET_OPTION = Pattern.compile("(?im)^[ \\t]*SET[ \\t]+(TRANSACTION[ \\t]"
            + "+ISOLATION|IMPLICIT_TRANSACTIONS|QUOTED_IDENTIFIER|TEXTSIZE|ROWCOUNT|NOCOUNT|ANSI_\\w+"
            + "|CONCAT_NULL_YIELDS_NULL|ARITHABORT|DATEFORMAT|LANGUAGE|LOCK_TIMEOUT|XACT_ABORT)\\b.*$");
    private static final Pattern PARAM = Pattern.compile("@P(\\d+)\\b");
    private static final Pattern DATE = Pattern.compile("\\s*(\\d{4})[-./](\\d{1,2})[-./](\\d{1,2})"
            + "(?:[ T]+(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.(\\d{1,9}))?)?)?\\s*");

    private final Socket socket;
    private final String url;
    private final ByteArrayOutputStream reply = new ByteArrayOutputStream();
    private final Map<Integer, Prepared> prepared = new HashMap<>();
    private Connection h2;
    private int lastHandle;

    /** An H2 statement prepared for jTDS: H2 marker i+1 takes the value of @P{args[i]}. */
    private record Prepared(PreparedStatement ps, int[] args, int[] types) {
    }

    TdsSession(Socket socket, String url) {
        this.socket = socket;
        this.url = url;
    }

    void run() {
        try (Socket s = socket; Connection c = DriverManager.getConnection(url)) {
            h2 = c;
            try (Statement st = c.createStatement()) {
                st.execute("SET @MAX_PRECISION = 38"); // SQL Server's @@MAX_PRECISION, asked by jTDS
            }
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] header = new byte[8];
                ByteBuffer msg = read(in, header);
                try {
                    handle(header[0], msg);
                } catch (RuntimeException e) { // malformed or unexpected request: answer, keep going
                    reply.reset();
                    error(new SQLException("SQL Server stand-in: " + e, "08S01"));
                    done(DONE, DONE_ERROR, 0);
                }
                send(out);
            }
        } catch (IOException e) {
            // client went away
        } catch (SQLException e) {
            System.err.println("sqlserver stand-in: " + e);
        }
    }

    /** Reads one message (a packet, or several up to the one marked end-of-message). */
    private static ByteBuffer read(DataInputStream in, byte[] header) throws IOException {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        do {
            in.readFully(header);
            byte[] data = new byte[(((header[2] & 0xFF) << 8) | (header[3] & 0xFF)) - 8];
            in.readFully(data);
            msg.write(data);
        } while ((header[1] & 1) == 0);
        return ByteBuffer.wrap(msg.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Sends the reply built so far as tabular-result packets. */
    private void send(OutputStream out) throws IOException {
        byte[] data = reply.toByteArray();
        reply.reset();
        int pos = 0;
        int id = 1;
        do {
            int n = Math.min(PACKET_SIZE - 8, data.length - pos);
            int last = pos + n == data.length ? 1 : 0;
            out.write(new byte[] {TABULAR_RESULT, (byte) last, (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0,
                    (byte) id++, 0});
            out.write(data, pos, n);
            pos += n;
        } while (pos < data.length);
        out.flush();
    }

    private void handle(int type, ByteBuffer msg) {
        switch (type) {
            case PRELOGIN -> // VERSION 8.0.2039 at offset 11, ENCRYPTION at 17: 2 = not supported
                reply.writeBytes(new byte[] {0, 0, 11, 0, 6, 1, 0, 17, 0, 1, (byte) 0xFF,
                        8, 0, 7, (byte) 0xF7, 0, 0, 2});
            case LOGIN7 -> login(msg);
            case SQL_BATCH -> batch(new String(msg.array(), UCS2));
            case RPC -> rpc(msg);
            default -> throw new IllegalStateException("unsupported packet type " + type);
        }
    }

    private void login(ByteBuffer msg) {
        msg.position(msg.getShort(68) & 0xFFFF); // ibDatabase, cchDatabase
        String db = text(msg, msg.getShort(70) & 0xFFFF);
        envChange(1, db.isEmpty() ? "master" : db, "master");
        b(ENVCHANGE);
        s(8);
        b(7); // SQL collation
        b(5);
        reply.writeBytes(COLLATION);
        b(0);
        envChange(4, String.valueOf(PACKET_SIZE), String.valueOf(PACKET_SIZE));
        String product = "Microsoft SQL Server";
        b(LOGINACK);
        s(10 + 2 * product.length());
        b(1); // interface: T-SQL
        reply.writeBytes(new byte[] {0x71, 0, 0, 1}); // TDS 7.1 (SQL Server 2000 SP1)
        bText(product);
        reply.writeBytes(new byte[] {8, 0, 7, (byte) 0xF7}); // 8.0.2039
        done(DONE, 0, 0);
    }

    private void batch(String text) {
        String sql = SET_OPTION.matcher(text).replaceAll("").trim();
        if (sql.isEmpty()) {
            done(DONE, 0, 0);
            return;
        }
        try (Statement st = h2.createStatement()) {
            int count = st.execute(h2Sql(sql)) ? rows(st.getResultSet()) : st.getUpdateCount();
            done(DONE, DONE_COUNT, count);
        } catch (SQLException e) {
            error(e);
            done(DONE, DONE_ERROR, 0);
        }
    }

    /** One or more remote procedure calls (several are separated by 0x80 or 0xFF). */
    private void rpc(ByteBuffer msg) {
        while (msg.hasRemaining()) {
            int nameLength = msg.getShort() & 0xFFFF;
            int id = nameLength == 0xFFFF ? msg.getShort() : -1;
            String proc = id < 0 ? text(msg, nameLength) : id < PROCS.size() ? PROCS.get(id) : "#" + id;
            msg.getShort(); // option flags
            List<Object> args = new ArrayList<>();
            try {
                while (msg.hasRemaining() && (msg.get(msg.position()) & 0xFF) < 0x80) {
                    text(msg, msg.get() & 0xFF); // parameter name
                    msg.get(); // status flags
                    args.add(value(msg));
                }
            } catch (SQLException e) {
                error(e);
                done(DONEPROC, DONE_ERROR, 0);
                return;
            }
            if (msg.hasRemaining()) {
                msg.get(); // batch separator
            }
            int more = msg.hasRemaining() ? DONE_MORE : 0;
            try {
                call(proc.toLowerCase(), args);
                done(DONEPROC, more, 0);
            } catch (SQLException e) {
                error(e);
                done(DONEPROC, more | DONE_ERROR, 0);
            }
        }
    }

    private void call(String proc, List<Object> a) throws SQLException {
        switch (proc) {
            case "sp_prepare" -> // @handle OUTPUT, @params, @stmt, @options
                returnHandle(keep(prepare((String) a.get(2))));
            case "sp_execute" -> { // @handle, values
                Prepared p = prepared.get(a.get(0));
                if (p == null) {
                    throw new SQLException("Could not find prepared statement with handle " + a.get(0),
                            "HY000", 8179);
                }
                execute(p, a.subList(1, a.size()));
            }
            default -> throw new SQLException("The SQL Server stand-in does not run procedure " + proc,
                    "42000", 2812);
        }
    }

    private Prepared prepare(String sql) throws SQLException {
        Matcher m = PARAM.matcher(sql);
        StringBuilder marked = new StringBuilder();
        List<Integer> args = new ArrayList<>();
        while (m.find()) {
            args.add(Integer.parseInt(m.group(1)));
            m.appendReplacement(marked, "?");
        }
        m.appendTail(marked);
        PreparedStatement ps = h2.prepareStatement(h2Sql(marked.toString()));
        int[] types = new int[args.size()];
        try {
            ParameterMetaData md = ps.getParameterMetaData();
            for (int i = 0; i < types.length; i++) {
                types[i] = md.getParameterType(i + 1);
            }
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
        return new Prepared(ps, args.stream().mapToInt(Integer::intValue).toArray(), types);
    }

    private int keep(Prepared p) {
        prepared.put(++lastHandle, p);
        return lastHandle;
    }

    private void execute(Prepared p, List<Object> values) throws SQLException {
        for (int i = 0; i < p.args.length; i++) {
            if (p.args[i] >= values.size()) {
                throw new SQLException("Parameter @P" + p.args[i] + " was not supplied", "07000", 201);
            }
            Object v = values.get(p.args[i]);
            int type = p.types[i];
            if (v instanceof String && (type == Types.TIMESTAMP || type == Types.DATE
                    || type == Types.TIMESTAMP_WITH_TIMEZONE)) {
                v = timestamp((String) v);
            }
            p.ps.setObject(i + 1, v);
        }
        int count = p.ps.execute() ? rows(p.ps.getResultSet()) : p.ps.getUpdateCount();
        done(DONEINPROC, DONE_MORE | DONE_COUNT, count);
    }

    /** SQL Server takes 'yyyy.MM.dd HH:mm:ss ' and the like for a datetime; H2 needs it parsed. */
    private static Object timestamp(String text) {
        Matcher m = DATE.matcher(text);
        if (!m.matches()) {
            return text;
        }
        int[] f = new int[6];
        for (int i = 0; i < f.length; i++) {
            f[i] = m.group(i + 1) == null ? 0 : Integer.parseInt(m.group(i + 1));
        }
        int nanos = m.group(7) == null ? 0 : Integer.parseInt((m.group(7) + "00000000").substring(0, 9));
        try {
            return Timestamp.valueOf(LocalDateTime.of(f[0], f[1], f[2], f[3], f[4], f[5], nanos));
        } catch (DateTimeException e) {
            return text; // let H2 report it
        }
    }

    /** SQL Server's @@GLOBALS become H2 session variables @GLOBALS. */
    private static String h2Sql(String sql) {
        return sql.replaceAll("@@(\\w+)", "@$1");
    }

    /** Reads an RPC parameter value: TYPE_INFO then data ([MS-TDS] 2.2.5.4, 2.2.6.6). jTDS sends
     *  setInt as INTN, setDouble as FLTN and setString as NVARCHAR. */
    private static Object value(ByteBuffer m) throws SQLException {
        int type = m.get() & 0xFF;
        switch (type) {
            case 0x26: case 0x6D: { // INTN, FLTN
                m.get(); // maximum length
                int len = m.get() & 0xFF;
                if (len == 0) {
                    return null;
                } else if (type == 0x6D) {
                    return len == 4 ? (Object) m.getFloat() : (Object) m.getDouble();
                }
                return len == 1 ? (Object) (m.get() & 0xFF) : len == 2 ? (Object) (int) m.getShort()
                        : len == 4 ? (Object) m.getInt() : (Object) m.getLong();
            }
            case 0xE7: { // NVARCHAR
                m.getShort(); // maximum length
                m.position(m.position() + 5); // collation
                int len = m.getShort() & 0xFFFF;
                return len == 0xFFFF ? null : text(m, len / 2);
            }
            default:
                throw new SQLException("The SQL Server stand-in does not take parameters of TDS type 0x"
                        + Integer.toHexString(type), "HY004");
        }
    }

    /** Writes a result set as COLMETADATA and ROW tokens, every column NVARCHAR(4000); returns the row count. */
    private int rows(ResultSet rs) throws SQLException {
        try (rs) {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            b(COLMETADATA);
            s(n);
            for (int c = 1; c <= n; c++) {
                s(0); // user type
                s(1); // flags: nullable
                b(0xE7); // NVARCHAR
                s(8000);
                reply.writeBytes(COLLATION);
                String label = md.getColumnLabel(c);
                bText(label.length() > 128 ? label.substring(0, 128) : label);
            }
            int count = 0;
            for (; rs.next(); count++) {
                b(ROW);
                for (int c = 1; c <= n; c++) {
                    Object v = rs.getObject(c);
                    if (v == null) {
                        s(0xFFFF);
                        continue;
                    }
                    String text = v instanceof Timestamp ? v.toString() : rs.getString(c);
                    byte[] bytes = (text.length() > 4000 ? text.substring(0, 4000) : text).getBytes(UCS2);
                    s(bytes.length);
                    reply.writeBytes(bytes);
                }
            }
            return count;
        }
    }

    private void returnHandle(int handle) {
        b(RETURNVALUE);
        s(0); // ordinal
        bText("@handle");
        b(1); // output parameter
        s(0); // user type
        s(0); // flags
        b(0x26); // INTN(4)
        b(4);
        b(4);
        i(handle);
    }

    private void envChange(int type, String now, String before) {
        b(ENVCHANGE);
        s(3 + 2 * (now.length() + before.length()));
        b(type);
        bText(now);
        bText(before);
    }

    private void error(SQLException e) {
        String message = String.valueOf(e.getMessage());
        message = message.length() > 2000 ? message.substring(0, 2000) : message;
        String server = "H2";
        b(ERROR);
        s(4 + 1 + 1 + 2 + 2 * message.length() + 1 + 2 * server.length() + 1 + 2);
        i(e.getErrorCode());
        b(1); // state
        b(16); // class: error the user can correct
        s(message.length());
        reply.writeBytes(message.getBytes(UCS2));
        bText(server);
        bText(""); // procedure
        s(1); // line
    }

    private void done(int token, int status, int count) {
        b(token);
        s(status);
        s(0); // current command
        i(count);
    }

    private static String text(ByteBuffer m, int chars) {
        byte[] d = new byte[2 * chars];
        m.get(d);
        return new String(d, UCS2);
    }

    private void bText(String v) {
        b(v.length());
        reply.writeBytes(v.getBytes(UCS2));
    }

    private void b(int v) {
        reply.write(v);
    }

    private void s(int v) {
        reply.write(v);
        reply.write(v >> 8);
    }

    private void i(int v) {
        s(v);
        s(v >> 16);
    }
}
