import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Reads the labels from the text table /text.txt (one "id=text" per line) and hands the values
 * of a submitted form to the program's RequestWorker. A cancelled form passes nulls: then nothing
 * is queued.
 */
final class FormSubmitter 
{
    public static RequestWorker worker;
    // The email last submitted, offered again by the Login form.
    public static String email = "";
    private static Hashtable texts;

    /**
     * Copies text id, from its char at index from, into buf at ofs and returns how many chars it
     * wrote.
     */
    public static int getText(char[] buf, int ofs, int id, int from) 
    {
        if (texts == null) {
            texts = readTexts();
        }
        String text = (String) texts.get(new Integer(id));
        text.getChars(from, text.length(), buf, ofs);
        return text.length() - from;
    }

    private static Hashtable readTexts() 
    {
        Hashtable table = new Hashtable();
        StringBuffer line = new StringBuffer();
        try {
            InputStream in = FormSubmitter.class.getResourceAsStream("/text.txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            for (int c = reader.read(); c >= 0; c = reader.read()) {
                if (c != '\n') {
                    line.append((char) c);
                    continue;
                }
                String entry = line.toString();
                int split = entry.indexOf('=');
                table.put(Integer.valueOf(entry.substring(0, split)), entry.substring(split + 1));
                line.setLength(0);
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return table;
    }

    public static void submitRegister(String email, long dateOfBirth, String password) 
    {
        if (email != null) {
            FormSubmitter.email = email;
            byte[] emailBytes = email.getBytes();
            byte[] passwordBytes = password.getBytes();
            worker.queueRegister(emailBytes, emailBytes.length, passwordBytes, passwordBytes.length, (int) dateOfBirth);
        }
    }

    public static void submitLogin(String email, String password) 
    {
        if (email != null) {
            FormSubmitter.email = email;
            byte[] emailBytes = email.getBytes();
            byte[] passwordBytes = password.getBytes();
            worker.queueLogin(emailBytes, emailBytes.length, passwordBytes, passwordBytes.length);
        }
    }

    public static void submitPersona(String persona) 
    {
        if (persona != null) {
            byte[] personaBytes = persona.getBytes();
            worker.queueCreatePersona(personaBytes, personaBytes.length);
        }
    }
}
