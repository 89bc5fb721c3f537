/*
 * Runs server requests on one background thread, so queuing code does not wait on the network. The
 * constructor reads server and identity settings from application properties, hands them to
 * ServerConnection and starts the thread. Each queue method appends a command to pendingCommands
 * and its arguments to pendingArgs under the object lock, then notifies. run takes requests in
 * first-in order, calls ServerConnection outside the lock and reports to the ResultListener,
 * mapping failures through translateError. cancel ends the loop and suppresses the report for any
 * request in progress.
 */
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class RequestWorker implements Runnable 
{
    /**
     * Only guards console tracing; no request behaviour depends on it.
     */
    private boolean debug = false;

    /**
     * Volatile because cancel sets it on the caller's thread and the worker reads it outside the
     * lock, for example right after a server call returns.
     */
    private volatile boolean cancelled;
    private ResultListener listener;
    /**
     * pendingCommands holds one Integer per request, and pendingArgs holds that request's
     * arguments in push order. The two Vectors must be appended and drained together and in the
     * same order, or later requests read the wrong arguments.
     */
    private Vector pendingCommands = new Vector();
    private Vector pendingArgs = new Vector();
    private Thread thread;
    /**
     * Defaults that are used when the matching application property is absent.
     */
    private int retailerId = 1;
    private int titleId = 620000;
    private int handsetId = 1;
    private String serverAddress = "dev1.backend.example/glbs/asn1";

    /**
     * run compares commands with ==, so only these shared instances may be queued. COMMAND_NONE is
     * never queued; it marks a wait that ended by cancel.
     */
    private static final Integer COMMAND_NONE = new Integer(0);
    private static final Integer COMMAND_REGISTER = new Integer(1);
    private static final Integer COMMAND_LOGIN = new Integer(2);
    private static final Integer COMMAND_CREATE_PERSONA = new Integer(3);
    private static final Integer COMMAND_UPLOAD = new Integer(4);

    public RequestWorker(MIDlet midlet, ResultListener listener) 
    {
        this.cancelled = false;
        this.listener = listener;

        // Each property, when present, is trimmed and overrides its default. A numeric property
        // that Integer.parseInt rejects throws NumberFormatException from the constructor, before
        // the thread starts.
        String serverProperty = midlet.getAppProperty("Server");
        if (serverProperty != null) {
            this.serverAddress = serverProperty.trim();
        }

        String retailerProperty = midlet.getAppProperty("RetailerId");
        if (retailerProperty != null) {
            this.retailerId = Integer.parseInt(retailerProperty.trim());
        }

        String titleProperty = midlet.getAppProperty("TitleId");
        if (titleProperty != null) {
            this.titleId = Integer.parseInt(titleProperty.trim());
        }

        String handsetProperty = midlet.getAppProperty("HandsetId");
        if (handsetProperty != null) {
            this.handsetId = Integer.parseInt(handsetProperty.trim());
        }

        if (this.debug) {
            System.out.println(new StringBuffer().append("[FW] retailer=").append(this.retailerId).append(" title=").append(this.titleId).append(" handset=").append(this.handsetId).append(" server=").append(this.serverAddress).toString());
        }
        // Identity and server are set before the thread starts, so the first request already uses
        // them.
        ServerConnection.setIdentity(this.retailerId, this.titleId, this.handsetId);
        ServerConnection.setServer(this.serverAddress);

        // The thread starts inside the constructor, so requests can be queued as soon as the
        // object exists.
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Only the first emailLength and passwordLength bytes are used. The five values are pushed in
     * the order that run pops them for COMMAND_REGISTER.
     */
    public final synchronized void queueRegister(byte[] email, int emailLength, byte[] password, int passwordLength, int dateOfBirth) 
    {
        if (this.debug) {
            System.out.println("[FW] adding register command");
        }
        this.pendingCommands.addElement(COMMAND_REGISTER);
        this.pendingArgs.addElement(email);
        this.pendingArgs.addElement(new Integer(emailLength));
        this.pendingArgs.addElement(password);
        this.pendingArgs.addElement(new Integer(passwordLength));
        this.pendingArgs.addElement(new Integer(dateOfBirth));
        // Wakes the worker if it is waiting on an empty queue; notify is called while holding the
        // lock, as wait/notify require.
        notify();
    }

    public final synchronized void queueLogin(byte[] email, int emailLength, byte[] password, int passwordLength) 
    {
        if (this.debug) {
            System.out.println("[FW] adding login command");
        }
        this.pendingCommands.addElement(COMMAND_LOGIN);
        this.pendingArgs.addElement(email);
        this.pendingArgs.addElement(new Integer(emailLength));
        this.pendingArgs.addElement(password);
        this.pendingArgs.addElement(new Integer(passwordLength));
        notify();
    }

    public final synchronized void queueCreatePersona(byte[] persona, int personaLength) 
    {
        if (this.debug) {
            System.out.println("[FW] adding create persona command");
        }
        this.pendingCommands.addElement(COMMAND_CREATE_PERSONA);
        this.pendingArgs.addElement(persona);
        this.pendingArgs.addElement(new Integer(personaLength));
        notify();
    }

    public final synchronized void queueUpload(byte[] data) 
    {
        if (this.debug) {
            System.out.println("[FW] adding upload data command");
        }
        this.pendingCommands.addElement(COMMAND_UPLOAD);
        // The array is stored by reference in pendingArgs, not copied.
        this.pendingArgs.addElement(data);
        notify();
    }

    /**
     * The flag is set before the lock is taken, so the worker sees it when woken. Commands still
     * queued are never run, and a request already in flight finishes but reports nothing. Nothing
     * resets the flag, so the worker thread ends for good.
     */
    public final void cancel() 
    {
        if (this.debug) {
            System.out.println("[FW] Cancelling");
        }
        this.cancelled = true;
        synchronized (this) {
            notify();
        }
    }

    /**
     * Rethrows e so that the catch clauses select by type: a ServerException's code is mapped, and
     * any other exception keeps the result 1. For example, a ServerException with code 6 returns
     * 3, while code 29 or 99 returns 1.
     */
    private int translateError(Exception e) 
    {
        int errorCode = 1;

        try {
            throw e;
        } 
        catch (ServerException serverError) 
        {
            switch (serverError.code) 
            {
                case 11:
                    errorCode = 4;
                    break;
                case 6:
                    errorCode = 3;
                    break;
                case 5:
                    errorCode = 2;
                    break;
                case 13:
                    errorCode = 5;
                    break;
                case 7:
                case 29:
                case 30:
                case 31:
                    errorCode = 1;
                    break;
                default:
                    errorCode = 1;
                    break;
            }
        } catch (Exception other) {
            // Ignore
        }

        if (this.debug) {
            System.out.println(new StringBuffer().append("[FW] Error translated to ").append(errorCode).toString());
        }
        return errorCode;
    }

    public final void run() 
    {
        if (this.debug) {
            System.out.println("[FW] In thread");
        }

        while (!this.cancelled) 
        {
            byte[] email = null;
            byte[] password = null;
            Integer dateOfBirth = null;
            byte[] persona = null;
            byte[] uploadData = null;
            Integer personaLength = null;
            Integer emailLength = null;
            Integer passwordLength = null;

            // Runs once per pass, before waiting, so the previous request's arguments and results,
            // now unreferenced, can be reclaimed.
            System.gc();

            Integer command;
            synchronized (this) {
                // Loops rather than waiting once, so a wake-up with an empty queue and no cancel
                // waits again; an interrupt is ignored the same way.
                while (this.pendingCommands.size() == 0 && !this.cancelled) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }

                // On cancel nothing is dequeued, and COMMAND_NONE makes the pass skip to the loop
                // test, which then ends the thread.
                if (!this.cancelled) {
                    command = (Integer) this.pendingCommands.elementAt(0);
                    this.pendingCommands.removeElementAt(0);
                } else {
                    command = COMMAND_NONE;
                }

                // Arguments are popped inside the same lock as their command, so a queue call on
                // another thread cannot interleave between them.
                if (command != COMMAND_NONE) {
                    if (command == COMMAND_REGISTER) {
                        email = (byte[]) this.pendingArgs.elementAt(0);
                        this.pendingArgs.removeElementAt(0);
                        emailLength = (Integer) this.pendingArgs.elementAt(0);
                        this.pendingArgs.removeElementAt(0);
                        password = (byte[]) this.pendingArgs.elementAt(0);
                        this.pendingArgs.removeElementAt(0);
                        passwordLength = (Integer) this.pendingArgs.elementAt(0);
                        this.pendingArgs.removeElementAt(0);
                        dateOfBirth = (Integer) this.pendingArgs.elementAt(0);
                        this.pendingArgs.removeElementAt(0);
                    } else if (command == COMMAND_LOGIN) {
                        email = (byte[]) this.pendingArgs.elementAt(0);
                        this.pendingArgs.removeElementAt(0);
                        emailLength = (Integer) this.pendingArgs.elementAt(0);
                        this.pendingArgs.removeElementAt(0);
                        password = (byte[]) this.pendingArgs.elementAt(0);
                        this.pendingArgs.removeElementAt(0);
                        passwordLength = (Integer) this.pendingArgs.elementAt(0);
                        this.pendingArgs.removeElementAt(0);
                    } else if (command == COMMAND_CREATE_PERSONA) {
                        persona = (byte[]) this.pendingArgs.elementAt(0);
                        this.pendingArgs.removeElementAt(0);
                        personaLength = (Integer) this.pendingArgs.elementAt(0);
                        this.pendingArgs.removeElementAt(0);
                    } else if (command == COMMAND_UPLOAD) {
                        uploadData = (byte[]) this.pendingArgs.elementAt(0);
                        this.pendingArgs.removeElementAt(0);
                    }
                }
            }

            if (command == COMMAND_NONE) {
                continue;
            }

            // Server calls run outside the lock, so more commands can be queued while this one is
            // in progress.
            if (command == COMMAND_REGISTER) {
                try {
                    if (this.debug) {
                        System.out.println(new StringBuffer().append("[FW] Processing register command. email=").append(new String(email, 0, emailLength.intValue())).append(" password=").append("***").append(" dob=").append(dateOfBirth).toString());
                    }
                    ServerConnection.setCredentials(email, emailLength.intValue(), password, passwordLength.intValue());
                    ServerConnection.register(dateOfBirth.intValue());

                    // A cancel that arrives during the call silences the result. Listener
                    // callbacks run on this worker thread.
                    if (!this.cancelled) {
                        this.listener.onRegisterSuccess();
                        if (this.debug) {
                            System.out.println("[FW] Register success");
                        }
                    }
                } catch (Exception e) {
                    // Any exception, whether from setCredentials or register, reaches the listener
                    // as the code from translateError.
                    if (!this.cancelled) {
                        if (this.debug) {
                            System.out.println("[FW] Register failed");
                            System.out.println(new StringBuffer().append("[FW] Exception ").append(e).toString());
                            e.printStackTrace();
                        }
                        this.listener.onRegisterError(translateError(e));
                    }
                }
                continue;
            }

            if (command == COMMAND_LOGIN) {
                try {
                    if (this.debug) {
                        System.out.println(new StringBuffer().append("[FW] Processing login command. email=").append(new String(email, 0, emailLength.intValue())).append(" password=").append("***").toString());
                    }
                    ServerConnection.setCredentials(email, emailLength.intValue(), password, passwordLength.intValue());
                    // The bytes returned by login go unchanged to onLoginSuccess.
                    byte[] loginData = ServerConnection.login();

                    if (!this.cancelled) {
                        this.listener.onLoginSuccess(loginData);
                        if (this.debug) {
                            System.out.println("[FW] Login success");
                        }
                    }
                } catch (Exception e) {
                    if (this.debug) {
                        System.out.println("[FW] Login failed");
                    }
                    if (!this.cancelled) {
                        this.listener.onLoginError(translateError(e));
                    }
                }
                continue;
            }

            if (command == COMMAND_CREATE_PERSONA) {
                try {
                    if (this.debug) {
                        System.out.println(new StringBuffer().append("[FW] Processing create persona command. persona=").append(new String(persona, 0, personaLength.intValue())).toString());
                    }
                    ServerConnection.setPersona(persona, personaLength.intValue());
                    byte[][] personas = ServerConnection.createPersona();

                    if (!this.cancelled) {
                        if (this.debug) {
                            System.out.println("[FW] Create persona success");
                        }
                        // A null result from createPersona calls onPersonaCreated; any array calls
                        // onPersonasLoaded instead.
                        if (personas == null) {
                            this.listener.onPersonaCreated();
                        } else {
                            this.listener.onPersonasLoaded(personas);
                        }
                    }
                } catch (Exception e) {
                    if (this.debug) {
                        System.out.println("[FW] Create persona failed");
                    }
                    if (!this.cancelled) {
                        this.listener.onPersonaError(translateError(e));
                    }
                }
                continue;
            }

            // Upload is the last case, so no continue is needed; the loop test follows directly.
            if (command == COMMAND_UPLOAD) {
                try {
                    if (this.debug) {
                        System.out.println("[FW] Processing upload data command");
                    }
                    ServerConnection.setUploadData(uploadData);
                    ServerConnection.upload();

                    if (!this.cancelled) {
                        this.listener.onUploadSuccess();
                        if (this.debug) {
                            System.out.println("[FW] Upload data success");
                        }
                    }
                } catch (Exception e) {
                    if (this.debug) {
                        System.out.println("[FW] Upload data failed");
                    }
                    if (!this.cancelled) {
                        this.listener.onUploadError(translateError(e));
                    }
                }
            }
        }

        if (this.debug) {
            System.out.println("[FW] Out thread");
        }
    }
}
