/*
 * Shows a modal progress dialog while a background thread sends the name of each object in the
 * global object list to a USB device, then reports success or a failure reason. The constructor
 * opens the device connection, and the window-opened handler starts the worker. The worker checks
 * the device identity, reads a length value and sends each name, making up to ten attempts per
 * step. The worker does not touch Swing itself: it posts custom AWT events whose source is the
 * dialog, and processEvent applies them on the event thread. Cancel and the close box both set the
 * shared abort flag and wait for the worker, whose outcome is then read through isJobDone and
 * getError.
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

class WriteDialog extends JDialog
{
	private JPanel mainPanel = new JPanel();

    private JPanel readPanel = new JPanel();
  	private JScrollPane readScrollPane = new JScrollPane();
  	private JTextArea readTextArea = new JTextArea();

  	private JPanel buttonsPanel = new JPanel();
  	private JButton cancelButton = new JButton();

  	/**
  	 * The worker created in the constructor; its run method writes jobDone and error, which the
  	 * event thread reads after joining it.
  	 */
  	private WriteThread writeThread = null;
  	/**
  	 * Set on the event thread while the dialog is closing; the worker polls it only before each
  	 * USB attempt, so a call already in progress finishes first.
  	 */
  	private boolean abort = false;

	private boolean jobDone = false;

  	/**
  	 * Zero means no recorded reason; write sets one of the codes below on a detected failure, and
  	 * run sets APPLICATION_ERROR when an exception escapes.
  	 */
  	private int error = 0;

  	public static final int TIMEOUT_ERROR = 1;
  	public static final int WRONG_DEVICE = 2;
 	public static final int WRONG_VERSION = 3;
 	public static final int WRONG_MODEL = 4;
 	public static final int USER_ABORT = 5;
 	public static final int NOT_SUPPORTED_LANGUAGE = 6;
 	public static final int NOT_SUPPORTED_MATERIAL = 7;
	public static final int APPLICATION_ERROR = 8;

  	/**
  	 * Builds the layout, applies resource texts, centres the dialog and opens the connection
  	 * before the dialog is shown, so isConnectionOpened already reports that attempt; the worker
  	 * starts only when the window opens.
  	 */
  	public WriteDialog(Frame parent)
  	{
    	super(parent);

    	setModal(true);
    	// Closing goes through dialog_windowClosing, which aborts and waits for the worker instead
    	// of hiding the dialog at once.
    	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	    setContentPane(mainPanel);

		createMainPanel();
		// Pressing Enter triggers the cancel button.
		getRootPane().setDefaultButton(cancelButton);

		useLanguage();

	    setSize(320, 240);
	    validate();

	    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	    // On a 1920 by 1080 screen the 320 by 240 dialog is placed at (800, 420).
	    setLocation((int) (screenSize.getWidth() - getWidth()) / 2, (int) (screenSize.getHeight() - getHeight()) / 2);

	    addWindowListener(new WindowAdapter()
	    {
	      		public void windowOpened(WindowEvent e)
				{
					dialog_windowOpened(e);
			    }

	      		public void windowClosing(WindowEvent e)
				{
		    		dialog_windowClosing(e);
	      		}
	    	});

		// A failed open leaves no open connection, so run skips writing and reports failure
		// without a specific reason.
		writeThread = new UsbDataWriter();
		writeThread.openConnection();
	}

	private void createMainPanel()
	{
		JPanel panel = mainPanel;

		panel.setLayout(new BorderLayout());
		panel.add(readPanel, BorderLayout.CENTER);
		panel.add(buttonsPanel, BorderLayout.SOUTH);

		createReadPanel();
		createButtonsPanel();
	}

	private void createReadPanel()
	{
		JPanel panel = readPanel;

		panel.setBorder(new EmptyBorder(8, 8, 8, 8));

		panel.setLayout(new BorderLayout());
		panel.add(readScrollPane, BorderLayout.CENTER);

		createReadScrollPane();
	}

	private void createReadScrollPane()
	{
		JScrollPane pane = readScrollPane;

		pane.setViewportView(readTextArea);

		createReadTextArea();
	}

	private void createReadTextArea()
	{
		JTextArea area = readTextArea;

		area.setEditable(false);
	}

	private void createButtonsPanel()
	{
		JPanel panel = buttonsPanel;

		// The bevel border is drawn outside the 8-pixel padding.
		BzBorder border1 = new BzBorder();
		border1.setOuterBevelType(2);
		EmptyBorder border2 = new EmptyBorder(8, 8, 8, 8);
		panel.setBorder(BorderFactory.createCompoundBorder(border1, border2));

		panel.setLayout(new FlowLayout(FlowLayout.CENTER));
		panel.add(cancelButton);

		createButton(cancelButton);
	}

	private void createButton(JButton button)
	{
		button.addActionListener(new ActionListener()
	    {
	      		public void actionPerformed(ActionEvent e)
				{
					button_actionPerformed(e);
		    	}
	    	});
	}

	private void button_actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();

	    if (source == cancelButton)
	      	cancelButton_actionPerformed(e);
	}

	private void cancelButton_actionPerformed(ActionEvent e)
	{
		// Posting a closing event sends Cancel through the same abort-and-wait path as the
		// window's close box.
		WindowEvent event = new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
		EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
		queue.postEvent(event);
	}

	private void dialog_windowOpened(WindowEvent e)
	{
	    cancelButton.requestFocus();
	    // windowOpened fires the first time the dialog becomes visible, so the worker is started
	    // once.
	    writeThread.start();
	}

	private void dialog_windowClosing(WindowEvent e)
	{
		// The join blocks the event thread until run returns, so jobDone and error are final by
		// the time the dialog is hidden.
		abort = true;

	    try
	    {
			writeThread.join();
	    }
	    catch (InterruptedException ie){}

	    setVisible(false);
	}

	private void useLanguage()
	{
		cancelButton.setText(Global.getResourceText(1001));

		setTitle(Global.getResourceText(2300));
	}

	/**
	 * Returns false before the worker exists; otherwise it asks the worker whether its connection
	 * is open.
	 */
	public boolean isConnectionOpened()
	{
		if (writeThread == null)
			return false;

		return writeThread.isConnectionOpened();
	}

	public boolean isJobDone()
	{
		return jobDone;
	}

	public int getError()
	{
		return error;
	}

	/**
	 * Events posted by the worker arrive here on the event thread, because AWT passes ids above
	 * AWTEvent.RESERVED_ID_MAX to processEvent. A text-append event stops here; every other event,
	 * the cancel-text event included, also goes to the superclass.
	 */
	public void processEvent(AWTEvent e)
	{
		if (e instanceof CancelButtonTextChangeEvent)
		{
			changeCancelButtonText((CancelButtonTextChangeEvent) e);
		}

		if (e instanceof ReadTextAreaTextAppendEvent)
		{
			appendTextToReadTextArea((ReadTextAreaTextAppendEvent) e);
		}
		else
		{
			super.processEvent(e);
		}
	}

	private void changeCancelButtonText(CancelButtonTextChangeEvent e)
	{
		// The event carries no data; the button gets resource 1002 once the worker has finished,
		// whatever the outcome.
		cancelButton.setText(Global.getResourceText(1002));
	}

	private void appendTextToReadTextArea(ReadTextAreaTextAppendEvent e)
	{
		// An Integer is a resource id looked up in Global and a String is appended as it is; null
		// or any other type adds nothing. No newline is added, so callers post "\n" separately.
		if (e.resource == null)
      		return;

  		String text = null;

  		if (e.resource instanceof Integer)
    		text = Global.getResourceText(((Integer) e.resource).intValue());

  		if (e.resource instanceof String)
    		text = (String)e.resource;

  		if (text != null)
    		readTextArea.append(text);
  	}

  	private class CancelButtonTextChangeEvent extends AWTEvent
  	{
  		/**
  		 * Offsets above RESERVED_ID_MAX keep these ids clear of AWT's own event ids, and the two
  		 * offsets (+10 and +20) keep the two events apart.
  		 */
  		public static final int CANCEL_BUTTON_TEXT_CHANGE_EVENT = AWTEvent.RESERVED_ID_MAX + 10;

		public CancelButtonTextChangeEvent(Object o)
	    {
	      	super(o, CANCEL_BUTTON_TEXT_CHANGE_EVENT);
	    }
	}

	private class ReadTextAreaTextAppendEvent extends AWTEvent
	{
		public static final int READ_TEXT_AREA_TEXT_APPEND_EVENT = AWTEvent.RESERVED_ID_MAX + 20;

	    public Object resource = null;

      	public ReadTextAreaTextAppendEvent(Object o, Object resource)
	    {
			super(o, READ_TEXT_AREA_TEXT_APPEND_EVENT);
			this.resource = resource;
    	}
  	}

	/**
	 * Inner classes use this to name the dialog as event source, because this inside them refers
	 * to the thread.
	 */
	private JDialog getDialog()
	{
		return this;
	}

	/**
	 * run drives the job through the overridable isConnectionOpened, write and closeConnection.
	 * The defaults report no connection, so with them run shows the failure lines and no reason.
	 */
	private class WriteThread extends Thread
	{
		public boolean isConnectionOpened()
		{
			return false;
		}

		public void openConnection()
		{
		}

		public void closeConnection()
		{
		}

		protected boolean write()
		{
			return false;
		}

		public void run()
		{
			String strErrorMessage = "";
			try
			{
				// With no open connection write is skipped, jobDone stays false and error stays 0.
				// The close after write is harmless when write has already closed, because both
				// subclasses check isConnectionOpened first.
				if (isConnectionOpened())
  				{
					jobDone = write();
					closeConnection();
				}
			}
			catch (Exception ex)
			{
				// Any exception from the device code becomes APPLICATION_ERROR, and its stack
				// trace text is kept for display.
				error = APPLICATION_ERROR;
				StringWriter sw = new StringWriter();
	    		ex.printStackTrace(new PrintWriter(sw));
				strErrorMessage = sw.toString();
			}

			EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
			CancelButtonTextChangeEvent event = new CancelButtonTextChangeEvent(getDialog());
			queue.postEvent(event);

			// The text is a success line, or a failure line, an optional reason and a closing
			// line. Example: WRONG_VERSION adds 2309 and then 2311; USER_ABORT and 0 match no case
			// and add no reason.
			if (jobDone)
			{
				appendTextToReadTextArea(2305);
				appendTextToReadTextArea("\n");
			}
			else
			{
				appendTextToReadTextArea(2306);
				appendTextToReadTextArea("\n");

				switch (error)
				{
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
						// A printed stack trace already ends with a line break, so no "\n"
						// follows.
						appendTextToReadTextArea(strErrorMessage);
					break;
				}

				appendTextToReadTextArea(2308);
	 			appendTextToReadTextArea("\n");
			}
		}

		/**
		 * A call with an int argument resolves to this method rather than Thread.sleep(long); an
		 * interrupt is ignored.
		 */
		protected void sleep(int mls)
		{
			try
			{
				Thread.sleep(mls);
			}
			catch (InterruptedException ie){}
		}

		/**
		 * Both overloads hand text to the event thread by posting an event whose source is the
		 * dialog; this one boxes the resource id as an Integer.
		 */
		protected void appendTextToReadTextArea(int resource)
		{
			ReadTextAreaTextAppendEvent event = new ReadTextAreaTextAppendEvent(getDialog(), new Integer(resource));
			EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
			queue.postEvent(event);
		}

		protected void appendTextToReadTextArea(String resource)
		{
			ReadTextAreaTextAppendEvent event = new ReadTextAreaTextAppendEvent(getDialog(), resource);
			EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
			queue.postEvent(event);
		}
	}

	/**
	 * Talks to the device through static Usb calls and a handle; write follows the same steps as
	 * in UsbDataWriter.
	 */
	private class UsbWriteThread extends WriteThread
	{
  		/**
  		 * Null until openConnection runs; a non-null handle counts as open only while isValid
  		 * returns true.
  		 */
  		private UsbDriverCaller.Handle handle = null;

  		public boolean isConnectionOpened()
  		{
    		if (handle == null)
      			return false;

    		return handle.isValid();
  		}

  		public void openConnection()
  		{
    		// While a valid handle exists, the open is skipped and that handle is reused.
    		if (!isConnectionOpened())
      			handle = Usb.open(Global.DEVICES);
  		}

  		public void closeConnection()
  		{
    		if (isConnectionOpened())
      			Usb.close(handle);
  		}

  		protected boolean write()
  		{
    		if (!isConnectionOpened())
      			return false;

    		appendTextToReadTextArea(2302);

    		// Read specification of product (Product Identificator, Product Version and Product Model)
    		int[] productSpecification = Usb.getProductSpecification(handle);
    		if (productSpecification == null)
      			return false;

    		// The array must hold at least three entries: id, version and model.
    		int productId = productSpecification[0];
    		int productVersion = productSpecification[1];
    		int productModel = productSpecification[2];

    		// Check Product Identificator
    		if (productId != 1)
    		{
      			error = WRONG_DEVICE;
      			closeConnection();
      			return false;
    		}

    		// Check Product Version
    		if (productVersion != 768)
    		{
      			error = WRONG_VERSION;
      			closeConnection();
      			return false;
    		}

    		// check model of product
    		if (productModel != 1)
    		{
      			error = WRONG_MODEL;
      			closeConnection();
      			return false;
    		}

    		appendTextToReadTextArea(2303);
    		appendTextToReadTextArea("\n");

    		// Language Identificator
    		int language = -1;

    		// Matching ignores case, so "English" gives 1; any other name leaves -1, which is
    		// still passed to setObj.
    		if (Global.data.language.name.equalsIgnoreCase("russian"))
      			language = 0;

    		if (Global.data.language.name.equalsIgnoreCase("english"))
      			language = 1;

    		// Total Length Buffer or error
    		int objStrLength = 0;
    		boolean done;

    		// Try to read Total Length Buffer
    		{
      			done = false;

      			// Up to ten attempts run back to back. The first non-negative result becomes the
      			// length for every setObj call; ten negative results give TIMEOUT_ERROR.
      			for (int i = 0; i < 10; i++)
      			{
        			if (abort)
        			{
          				error = USER_ABORT;
          				return false;
        			}

        			int ret = Usb.getObjLength(handle);

        			if (ret >= 0)
        			{
          				objStrLength = ret;
          				done = true;
          				break;
        			}
      			}

      			if (!done)
      			{
        			error = TIMEOUT_ERROR;
        			return false;
      			}
    		}

    		// Send Resources
    		{
      			int objsCount = ObjList.SIZE;

      			for (int i=0; i<objsCount; i++)
      			{
        			done = false;
        			String text = Global.data.objList.getItem(i).name;

        			// Progress for object i = 2 reads as resource 2304, then "3... ", then 2303
        			// once the device accepts it.
        			appendTextToReadTextArea(2304);
        			appendTextToReadTextArea("" + (i + 1) + "... ");

        			for (int j = 0; j < 10; j++)
        			{
          				if (abort)
          				{
            					error = USER_ABORT;
            					return false;
          				}

          				if (Usb.setObj(handle, text, objStrLength, language, i))
          				{
            					done = true;
            					break;
          				}
        			}

        			if (!done)
        			{
          				error = TIMEOUT_ERROR;
          				return false;
        			}

        			appendTextToReadTextArea(2303);
        			appendTextToReadTextArea("\n");
      			}
    		}

		return true;
		}
	}

	/**
	 * Open and closed state belong to the instance returned by USBHandler.getInstance, not to this
	 * thread.
	 */
	private class UsbDataWriter extends WriteThread
	{
		USBHandler m_usbHandler = USBHandler.getInstance();

		public boolean isConnectionOpened()
		{
			return m_usbHandler.isOpened();
		}

		/**
		 * Returns at once when already open; a failed open is only printed, not rethrown.
		 */
		public void openConnection()
		{
			if (isConnectionOpened())
				return;
			try
			{
				m_usbHandler.open();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		public void closeConnection()
		{
			try
			{
				if (isConnectionOpened())
		  			m_usbHandler.close();
			}
			catch (USBException ex)
			{
				ex.printStackTrace();
			}
		}

		/**
		 * Stops at the first failure, and every step except a null specification sets error. It
		 * checks id 1, version 768 and model 1, reads the length, then sends each object name.
		 */
		protected boolean write()
		{
			if (!isConnectionOpened())
				return false;

			appendTextToReadTextArea(2302);

			// Read specification of product (Product Identificator, Product Version and Product Model)
			int[] productSpecification = m_usbHandler.getProductSpecification();
			// A null specification fails with error left at 0, so no reason line is shown.
			if (productSpecification == null)
				return false;

			int productId = productSpecification[0];
			int productVersion = productSpecification[1];
			int productModel = productSpecification[2];

			// Check Product Identificator
			if (productId != 1)
			{
				error = WRONG_DEVICE;
				closeConnection();
				return false;
			}

			// Check Product Version
			if (productVersion != 768)
			{
				error = WRONG_VERSION;
				closeConnection();
				return false;
			}

			// check model of product
			if (productModel != 1)
			{
				error = WRONG_MODEL;
				closeConnection();
				return false;
			}

			appendTextToReadTextArea(2303);
			appendTextToReadTextArea("\n");

			// Language Identificator
			int language = -1;

			if (Global.data.language.name.equalsIgnoreCase("russian"))
				language = 0;

			if (Global.data.language.name.equalsIgnoreCase("english"))
				language = 1;

			// Total Length Buffer or error
			int objStrLength = 0;
			boolean done;

			// Try to read Total Length Buffer
			{
				done = false;

				for (int i = 0; i < 10; i++)
				{
					// Abort is checked before each attempt, so a close takes effect after at most
					// one more USB call.
					if (abort)
					{
						error = USER_ABORT;
						return false;
					}

					int ret = m_usbHandler.getObjLength();

					if (ret >= 0)
					{
						objStrLength = ret;
						done = true;
						break;
					}
				}

				if (!done)
				{
					error = TIMEOUT_ERROR;
					return false;
				}
			}

			// Send Resources
			{
				// Reads ObjList.SIZE items from Global.data.objList, which must hold at least that
				// many.
				int objsCount = ObjList.SIZE;

				for (int i=0; i<objsCount; i++)
				{
					done = false;
					String text = Global.data.objList.getItem(i).name;

					appendTextToReadTextArea(2304);
					appendTextToReadTextArea("" + (i + 1) + "... ");

					for (int j = 0; j < 10; j++)
					{
						if (abort)
						{
							error = USER_ABORT;
							return false;
						}

						// The same length and language go with every object; the index i tells the
						// device which object is being sent.
						if (m_usbHandler.setObj(text, objStrLength, language, i))
						{
							done = true;
							break;
						}
					}

					if (!done)
					{
						error = TIMEOUT_ERROR;
						return false;
					}

					appendTextToReadTextArea(2303);
					appendTextToReadTextArea("\n");
				}
			}

			return true;
		}
	}
}
