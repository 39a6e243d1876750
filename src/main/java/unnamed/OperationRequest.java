/*
 * Builds one binary request, posts it over HTTP and decodes the typed reply into a table. The
 * caller fills fields through setField and sets messageType, then calls execute. execute opens the
 * connection, has serialize turn the fields into a header plus tagged values, writes them, checks
 * the HTTP status and lets deserialize fill results. Both directions share one tag scheme, in
 * which each value is a type byte followed by its data and readTypedValue maps the tag back to the
 * type. The out and in streams are instance state, so one object runs one exchange at a time,
 * while activeCount and stepCount are static and shared by all requests.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class OperationRequest {

	// HTTP REQUEST PROPERTIES ==================

	public String url = null;
	/**
	 * Picks the exchange: 0 and 6 send a body and parse the reply, and other values skip both; 3
	 * maps connection failures to 404, and 4 selects shortHeader in serialize.
	 */
	public byte	messageType;
	private boolean active = true;
	/**
	 * Set by deserialize when the reply's leading boolean is true; execute then reports 41
	 * instead of reading a result code.
	 */
	private String serverError = null;
	public byte		command;
	/**
	 * fields holds outgoing values keyed by a Byte field id, and results is filled from the reply
	 * with the same kind of keys.
	 */
	public Hashtable	fields = new Hashtable(),
						results = new Hashtable();
	public int			resultCode;
	public short sequence;


	public OperationRequest(String url, byte[] sessionKey, byte command) {

		this.url = url;
		this.command = command;
		// Takes the next value of the shared ClientState counter, so each request carries its own
		// serial number after the header.
		this.sequence = ClientState.requestCounter++;
		if (sessionKey != null) setField(ClientState.dataKey, sessionKey);
	}

	public final void setField(Byte key, Object value) {
		fields.put(key, value);
	}

	/**
	 * Reads from results, so it returns values only after execute has decoded a reply.
	 */
	public final Object getField(Byte key) {
		return results.get(key);
	}

	// ==========================================================================
	// networking, protocol handling
	// ==========================================================================
	private DataOutputStream	out = null;
	private DataInputStream		in = null;

	//                   0     1     2     3     4     5     6     7     8     9    10    11    12    13    14
	public static byte
	header[] = {
		0x45,	0x47,	0x4E,	0x01, 0x03, 0x01, 0x02, 0x05, 0x01, 0x03, 0x00, 0x00, 0x00, 0x00, 0x04,
	};

	/**
	 * Written in place of header, sequence and the 0xFF byte when messageType is 4.
	 */
	public static final byte
	shortHeader[] = {
		-2, 0x00, 0x00, 0x00,	0x00,	0x01
	};

	static {
		// unused
		byte[] extendedHeader = {-2, 0x00, 0x00, 0x00, 0x12, 0x00, 0x45, 0x47, 0x4E, 0x00, 0x02, 0x02, 0x05, 0x01, 0x02,
				0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00};
	}

	/**
	 * Returns a result code and also stores it in resultCode: 40 without a URL, 42 on I/O failure
	 * or a non-200 status, 203 on SecurityException, 404 for either exception when messageType is
	 * 3, 41 when the server sent an error, 0 when active is false or the type reads no reply, and
	 * otherwise the code the server sent. stepCount rises after each stage, so its value after a
	 * failure shows how far the exchange got.
	 */
	public final int execute() {

		if (url == null) return resultCode = 40;

		activeCount++;
		stepCount = 0;

		// Every failure path sets resultCode and breaks out of this block, which skips the result
		// lookup and returns the stored code; the finally clause still closes everything first.
		l1: {   HttpConnection httpConnection = null;
			OutputStream send = null;
			InputStream receive = null;
			try {
				httpConnection = (HttpConnection)Connector.open(url);
				stepCount++;
				// Only types 0 and 6 POST a body; for the others the connection is opened and the
				// status is read without writing anything.
				switch (messageType) {

					case	0:
					case	6:

						// send
						byte[] data = serialize();
						stepCount++;

		                httpConnection.setRequestMethod(HttpConnection.POST);
       		         	// The body is built first so its exact length can go into Content-Length
       		         	// before the output stream is opened.
       		         	httpConnection.setRequestProperty("Content-Length", Integer.toString(data.length));
       		         	httpConnection.setRequestProperty("connection","close");
                	 	stepCount++;

		                send = httpConnection.openOutputStream();
                		stepCount++;

						send.write(data);
						Stats.bytesTransferred += data.length;
						stepCount++;
						break;
					default:
				}

				// receive
				int responseCode;
				// Asking for the status sends the request, so a failure here means no reply
				// arrived.
				try {
					responseCode = httpConnection.getResponseCode();
				} catch (IOException io) {
					resultCode = 42; break l1;
				}
				stepCount++;

				if (responseCode != HttpConnection.HTTP_OK) {
					resultCode = 42; break l1;
				}
				stepCount++;

				// With active false, the reply body is left unread and the call reports 0.
				if (active == false) {
					resultCode = 0; break l1;
				}
				try {
					// The advertised length only feeds the statistics; deserialize reads as much
					// as its own length fields say.
					int receivedLength = (int)httpConnection.getLength();
					Stats.bytesTransferred += receivedLength;

					receive = httpConnection.openInputStream();

					switch (messageType) {
	                	case	0:

    	            	case	6:
        	    			deserialize(receive, results);
							break;

						default:
							resultCode = 0; break l1;
					}
					stepCount++;

				} catch (IOException ioExc) {
					resultCode = 42; break l1;
				}

			} catch (SecurityException se) {
				if(messageType == 3)
					resultCode = 404;
				else resultCode = 203;
				break l1;
			} catch (IOException io) {
				if (messageType == 3)
					resultCode = 404;
				else resultCode = 42;
				break l1;
			} finally {
				stepCount++;
				// Each close sits in its own try, so one failed close does not stop the others.
				try {	if (receive != null) receive.close();
				} catch (IOException ioe) { }
				try {	if (send != null) send.close();
				} catch (IOException ioe) { }
				try {	if (httpConnection != null) httpConnection.close();
				} catch (IOException ioe) { }
				activeCount--;

			}

			// Checked after cleanup because an error reply carries no result fields, so the lookup
			// below must not run for it.
			if (serverError != null) {
				resultCode = 41; break l1;
			}
			// The reply must carry an Integer under ClientState.resultCodeKey, and that value
			// becomes the call's result.
			return 	resultCode = ((Integer)results.get(ClientState.resultCodeKey)).intValue();
		}
		return resultCode;
	}

	/**
	 * Layout: header, two-byte sequence and 0xFF (or shortHeader alone for type 4), the command
	 * byte, an extra 0 for type 4, a two-byte field count, then each field's key byte and tagged
	 * value. Fields go out in Hashtable enumeration order, not insertion order.
	 */
	public final byte[] serialize() throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		out = new DataOutputStream(stream);
		stepCount += 10;

		// send header
		if (messageType != 4) {
			out.write(header);
			out.writeShort(sequence); // 2 Serial No.
			out.write(0xFF);

		} else out.write(shortHeader);

		out.write(command);

		if (messageType == 4) {
			out.write(0);
		}

		out.writeShort(fields.size());

		stepCount += 10;

		// send fields
		Enumeration enumeration = fields.keys();
		while (enumeration.hasMoreElements()) {
			Byte key = (Byte)enumeration.nextElement();
			out.write(key.byteValue());
			writeValue(fields.get(key), true); // with type

		}
		stepCount += 10;

		// Closing a ByteArrayOutputStream keeps its bytes, so toByteArray below still returns the
		// whole message.
		try {
			out.close();
			stream.close();
		} catch (IOException ex) {
			System.out.println("deserialize.close() " + ex.getMessage());
			 throw ex;
		}
		stepCount += 10;

		return stream.toByteArray();
	}

	/**
	 * Picks the writer by runtime class; with sendType true a one-byte tag precedes the data. Any
	 * other class, and null through getClass, ends in an exception, so fields may hold only these
	 * types.
	 */
	private void writeValue(Object obj, boolean sendType) throws IOException {
		if (obj instanceof String) {
			writeString((String)obj, sendType);

		} else if (obj instanceof String[]) {
			writeStringArray((String[])obj, sendType);

		} else if (obj instanceof byte[]) {
			writeBytes((byte[])obj, sendType);

		} else if (obj instanceof int[]) {
			writeIntArray((int[])obj, sendType);

		} else if (obj instanceof Hashtable) {
			writeHashtable((Hashtable)obj, sendType);

		} else if (obj instanceof Vector) {
			writeVector((Vector)obj, sendType);

		} else if (obj instanceof Boolean) {
			writeBoolean((Boolean)obj, sendType);

		} else if (obj instanceof Byte) {
			writeByte((Byte)obj, sendType);

		} else if (obj instanceof Short) {
			writeShort((Short)obj, sendType);

		} else if (obj instanceof Integer) {
			writeInteger((Integer)obj, sendType);

		} else if (obj instanceof Long) {
			writeLong((Long)obj, sendType);

		} else
            throw new IllegalStateException("serialize() : " + obj.getClass());
	}


	/**
	 * writeUTF adds a two-byte length prefix and throws UTFDataFormatException when the encoded
	 * string exceeds 65535 bytes.
	 */
	private void writeString(String value, boolean sendType) throws IOException {
		if (sendType)out.writeByte('s');
		out.writeUTF(value);
	}

	/**
	 * Elements go out untagged because the 'a' tag already says they are strings; readStringArray
	 * reads the count signed, so more than 32767 elements fail its length check.
	 */
	private void writeStringArray(String[] value, boolean sendType) throws IOException {
		if (sendType) out.writeByte('a');
		out.writeShort(value.length);
		for (int i = 0; i < value.length; i++) {
			writeString(value[i], false);
		}
	}

	private void writeBytes(byte[] value, boolean sendType) throws IOException {
		if (sendType) out.writeByte('x');
		out.writeInt(value.length);
		out.write(value, 0, value.length);
	}

	private void writeIntArray(int[] value, boolean sendType) throws IOException {
		if (sendType) out.writeByte('n');
		out.writeInt(value.length);
		for (int i = 0; i < value.length; i++) {
			out.writeInt(value[i]);
		}
	}

	private void writeInteger(Integer value, boolean sendType) throws IOException {
		if (sendType) out.writeByte('i');
		out.writeInt(value.intValue());
	}

	/**
	 * Keys and values each carry their own tag, so one table may mix types.
	 */
	private void writeHashtable(Hashtable table, boolean sendType) throws IOException {
		if (sendType) out.writeByte('h');
		out.writeShort(table.size());
		Enumeration keys = table.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			writeValue(key, true); // with type
			writeValue(table.get(key), true); // with type
		}
	}

	/**
	 * Only the first element is tagged, and readVector applies that tag to every element, so all
	 * elements must share its type; three Integers become 'v', count 3, 'i', then three bare ints.
	 */
	private void writeVector(Vector value, boolean sendType) throws IOException {
		if (sendType) out.writeByte('v');
		out.writeShort(value.size());
		boolean first = true;
		Enumeration vEnum = value.elements();

		while (vEnum.hasMoreElements()) {
			writeValue(vEnum.nextElement(), first);
			first = false; // single type only
		}
	}

	private void writeBoolean(Boolean value, boolean sendType) throws IOException {
		if (sendType) out.writeByte('o');
		out.writeBoolean(value.booleanValue());
	}

	private void writeShort(Short value, boolean sendType) throws IOException {
		if (sendType) out.writeByte('k');
		out.writeShort(value.shortValue());
	}

	private void writeLong(Long value, boolean sendType) throws IOException {
		if (sendType) out.writeByte('l');
		out.writeLong(value.longValue());
	}

	private void writeByte(Byte value, boolean sendType) throws IOException {
		if (sendType) out.writeByte('b');
		out.writeByte(value.byteValue());
	}

	/**
	 * Reply layout: a boolean error flag, then either a UTF error text kept in serverError, or a
	 * two-byte count followed by that many key bytes and tagged values, put into the given table
	 * under Byte keys. Close failures are only logged because the data has already been read.
	 */
	private void deserialize(InputStream data, Hashtable table) throws IOException {
		in = new DataInputStream(data);

		if (in.readBoolean()) { // error
			serverError = in.readUTF();
		} else {
			// results
			int fieldCount = in.readShort();

			// A negative count from readShort skips the loop and leaves the table empty.
			for (int i = 0; i < fieldCount; i++) {
				byte key = in.readByte();
				Object value;

				if ((value = readValue()) == null) {
					continue;
				} else {
					table.put(new Byte(key), value);
				}
			} // for
		}

		try {
			in.close();
			data.close();
		} catch (Exception ex) {
			System.out.println("** deserialize.close() " + ex.getMessage());
		}
	}

	private Object readValue() throws IOException {
		char ch = (char)in.readByte();
		return readTypedValue(ch);
	}

	/**
	 * Mirrors the tags of the write methods; an unknown tag throws IllegalStateException, which is
	 * not an IOException and so propagates out of execute.
	 */
	private Object readTypedValue(char ch) throws IOException {
		switch (ch) {
			case 's':
				return readString();
			case 'a':
				return readStringArray();
			case 'x':
				return readBytes();
			case 'n':
				return readIntArray();
			case 'i':
				return readInteger();
			case 'h':
				return readHashtable();
			case 'v':
				return readVector();
			case 'o':
				return readBooleanValue();
			case 'k':
				return readShortValue();
			case 'l':
				return readLongValue();
			case 'b':
				return readByteValue();
			default:
				throw new IllegalStateException("deserialize(): " + ch);
		}
	}

	private Integer readInteger() throws IOException {
		return new Integer(in.readInt());
	}

	private String readString() throws IOException {
		return in.readUTF();
	}

	/**
	 * readShort is signed, so counts from 32768 to 65535 arrive negative and checkLength rejects
	 * them.
	 */
	private String[] readStringArray() throws IOException {
		int elements = in.readShort();
		checkLength(elements);
		String[] array = new String[elements];
		for (int i = 0; i < elements; i++) {
			array[i] = readString();
		}
		return array;
	}

	private byte[] readBytes() throws IOException {
		int length = in.readInt();
		checkLength(length);
		return readChunked(length);
	}

	/**
	 * The ints are read as one block of length*4 bytes and reassembled big-endian to match
	 * writeInt; bytes 00 00 01 02 give 258.
	 */
	private int[] readIntArray() throws IOException {
		int length = in.readInt();
		checkLength(length);
		// Keeps length*4 from overflowing int before it reaches readChunked.
		if (length > Integer.MAX_VALUE / 4) throw new IOException("array too long: " + length);
		byte[] raw = readChunked(length * 4);
		int[] array = new int[length];
		for (int i = 0, j = 0; i < length; i++, j += 4) {
			array[i] = ((raw[j] & 0xFF) << 24) | ((raw[j + 1] & 0xFF) << 16)
					| ((raw[j + 2] & 0xFF) << 8) | (raw[j + 3] & 0xFF);
		}
		return array;
	}

	private void checkLength(int length) throws IOException {
		if (length < 0) throw new IOException("negative length: " + length);
	}

	/**
	 * The buffer grows only as bytes arrive, so a huge declared length ends in EOFException
	 * instead of a large allocation up front. For 10000 bytes the loop reads 4096, 4096 and 1808.
	 */
	private byte[] readChunked(int length) throws IOException {
		byte[] chunk = new byte[Math.min(length, 4096)];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}

	private Hashtable readHashtable() throws IOException {
		int entries = in.readShort();
		checkLength(entries);
		Hashtable hashtable = new Hashtable(entries);
		for (int i = 0; i < entries; i++) {
			Object key = readValue(); // with type
			Object value = readValue();
			hashtable.put(key, value);
		}
		return hashtable;
	}

	private Vector readVector() throws IOException {
		int length = in.readShort();
		checkLength(length);
		Vector v = new Vector(length);

		// The single element tag follows the count only when there is at least one element; for an
		// empty Vector nothing more is read.
		char ch = (length > 0) ? (char)in.readByte() : 'x';
		for (int i = 0; i < length; i++) {
			v.addElement(readTypedValue(ch));
		}
		return v;
	}

	private Boolean readBooleanValue() throws IOException {
		return new Boolean(in.readBoolean());
	}

	private Short readShortValue() throws IOException {
		return new Short(in.readShort());
	}

	private Long readLongValue() throws IOException {
		return new Long(in.readLong());
	}

	private Byte readByteValue() throws IOException {
		return new Byte(in.readByte());
	}

	/**
	 * Shared by all requests: activeCount rises at the start of execute and falls in its cleanup,
	 * and execute resets stepCount, so concurrent calls overwrite each other's count.
	 */
	public static int		activeCount, stepCount;
}
