/*
 * Stand-in for the game's server, which can't be had: a plain HTTP server on localhost that
 * keeps accounts in memory and answers ServerConnection's requests in the same wire format.
 * Usage: java GameServer <port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves every path on localhost over HTTP, keeping accounts in memory and answering under a lock
 * on the instance. A request carries a command byte, three ignored ints, then email, password and
 * a byte field, each length-prefixed, then an int; the reply starts with a status int. Command 1
 * registers, 2 reads the account's data, 4 stores it, and 3 lists personas or adds one. A bad
 * password gives 6, and an unreadable request gives 7.
 */
public final class GameServer
{
    private static final class Account
    {
        String password;
        int dateOfBirth;
        byte[] data = new byte[0];
        List<String> personas = new ArrayList<>();
    }

    private final Map<String, Account> accounts = new HashMap<>();

    public static void main(String[] args) throws IOException
    {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws IOException
    {
        GameServer game = new GameServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", game::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        try
        {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            int command = in.readByte();
            in.readInt(); // retailer, title and handset: not checked
            in.readInt();
            in.readInt();
            String email = readText(in);
            String password = readText(in);
            byte[] text = new byte[in.readUnsignedShort()];
            in.readFully(text);
            int number = in.readInt();
            synchronized (this)
            {
                answer(command, email, password, text, number, out);
            }
        }
        catch (IOException unreadable)
        {
            reply.reset();
            out.writeInt(7);
        }
        exchange.sendResponseHeaders(200, reply.size());
        exchange.getResponseBody().write(reply.toByteArray());
        exchange.close();
    }

    private void answer(int command, String email, String password, byte[] text, int number, DataOutputStream out) throws IOException
    {
        Account account = accounts.get(email);
        if (command == 1)
        {
            long thirteenYearsAgo = LocalDate.now(ZoneOffset.UTC).minusYears(13).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
            if (account != null)
            {
                out.writeInt(5);
            }
            else if (number > thirteenYearsAgo)
            {
                out.writeInt(13);
            }
            else
            {
                account = new Account();
                account.password = password;
                account.dateOfBirth = number;
                accounts.put(email, account);
                out.writeInt(0);
            }
            return;
        }
        if (command < 2 || command > 4)
        {
            throw new IOException("unknown command " + command);
        }
        if (account == null || !account.password.equals(password))
        {
            out.writeInt(6);
            return;
        }
        String name = new String(text, "UTF-8");
        if (command == 2)
        {
            out.writeInt(0);
            writeBytes(out, account.data);
        }
        else if (command == 4)
        {
            account.data = text;
            out.writeInt(0);
        }
        else if (name.isEmpty())
        {
            out.writeInt(0);
            out.writeInt(account.personas.size());
            for (String persona : account.personas)
            {
                writeBytes(out, persona.getBytes("UTF-8"));
            }
        }
        else if (account.personas.contains(name))
        {
            out.writeInt(11);
        }
        else
        {
            account.personas.add(name);
            out.writeInt(0);
            out.writeInt(-1);
        }
    }

    private static String readText(DataInputStream in) throws IOException
    {
        byte[] bytes = new byte[in.readUnsignedShort()];
        in.readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException
    {
        out.writeShort(bytes.length);
        out.write(bytes);
    }
}
