/*
 * Builds one of several screens picked by the mode given at construction: a login form (mode 2),
 * name plus gender entry (3), a help text page (4), name-only entry (5) and a message composer
 * (6). commandAction dispatches first on mode and then on the pressed command. Name entries pass
 * validateName and are stored through HighScoreStore before switching screens. For login and
 * message sending it shows a waiting alert and starts a thread on this same object, whose run()
 * calls submitLogin or submitPost as chosen by pendingAction. Those post an encoded request
 * through QDogMIDlet.postRequest, parse the reply and then change screens or the alert text;
 * m_bInvokeNextLogin keeps a second request from starting while one is running.
 */
package unnamed;

import QDog.QDogMIDlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Implements Runnable so the network work runs off the UI thread on this same instance, sharing
 * its fields with commandAction.
 */
public final class InputForm extends Form
    implements CommandListener, Runnable
{

    /**
     * Only modes 2 to 6 add items and commands; any other mode leaves an empty form with no
     * commands. gameIndex matters only in mode 4, where it picks the help text and the screen that
     * Back returns to.
     */
    public InputForm(int mode, int gameIndex)
    {
        super(null);
        okCommand = null;
        backCommand = null;
        m_pAlertForm = new Alert(null);
        // Starts true so the first submit in modes 2 and 6 is allowed to start a worker.
        m_bInvokeNextLogin = true;
        genderOptions = (new String[] {
            "\u516C", "\u6BCD"
        });
        errorMessage = "";
        // Zero makes run() do nothing until a submit sets 1 or 5.
        pendingAction = 0;
        this.mode = mode;
        this.gameIndex = gameIndex;
        switch(mode)
        {
        case 2:
            m_pUserIdField = new TextField("", "", 10, TextField.ANY);
            // In mode 2 this field holds the password, masked by the PASSWORD constraint; both
            // fields accept at most 10 characters.
            m_pPostBodyField = new TextField("", "", 10, TextField.PASSWORD);
            okCommand = new Command("\u63D0\u4EA4", Command.SCREEN, 1);
            backCommand = new Command("\u8FD4\u56DE", Command.BACK, 1);
            m_pUserIdField.setLabel("\u7528\u6237ID");
            m_pPostBodyField.setLabel("\u5BC6\u7801");
            super.append(m_pUserIdField);
            super.append(m_pPostBodyField);
            addCommand(okCommand);
            addCommand(backCommand);
            break;

        case 3:
            m_pUserIdField = new TextField("", "", 10, TextField.ANY);
            okCommand = new Command("\u786E\u5B9A", Command.SCREEN, 1);
            backCommand = new Command("\u8FD4\u56DE", Command.BACK, 1);
            m_pGenderChoiceGroup = new ChoiceGroup("\u8BF7\u9009\u62E9\u6027\u522B", Choice.EXCLUSIVE, genderOptions, null);
            m_pUserIdField.setLabel("\u8BF7\u8F93\u5165\u72D7\u540D");
            super.append(m_pUserIdField);
            super.append(m_pGenderChoiceGroup);
            addCommand(okCommand);
            addCommand(backCommand);
            break;

        case 4:
            // The remainder keeps the index within the eight helpTexts entries for non-negative
            // gameIndex; for example gameIndex 10 shows entry 2.
            iHelpText = gameIndex % 8;
            super.append(helpTexts[iHelpText]);
            backCommand = new Command("\u8FD4\u56DE", Command.BACK, 1);
            addCommand(backCommand);
            break;

        case 5:
            m_pUserIdField = new TextField("", "", 10, TextField.ANY);
            okCommand = new Command("\u786E\u5B9A", Command.SCREEN, 1);
            backCommand = new Command("\u8FD4\u56DE", Command.BACK, 1);
            m_pUserIdField.setLabel("\u8BF7\u8F93\u5165\u72D7\u540D");
            super.append(m_pUserIdField);
            addCommand(okCommand);
            addCommand(backCommand);
            break;

        case 6:
            // The recipient is prefilled with a fixed default, which submitPost recognises by
            // exact match and replaces with "01".
            m_pUserIdField = new TextField("\u5BF9\u65B9\u7528\u6237ID", "Q\u72D7\u8BBA\u575b", 10, TextField.ANY);
            m_pPostBodyField = new TextField("\u90AE\u4EF6\u5185\u5BB9", "", 100, TextField.ANY);
            okCommand = new Command("\u53D1\u9001", Command.SCREEN, 1);
            backCommand = new Command("\u8FD4\u56DE", Command.BACK, 1);
            super.append(m_pUserIdField);
            super.append(m_pPostBodyField);
            addCommand(okCommand);
            addCommand(backCommand);
            break;
        }
        super.setCommandListener(this);
    }

    /**
     * Drops the references to widgets, commands, the alert and parsed entries; the form is
     * unusable afterwards, so each caller pairs it with a switch to another screen.
     */
    private void clearFields()
    {
        okCommand = null;
        backCommand = null;
        m_pAlertForm = null;
        m_pUserIdField = null;
        m_pPostBodyField = null;
        s_pAccountEntry = null;
        genderOptions = null;
        m_pGenderChoiceGroup = null;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        switch(mode)
        {
        default:
            break;

        case 2:
            if(command == backCommand)
            {
                m_bInvokeNextLogin = true;
                clearFields();
                // The return screen depends on whether GameScreen is activated and whether key 36
                // holds 1, the value modes 3 and 5 record together with an accepted name.
                if(GameScreen.isActivated())
                {
                    if(HighScoreStore.getScore(36) == 1)
                    {
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(GameScreen.getScreen(2));
                    } else
                    {
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(GameScreen.getScreen(1));
                    }
                } else
                {
                    Display.getDisplay(QDogMIDlet.instance).setCurrent(GameScreen.getScreen(1));
                }
            } else
            if(command == okCommand)
            {
                // Both fields must be non-empty; otherwise the press is ignored with no message.
                // The check runs on untrimmed text, so input of only spaces passes here and
                // reaches submitLogin empty.
                if(m_pUserIdField.getString().length() <= 0 || m_pPostBodyField.getString().length() <= 0)
                {
                    return;
                }
                // The alert is configured before the worker starts, because the worker later
                // changes this same alert's text on failure; FOREVER keeps it visible until the
                // worker replaces the screen.
                m_pAlertForm.setType(AlertType.INFO);
                m_pAlertForm.setTimeout(Alert.FOREVER);
                m_pAlertForm.setString("\u767B\u5F55\u4E2D\uFF0C\u8BF7\u7A0D\u5019...");
                // While a request is in flight the guard is false, so a repeated OK only resets
                // the alert text and starts no second thread. pendingAction is set before start()
                // so run() sees it.
                if(m_bInvokeNextLogin)
                {
                    pendingAction = 1;
                    (new Thread(this)).start();
                    m_bInvokeNextLogin = false;
                    Display.getDisplay(QDogMIDlet.instance).setCurrent(m_pAlertForm);
                }
            }
            break;

        case 3:
            if(command == backCommand)
            {
                clearFields();
                Display.getDisplay(QDogMIDlet.instance).setCurrent(GameScreen.getScreen(0));
                break;
            }
            if(command == okCommand)
            {
                String name = m_pUserIdField.getString();
                if(!validateName(name))
                {
                    // The error text replaces the typed name in the field itself, so the user must
                    // retype.
                    m_pUserIdField.setString(errorMessage);
                    return;
                }
                // With the two-option exclusive group this index is 0 or 1, stored next under key
                // 37.
                int genderIdx = m_pGenderChoiceGroup.getSelectedIndex();
                HighScoreStore.recordScore(36, 1, name);
                HighScoreStore.recordScore(37, genderIdx, "dogsex");
                clearFields();
                Display.getDisplay(QDogMIDlet.instance).setCurrent(GameScreen.getScreen(2));
            }
            break;

        case 4:
            // Mode 4 has only the Back command, so any command leaves the page; gameIndex 6 or 7
            // goes to screen 0 without clearing fields, above 7 to GameCanvas's current screen,
            // and anything else to the menu.
            if(gameIndex == 6 || gameIndex == 7)
            {
                Display.getDisplay(QDogMIDlet.instance).setCurrent(GameScreen.getScreen(0));
                break;
            }
            if(gameIndex > 7)
            {
                clearFields();
                Display.getDisplay(QDogMIDlet.instance).setCurrent(GameCanvas.getCurrentScreen());
            } else
            {
                clearFields();
                Display.getDisplay(QDogMIDlet.instance).setCurrent(MenuCanvas.getInstance());
            }
            break;

        case 5:
            if(command == backCommand)
            {
                clearFields();
                Display.getDisplay(QDogMIDlet.instance).setCurrent(GameScreen.getScreen(2));
                break;
            }
            if(command == okCommand)
            {
                String name = m_pUserIdField.getString();
                if(!validateName(name))
                {
                    m_pUserIdField.setString(errorMessage);
                    return;
                }
                HighScoreStore.recordScore(36, 1, name);
                clearFields();
                Display.getDisplay(QDogMIDlet.instance).setCurrent(GameScreen.getScreen(2));
            }
            break;

        case 6:
            if(command == backCommand)
            {
                clearFields();
                Display.getDisplay(QDogMIDlet.instance).setCurrent(GameScreen.getScreen(6));
            } else
            if(command == okCommand)
            {
                // A blank recipient is restored to the default, which submitPost then maps to
                // "01".
                if(m_pUserIdField.getString().length() <= 0)
                {
                    m_pUserIdField.setString("Q\u72D7\u8BBA\u575b");
                }
                if(m_pPostBodyField.getString().length() <= 0)
                {
                    return;
                }
                m_pAlertForm.setType(AlertType.INFO);
                m_pAlertForm.setTimeout(Alert.FOREVER);
                m_pAlertForm.setString("\u53D1\u9001\u4E2D\uFF0C\u8BF7\u7A0D\u5019...");
                if(m_bInvokeNextLogin)
                {
                    pendingAction = 5;
                    (new Thread(this)).start();
                    m_bInvokeNextLogin = false;
                    Display.getDisplay(QDogMIDlet.instance).setCurrent(m_pAlertForm);
                }
            }
            break;
        }
    }

    /**
     * Runs on the worker thread. On a reply that parseEntries accepts it stores the credentials
     * and opens screen 7 with the parsed entries; on a rejected reply or any exception it only
     * changes the alert text, leaving the alert shown.
     */
    private void submitLogin()
    {
        String password = m_pPostBodyField.getString().trim();
        String userId = m_pUserIdField.getString().trim();
        // For userId "abc" and password "123" this gives "3|2|abc|123|3.1.12$" before encoding.
        String request = "3|2|" + userId + "|" + password + "|" + appVersion + "$";
        // The whole request, separators included, goes through transformParam; it is not
        // URL-encoded.
        String param = "param=" + transformParam(request);
        InputStream inputStream = null;
        try
        {
            inputStream = QDogMIDlet.postRequest(param);
            if(parseEntries(inputStream))
            {
                // The trimmed credentials saved under keys 17 and 18 are read back by submitPost
                // to sign outgoing messages.
                HighScoreStore.recordScore(17, 1, userId);
                HighScoreStore.recordScore(18, 1, password);
                // The screen is switched before clearFields, because clearFields nulls
                // s_pAccountEntry, which is passed here.
                Display.getDisplay(QDogMIDlet.instance).setCurrent(GameScreen.getScreenWithDogs(7, s_pAccountEntry));
                clearFields();
            } else
            {
                m_pAlertForm.setString("\u60A8\u7684ID\u6216\u5BC6\u7801\u9519\u8BEF\u6216\u60A8\u8FD8\u6CA1\u8FD9\u4E2A\u54C1\u79CD\u7684\u5C0F\u72D7!");
            }
        }
        catch(Exception _ex)
        {
            m_pAlertForm.setString("\u8FDE\u63A5\u9519\u8BEF\uFF0C\u8BF7\u91CD\u8BD5...");
        }
        finally
        {
            try
            {
                // postRequest may throw before returning a stream, so close only when one exists;
                // close failures are ignored.
                if(inputStream != null)
                {
                    inputStream.close();
                }
            }
            catch(IOException _ex) { }
        }
        // Re-arms the guard after both success and failure so a later OK can try again.
        m_bInvokeNextLogin = true;
    }

    /**
     * Runs on the worker thread. The head is built from the credentials stored at login plus the
     * recipient and is transformed, while the separator and the body are sent untransformed.
     */
    private void submitPost()
    {
        try
        {
            String body = m_pPostBodyField.getString().trim();
            String recipient = m_pUserIdField.getString().trim();
            if(recipient.equals("Q\u72D7\u8BBA\u575b"))
            {
                recipient = "01";
            }
            String head = transformParam("5|501|" + HighScoreStore.getName(17) + "|" + HighScoreStore.getName(18) + "|" + recipient + "|");
            String encodedBody = "";
            // Letters and digits pass through unchanged; for example body "a b" becomes "a%20b".
            for(int i = 0; i < body.length(); i++)
            {
                if(Character.isDigit(body.charAt(i)) || Character.isLowerCase(body.charAt(i)) || Character.isUpperCase(body.charAt(i)))
                {
                    encodedBody = encodedBody + body.charAt(i);
                } else
                {
                    // Other characters are sent percent-encoded as UTF-8
                    encodedBody = encodedBody + bytesToHex(String.valueOf(body.charAt(i)).getBytes("UTF-8"));
                }
            }

            // Final shape: "param=" + transformed head + "S^O^P" + encoded body + "$".
            String param = "param=" + head + "S^O^P" + encodedBody + "$";
            InputStream inputStream = null;
            try
            {
                inputStream = QDogMIDlet.postRequest(param);
                // On success the alert text is set but screen 6 replaces the alert right away.
                if(isSuccessResponse(inputStream))
                {
                    m_pAlertForm.setString("\u53D1\u9001\u6210\u529F!");
                    Display.getDisplay(QDogMIDlet.instance).setCurrent(GameScreen.getScreen(6));
                    clearFields();
                } else
                {
                    m_pAlertForm.setString("\u53D1\u9001\u5931\u8D25!");
                }
            }
            catch(Exception _ex)
            {
                m_pAlertForm.setString("\u8FDE\u63A5\u9519\u8BEF\uFF0C\u8BF7\u91CD\u8BD5...");
            }
            finally
            {
                try
                {
                    if(inputStream != null)
                    {
                        inputStream.close();
                    }
                }
                catch(IOException _ex) { }
            }
            m_bInvokeNextLogin = true;
            return;
        }
        catch(Exception _ex)
        {
            // Exceptions thrown while building the request end the worker here, leaving the alert
            // as it was.
            return;
        }
    }

    /**
     * Each byte becomes "%" plus two lowercase hex digits; masking with 0xff reads the byte as
     * unsigned, so byte -27 gives "%e5" and byte 5 gives "%05". An empty array gives "".
     */
    private static String bytesToHex(byte bytes[])
    {
        StringBuffer buffer = new StringBuffer();
        try
        {
            for(int i = 0; i < bytes.length; i++)
            {
                buffer.append("%");
                if((bytes[i] & 0xff) < 16)
                {
                    buffer.append("0");
                }
                buffer.append(Integer.toHexString(bytes[i] & 0xff));
            }

        }
        catch(Exception _ex) { }
        return String.valueOf(buffer);
    }

    // The reply succeeds on its first byte that is not '~'
    private static boolean isSuccessResponse(InputStream inputstream)
        throws Exception
    {
        int read;
        while((read = inputstream.read()) != -1) 
        {
            if(read != 126)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the reply byte by byte. '~' at any point, or '`' (which also clears the entries),
     * rejects it. Each '|' starts a new record whose bytes collect until '\n'; reading stops at a
     * '$' inside a record, at the end of the stream, or once more than five records have begun.
     * Each of up to five records is then split into a MailEntry. An empty stream yields an empty
     * Vector and true; for example "|a^b\n|c^d$" yields two entries.
     */
    private boolean parseEntries(InputStream inputstream)
        throws Exception
    {
        int count = 0;
        boolean inField = false;
        StringBuffer records[];
        // Creates five empty buffers; count is reused afterwards as the record counter, hence the
        // reset below.
        for(records = new StringBuffer[5];
            count < 5; records[count++] = new StringBuffer()) { }
        count = 0;
        int read;
        while((read = inputstream.read()) != -1) 
        {
            if(read == 126)
            {
                return false;
            }
            if(read == 96)
            {
                s_pAccountEntry = null;
                return false;
            }
            if(count > 5 || inField && read == 36)
            {
                break;
            }
            if(read == 124)
            {
                count++;
                inField = true;
            } else
            if(read == 10)
            {
                inField = false;
            } else
            if(inField && count < 6 && count > 0)
            {
                // count is incremented on '|' before its content arrives, so record n fills buffer
                // n-1; bytes of a sixth record are dropped by the count < 6 test.
                records[count - 1].append((char)read);
            }
        }
        int index = 0;
        s_pAccountEntry = new Vector();
        StringBuffer fields[];
        // count can reach 6, so the index is also capped at the five buffers.
        for(fields = new StringBuffer[22]; index < count && index < 5;)
        {
            // Buffers are renewed for each record; fields missing from a short record stay empty
            // strings.
            for(int l = 0; l < 22; l++)
            {
                fields[l] = new StringBuffer();
            }

            // Each record holds 22 fields separated by '^'
            int field = 0;
            // Once 22 fields are filled the loop stops, so characters after a 22nd '^' are dropped
            // instead of overflowing the array.
            for(int pos = 0; pos < records[index].length() && field < 22; pos++)
            {
                char c;
                if((c = records[index].charAt(pos)) == '^')
                {
                    field++;
                } else
                {
                    fields[field].append(c);
                }
            }

            // Each byte was stored as a char from 0 to 255, so encoding with ISO-8859-1 recovers
            // the raw bytes, and decoding them as UTF-8 restores multi-byte text; only field 1
            // gets this treatment.
            String name = new String((fields[1].toString()).getBytes("ISO-8859-1"), "UTF-8");
            MailEntry entry = new MailEntry(fields[0].toString(), name, fields[2].toString(), fields[3].toString(), fields[4].toString(), fields[5].toString(), fields[6].toString(), fields[7].toString(), fields[8].toString(), fields[9].toString(), fields[10].toString(), fields[11].toString(), fields[12].toString(), fields[13].toString(), fields[14].toString(), fields[15].toString(), fields[16].toString(), fields[17].toString(), fields[18].toString(), fields[19].toString(), fields[20].toString(), fields[21].toString());
            s_pAccountEntry.addElement(entry);
            index++;
        }

        return true;
    }

    /**
     * Fails on an empty name or on any character rejected by isInvalidChar, setting errorMessage
     * for the caller to show; on success errorMessage is cleared.
     */
    private boolean validateName(String name)
    {
        if(name.length() <= 0)
        {
            errorMessage = "\u540D\u5B57\u4E0D\u80FD\u4E3A\u7A7A";
            return false;
        }
        for(int i = 0; i < name.length(); i++)
        {
            if(isInvalidChar(name.charAt(i)))
            {
                errorMessage = "\u540D\u5B57\u4E0D\u80FD\u542B\u6709\u65E0\u6548\u7B26\u53F7";
                return false;
            }
        }

        errorMessage = "";
        return true;
    }

    private static boolean isInvalidChar(char c)
    {
        // Fourteen characters are rejected, including the space and '|', '^', '$', '~' and '`',
        // which the request and reply formats in this class use as delimiters.
        if(c == '@' || c == '$' || c == '%' || c == '^' || c == '&' || c == '|' || c == ' ' || c == '<' || c == '>' || c == '?' || c == '/' || c == '~' || c == '`' || c == '#')
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Worker entry point: pendingAction 1 runs submitLogin, 5 runs submitPost, and any other value
     * does nothing.
     */
    public final void run()
    {
        switch(pendingAction)
        {
        default:
            break;

        case 1:
            submitLogin();
            break;

        case 5:
            submitPost();
            break;
        }
    }

    // Flips bits 0 and 2 of every character
    public static String transformParam(String param)
    {
        StringBuffer stringBuffer = new StringBuffer();
        for (int charIndex = 0; charIndex < param.length(); charIndex++)
        {
            char originalChar = param.charAt(charIndex);
            char invertedChar = (char) ~originalChar;
            // ~c & 5 keeps the inverted bits 0 and 2 while c & 0xFFFA keeps the rest, which equals
            // c ^ 5; for example '3' (0x33) becomes '6' (0x36) and '|' (0x7C) becomes 'y' (0x79),
            // and applying it twice restores the input.
            char encodedChar = (char) ((invertedChar & 0x0005) | (originalChar & 0xFFFA));
            stringBuffer.append(encodedChar);
        }
        return stringBuffer.toString();
    }

    private TextField m_pUserIdField;
    private TextField m_pPostBodyField;
    private Alert m_pAlertForm;
    /**
     * True when no worker is running; commandAction sets it false after starting one, and
     * submitLogin and submitPost set it true again once their request completes.
     */
    private boolean m_bInvokeNextLogin;
    /**
     * Sent as the last field of the login request.
     */
    public static String appVersion = "3.1.12";
    /**
     * Fixed at construction; selects both the layout and the command handling.
     */
    private int mode;
    private int iHelpText;
    private int gameIndex;
    private Command okCommand;
    private Command backCommand;
    /**
     * Filled with MailEntry objects by parseEntries and handed to GameScreen after a successful
     * login.
     */
    private Vector s_pAccountEntry;
    public String genderOptions[];
    public ChoiceGroup m_pGenderChoiceGroup;
    /**
     * Eight entries, shown in mode 4 at index gameIndex % 8.
     */
    public static String helpTexts[] = {
        "\u4E91\u68AF\uFF1A \u63092,4,6,8\u952E\uFF0C\u8EB2\u907F\u5305\u5B50\u548C\u706B\u82D7\uFF0C\u5C3D\u91CF\u5F80\u4E0A\u722C\u3002", "\u6EDA\u6728\u6A91\u77F3\uFF1A \u63094,6\u952E\u6765\u9009\u62E9\u72D7\u591A\u7684\u4E91\u68AF,\u63095\u952E\u5F80\u4E0B\u7838\u3002", "\u649E\u57CE\u8F66\uFF1A \u63094,6\u952E\u4FDD\u6301\u5E73\u8861\uFF0C\u5728\u649E\u5F00\u57CE\u95E8\u4E4B\u524D\u4E0D\u8981\u4ECE\u649E\u9488\u4E0A\u6389\u4E0B\u6765\u3002", "\u5544\u6728\u9E1F\uFF1A \u63095\u952E\u63A7\u5236\u5544\u6728\u9E1F\u5544\u649E\u9488\uFF0C\u5728\u57CE\u95E8\u88AB\u649E\u5F00\u4E4B\u524D\u628A\u649E\u9488\u5544\u65AD\u5C31\u8FC7\u5173\u4E86\u3002", "\u98DE\u6765\u7684\u5357\u74DC\uFF1A \u6309\u7167\u6295\u77F3\u8F66\u53D1\u5C04\u7684\u987A\u5E8F\uFF0C\u6309\u6570\u5B57\u952E1~9\uFF0C\u5C06\u5357\u74DC\u780D\u788E\u3002", 
        "\u6DF7\u5408\u6A21\u5F0F\uFF1A \u56DB\u4E2A\u5C0F\u6E38\u620F(\u6EDA\u6728\u6A91\u77F3\u3001\u649E\u57CE\u8F66\u3001\u5544\u6728\u9E1F\u3001\u98DE\u6765\u7684\u5357\u74DC)\u968F\u673A\u51FA\u73B0\u3002", "\u6E38\u620F\u5E2E\u52A9\uFF1A \u901A\u8FC7\u5C0F\u6E38\u620F\u63D0\u9AD8\u5C0F\u72D7\u7684\u80FD\u529B\u3002\u9009\u62E9\u5F00\u59CB\u6E38\u620F\u76F4\u63A5\u8FDB\u5165\u5C0F\u6E38\u620F\u83DC\u5355\uFF0C\u9009\u62E9\u6211\u7684Qdog\u53EF\u4EE5\u4F7F\u7528\u6E38\u620F\u4E2D\u7684\u8F85\u52A9\u529F\u80FD\u3002\u5C0F\u6E38\u620F\u8FDB\u884C\u8FC7\u7A0B\u4E2D\uFF0C\u6309\u53F3\u529F\u80FD\u952E\u6682\u505C\u3002 \u624B\u673A\u8BBF\u95EEWAP\u7AD9: wap.petgame.example\uFF0C\u7535\u8111\u8BBF\u95EEWEB\u7AD9: www.petgame.example\u53EF\u4F7F\u7528Q\u72D7\u5168\u90E8\u529F\u80FD\uFF0C\u5E76\u83B7\u5F97\u6709\u5173Q\u72D7\u7684\u8BE6\u7EC6\u8D44\u6599\u3002 \u5BA2\u670D\uFF1A 010-55501234 support@help.example \u53D1\u884C\uFF1A\u661F\u5149\u79D1\u6280(portal.example)", "\u5173\u4E8E: \u661F\u5149\u79D1\u6280\u4EE3\u7406\u53D1\u884C\u3002\u53D1\u884C\u5546\u7F51\u7AD9\uFF1Ahttp://portal.example\uFF1B\u5BA2\u670D\u7535\u8BDD\uFF1A010-55501234"
    };
    /**
     * Set by validateName and written into the name field when a name is rejected.
     */
    public String errorMessage;
    /**
     * 0 for none, 1 for login and 5 for message sending; read by run().
     */
    public int pendingAction;

}
