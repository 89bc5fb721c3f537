/*
 * Builds one of three LCDUI forms, picked by type: registration (email, date, password), login
 * (email prefilled from initialText, password) or a persona name. show attaches this object as the
 * form's listener and makes the form current. commandAction then passes the entered values, or
 * nulls on cancel, to the matching FormSubmitter call. Labels are read from FormSubmitter.getText
 * through the shared char buffer. Once a submit or cancel completes, the listener is removed and
 * the previous screen returns. The form, fields, commands and buffer are then dropped, so one
 * instance serves a single submission.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class InputScreen implements CommandListener 
{
    private Command cancelCommand;
    private Form form;
    private DateField dateField;
    private TextField emailField;
    private TextField passwordField;
    private TextField personaField;
    private Command okCommand;
    private Display display;
    private Sounds previousScreen;
    private int type;
    /**
     * Reused scratch array for every label lookup; getString copies out only the length that
     * FormSubmitter.getText reports.
     */
    private char[] buffer;
    
    public InputScreen(Sounds previousScreen, String something, String initialText, int type) 
    {
        this.previousScreen = previousScreen;
        this.type = type;
        this.buffer = new char[128];

        // Each type creates only the fields that its own branch of commandAction reads. Email
        // allows 40 chars; password and persona allow 12.
        switch (this.type) 
        {
            case 0:
                this.form = new Form(getString(101));
                this.emailField = new TextField(getString(103), "", 40, TextField.EMAILADDR);
                this.passwordField = new TextField(getString(104), "", 12, TextField.PASSWORD);
                this.dateField = new DateField(getString(114), DateField.DATE);
                this.form.append(this.emailField);
                this.form.append(this.dateField);
                this.form.append(this.passwordField);
                break;
            case 1:
                this.form = new Form(getString(102));
                // Only the login form starts with initialText in the email field; the registration
                // form starts it empty.
                this.emailField = new TextField(getString(103), initialText, 40, TextField.EMAILADDR);
                this.passwordField = new TextField(getString(104), "", 12, TextField.PASSWORD);
                this.form.append(this.emailField);
                this.form.append(this.passwordField);
                break;
            case 2:
                this.form = new Form(getString(119));
                this.personaField = new TextField(getString(119), "", 12, TextField.ANY);
                this.form.append(this.personaField);
                break;
        }

        // Both commands exist for every type, and commandAction tells them apart by identity.
        this.okCommand = new Command(getString(124), Command.SCREEN, 1);
        this.cancelCommand = new Command(getString(1), Command.STOP, 1);

        this.form.addCommand(this.okCommand);
        this.form.addCommand(this.cancelCommand);
    }

    private String getString(int id) 
    {
        // getText writes the text for id into buffer from offset 0 and returns the number of chars
        // written, which bounds the String copied out.
        int length = FormSubmitter.getText(this.buffer, 0, id, 0);
        return new String(this.buffer, 0, length);
    }

    public final void show(Display display) 
    {
        this.display = display;
        this.form.setCommandListener(this);
        this.display.setCurrent(this.form);
    }

    public final void redisplay() 
    {
        this.display.setCurrent(this.form);
    }

    public final void commandAction(Command command, Displayable displayable) 
    {
        boolean done = false;
        if (command == this.okCommand) {
            switch (this.type) {
                case 0:
                    // With no date picked, OK does nothing: done stays false and the form
                    // stays on screen.
                    if (this.dateField.getDate() != null) {
                        // Date.getTime is in milliseconds, so dividing by 1000 sends seconds:
                        // 1,500,000,000,000 ms goes as 1,500,000,000.
                        FormSubmitter.submitRegister(this.emailField.getString(), this.dateField.getDate().getTime() / 1000, this.passwordField.getString());
                        done = true;
                    }
                    break;
                case 1:
                    FormSubmitter.submitLogin(this.emailField.getString(), this.passwordField.getString());
                    done = true;
                    break;
                case 2:
                    FormSubmitter.submitPersona(this.personaField.getString());
                    done = true;
                    break;
            }
        } else if (command == this.cancelCommand) {
            // Cancel still calls the same FormSubmitter method as a submit, with null values and a
            // zero date.
            switch (this.type) {
                case 0:
                    FormSubmitter.submitRegister(null, 0, null);
                    break;
                case 1:
                    FormSubmitter.submitLogin(null, null);
                    break;
                case 2:
                    FormSubmitter.submitPersona(null);
                    break;
            }
            done = true;
        }

        if (done) {
            // The listener is detached before the references are cleared, so a later command on
            // this form cannot reach the nulled fields.
            this.form.setCommandListener(null);
            this.display.setCurrent(this.previousScreen);
            this.form = null;
            this.emailField = null;
            this.passwordField = null;
            this.dateField = null;
            this.personaField = null;
            this.okCommand = null;
            this.cancelCommand = null;
            this.buffer = null;
            System.gc();
        }
    }
}
