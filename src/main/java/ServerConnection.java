/*
 * Talks to the game's server with one blocking HTTP POST per public call. The setters fill static
 * fields that every later request reads, so identity, address and credentials must be set before
 * the calls that need them. request writes the fields in a fixed order, each byte array as a
 * two-byte length followed by its bytes, buffers the whole reply, and checks a leading int status
 * before handing the rest to the caller. Each public call then reads its own fields from what
 * follows the status.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The game's client. Each call sends one HTTP POST to the server: command, identity, the
 * credentials last set, then that call's text and number. The reply starts with a status; any
 * status but 0 throws ServerException.
 */
final class ServerConnection 
{
    /**
     * Sent as the first byte of each request.
     */
    private static final int REGISTER = 1;
    private static final int LOGIN = 2;
    private static final int CREATE_PERSONA = 3;
    private static final int UPLOAD = 4;

    private static int retailerId;
    private static int titleId;
    private static int handsetId;
    private static String server;
    /**
     * Empty arrays with length 0, so a request made before setCredentials sends two empty fields.
     */
    private static byte[] email = new byte[0];
    private static int emailLength;
    private static byte[] password = new byte[0];
    private static int passwordLength;
    /**
     * May stay null: writeBytes reads no array when the length is 0.
     */
    private static byte[] persona;
    private static int personaLength;
    /**
     * upload reads its length, so setUploadData must be called first.
     */
    private static byte[] uploadData;

    public static void setIdentity(int retailer, int title, int handset) 
    {
        retailerId = retailer;
        titleId = title;
        handsetId = handset;
    }

    public static void setServer(String address) 
    {
        server = address;
    }

    /**
     * Keeps the arrays themselves; only the first Length bytes are sent, so a caller may pass a
     * larger buffer.
     */
    public static void setCredentials(byte[] newEmail, int newEmailLength, byte[] newPassword, int newPasswordLength) 
    {
        email = newEmail;
        emailLength = newEmailLength;
        password = newPassword;
        passwordLength = newPasswordLength;
    }

    public static void setPersona(byte[] newPersona, int newPersonaLength) 
    {
        persona = newPersona;
        personaLength = newPersonaLength;
    }

    public static void setUploadData(byte[] data) 
    {
        uploadData = data;
    }

    public static void register(int dateOfBirth) throws IOException, ServerException 
    {
        request(REGISTER, null, 0, dateOfBirth);
    }

    // Answers the data the account last uploaded.
    public static byte[] login() throws IOException, ServerException 
    {
        // After the status the reply holds one length-prefixed byte array.
        return readBytes(request(LOGIN, null, 0, 0));
    }

    // Answers null when the persona was created, or the account's persona names.
    public static byte[][] createPersona() throws IOException, ServerException 
    {
        // After the status comes an int count, then count length-prefixed names; for example a
        // reply of 0, 2 and two names gives a two-element array, and a count of -1 gives null.
        DataInputStream in = request(CREATE_PERSONA, persona, personaLength, 0);
        int count = in.readInt();
        if (count < 0) {
            return null;
        }
        byte[][] names = new byte[count][];
        for (int i = 0; i < count; i++) {
            names[i] = readBytes(in);
        }
        return names;
    }

    public static void upload() throws IOException, ServerException 
    {
        request(UPLOAD, uploadData, uploadData.length, 0);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException 
    {
        // The length is read unsigned, from 0 to 65535.
        byte[] bytes = new byte[in.readUnsignedShort()];
        in.readFully(bytes);
        return bytes;
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes, int length) throws IOException 
    {
        // Two-byte big-endian length, matching readUnsignedShort on the other side.
        out.writeShort(length);
        // Skipping the write for 0 lets register and login pass a null array with length 0.
        if (length > 0) {
            out.write(bytes, 0, length);
        }
    }

    // Sends one request and answers its reply, read past the status.
    private static DataInputStream request(int command, byte[] text, int textLength, int number) throws IOException, ServerException 
    {
        HttpConnection connection = (HttpConnection) Connector.open(new StringBuffer().append("http://").append(server).toString());
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try {
            // HttpConnection accepts the request method only before the output stream is opened.
            connection.setRequestMethod(HttpConnection.POST);
            DataOutputStream out = connection.openDataOutputStream();
            out.writeByte(command);
            out.writeInt(retailerId);
            out.writeInt(titleId);
            out.writeInt(handsetId);
            writeBytes(out, email, emailLength);
            writeBytes(out, password, passwordLength);
            writeBytes(out, text, textLength);
            out.writeInt(number);
            out.close();
            InputStream in = connection.openInputStream();
            // Copies the whole reply into memory, so the connection can be closed before the reply
            // is parsed.
            for (int b = in.read(); b >= 0; b = in.read()) {
                reply.write(b);
            }
            in.close();
        } finally {
            // Runs even when writing or reading fails; the IOException still reaches the caller.
            connection.close();
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(reply.toByteArray()));
        // An empty or short reply makes readInt throw EOFException, an IOException.
        int status = in.readInt();
        if (status != 0) {
            throw new ServerException(status);
        }
        return in;
    }
}
