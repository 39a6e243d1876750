/*
 * Tests the wire format of OperationRequest against a local HttpServer that answers every request
 * with the shared body and status. One test compares the serialized bytes, as hex, for one value
 * of each supported type. Another echoes serialized fields back as a reply and checks that each
 * value decodes as sent. The rest map failed transports to result codes 40, 41 and 42.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The wire format: header, every tag both ways, and the transport codes 40, 41 and 42. */
public class OperationRequestTest {

    /**
     * The handler reads body and status at request time, so each test sets them before calling
     * execute.
     */
    static byte[] body;
    static int status;
    static HttpServer server;

    @BeforeClass
    public static void serve() throws Exception {
        Emulator.game();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // The request body is drained before the response is sent.
                while (exchange.getRequestBody().read() >= 0) { }
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    static String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * One value per supported type, in the same order as the expected hex strings.
     */
    static Object[] values() {
        Hashtable table = new Hashtable();
        table.put("k", new Integer(1));
        Vector vector = new Vector();
        vector.addElement(new Integer(1));
        vector.addElement(new Integer(2));
        return new Object[] {"ab", new String[] {"a"}, new byte[] {1, 2}, new int[] {258}, new Integer(7), new Long(8),
                new Short((short) 9), new Byte((byte) 10), Boolean.TRUE, table, vector};
    }

    static String hex(byte[] bytes, int from) {
        StringBuffer text = new StringBuffer();
        // OR-ing with 0x100 and dropping the first digit keeps a leading zero. For example, byte 5
        // gives "105" and then "05".
        for (int i = from; i < bytes.length; i++) text.append(Integer.toHexString((bytes[i] & 0xFF) | 0x100).substring(1));
        return text.toString();
    }

    @Test
    public void everyTagIsEncodedAfterTheHeader() throws Exception {
        String[] expected = {"7300026162", "610001000161", "78000000020102", "6e0000000100000102", "6900000007",
                "6c0000000000000008", "6b0009", "620a", "6f01", "6800017300016b6900000001", "760002690000000100000002"};
        Object[] values = values();
        for (int i = 0; i < values.length; i++) {
            OperationRequest request = new OperationRequest(url(), null, (byte) 47);
            // A fixed sequence keeps the header bytes the same on every run.
            request.sequence = 0x0102;
            request.setField(new Byte((byte) 5), values[i]);
            byte[] data = request.serialize();
            // The first 22 bytes are identical for all eleven values; only the bytes from index 22
            // on differ.
            assertEquals("45474e0103010205010300000000040102ff2f000105", hex(data, 0).substring(0, 44));
            assertEquals(expected[i], hex(data, 22));
        }
    }

    @Test
    public void everyTagIsDecodedAsSent() throws Exception {
        Object[] values = values();
        OperationRequest sent = new OperationRequest(url(), null, (byte) 0);
        // Each value goes under its own key, 9 to 19, so all of them travel in one reply.
        for (int i = 0; i < values.length; i++) sent.setField(new Byte((byte) (i + 9)), values[i]);
        sent.setField(ClientState.resultCodeKey, new Integer(0));
        byte[] fields = sent.serialize();
        body = new byte[fields.length - 18];
        // The body keeps a leading zero byte, followed by the serialized fields from offset 19
        // onward.
        System.arraycopy(fields, 19, body, 1, fields.length - 19);
        status = 200;
        OperationRequest reply = new OperationRequest(url(), null, (byte) 0);
        assertEquals(0, reply.execute());
        for (int i = 0; i < values.length; i++) {
            Object value = reply.getField(new Byte((byte) (i + 9)));
            // Arrays are compared by deepToString, because equals on an array only tests identity.
            if (values[i] instanceof Object[] || values[i] instanceof byte[] || values[i] instanceof int[]) {
                assertEquals(Arrays.deepToString(new Object[] {values[i]}), Arrays.deepToString(new Object[] {value}));
            } else {
                assertEquals(values[i], value);
            }
        }
    }

    @Test
    public void transportFailuresHaveTheirCodes() throws Exception {
        // A null URL gives code 40 without any connection.
        assertEquals(40, new OperationRequest(null, null, (byte) 0).execute());
        body = new byte[] {1, 0, 2, 'n', 'o'};
        status = 200;
        // A body led by byte 1 gives 41, while a reply carrying result code 101 is returned as
        // 101.
        assertEquals(41, new OperationRequest(url(), null, (byte) 0).execute());
        body = new byte[] {0, 0, 1, 8, 'i', 0, 0, 0, 101};
        assertEquals(101, new OperationRequest(url(), null, (byte) 0).execute());
        status = 500;
        // An HTTP 500 and an unreachable loopback port both give 42.
        assertEquals(42, new OperationRequest(url(), null, (byte) 0).execute());
        assertEquals(42, new OperationRequest("http://127.0.0.1:1/", null, (byte) 0).execute());
    }

    @Test
    public void aTypeThatReadsNoReplyReportsZero() throws Exception {
        body = new byte[] {0};
        status = 200;
        OperationRequest request = new OperationRequest(url(), null, (byte) 0);
        // With message type 3, execute returns 0 even though the body holds only a single zero
        // byte.
        request.messageType = 3;
        assertEquals(0, request.execute());
    }
}
