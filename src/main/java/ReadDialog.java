/*
 * Shows a modal progress dialog that reads the device's object names over USB into
 * Global.data.objList and logs each step in a read-only text area. The constructor opens the
 * connection through a UsbDataReader worker. The first showing starts that worker, and closing, by
 * the window or by Cancel, sets the abort flag and waits for the worker before hiding. The worker
 * never touches Swing components directly: it posts custom AWT events to the system event queue,
 * and processEvent turns them into button-text changes and text-area appends on the event dispatch
 * thread. isJobDone and getError expose the outcome afterwards.
 */
import ch.ntb.usb.USBException;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

class ReadDialog extends JDialog {
    private JPanel mainPanel = new JPanel();
    private JPanel readPanel = new JPanel();
    private JScrollPane readScrollPane = new JScrollPane();
    private JTextArea readTextArea = new JTextArea();
    private JPanel buttonsPanel = new JPanel();
    private JButton cancelButton = new JButton();
    /**
     * The worker: created and connected in the constructor, started on the first showing, and
     * joined on closing.
     */
    private ReadThread readThread = null;
    /**
     * Set on the event thread when the dialog closes and polled by the reader before each read
     * attempt, so an abort takes effect only between attempts.
     */
    private boolean abort = false;
    /**
     * Assigned by the worker from read()'s result, so it is true only if every object name was
     * stored.
     */
    private boolean jobDone = false;
    /**
     * Zero means no error; otherwise one of the codes below, set by the worker or by a failed open
     * or close, and used by run() to pick the failure text.
     */
    private int error = 0;
    /**
     * Optional listener told after each object name is stored; while it is null nobody is told.
     */
    private Changeable onChange = null;

    /**
     * Codes stored in error; run() has no dedicated message for USER_ABORT or for zero.
     */
    public static final int TIMEOUT_ERROR = 1,
                            WRONG_DEVICE = 2,
                            WRONG_VERSION = 3,
                            WRONG_MODEL = 4,
                            USER_ABORT = 5,
                            NOT_SUPPORTED_LANGUAGE = 6,
                            NOT_SUPPORTED_MATERIAL = 7,
                            APPLICATION_ERROR = 8;

    public ReadDialog(Frame owner) {
        super(owner);
        setModal(true);
        // Closing is handled only by the listener below, which stops the worker before hiding the
        // dialog.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setContentPane(mainPanel);
        createMainPanel();
        getRootPane().setDefaultButton(cancelButton);
        useLanguage();
        setSize(320, 240);
        validate();
        // Centres the dialog; on a screen 1920 pixels wide the left edge is (1920 - 320) / 2 =
        // 800.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((int)(screenSize.getWidth() - getWidth()) / 2,
                    (int)(screenSize.getHeight() - getHeight()) / 2);
        addWindowListener(
            new WindowAdapter() {
                public void windowOpened(WindowEvent e) {
                    dialog_windowOpened(e);
                }
                public void windowClosing(WindowEvent e) {
                    dialog_windowClosing(e);
                }
            }
        );
        // Opening happens before the dialog is shown, so isConnectionOpened can report the result
        // first; a failed open leaves error at APPLICATION_ERROR and the stack trace in
        // m_strErrorMessage.
        readThread = new UsbDataReader();
        readThread.openConnection();
    }

    private void createMainPanel() {
        JPanel panel = mainPanel;
        panel.setLayout(new BorderLayout());
        panel.add(readPanel, BorderLayout.CENTER);
        panel.add(buttonsPanel, BorderLayout.SOUTH);
        createReadPanel();
        createButtonsPanel();
    }

    private void createReadPanel() {
        JPanel panel = readPanel;
        panel.setBorder(new EmptyBorder(8, 8, 8, 8));
        panel.setLayout(new BorderLayout());
        panel.add(readScrollPane, BorderLayout.CENTER);
        createReadScrollPane();
    }

    private void createReadScrollPane() {
        JScrollPane pane = readScrollPane;
        pane.setViewportView(readTextArea);
        createReadTextArea();
    }

    private void createReadTextArea() {
        JTextArea area = readTextArea;
        area.setEditable(false);
    }

    private void createButtonsPanel() {
        JPanel panel = buttonsPanel;
        BzBorder border1 = new BzBorder();
        border1.setOuterBevelType(2);
        EmptyBorder  border2 = new EmptyBorder(8, 8, 8, 8);
        panel.setBorder(BorderFactory.createCompoundBorder(border1, border2));
        panel.setLayout(new FlowLayout(FlowLayout.CENTER));
        panel.add(cancelButton);
        createButton(cancelButton);
    }

    private void createButton(JButton button) {
        button.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    button_actionPerformed(e);
                }
            }
        );
    }

    private void button_actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == cancelButton) cancelButton_actionPerformed(e);
    }

    private void cancelButton_actionPerformed(ActionEvent e) {
        // Posting a closing event, instead of calling the handler, sends Cancel and the window's
        // close box through the same abort-and-join path.
        WindowEvent event = new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
        EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
        queue.postEvent(event);
    }

    private void dialog_windowOpened(WindowEvent e) {
        cancelButton.requestFocus();
        // windowOpened fires only the first time the window is made visible, so the thread is
        // started once; Thread.start throws if called twice.
        readThread.start();
    }

    private void dialog_windowClosing(WindowEvent e) {
        abort = true;
        // Blocks the event thread until the worker returns, which happens before its next read
        // attempt at the latest; events the worker posted meanwhile are dispatched after this
        // handler ends.
        try { readThread.join(); } catch (InterruptedException ex) {}
        setVisible(false);
    }

    private void useLanguage() {
       cancelButton.setText(Global.getResourceText(1001));
       setTitle(Global.getResourceText(2301));
    }

    public boolean isConnectionOpened() {
        return readThread.isConnectionOpened();
    }

    public boolean isJobDone() {
        return jobDone;
    }

    public int getError() {
        return error;
    }

    /**
     * Receives the events the worker posts, so both kinds of update run on the event dispatch
     * thread; a cancel-text event also reaches super.processEvent, since only append events skip
     * it.
     */
    public void processEvent(AWTEvent e) {
        if (e instanceof CancelButtonTextChangeEvent) {
            changeCancelButtonText((CancelButtonTextChangeEvent)e);
        }
        if (e instanceof ReadTextAreaTextAppendEvent) {
            appendTextToReadTextArea((ReadTextAreaTextAppendEvent)e);
        } else {
            super.processEvent(e);
        }
    }

    private void changeCancelButtonText(CancelButtonTextChangeEvent e) {
        // The event carries no text; the label is always replaced by resource 1002.
        cancelButton.setText(Global.getResourceText(1002));
    }

    /**
     * An Integer payload is looked up as resource text and a String is appended as is; null or any
     * other type appends nothing.
     */
    private void appendTextToReadTextArea(ReadTextAreaTextAppendEvent e) {
        if (e.resource == null) return;
        String text = null;
        if (e.resource instanceof Integer) {
            text = Global.getResourceText(((Integer)e.resource).intValue());
        }
        if (e.resource instanceof String) {
            text = (String)e.resource;
        }
        if (text != null) readTextArea.append(text);
    }

    private void changed() {
        // Runs on the worker thread, so the listener is called off the event thread.
        if (onChange != null) onChange.changed();
    }

    public void setOnChange(Changeable onChange) {
        this.onChange = onChange;
    }

    private class CancelButtonTextChangeEvent extends AWTEvent {
        /**
         * Ids above RESERVED_ID_MAX keep these events apart from the AWT-defined ones.
         */
        public static final int CANCEL_BUTTON_TEXT_CHANGE_EVENT = AWTEvent.RESERVED_ID_MAX + 10;
        public CancelButtonTextChangeEvent(Object source) {
            super(source, CANCEL_BUTTON_TEXT_CHANGE_EVENT);
        }
    }

    private class ReadTextAreaTextAppendEvent extends AWTEvent {
        public static final int READ_TEXT_AREA_TEXT_APPEND_EVENT = AWTEvent.RESERVED_ID_MAX + 20;
        public Object resource = null;
        public ReadTextAreaTextAppendEvent(Object source, Object resource) {
            super(source, READ_TEXT_AREA_TEXT_APPEND_EVENT);
            this.resource = resource;
        }
    }

    /**
     * Gives inner classes the dialog itself, where this would mean the inner instance.
     */
    private JDialog getDialog() {
        return this;
    }

    /**
     * Base worker whose connection and read methods do nothing and report failure; subclasses
     * supply device access while run() keeps the shared reporting.
     */
    private class ReadThread extends Thread {
        public boolean isConnectionOpened() { return false; }
        public void openConnection() {}
        public void closeConnection() {}
        protected boolean read() { return false; }

        public void run() {
            String strErrorMessage = m_strErrorMessage; // We are going to put in
                // the read text area the exact error message
                // if an error occurs during the read operation.

            try {
                // With no open connection, read is skipped and jobDone stays false, so the failure
                // path reports whatever error was already set.
                if (isConnectionOpened()) {
                    jobDone = read();
                    closeConnection();
                }
            }
            catch(Exception e) {
                // An exception from read or closeConnection replaces the copied message with its
                // full stack trace.
                error = APPLICATION_ERROR;
                StringWriter strWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(strWriter);
                e.printStackTrace(printWriter);
                strErrorMessage = strWriter.toString();
            }
            EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
            // Relabels the cancel button whatever the outcome.
            CancelButtonTextChangeEvent event
                = new CancelButtonTextChangeEvent(getDialog());
            queue.postEvent(event);
            // Success returns early, so the closing resource 2316 line is written only after a
            // failure.
            if (jobDone) {
                appendTextToReadTextArea(2315);
                appendTextToReadTextArea("\n");
                return;
            } else {
                appendTextToReadTextArea(2306);
                appendTextToReadTextArea("\n");
                // Codes with no case here, such as USER_ABORT, or zero when the connection never
                // opened, add only the generic failure line; WRONG_DEVICE and WRONG_VERSION share
                // one message.
                switch (error) {
                case TIMEOUT_ERROR:
                    appendTextToReadTextArea(2309);
                    appendTextToReadTextArea(2310);
                    appendTextToReadTextArea("\n");
                break;
                case WRONG_DEVICE:
                case WRONG_VERSION:
                    appendTextToReadTextArea(2309);
                    appendTextToReadTextArea(2311);
                    appendTextToReadTextArea("\n");
                break;
                case WRONG_MODEL:
                    appendTextToReadTextArea(2309);
                    appendTextToReadTextArea(2313);
                    appendTextToReadTextArea("\n");
                break;
                case NOT_SUPPORTED_LANGUAGE:
                    appendTextToReadTextArea(2309);
                    appendTextToReadTextArea(2307);
                    appendTextToReadTextArea("\n");
                break;
                case NOT_SUPPORTED_MATERIAL:
                    appendTextToReadTextArea(2309);
                    appendTextToReadTextArea(2312);
                    appendTextToReadTextArea("\n");
                break;
                case APPLICATION_ERROR:
                	// No newline follows, since a printed stack trace already ends with a line
                	// separator.
                	appendTextToReadTextArea(strErrorMessage);
                break;
                }
            }
            appendTextToReadTextArea(2316);
            appendTextToReadTextArea("\n");
        }

        protected void sleep(int mls) {
            // Interruption is swallowed, so the sleep just ends early.
            try { Thread.sleep(mls); } catch(InterruptedException e) {}
        }

        /**
         * Posts the resource number; the dialog turns it into text on the event thread.
         */
        protected void appendTextToReadTextArea(int resource) {
            ReadTextAreaTextAppendEvent event =
                new ReadTextAreaTextAppendEvent(getDialog(), new Integer(resource));
            EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
            queue.postEvent(event);
        }

        protected void appendTextToReadTextArea(String resource) {
            ReadTextAreaTextAppendEvent event =
                new ReadTextAreaTextAppendEvent(getDialog(), resource);
            EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
            queue.postEvent(event);
        }
    }

    /**
     * Stack trace text left by UsbDataReader when opening or closing fails; run() copies it when
     * it starts.
     */
    String m_strErrorMessage = "";

	// Reads the object names through the Usb driver calls.
    private class UsbReadThread extends ReadThread {

        /**
         * Null until openConnection assigns it; isConnectionOpened treats null as closed.
         */
        private UsbDriverCaller.Handle handle = null;

        public boolean isConnectionOpened() {
            if (handle == null) return false;
            return handle.isValid();
        }

        public void openConnection() {
	    	// A second call keeps an existing valid handle instead of opening again.
	    	if (!isConnectionOpened())
				handle = Usb.open(Global.DEVICES);
        }

        public void closeConnection() {
            if (isConnectionOpened()) Usb.close(handle);
        }

        /**
         * Checks the product specification, then fetches every object name in order into
         * Global.data.objList; each failure returns false with error set.
         */
        protected boolean read() {
            if (!isConnectionOpened()) return false;
            appendTextToReadTextArea(2302);
            int[] specification = Usb.getProductSpecification(handle);
            if (specification == null) return false;
            // The array must hold at least three values, in the order id, version, model; a
            // shorter one throws, which run reports as APPLICATION_ERROR.
            int id      = specification[0],
                version = specification[1],
                model   = specification[2];
            if (id != 1) {
                error = WRONG_DEVICE;
                closeConnection();
                return false;
            }
            if (version != 768) {
                error = WRONG_VERSION;
                closeConnection();
                return false;
            }
            if (model != 1) {
                error = WRONG_MODEL;
                closeConnection();
                return false;
            }
            appendTextToReadTextArea(2303);
            appendTextToReadTextArea("\n");

            // Any language name matching neither string keeps -1.
            int languageIndex = -1; // Default language.
            if (Global.data.language.name.equalsIgnoreCase("russian")) languageIndex = 0;
            if (Global.data.language.name.equalsIgnoreCase("english")) languageIndex = 1;
            int objsCount = ObjList.SIZE; // max number of objects
            for (int i=0; i<objsCount; i++) { // for each object
                boolean operationOK = false;
                appendTextToReadTextArea(2314);
                appendTextToReadTextArea(String.valueOf(i+1) + "... ");
                String name = null;
                // Abort is checked before every attempt, so a close request waits for at most one
                // pending getObj call.
                for (int j=0; j<10; j++) { // up to 10 attempts
                    if (abort) {
                        error = USER_ABORT;
                        return false;
                    }
                    name = Usb.getObj(handle, languageIndex, i); // i-th objName
                    if (name != null) {
                        operationOK = true;
                        break;
                    } // else operation failed
                }
                if (!operationOK) {
                    error = TIMEOUT_ERROR;
                    return false;
                }
                if (name == null) name = "";
                name = name.trim();
                if (name.length() > 0) {
                    // a leading 0xFF byte marks an empty name
                    if ((byte)name.charAt(0) == -1) name = "";
                }
                // Stores by position, so list item i holds device object i; the list needs at
                // least ObjList.SIZE items.
                Global.data.objList.getItem(i).name = name;
                changed();
                appendTextToReadTextArea(2303);
                appendTextToReadTextArea("\n");
            }
            return true;
        }
    }

	// Reads the object names through the USBHandler singleton.
    private class UsbDataReader extends ReadThread {

		/**
		 * Obtained once at construction and used for every open, read and close.
		 */
		private USBHandler m_usbHandler;

		private UsbDataReader() {
			m_usbHandler = USBHandler.getInstance();
		}

		public boolean isConnectionOpened() {
            return m_usbHandler.isOpened();
        }

        public void openConnection() {
	    	// A failed open records APPLICATION_ERROR and the stack trace and also prints it; run
	    	// then skips read unless the handler reports open.
	    	if (isConnectionOpened()) return;
			try {
				m_usbHandler.open();
			} catch (Exception e) {
                error = APPLICATION_ERROR;
                StringWriter strWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(strWriter);
                e.printStackTrace(printWriter);
                m_strErrorMessage = strWriter.toString();
				e.printStackTrace();
			}
        }

        /**
         * run calls this again after read returns; the call closes only while the handler still
         * reports an open connection, and a failure is recorded as on open.
         */
        public void closeConnection() {
			try {
				if (isConnectionOpened())
		            m_usbHandler.close();
			} catch (USBException e) {
                error = APPLICATION_ERROR;
                StringWriter strWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(strWriter);
                e.printStackTrace(printWriter);
                m_strErrorMessage = strWriter.toString();
				e.printStackTrace();
			}
        }

        /**
         * Same checks and loop as UsbReadThread.read, through the handler instead of a handle, but
         * without the start line before the specification is fetched.
         */
        public boolean read() {
            if (!isConnectionOpened()) return false;
			// Get id, version and model number as product specification:
            int[] specification = m_usbHandler.getProductSpecification();
            if (specification == null) return false;
            int id      = specification[0],
                version = specification[1],
                model   = specification[2];
            if (id != 1) {
                error = WRONG_DEVICE;
                closeConnection();
                return false;
            }
            if (version != 768) {
                error = WRONG_VERSION;
                closeConnection();
                return false;
            }
            if (model != 1) {
                error = WRONG_MODEL;
                closeConnection();
                return false;
            }
            appendTextToReadTextArea(2303);
            appendTextToReadTextArea("\n");

            int languageIndex = -1; // Default language.
            if (Global.data.language.name.equalsIgnoreCase("russian")) languageIndex = 0;
            if (Global.data.language.name.equalsIgnoreCase("english")) languageIndex = 1;
            int objsCount = ObjList.SIZE; // max number of objects
            for (int i=0; i<objsCount; i++) { // for each object
                boolean operationOK = false;
                appendTextToReadTextArea(2314);
                appendTextToReadTextArea(String.valueOf(i+1) + "... ");
                String name = null;
                for (int j=0; j<10; j++) { // up to 10 attempts
                    if (abort) {
                        error = USER_ABORT;
                        return false;
                    }
                    name = m_usbHandler.getObj(languageIndex, i); // i-th objName
                    if (name != null) {
                        operationOK = true;
                        break;
                    } // else operation failed
                }
                if (!operationOK) {
                    error = TIMEOUT_ERROR;
                    return false;
                }
                if (name == null) name = "";
                name = name.trim();
                if (name.length() > 0) {
                    // a leading 0xFF byte marks an empty name
                    if ((byte)name.charAt(0) == -1) name = "";
                }
                Global.data.objList.getItem(i).name = name;
                changed();
                appendTextToReadTextArea(2303);
                appendTextToReadTextArea("\n");
            }
            return true;
		}
	}

}
