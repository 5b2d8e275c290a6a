/*
 * Loads .cod code files, either plain or packed inside zip archives, into a table with one row per
 * file and signer, then requests the missing signatures and stores the results. Loading reads the
 * signer records at the end of each file and the sibling .csl (required) and .cso (optional)
 * signer lists. It marks each signer Signed, Not Signed, Not Registered or Not Required, and
 * counts the rows in counters that feed the border title and the summary. Requesting checks
 * registration and verifies the password by decrypting the private key from the key file; a
 * background thread then queues one request per unsigned or failed row. onSignatureResult records
 * each outcome, appendSignature adds a signature as a new trailing record, and once the pending
 * count reaches zero the zip archives are rebuilt from their extracted temp files.
 */
package net.rim.device.codesigning.signaturetool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * This class keeps track of .cod files that need to be signed.  It
 * lists all of the loaded .cod files, and provides a means for
 * requesting signatures, showing the properties and adding more
 * code files.
 */
public class SignaturePanel extends JPanel implements ActionListener, ListSelectionListener, KeyListener
{
   
    // Constants to hold the status of the signature for a code file.
    public static final String NOT_REGISTERED = "Not Registered";
    /**
     * Status texts kept in column 1 of each row. The methods below compare against the literal
     * texts rather than these constants, so the two must stay equal.
     */
    public static final String SIGNED = "Signed";
    public static final String NOT_SIGNED = "Not Signed";
    public static final String NOT_REQUIRED = "Not Required";
    public static final String UNKNOWN_SIGNATURE_STATUS = "Unknown Signature Status";

    /**
     * Category texts for column 2. Rows read from a .csl get Required and rows read from a .cso
     * get Optional. Signers found in a file that has neither list get Unknown, and rows that need
     * nothing get the Not Required text.
     */
    public static final String OPTIONAL = "Optional";
    public static final String UNKNOWN = "Unknown";
    public static final String REQUIRED = "Required";

    /**
     * Status text given to a row whose request failed. allSigned and the request thread treat it
     * like Not Signed, so the next Request round asks for that signature again.
     */
    public static final String FAILED_DETAILS_MESSAGE = Strings.get("SignaturePanel.FAILED_SEE_DETAILS_PERIOD");
    
    /**
     * Number of bytes before the two-byte version field of a .cod file. buildSignerIdTable,
     * computeHash and appendSignature all skip or hash exactly this many bytes first.
     */
    private static final int HEADER_SIZE = 36;
    /**
     * A file whose little-endian version value is below this stops the program in each of the
     * three .cod parsers.
     */
    private static final int MIN_VERSION = 0x4a;
    /**
     * Size of copyBuffer, the scratch buffer that extractEntryToTemp reuses for every entry.
     */
    private static final int BUFFER_SIZE = 65536;
    /**
     * appendSignature stops the program when the file's data size plus the two sizes below exceeds
     * this limit.
     */
    private static final int MAX_SIGNATURE_SPACE = 64988;
    /**
     * Both sizes are parsed from string resources when the class loads. A non-numeric value makes
     * Long.parseLong throw, and the class then fails to initialise.
     */
    private static final long SERVER_RESPONSE_SIZE = Long.parseLong(Strings.get("SERVER_RESPONSE_SIZE"));
    private static final long SIGNATURE_HEADER_SIZE = Long.parseLong(Strings.get("SIGNATURE_HEADER_SIZE"));
    
    /**
     * Number of requests still awaiting a result. The request thread raises it once for each
     * qualifying row before it queues any request, and onSignatureResult lowers it once per
     * result. Reaching zero triggers the zip write-back and the summary.
     */
    private int pendingRequests = 0;
    /**
     * Maps an entry name to the Vector of signer ID strings found in that file's trailing records.
     * loadFiles rebuilds it, and both signature-list readers look up the entry's signers in it.
     */
    private Hashtable signerIdsByFile;
    /**
     * One detail text per table row, indexed by row number. loadFiles sizes it from the three
     * total counters and fills it from each row's status.
     */
    private String[] details;
    private File[] files;
    /**
     * Set by requestSignatures just before the request thread starts. Every SignatureRequest built
     * in requestSignatureForRow receives this key.
     */
    private PrivateKey privateKey;
    /**
     * Shared by both list readers, so it holds whichever .csl or .cso was loaded last.
     */
    Properties properties;

    /**
     * Set by the first failed result. Nothing in this class sets it back to false, so a failure
     * decides the exit status of every later summary in the same run.
     */
    private boolean failed = false;

    /**
     * Counts required rows that are Signed, either at load time or after a successful result.
     * numTotalSignaturesNeeded counts all required rows. The border shows them as "signed /
     * total".
     */
    private int numSignaturesNeeded = 0;
    private int numTotalSignaturesNeeded = 0;
    /**
     * The same signed and total pair for optional rows. Optional signers that are not registered
     * are not counted here; they go to numSignaturesNotNeeded instead.
     */
    private int numOptionalSignaturesNeeded = 0;
    private int numTotalOptionalSignaturesNeeded = 0;
    private int numSignaturesNotNeeded = 0;
    /**
     * Set of DuplicateKey values, each mapped to itself, used by checkDuplicate. It is replaced on
     * each loadFiles, so duplicates are detected only within one load.
     */
    private Hashtable keys;
    /**
     * Requests queued in the current round. Cancel walks this list and onSignatureResult removes
     * each finished request. requestSignatures replaces it at the start of each round.
     */
    private Vector activeRequests;
    private byte[] copyBuffer = new byte[BUFFER_SIZE];
    private SignatureTable table = null;

    private JButton requestButton, closeButton, passwordButton, addButton, revokeButton, propertiesButton;
    private JTable jtable;
    private JSplitPane split;
    private JFrame frame;
    private JTextArea detailsArea;
    private TitledBorder border;
    private TableColumn statusColumn, signerNameColumn, signerIDColumn, fileColumn, categoryColumn;
    private TableColumnModel columnModel;
    /**
     * Created once in the constructor and handed to every SignatureRequest, so all rounds share
     * one queue.
     */
    private RequestQueue queue;
    /**
     * When non-null, requestSignatures uses it instead of prompting. It is cleared after a short
     * or wrong password so that the next attempt prompts the user.
     */
    private String plainTextPassword;

    
    /**
     * Creates a default signature panel.  This panel can be dropped into
     * a frame, or used by itself.
     */
    public SignaturePanel(File[] files, JFrame frame, String plainTextPassword)
    {
        Log.debug("Inside SignaturePanel");
        
        //Changes the mnemonics displayed for JButtons in JOptionPanes.
        UIManager.put("OptionPane.okButtonMnemonic", String.valueOf(KeyEvent.VK_O));
        UIManager.put("OptionPane.cancelButtonMnemonic", String.valueOf(KeyEvent.VK_C));
        UIManager.put("OptionPane.yesButtonMnemonic", String.valueOf(KeyEvent.VK_Y));
        UIManager.put("OptionPane.noButtonMnemonic", String.valueOf(KeyEvent.VK_N));
        
        // The queue is built before loadFiles, but requests are only created later, from the
        // Request button.
        queue = new RequestQueue();
        this.frame = frame;
        // The frame must be focusable and must carry this listener for keyPressed to see Escape
        // and quit.
        this.frame.setFocusable(true);
        this.frame.addKeyListener(this);
        if (files == null)
        {
            Log.debug("SignaturePanel -- file is null.");
        }
        // loadFiles builds the table, counters, details and layout. setPassword runs afterwards,
        // so a password given while logging is enabled stops the program only after the files have
        // loaded.
        this.files = files;
        loadFiles(files);
        setPassword(plainTextPassword);
        Log.debug("Leaving SignaturePanel");
    }

    /**
     * Open a list of .cod files.  The files will be added to the table
     * for handling.  The signature status will be loaded for each new
     * file.
     */
    public void loadFiles(File[] file)
    {
        // A null array becomes an empty one, so the loop below is skipped and an empty table is
        // still built and shown.
        if( file == null )
        {
            file = new File[0];
        }
        
        this.files = file;

        // On a reload from Add, the previous split pane is removed before a new one is built and
        // added.
        if (split != null)
        {
            remove(split);
        }

        if(files != null && Settings.verbose)
        {
            Log.debug("Number and name of files.");
            Log.debug("files = " + files.length);
            if (files.length > 1)
            {
                for (int count = 0; count < files.length; count ++)
                {
                    Log.debug("File = " + count + ": " + files[count]);
                }
            }
        }
        // keys, table and signerIdsByFile are replaced, so every call reparses all files from
        // scratch. The signature counters are not reset here, which is why addFiles zeroes them
        // before calling this method.
        keys = new Hashtable();
        int last = - 1;
        //The progress variable displays the loading files text from 0 to 100%
        //We are breaking it into increments of 20 as 20*5=100%.
        int progress;
        Log.debug("Reset the signature _table.");
        table = new SignatureTable();
        signerIdsByFile = new Hashtable();
        
        //Display the ProgressDialog before loading the files.
        ProgressDialog progDialog = new ProgressDialog(Strings.get("SignaturePanel.LOADING_FILES"), files.length);
        progDialog.setLocationRelativeTo(frame);
        progDialog.setVisible(true);
        
        for(int i=0; i< files.length; i++)
        {
            // progress is in twentieths, printed as percent. Example: 10 files at i = 3 gives
            // 3*20/10 = 6, printed as 30%. Because i stays below files.length, the highest value
            // printed inside the loop is 95%, and 100% is printed after the loop. last makes each
            // step print only once.
            progress = (i * 20/files.length);
            if (progress > last)
            {
                last = progress;
                //Multiply the progress step by 5 to get the percentage.
                System.out.print(Strings.get("SignaturePanel.LOADING_FILES") + (progress * 5) + "%" + "\r");
                //Update the progress dialog each time the progress increments inside the if statement
                //so the progress dialog bar is updated at the same time as the text is incremented.
                progDialog.setProgress(i);
            }
            try
            {
                // A null entry is handled like a missing file: the catch below discards the table
                // built so far and goes on with the next file.
                if(files[i] == null)
                {
                    Log.debug("_files[i] is null!! Throw FileNotFoundException.");
                    throw new FileNotFoundException();
                }
                boolean isUncompressedCodFile = false;
                String fileName = files[i].getPath();
                // codeFileName is the path up to the first ".cod", or failing that the first
                // ".COD". Any other casing such as ".Cod" finds neither, and the program exits.
                // Example: "dir/app.cod" gives "dir/app.csl" for required signers and
                // "dir/app.cso" for optional signers.
                int index = fileName.indexOf(".cod");
                if(index == -1)
                {
                    index = fileName.indexOf(".COD");
                }
                if(index < 0)   //filename does not contain .cod extension
                {
                    Log.debug("Extension of file does not match code file type.");
                    Log.debug("Filename is: " + fileName);
                    JOptionPane.showMessageDialog(null,
                                                   Strings.get("SignaturePanel.EXTENSION_DOES_NOT_MATCH_COD_FILE_TYPE") +
                                                   Strings.get("SignaturePanel.FILENAME_COLON") + fileName + ".\n\n" +
                                                   Strings.get("SignaturePanel.EXITING_DOTS_DOTS"));
                    Log.flush();
                    System.exit(-1);
                }
                String codeFileName = fileName.substring(0,index);
                String requiredFileName = codeFileName.concat(".csl");
                String optionalFileName = codeFileName.concat(".cso");
                ZipFile zipFile = null;
                try
                {
                    // A plain .cod file is not a zip, so this constructor throws ZipException, and
                    // the catches below switch to the uncompressed path.
                    zipFile = new ZipFile(files[i]);
                    //Each zip entry is a code file; files that are not zips are handled below.
                    Enumeration e = zipFile.entries();
                    while(e.hasMoreElements())
                    {
                        ZipEntry entry = (ZipEntry)e.nextElement();
                        String entryName = entry.getName();
                        
                        // Each entry is extracted to the temp directory. Its temp path becomes the
                        // row's working path in column 5 and the zip path goes to column 6, which
                        // lets writeBackToZipFiles rebuild the archive. The .csl and .cso beside
                        // the zip apply to every entry inside it.
                        String tempFileName = extractEntryToTemp(zipFile, entry);
                        buildSignerIdTable(entry.getName(), zipFile.getInputStream(entry));
                        // readRequiredSignatures returns true when the .csl is missing. That flag
                        // tells readOptionalSignatures to add fallback rows if the .cso is missing
                        // as well.
                        boolean optionalExists = readRequiredSignatures(entryName, tempFileName, requiredFileName, fileName);
                        readOptionalSignatures(entryName, tempFileName, optionalFileName, optionalExists, fileName);
                    }
                    zipFile.close();
                }
                catch(ZipException ze)
                {
                    isUncompressedCodFile = true;
                }
                catch(IOException ioe) 
                {    
                    isUncompressedCodFile = true;
                }
                if(isUncompressedCodFile)
                {
                    // For a plain file the working path is the file's own path and the zip path is
                    // null. appendSignature therefore writes into the file on disk, and
                    // writeBackToZipFiles skips these rows.
                    String entryName = files[i].getName();
                    FileInputStream codStream = new FileInputStream(files[i]);
                    buildSignerIdTable(entryName, codStream);
                    codStream.close();
                    boolean optionalExists = readRequiredSignatures(entryName, fileName, requiredFileName, null);
                    readOptionalSignatures(entryName, fileName, optionalFileName, optionalExists, null);
                }
            }
            catch (FileNotFoundException e)
            {
                // The table is reset, but the counters are left as they are, and loading continues
                // with the next file.
                Log.debug("File was not found.");
                Log.debug("Reset the signature _table.");
                table = new SignatureTable();
            }
            catch (IOException e)
            {
                // Any other I/O failure while reading a file shows a dialog and ends the program.
                Object[] options = {Strings.get("SignaturePanel.EXIT")};
                JOptionPane.showOptionDialog(frame,
                                           Strings.get("SignaturePanel.GENERAL_FAILURE") +
                                           Strings.get("SignaturePanel.APPLICATION_MUST_SHUTDOWN") +
                                           Strings.get("SignaturePanel.PLEASE_RESTART_APPLICATION"),
                                           Strings.get("SignaturePanel.SIGNATURE_TOOL_ERROR"),
                                           JOptionPane.YES_NO_OPTION,
                                           JOptionPane.ERROR_MESSAGE,
                                           null,
                                           options,
                                           options[0]);
                Log.flush();
                System.exit(-1);
            }
        }
        //Close the ProgressDialog after loading the files is complete.
        progDialog.dispose();
        
        //Print the completed progress to stdout.
        System.out.print(Strings.get("SignaturePanel.LOADING_FILES_100"));
        // finish is called once, after every row has been added and before the table model wraps
        // the table.
        table.finish();
        
        Log.debug("SETTING UP Tables.");
        columnModel = new DefaultTableColumnModel();
        SignatureTableModel model = new SignatureTableModel(table);
        jtable = new JTable(model, columnModel);
        // Column widths are stored under the keys "0" to "4" by saveColumnSettings. Each missing
        // key falls back to the fixed default written below it.
        ColumnSettings settings = ColumnSettings.getInstance();
        fileColumn = new TableColumn(0);
        String w = settings.get("0"); 
        Log.debug("FileColumn width set" + w);
        if (w == null) 
        { 
            w = "325"; 
        }
        
        fileColumn.setPreferredWidth(Integer.parseInt(w));
        Log.debug("FileColumn width get " + fileColumn.getPreferredWidth());
        fileColumn.setHeaderValue("File");
        statusColumn = new TableColumn(1);
        statusColumn.setMinWidth(25);
        statusColumn.setMaxWidth(150);
        w = settings.get("1");
        Log.debug("width " + w);
        if (w == null)
        {
            w = "114";
        }
        
        statusColumn.setPreferredWidth(Integer.parseInt(w));
        statusColumn.setHeaderValue("Status");
        categoryColumn = new TableColumn(2);
        categoryColumn.setMinWidth(25);
        categoryColumn.setMaxWidth(150);
        w = settings.get("2");
        Log.debug("width " + w);
        if (w == null)
        {
            w = "114";
        }
        
        categoryColumn.setPreferredWidth(Integer.parseInt(w));
        categoryColumn.setHeaderValue("Category");
        signerIDColumn = new TableColumn(3);
        signerIDColumn.setMinWidth(25);
        signerIDColumn.setMaxWidth(75);
        w = settings.get("3");
        Log.debug("width " + w);
        if (w == null)
        {
            w = "55";
        }
        
        signerIDColumn.setPreferredWidth(Integer.parseInt(w));
        signerIDColumn.setHeaderValue("SignerID");
        signerNameColumn = new TableColumn(4);
        signerNameColumn.setHeaderValue("Signer Name");
        w = settings.get("4");
        Log.debug("width " + w);
        if (w == null)
        {
            w = "200";
        }
        signerNameColumn.setPreferredWidth(Integer.parseInt(w)); 
        
        columnModel.addColumn(fileColumn);
        columnModel.addColumn(statusColumn);
        columnModel.addColumn(categoryColumn);
        columnModel.addColumn(signerIDColumn);
        columnModel.addColumn(signerNameColumn);
        
        Log.debug("About to set up new table.");
        model.setTable(jtable);
        
        // Table and frame sizes come from the same store, with defaults of 600x350 and 650x400
        // when absent.
        String width = settings.get("tableWidth");
        if (width == null)
        {
            width = "600";
        }
        String height = settings.get("tableHeight");
        if (height == null)
        {
            height = "350";
        }
                
        jtable.setSize(Integer.parseInt(width)+10, Integer.parseInt(height)+10);
        width = settings.get("frameWidth");
        if (width == null)
        {
            width = "650";
        }

        height = settings.get("frameHeight");
        if (height == null)
        {
            height = "400";
        }

        frame.setSize(Integer.parseInt(width), Integer.parseInt(height));       
        Log.debug("Setting the size of the _details array.***");
        Log.debug("NumSignaturesNeeded : " + numTotalSignaturesNeeded);
        Log.debug("NumOptionalSignaturesNeeded : " + numTotalOptionalSignaturesNeeded);
        Log.debug("NumSignaturesNotNeeded : " + numSignaturesNotNeeded); 
        // Every addRow in this class raises exactly one of the three totals, so their sum equals
        // the number of rows added while loading. Example: 2 required rows, 1 optional row and 1
        // not-needed row give an array of 4.
        details = new String[numTotalSignaturesNeeded + numTotalOptionalSignaturesNeeded + numSignaturesNotNeeded];
        for(int count = 0; count < numTotalSignaturesNeeded + numTotalOptionalSignaturesNeeded + numSignaturesNotNeeded; count++)
        {
            // The first detail text for each row is chosen from its status in column 1. Any status
            // other than the four listed gets the unknown-status text.
            String statusStr = (String)jtable.getValueAt(count, 1);
            if (statusStr.equals("Signed"))
                setDetails(Strings.get("SignaturePanel.SIGNATURE_IS_PRESENT"), count);
            else if (statusStr.equals("Not Signed"))
                setDetails(Strings.get("SignaturePanel.COD_FILE_DOES_NOT_CONTAIN_SIGNATURE"), count);
            else if (statusStr.equals("Not Registered"))
                setDetails(Strings.get("SignaturePanel.PLEASE_CONTACT_SIGNER_AND_REGISTER"), count);
            else if (statusStr.equals("Not Required"))    
                setDetails(Strings.get("SignaturePanel.CODE_FILE_DOES_NOT_REQUIRE_SIGNATURE"), count);    
            else
                setDetails("Unknown Signature Status", count);
        }
        // Only one row of the table can be selected at a time.
        jtable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The panel listens for selection changes so valueChanged can show the selected row's
        // detail and path.
        jtable.getSelectionModel().addListSelectionListener(this);
        
        JScrollPane scroll = new JScrollPane(jtable);
        scroll.setPreferredSize(new Dimension(450, 250));
        
        //Sets the border title on startup.
        String borderText;
        // Example: 1 of 3 required rows signed gives the required label followed by "1 / 3". The
        // optional part is appended only when at least one optional row was counted.
        borderText = Strings.get("SignaturePanel.REQUIRED_SIGNATURES_COLON_3") + 
                     numSignaturesNeeded + " / " + numTotalSignaturesNeeded;
        Log.debug("Checking border text2.  NumOptionalSignaturesNeeded = " + numTotalOptionalSignaturesNeeded);
        if( numTotalOptionalSignaturesNeeded > 0)
        {//If the number of options signatures is greater than 0, then display the total on the border, otherwise omit it
            Log.debug("Inside setting optional signatures border.");
            String optional = Strings.get("SignaturePanel.OPTIONAL_CODE_SIGNATURES");
            optional = optional + numOptionalSignaturesNeeded;
            optional = optional + " / " + numTotalOptionalSignaturesNeeded;
            borderText = borderText.concat("          ") + optional;
            Log.debug(borderText);
        }   
        border = BorderFactory.createTitledBorder(borderText);
        border.setTitle(borderText);
        this.setBorder(border);
        this.setAlignmentX(Component.RIGHT_ALIGNMENT); // right justify .cod list and details area together
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        detailsArea = new JTextArea();
        detailsArea.setEditable(false);
        detailsArea.setBorder(BorderFactory.createTitledBorder(Strings.get("SignaturePanel.DETAILS")));
        detailsArea.setBackground(Color.lightGray);
        JScrollPane detailsScrollPane = new JScrollPane(detailsArea);
        detailsScrollPane.setMaximumSize(new Dimension(5000, 500));
        detailsScrollPane.setWheelScrollingEnabled(true);
        // Buttons...
        requestButton = new JButton(Strings.get("SignaturePanel.REQUEST"));
        requestButton.setVerticalTextPosition(AbstractButton.CENTER);
        requestButton.setHorizontalTextPosition(AbstractButton.LEFT);
        requestButton.setMnemonic('R');
        // Each button's action command routes its clicks through actionPerformed. disableControls
        // switches this button's command to "cancel" while requests run.
        requestButton.setActionCommand("request");
        requestButton.addActionListener(this);
        requestButton.setToolTipText(Strings.get("SignaturePanel.CLICK_THIS_BUTTON_TO_REQUEST"));
        
        addButton = new JButton(Strings.get("SignaturePanel.ADD"));
        addButton.setVerticalTextPosition(AbstractButton.CENTER);
        addButton.setHorizontalTextPosition(AbstractButton.LEFT);
        addButton.setMnemonic('A');
        addButton.setActionCommand("add");
        addButton.addActionListener(this);
        addButton.setToolTipText(Strings.get("SignaturePanel.ADD_CODE_FILES_TO_BE_SIGNED"));
        
        propertiesButton = new JButton(Strings.get("SignaturePanel.PROPERTIES"));
        propertiesButton.setVerticalTextPosition(AbstractButton.CENTER);
        propertiesButton.setHorizontalTextPosition(AbstractButton.LEFT);
        propertiesButton.setMnemonic('P');
        propertiesButton.setActionCommand("properties");
        propertiesButton.addActionListener(this);
        propertiesButton.setToolTipText(Strings.get("SignaturePanel.DISPLAYS"));

        passwordButton = new JButton(Strings.get("SignaturePanel.CHANGE_PASSWORD"));
        passwordButton.setVerticalTextPosition(AbstractButton.CENTER);
        passwordButton.setHorizontalTextPosition(AbstractButton.LEFT);
        passwordButton.setMnemonic('W');
        passwordButton.setActionCommand("password");
        passwordButton.addActionListener(this);
        passwordButton.setToolTipText(Strings.get("SignaturePanel.CLICK_THIS_BUTTON_TO_CHANGE_PASSWORD"));

        revokeButton = new JButton(Strings.get("SignaturePanel.REVOKE_KEY"));
        revokeButton.setVerticalTextPosition(AbstractButton.CENTER);
        revokeButton.setHorizontalTextPosition(AbstractButton.LEFT);
        revokeButton.setMnemonic('V');
        revokeButton.setActionCommand("revoke");
        revokeButton.addActionListener(this);
        revokeButton.setToolTipText(Strings.get("SignaturePanel.CLICK_THIS_BUTTON_TO_REVOKE"));
        
        closeButton = new JButton(Strings.get("SignaturePanel.CLOSE"));
        closeButton.setVerticalTextPosition(AbstractButton.CENTER);
        closeButton.setHorizontalTextPosition(AbstractButton.LEFT);
        closeButton.setMnemonic('C');
        closeButton.setActionCommand("close");
        closeButton.addActionListener(this);
        closeButton.setToolTipText(Strings.get("SignaturePanel.CLICK_THIS_BUTTON_TO_CLOSE"));

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(requestButton);
        buttonPanel.add(addButton);
        buttonPanel.add(propertiesButton);
        buttonPanel.add(passwordButton);
        buttonPanel.add(revokeButton);
        buttonPanel.add(closeButton);
        buttonPanel.setMaximumSize(new Dimension (600, 500)); 

        // Divider location and resize weight of 1.0 give the table all the space at first. The
        // details area only appears when the user drags the divider.
        split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        split.setTopComponent(scroll);
        split.setBottomComponent(detailsScrollPane);
        split.setVisible(true);
        split.setDividerSize(3);
        split.setDividerLocation(1.0);
        split.setResizeWeight(1.0);
        setLayout(new BorderLayout());
        add(split, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.PAGE_END); 
        // Selecting the first row fires valueChanged, so the details area is filled on start.
        if (!(table.isEmpty()) && jtable.getSelectedRow() == -1)
        {
            jtable.changeSelection(0, 0, false, false);            
        }
        if (jtable.getColumnCount() >= 1)
        {
            // Column 1 holds the status, so it gets its own renderer.
            jtable.getColumnModel().getColumn(1).setCellRenderer(new SignatureCellRenderer());
        }
        
        Log.debug("Leaving redraw for SignaturePanel");
    }

    /**
     * Sets the password to the one provided.
     */
    private void setPassword(String password)
    {
        // While logging is enabled, a password supplied at startup stops the program. Otherwise
        // the given value, possibly null, becomes plainTextPassword.
        if (Log.isEnabled())
        {
            //The user should not be able to provide the password when they initiate the client.
            if (password != null)
            {
                JOptionPane.showMessageDialog(null,
                                               Strings.get("INTERNAL_SIGNER_AND_P_OPTION"));
                Log.debug(Strings.get("INTERNAL_SIGNER_AND_P_OPTION"));
                Log.flush();                                   
                System.exit(-1);
            }
            plainTextPassword = null;
        }
        else
            plainTextPassword = password;
    }

    /* L I S T   S I G N E R   S T A T U S   M E T H O D S   B E L O W*/
    
    /**
    * Loads the .csl file to read the required signatures and checks to see if 
    * they exist in the file.
    * @return boolean indicating if the required signature file was missing.
    */
   private boolean readRequiredSignatures(String entryName,  String tempFileName, String requiredFileName, String fileName) throws IOException
   {
        FileInputStream inStream;
        try 
        {
            Log.debug("About to open file " + requiredFileName);
            // A missing .csl throws FileNotFoundException, which returns true without adding any
            // row.
            inStream = new FileInputStream(requiredFileName);
            Log.debug("Opened file " + requiredFileName);
       
            properties = new Properties();
            properties.load(inStream);
            Enumeration hexKeys = properties.keys();
               
            byte[] binary;
            while (hexKeys.hasMoreElements())
            {
                // Keys are hex pairs, decoded until the first zero byte. Example: "41424300" gives
                // 0x41, 0x42 and 0x43, then 00 stops the loop, j is 3 and the key is "ABC". At
                // most 5 decoded bytes fit in binary.
                String preConvert = (String)hexKeys.nextElement();
                //Convert the hex key into the signer ID
                char[] chars = preConvert.toCharArray();
                binary = new byte[5];
                int j = 0;
                for (int i = 0; i < chars.length; i+=2)
                {
                    int k = Character.digit(chars[i], 16) * 16 + Character.digit(chars[i+1], 16);
                    if(k!=0)
                        binary[j++] = (byte)k;
                    else
                        break;
                }
                String key = new String(binary, 0, j);    
                Log.debug(key);
                Log.debug("*** key = " + key);
                           
                //The get property gets the name of the signer.
                String name = properties.getProperty(preConvert);               
                // checkDuplicate records this working path and signer pair. A signer listed twice
                // for the same file is skipped. Because required signers are read first, a signer
                // in both .csl and .cso keeps only its Required row.
                boolean duplicateFound = checkDuplicate(tempFileName, key);
                if (!duplicateFound )
                {
                    // The Vector comes from buildSignerIdTable. A signer already present in the
                    // file is Signed and raises the signed count. Otherwise the row is Not Signed
                    // if the signer is in the settings file, or Not Registered if not. Each row
                    // holds seven columns: entry, status, category, signer ID, signer name,
                    // working path and zip path.
                    Vector files = (Vector)signerIdsByFile.get(entryName);
                    if(files.contains(key))   //write entry
                    {    
                        String temp[] = {entryName, "Signed", "Required", key, name, tempFileName, fileName};
                        table.addRow(temp);
                        numSignaturesNeeded++;
                    } 
                    else 
                    {
                        if (isRegisteredSigner(key))
                        {
                            String temp[] = {entryName, "Not Signed", "Required", key, name, tempFileName, fileName};
                            table.addRow(temp);
                        } 
                        else 
                        {
                            String temp[] = {entryName, "Not Registered", "Required", key, name, tempFileName, fileName};
                            table.addRow(temp);
                        }
                    }
                    // Each non-duplicate required signer adds one to the total, whatever its
                    // status.
                    numTotalSignaturesNeeded++; 
                }
            }

            inStream.close();
            return false;
        }
        catch (FileNotFoundException fnfe)
        {
            return true;
        }
    }
    
    /**
     * Loads the .cso file to read the optional signatures and checks to see if 
     * they exist in the file.
     */
    private void readOptionalSignatures(String entryName, String tempFileName, String optionalFileName, boolean addToTotal, String fileName)
    {
        Log.debug("About to open file " + optionalFileName);
        try 
        {
            // Unlike the .csl reader, the stream is closed as soon as the properties are loaded.
            FileInputStream inStream = new FileInputStream(optionalFileName);
            Log.debug("Opened file " + optionalFileName);           
            properties = new Properties();
            //Load the properties to get the key (optional signer id) and value (optional signer name)
            //from the properties file.
            properties.load(inStream);
            inStream.close();
            String preConvert;
            
            Enumeration hexKeys = properties.keys();
            //This loop must be done for each possible signer ID in the .cso file.
            while (hexKeys.hasMoreElements())
            {        
                
                preConvert = (String)hexKeys.nextElement();
                Log.debug("*** temp = " + preConvert);
                
                byte[] binary;  
                //Convert the hex key into the signer ID
                char[] chars = preConvert.toCharArray();
                binary = new byte[5];
                int j = 0;
                for (int i = 0; i < chars.length; i+=2)
                {
                    int k = Character.digit(chars[i], 16) * 16 + Character.digit(chars[i+1], 16);
                    if(k!=0)
                        binary[j++] = (byte)k;
                    else
                        break;
                }
                String key = new String(binary, 0, j);                     
                Log.debug(key);
                Log.debug("*** key = " + key);
                   
                String name = properties.getProperty(preConvert);
                
                boolean duplicateFound = false;

                Log.debug("About to check for duplicates.");
                // The shared keys set already holds the required signers of this working path, so
                // an optional entry for the same signer is dropped here.
                duplicateFound = checkDuplicate(tempFileName, key);
                
                if (!duplicateFound)
                {
                    Log.debug("No duplicate was found for key = " + key );                    
                    Vector files = (Vector)signerIdsByFile.get(entryName);
                    // A signed optional signer raises both optional counters. A registered but
                    // unsigned one raises only the total. An unregistered optional signer becomes
                    // a Not Required row counted in numSignaturesNotNeeded, so it is never
                    // requested.
                    if(files.contains(key))
                    {
                        Log.debug("Signature already exists.");
                        String temp[] = {entryName, "Signed", "Optional", key, name, tempFileName, fileName};
                        table.addRow(temp);
                        numOptionalSignaturesNeeded++;
                        numTotalOptionalSignaturesNeeded++; 
                    }
                    else
                    {
                        if (isRegisteredSigner(key))
                        {
                            Log.debug("Signature does not exist exists.");
                            String temp[] = {entryName, "Not Signed", "Optional", key, name, tempFileName, fileName};
                            table.addRow(temp);
                            numTotalOptionalSignaturesNeeded++;                           
                        } 
                        else 
                        {
                            Log.debug("Inside the else.");
                            String temp[] = {entryName, "Not Required", "Not Required", key, Strings.get("SignaturePanel.NOT_REGISTERED_WITH_OPTIONAL_SIGNER"), tempFileName, fileName};
                            table.addRow(temp);
                            numSignaturesNotNeeded++;
                        }                    
                    }                      
                }
            }
        }
        catch (FileNotFoundException fnfe)
        {    
            // addToTotal is true only when the .csl was also missing, so this runs only when
            // neither list exists. When a .csl exists but no .cso does, nothing is added here.
            if(addToTotal)
            {
                //If the signerIdsByFile hashtable already contains the code file, an increment is needed.
                if (signerIdsByFile.containsKey(entryName))
                {    //increment total needed
                    Vector files = (Vector)signerIdsByFile.get(entryName);
                    String signer;
                    int size = files.size();
                    
                    // Each signer ID found in the file becomes a Signed row in the Unknown
                    // category and counts as a signed required row, e.g. 2 IDs raise both required
                    // counters by 2. An empty Vector adds no row.
                    for(int k = 0; k < size; k++)
                    {
                        signer = (String)files.elementAt(k);
                        String tempStr[] = {entryName, "Signed", "Unknown", signer, Strings.get("SignaturePanel.NO_CSL_OR_CSO_FILE_FOUND_FOR_ENTRY"), tempFileName, fileName};
                        table.addRow(tempStr);
                        numSignaturesNeeded++;
                        numTotalSignaturesNeeded++;
                    }                        
                }
                else
                {    //the .csl file was not found.  No increment.
                    Log.debug("File was not found.  Increment not needed.");
                    String temp[] = {entryName, "Not Required", "Not Required", Strings.get("SignaturePanel.NOT_APPLICABLE"), Strings.get("SignaturePanel.NO_SIGNATURES_NEEDED"), tempFileName, fileName};                  
                    table.addRow(temp);
                    numSignaturesNotNeeded++;
                }    
            }
            Log.debug(" File not found exception.  Check for increment of not needed.");
        }
        catch (IOException ioe) 
        {
        }
    }
        
    /**
     * Checks whether the signer is registered in the signer settings file.
     */
    private boolean isRegisteredSigner(String signer)
    {
        // The settings file is read again on every call. A signer is registered when its ID is a
        // key in that file. A missing or unreadable file returns false, so the row shows Not
        // Registered.
        try 
        {
            //Get the location of the signer settings file.
            String sigPath = Log.settingsPath();
            //Create the FileInputStream with the retrieved filepath and filename.
            FileInputStream inStream = new FileInputStream(sigPath);
            Properties prop = new Properties();
            //Load the retrieved parameters into a Properties object.
            prop.load(inStream);
            //retrieve the signer ID from the Properties file.
            String address = prop.getProperty(signer);
            //Close the settings file.
            inStream.close();
            
            if(address == null)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        catch (FileNotFoundException fnfe)
        {
            return false;
        }
        catch (IOException ioe) {
            return false;
        }
    }
    
    /**
    * Extracts a single entry of a zipped code file and stores
    * it in the temp directory.
    * @param zFile The zipfile to extract from.
    * @param entry the entry to extract.
    * @return the absolute path of the extracted file.
    */
    private String extractEntryToTemp(ZipFile zFile, ZipEntry entry) throws FileNotFoundException, IOException
    {
        // Only the last name part of the entry is kept, so "lib/app.cod" is written as "app.cod"
        // directly in the temp directory. An empty name, "." or ".." throws ZipException, which
        // loadFiles handles the same way as a file that is not a zip.
        String entryFileName = new File(entry.getName()).getName();
        if (entryFileName.length() == 0 || entryFileName.equals(".") || entryFileName.equals(".."))
        {
            throw new ZipException("Invalid entry name: " + entry.getName());
        }
        File file = new File(Log.tempPath(entryFileName));
        FileOutputStream outStream = new FileOutputStream(file);
        InputStream in = zFile.getInputStream(entry);
        int bytesRead;
        // The entry is copied through the shared copyBuffer. FileOutputStream truncates any temp
        // file of the same name left from an earlier load.
        while ((bytesRead = in.read(copyBuffer)) != -1)
        {
            outStream.write(copyBuffer, 0, bytesRead);
        }
        in.close();
        outStream.close();
        return file.getAbsolutePath();
    }   
    
    /**
    * Searches a given .cod file for the Signer IDs.
    * Every signer ID found is added to a Vector.  After reading through the entire
    * file, that Vector of signer IDs is stored for the entry in the signerIdsByFile Hashtable. 
    * This hashtable will be searched when getting all signerIDs associated with a particular .cod file.
    */
    private void buildSignerIdTable(String entry, InputStream in)
    {
        Vector signerIDs = new Vector();
        Log.debug("Inside buildSignerIDHashtable.");
        DataInputStream d = new DataInputStream(in);
        
        String contained;
        try
        {            
            
            // Layout: a 36-byte header, then a 2-byte version, code size and data size, then 2
            // reserved bytes, then the code and data sections, then the signer records. All
            // multi-byte fields are little-endian.
            d.skip(HEADER_SIZE);
            int low = d.readUnsignedShort();
            // readUnsignedShort reads big-endian, so the bytes are swapped. Example: bytes 0x4b,
            // 0x00 read as 0x4b00, which swaps to 0x004b.
            int version = (((low & 0xFF) << 8) | (low >>> 8));
             
            Log.debug("Version is: " + version);
            if (version < MIN_VERSION)
            {
                Object[] options = {Strings.get("SignaturePanel.EXIT")};
                JOptionPane.showOptionDialog(null,
                                           Strings.get("SignaturePanel.VERSION_OF_CODE_FILE_NOT_VALID_WITH_SIGNATURE_TOOL"),
                                           Strings.get("SignaturePanel.ERROR"),
                                           JOptionPane.DEFAULT_OPTION,
                                           JOptionPane.ERROR_MESSAGE,
                                           null,
                                           options,
                                           options[0]);
                Log.debug(Strings.get("SignaturePanel.VERSION_OF_CODE_FILE_NOT_VALID_WITH_SIGNATURE_TOOL"));
                Log.flush();                                   
                System.exit(-1);
                
            }
            
            low = d.readUnsignedShort();
            int codeSize = ( ((low & 0xFF) << 8) | ((low & 0xFFFF) >>> 8) );
            Log.debug("Codesize = "+ codeSize); 

            low = d.readUnsignedShort();
            int dataSize = ( ((low & 0xFF) << 8) | ((low & 0xFFFF) >>> 8) );
            Log.debug("Datasize = "+ dataSize);
            
            // Skips the 2 reserved bytes and then both sections, leaving the stream at the first
            // trailing record.
            d.skip(2);
            d.skip(codeSize+dataSize);
            
            // Each record is a 2-byte type and a 2-byte length, both little-endian, followed by
            // length bytes of value. The loop only ends when reading past the end throws
            // EOFException. Example: type bytes 01 00 give 1, and length bytes 32 00 give 50.
            while(true)
            {
                int code1 = d.readUnsignedByte();
                int code2 = d.readUnsignedByte();
                int code = (code2 << 8) + code1; //Type
                
                int length1 = d.readUnsignedByte();
                int length2 = d.readUnsignedByte();
                int length = (length2 << 8) + length1;
                
                Log.debug("Type = " + Integer.toString(code));
                Log.debug("Length = " + Integer.toString(length));
                
                contained = "";
                
                if(code == 1) //It is the signer ID
                {
                    char[] cha = new char[4];
                    // index counts the non-zero ID bytes, and the ID is built from the first index
                    // characters, which drops trailing zero padding. Example: 'A', 'B', 'C', 0
                    // gives "ABC". This matches appendSignature, which pads with zeros, and the
                    // hex keys, which stop at the first zero.
                    int index = 0;
                    cha[0] = (char)d.readByte(); 
                    if (cha[0] == 0)
                    {
                        cha[0] = (char)0;
                    }
                    else
                    {
                        index++;                    
                    }
                    
                    cha[1] = (char)d.readByte();
                    if (cha[1] == 0)
                    {
                        cha[1] = (char)0;
                    }
                    else
                    {
                        index++;
                    }
                    cha[2] = (char)d.readByte();
                    if (cha[2] == 0)
                    {
                        cha[2] = (char)0;
                    }
                    else
                    {
                        index++;
                    }
                    cha[3] = (char)d.readByte();
                    if (cha[3] == 0) 
                    {
                        cha[3] = (char)0;
                    }
                    else
                    {
                        index++;
                    }
                    contained = new String(cha, 0, index);
                    
                    signerIDs.addElement(contained);
                    // The rest of a signer record after the 4 ID bytes is skipped unread.
                    d.skip(length - 4);
                    Log.debug("Added signerid to hash_table.");
                    Log.debug("signerid = " + contained);
                }
                else
                {
                    d.skip(length); // Skip the value of any other type
                }
            }
            
        }
        catch (EOFException io)
        {            
        }
        catch (IOException ioe)
        {
            // Any other read error ends the program.
            JOptionPane.showMessageDialog(null,
                                           Strings.get("SignaturePanel.IOEXCEPTION_RECEIVED_IN_BUILD_SIGNER_HASHTABLE") +
                                           Strings.get("SignaturePanel.EXITING_DOTS_DOTS"));
            Log.debug("IOException received in buildSignerIDHashtable");
            Log.flush();
            System.exit(-1);
        }
        // The Vector is stored under the entry name. A later file or entry with the same name
        // replaces the earlier Vector.
        signerIdsByFile.put(entry, signerIDs);
        Log.debug("Leaving buildSignerIDHashtable.");
    }
     
    
    /* R E Q U E S T   S I G N A T U R E   M E T H O D S   B E L O W*/
    //Main entry point for the signature request process started when clicking on JButton with caption of "Request".
    
    public void requestSignatures()
    {
        // Does nothing before any files are set. With an empty array it falls through to
        // allSigned, which returns true for an empty table.
        if (files == null)
        {
            return;    
        }

        // In command-line mode an unregistered tool exits with -1. The GUI shows a dialog and
        // returns.
        if (!isRegistered())
        {
            if( Settings.commandLine )
            {
                System.out.println();
                System.out.println(Strings.get("SignaturePanel.FAILED"));
                System.out.println(Strings.get("SignaturePanel.UNABLE_TO_REQUEST_SIGNATURES_UNTIL_REGISTRATION")); 
                Log.flush();  
                System.exit(-1);             
            }
            JOptionPane.showMessageDialog(frame, Strings.get("SignaturePanel.UNABLE_TO_REQUEST_SIGNATURES_UNTIL_REGISTRATION"));
            return;         
        }
        
        // When no row is Not Signed or failed, command-line mode exits with 0 and the GUI reports
        // that nothing is needed. Not Registered rows do not prevent this.
        if (allSigned())
        {        
            if( Settings.commandLine )
            {
                System.out.println();
                System.out.println(Strings.get("SignaturePanel.SUCCESS"));
                System.out.println(Strings.get("SignaturePanel.NO_SIGNATURES_REQUIRED")); 
                Log.flush();                
                System.exit(0);    
             }
            JOptionPane.showMessageDialog(frame, Strings.get("SignaturePanel.NO_SIGNATURES_REQUIRED"));
            return;
        }
        // Controls are disabled for the round. Each path that leaves the loop early re-enables
        // them. On success they stay disabled until onSignatureResult sees the last result.
        disableControls();
        boolean requestDone = false;
        String passwordStr;
        
        // The loop repeats until the user cancels the prompt or a password passes both checks.
        while (!requestDone)
        {
            if (plainTextPassword != null)
            {
                //If the plainTextPassword is not null then use this when the user clicks 
                //on the JButton 'Request'.
                passwordStr = plainTextPassword;
            }
            else
            {
                //Prompt the user for the password.
                RequestPassword password = new RequestPassword(frame);    
                passwordStr = password.getPassword();
                if (password.isCancelled()) 
                {
                    enableControls();
                    requestDone = true;
                    //Cancel has been chosen.
                    continue;
                }
            }
            // The minimum length comes from Log.minPasswordLength, and verifyPassword repeats the
            // same check.
            if (passwordStr == null || passwordStr.length() < Log.minPasswordLength())
            {
                JOptionPane.showMessageDialog(frame, Strings.get("PASSWORD_MUST_BE_AT_LEAST_EIGHT_CHARACTERS"));
                Log.debug(Strings.get("PASSWORD_MUST_BE_AT_LEAST_EIGHT_CHARACTERS"));
                // The next try asks the user, as the given password would fail again.
                plainTextPassword = null;
                enableControls();
                continue;
            }
            // A wrong password exits with -1 in command-line mode. The GUI clears
            // plainTextPassword so that the next pass prompts.
            if (!verifyPassword(passwordStr))
            {
                if (Settings.commandLine)
                {
                    System.out.println();
                    System.out.println(Strings.get("SignaturePanel.FAILED"));
                    System.out.println(Strings.get("SignaturePanel.PASSWORD_INCORRECT"));
                    Log.flush();                                           
                    System.exit(-1);
                }
                JOptionPane.showMessageDialog(frame, Strings.get("SignaturePanel.INCORRECT_PASSWORD_PLEASE_TRY_AGAIN"));
                Log.debug(Strings.get("SignaturePanel.INCORRECT_PASSWORD_PLEASE_TRY_AGAIN"));
                plainTextPassword = null;
                enableControls(); 
                continue;
            }
            requestDone = true;
            // verifyPassword has already run the same derivation and DSA key build with this
            // password.
            privateKey = loadPrivateKey(passwordStr);
            // activeRequests is recreated before the thread starts, because requestSignatureForRow
            // adds to it from that thread.
            activeRequests = new Vector();
            // start the request thread
            SignatureRequestThread requestThread = new SignatureRequestThread();
            requestThread.start();
        }
    }

    /**
     * Verify that the password is correct, i.e. that it decrypts the private key in the key file.
     */
    boolean verifyPassword(String password)
    {
        
        FileInputStream inStream;
        
        try
        {
            // A short or null password fails here without touching the key file.
            if (password == null || password.length() < Log.minPasswordLength())
            {
                return false;
            }
            
            String pathAndFileName = Log.keyFilePath();
            inStream = new FileInputStream(pathAndFileName);
            Properties prop = new Properties();
            prop.load(inStream);
            inStream.close();
 
            MessageDigest sha1 = MessageDigest.getInstance("SHA");
            KeyDeriver deriver = new KeyDeriver(sha1);

            //A key file without a salt is read with the default salt, as in loadPrivateKey.
            String s = prop.getProperty("Salt");
            byte[] salt = s == null ? DefaultSalt.VALUE : Base64Codec.decode(s.getBytes());
            int iterationCount = 1000;
            int keySize = 256;
            // The cipher key is derived from the password, the salt, 1000 iterations and size 256.
            // These values must match loadPrivateKey, or a password accepted here would build a
            // different key there.
            byte[] arcFourKey = deriver.deriveKey(password, salt, iterationCount, keySize);

            ArcFourCipher cipher = new ArcFourCipher(arcFourKey, 0, keySize);
            CipherStream cpos = new CipherStream(cipher);
            
            // The Base64 PrivateKey property is decoded and then decrypted in place by
            // cpos.process.
            byte[] privateKey = Base64Codec.decode(prop.getProperty("PrivateKey").getBytes());
            cpos.process(privateKey, 0, privateKey.length);
            //Build the DSA key spec from the decrypted key and the DSA parameters.
            BigInteger x = new BigInteger(privateKey);
            // BigInteger reads the byte array as big-endian two's complement, so decrypted bytes
            // with the top bit set give a negative x, which the range check rejects.
            BigInteger p = new BigInteger("fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c7", 16);
            BigInteger q = new BigInteger("9760508f15230bccb292b982a2eb840bf0581cf5", 16);
            BigInteger g = new BigInteger("f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a", 16);
            //A wrong password decrypts to bytes that lie outside DSA's range 0 < x < q.
            if (x.signum() <= 0 || x.compareTo(q) >= 0)
            {
                throw new InvalidKeySpecException("The private key is out of range.");
            }
            DSAPrivateKeySpec dsaPrivSpec = new DSAPrivateKeySpec(x,p,q,g);
            KeyFactory keyFactory = KeyFactory.getInstance("DSA");
            //Check that a private key can be generated from the spec
            keyFactory.generatePrivate(dsaPrivSpec);
       
            return true;
        } 
        catch (FileNotFoundException e)
        {
            Log.debug("File not found.");
            return false;
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.debug("No such algorithm exception.");
            return false;
        }
        catch (InvalidKeySpecException e)
        {
            Log.debug("Invalid key spec.");
            return false;
        }
        catch (IOException e) 
        {
            Log.debug("IOException.");
            return false;
        } 
    }

    /**
     * Synchronized on the panel so cell writes from request threads and from this panel do not
     * interleave with onSignatureResult.
     */
    public synchronized void setCell(String data, int row, int column)
    {
        table.setCell(data, row, column);
    }

    public String getCell(int row, int column)
    {
        // Values are Strings. Column 6 is null for rows from plain .cod files.
        return (String)table.getValueAt(row, column);
    }

    // Looks up the signer's server address in the signer settings file and
    // queues a signature request for the given row.
    private void requestSignatureForRow(String signerId, int row)
    {  
        // The settings value for a signer holds a prefix followed by the server URL. Everything
        // before the first "http" becomes the prefix, and the rest becomes the URL. Example: with
        // "http" starting at index 2, characters 0 and 1 form the prefix.
        try 
        {
            String address = "";
            //Get the location of the signer settings file.
            String sigPath = Log.settingsPath();
            //Create the FileInputStream with the retrieved filepath and filename.
            FileInputStream inStream = new FileInputStream(sigPath);
            Properties prop = new Properties();
            //Load the retrieved parameters into a Properties object.
            prop.load(inStream);
            Log.debug("SignerID = " + signerId);
            //retrieve the signer ID from the Properties file.
            address = prop.getProperty(signerId);
            
            if (address == null)
            {
                Log.debug("Value equals null.");   
            }
            int pos = address.indexOf("http");
            String prefix = address.substring(0, pos);
            address = address.substring(pos, address.length());
            inStream.close();
            
            //Get the URL of the server to send the request to.
            URL url = new URL(address);
            Log.debug("HTTP Increase"); 
            // Each request gets the URL, prefix, signer ID, private key, row, this panel, the
            // frame and the shared queue.
            SignatureRequest request = new SignatureRequest(url,
                                                            prefix,
                                                            signerId,
                                                            privateKey,
                                                            row,
                                                            this,
                                                            frame,
                                                            queue);
            // The request is added both to the shared queue and to activeRequests, so Cancel can
            // reach it.
            queue.add(request);
            activeRequests.addElement(request);
        }
        catch (FileNotFoundException e1)
        {
            JOptionPane.showMessageDialog(frame,Strings.get("SignaturePanel.UNABLE_TO_FIND_DATABASE"));
            Log.debug(Strings.get("SignaturePanel.UNABLE_TO_FIND_DATABASE"));
            Log.flush();
            System.exit(-1);
        }
        catch (IOException e2)
        {
            JOptionPane.showMessageDialog(frame,Strings.get("SignaturePanel.IOEXCEPTION_READING_CLOSE_FILE"));
            Log.debug(Strings.get("SignaturePanel.IOEXCEPTION_READING_CLOSE_FILE"));
            Log.flush();
            System.exit(-1);
        }     
    }

    /**
     * Synchronized on the panel, the same monitor as the request thread's counting block.
     * Decrements therefore cannot run while pendingRequests is being counted up.
     */
    public synchronized void onSignatureResult(SignatureRequest request, int row, boolean success)
    {      
        if (success)
        {
            table.setCell("Signed", row, 1);
            // The category in column 2 picks which signed counter rises. Example: a successful
            // Required row moves the border from "1 / 3" to "2 / 3".
            String cat = (String)table.getValueAt(row, 2);
            if ( cat.equals("Required") )
            {
                numSignaturesNeeded++;
            }
            else if (cat.equals("Optional") )
            {
                numOptionalSignaturesNeeded++;    
            }
            else
            {
                Log.debug("Incorrect category - " + cat + ". Unable to update signature status.");
            }
            
            //Updates the border title with the new counts.
            String borderText;
            borderText = Strings.get("SignaturePanel.REQUIRED_SIGNATURES_COLON_2") + 
                         numSignaturesNeeded + " / " + numTotalSignaturesNeeded;
            Log.debug("Checking border text3.  NumOptionalSignaturesNeeded = " + numTotalOptionalSignaturesNeeded);
            if( numTotalOptionalSignaturesNeeded > 0)
            {//If the number of options signatures is greater than 0, then display the total on the border, otherwise omit it
                String optional = Strings.get("SignaturePanel.OPTIONAL_CODE_SIGNATURES");
                optional = optional + numOptionalSignaturesNeeded;
                optional = optional + " / " + numTotalOptionalSignaturesNeeded;
                borderText = borderText.concat("          ") + optional;
            }   
            border.setTitle(borderText);
            repaint();
        }
        else
        {
            // A failed row gets the failure text, which makes it eligible again in the next
            // request round.
            table.setCell(Strings.get("SignaturePanel.FAILED_SEE_DETAILS_PERIOD"), row, 1);
            failed = true;
        }
        
        // Lowered once per result, success or failure.
        pendingRequests--;
        activeRequests.removeElement(request);
        // Restore the user interface once all pending requests have completed,
        // whether or not some of them failed.
        if (pendingRequests == 0)
        {
            Log.debug("Signature requests finished.");
            // Zip entries are rebuilt first, so signatures appended to temp files reach their
            // archives before any exit below.
            writeBackToZipFiles();
            enableControls();   
            // Printed before the exits below, so command-line mode prints it too.
            if (Settings.printSummary)
            {
                System.out.println();
                System.out.println(buildSummary());
            }                
            // exitOnSuccess exits with 0 only if no result failed. Otherwise command-line mode
            // prints failure and every row's detail and exits with -1, or prints success and exits
            // with 0. The GUI shows the summary in a dialog.
            if(Settings.exitOnSuccess && !failed)
            {
                Log.flush();
                System.exit(0);            
            }
            else if (Settings.commandLine)
            {
                if (failed)
                {
                    System.out.println();
                    System.out.println(Strings.get("SignaturePanel.FAILED_SEE_DETAILS"));
                    
                    // Details are printed for every row in row order, not only the failed ones.
                    for(int i = 0; i < details.length; i++)
                    {
                        System.out.println(details[i]);
                    }
                    
                    Log.flush();
                    System.exit(-1);    
                }
                else
                {
                    System.out.println();
                    System.out.println(Strings.get("SignaturePanel.SUCCESS"));
                    Log.flush();   
                    System.exit(0);    
                }
            }
            else
            {    
                JOptionPane.showMessageDialog(frame,buildSummary());
            } 
        }
    }
    
    /**
     * A thread that starts a signature request for every row that still
     * needs a signature.
     */
    private class SignatureRequestThread extends Thread
    {
        /**
         * Runs off the event thread in two passes: first it counts the qualifying rows under the
         * panel lock, then it queues their requests.
         */
        public void run()
        {
            Log.debug("Signature requests started.");
            // Every row is counted before the first request is queued, so an early result
            // cannot bring the count to zero while later rows are still waiting.
            synchronized (SignaturePanel.this)
            {
                for (int j=0;j <table.getRowCount(); j++)
                {
                    String status = (String)table.getValueAt(j, 1);
                    if (status.equals("Not Signed") || status.equals(Strings.get("SignaturePanel.FAILED_SEE_DETAILS_PERIOD")))
                    {
                        pendingRequests++;
                    }
                }
            }
            // The second pass picks rows with the same test as the count. Each row's status is
            // changed to the loading text before its request is queued, so allSigned and later
            // rounds no longer see it as pending.
            for (int j=0;j <table.getRowCount(); j++)
            {
                String status = (String)table.getValueAt(j, 1);
                if (status.equals("Not Signed") || status.equals(Strings.get("SignaturePanel.FAILED_SEE_DETAILS_PERIOD")))
                {
                    String signerId = (String)table.getValueAt(j, 3);
                    table.setCell(Strings.get("SignaturePanel.LOADING_FILE_DOTS"), j, 1);
                    requestSignatureForRow(signerId, j);
                }
            }
            Log.debug("Signature requests have all been started.");
        }
    }

    private String buildSummary()
    {
        // Example: 3 of 4 required and 1 of 2 optional signed gives ":4/6", then 3 complete, 1
        // failed, 1 complete and 1 failed, each on its own line.
        StringBuffer sb = new StringBuffer(Strings.get("SIGNING_COMPLETE"));
        sb.append(':').append(numSignaturesNeeded + numOptionalSignaturesNeeded)
            .append('/').append(numTotalSignaturesNeeded + numTotalOptionalSignaturesNeeded).append("\n\n");
        sb.append(numSignaturesNeeded).append(' ').append(Strings.get("REQUIRED_SIGNATURES_COMPLETE")).append('\n');
        sb.append(numTotalSignaturesNeeded - numSignaturesNeeded).append(' ').append(Strings.get("REQUIRED_SIGNATURES_FAILED")).append('\n');
        sb.append(numOptionalSignaturesNeeded).append(' ').append(Strings.get("OPTIONAL_SIGNATURES_COMPLETE")).append('\n');
        sb.append(numTotalOptionalSignaturesNeeded - numOptionalSignaturesNeeded).append(' ').append(Strings.get("OPTIONAL_SIGNATURES_FAILED")).append('\n');
        
        return sb.toString(); 
    }
    
    public void writeBackToZipFiles()
    {
        try
        {
            Log.debug("writeBackToZipFile: looking for zip files");
            // Groups working paths (column 5) by zip path (column 6), keeping each path once. Rows
            // from plain .cod files have a null zip path and are skipped, since they were signed
            // in place. Example: a zip with a.cod and b.cod, each with two signer rows, gives one
            // key mapped to two temp paths.
            int numfiles =  table.getRowCount();
            Hashtable codFiles = new Hashtable();
            
            for(int i=0; i<numfiles; i++)
            {
                if(table.getValueAt(i,6) != null)
                {
                    Vector store = (Vector)codFiles.get(table.getValueAt(i,6));
                    if(store == null)
                        store = new Vector();
                    if(!store.contains(table.getValueAt(i,5)))
                    {
                        store.addElement(table.getValueAt(i,5));
                        codFiles.put(table.getValueAt(i,6), store);
                    }
                }
            }
            
            Log.debug("writeBackToZipFile: writing temporary files to zip files");
            
            Enumeration e = codFiles.keys(); 
            
            while(e.hasMoreElements()) 
            {
                String zipFileName = (String)e.nextElement();
                Log.debug("writeBackToZipFile: processing zip file " + zipFileName);
                //The following processing needs to be done for each zip file processed.
                String tempFileName = Log.tempPath(zipFileName.substring(zipFileName.lastIndexOf(File.separatorChar)+1));                
                Log.debug("writeBackToZipFile: creating temporary file " + tempFileName);
                File newTemp = new File(tempFileName);
                FileOutputStream outStream = new FileOutputStream(newTemp);
                
                Vector files = (Vector)codFiles.get(zipFileName);
                int index=0;
                File[] flist = new File[files.size()];        
                for(Iterator i = files.iterator(); i.hasNext();)
                {
                    flist[index++] = new File((String)i.next());
                }

                // The extracted files are sorted with FileNameComparator before they are written,
                // so entry order follows that comparator.
                Arrays.sort(flist, new FileNameComparator());
                
                JarOutputStream jos = new JarOutputStream(outStream);
                // Entries are stored uncompressed. addFileToJar supplies the size and CRC that
                // ZipOutputStream requires for stored entries.
                jos.setLevel(ZipOutputStream.STORED);
                for (int i = 0; i < flist.length; i++)
                {
                    addFileToJar(flist[i], jos);
                }
                // Closing the JarOutputStream finishes the archive and closes outStream as well.
                jos.close();
                outStream.close();
                
                // The temp archive is copied over the zip at its own path. Opening the
                // FileOutputStream truncates the zip first.
                File zFile = new File(zipFileName);
                FileOutputStream zos = new FileOutputStream(zFile);
                
                //Copy the temporary zip over the original file
                FileInputStream inStream = new FileInputStream(tempFileName);
                int bytesRead;
                byte byteBuffer[] = new byte[1000];
                while((bytesRead = inStream.read(byteBuffer)) != -1)
                {
                    zos.write(byteBuffer, 0, bytesRead);
                }           
                inStream.close();
                zos.close();
            }       
        }
        catch(FileNotFoundException fnf)
        {
            JOptionPane.showMessageDialog(null,Strings.get("SignaturePanel.TEMP_FILES_MOVED_OR_DELETED") +
                                                Strings.get("SignaturePanel.PLEASE_RESTART_SIGNATURE_TOOL") +
                                                Strings.get("SignaturePanel.EXITING_DOTS_DOTS"));
            Log.debug("writeBackToZipFile: Temporary files were missing or deleted..");
            Log.debug("writeBackToZipFile: FileNotFoundException: " + fnf.toString());
            Log.flush();                                    
            System.exit(-1);
        }
        catch(IOException ioe)
        {
            JOptionPane.showMessageDialog(null, Strings.get("SignaturePanel.THERE_WERE_ISSUES_ACCESSING_TEMP_FILES")+
                                                Strings.get("SignaturePanel.PLEASE_RESTART_SIGNATURE_TOOL") + 
                                                Strings.get("SignaturePanel.EXITING_DOTS_DOTS"));
            Log.debug("writeBackToZipFile: Temporary files were unavailable for access due to IOExceptions.");
            Log.debug("writeBackToZipFile: IOException: " + ioe.toString());
            Log.flush();
            System.exit(-1);
        }
    }
        
    private void addFileToJar(File file, JarOutputStream jos) throws FileNotFoundException, IOException
    {
        // The whole file is read into one buffer sized by available(), and the entry's size and
        // CRC come from those bytes. The entry is named by the file name alone, so entries that
        // came from subdirectories return at the archive root.
        FileInputStream inStream = new FileInputStream(file);
        ZipEntry entry = new ZipEntry(file.getName());
        entry.setMethod(ZipOutputStream.STORED);
        entry.setSize(inStream.available());
        byte[] buf = new byte[inStream.available()];
        int byteRead = inStream.read(buf);
        CRC32 crc = new CRC32();
        crc.update(buf, 0, byteRead);
        entry.setCrc(crc.getValue());
        jos.putNextEntry(entry);
        jos.write(buf, 0, byteRead);
        inStream.close();
        jos.closeEntry();
    }
 
    /* O T H E R   P U B L I C   M E T H O D S   B E L O W*/
    
    private void enableControls()
    {
        passwordButton.setEnabled(true);
        closeButton.setEnabled(true);
        revokeButton.setEnabled(true);
        // Restores the Request caption and the "request" command that disableControls replaced
        // with Cancel.
        requestButton.setText(Strings.get("SignaturePanel.REQUEST"));
        requestButton.setActionCommand("request");
        requestButton.setEnabled(true);
        //Enable the add button when the user is finished signing the files.
        addButton.setEnabled(true);
    }

    /**
     * The close button is left as it is here, and enableControls enables it again anyway.
     */
    private void disableControls()
    {
        passwordButton.setEnabled(false);
        revokeButton.setEnabled(false);
        requestButton.setText(Strings.get("SignaturePanel.CANCEL"));
        requestButton.setActionCommand("cancel");
        //The add files button can not be pressed during the signing of the files.
        addButton.setEnabled(false);
    }

    private boolean allRegistered()
    {
        // Returns true when no row is Not Registered, including for an empty table.
        for (int i=0; i<table.getRowCount(); i++)
        {  
            String status = (String)table.getValueAt(i, 1);
            Log.debug(status);
            if (status.equals("Not Registered"))
            {
                return false;
            }
        }
        return true;
    }

    private boolean allSigned()
    {
        // Returns true when no row is Not Signed or failed. Not Registered and loading rows do not
        // count as pending here.
        for (int i=0; i<table.getRowCount(); i++)
        {  
            String status = (String)table.getValueAt(i, 1);
            Log.debug(status);
            if (status.equals("Not Signed") || status.equals(Strings.get("SignaturePanel.FAILED_SEE_DETAILS_PERIOD")))
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Hashes the header, version, sizes, reserved bytes, code and data in file order. These are
     * exactly the bytes before the trailing records, so signatures added by appendSignature leave
     * the digest unchanged. Returns the Base64 of the digest, or null when SHA is missing or the
     * stream ends early.
     */
    public byte[] computeHash(InputStream inStream)
    {
        byte[] output = null;
        MessageDigest sha1 = null;

        try 
        {
            sha1 = MessageDigest.getInstance("SHA");
        }
        catch (NoSuchAlgorithmException e)
        {
            JOptionPane.showMessageDialog(frame,Strings.get("SignaturePanel.SHA_DIGEST_NOT_AVAILABLE"));
            Log.debug("No such algorithm as SHA 1.");
            return null;
        }
        DataInputStream d = new DataInputStream(inStream);
        
        try
        {
            byte[] header = new byte[HEADER_SIZE];
            d.read(header);
            
            //Hash the first 36 bytes of header
            sha1.update(header);
            
            int low = d.readUnsignedByte();
            int high = d.readUnsignedByte();
            
            sha1.update((byte)low);
            sha1.update((byte)high);
            
            // The version is built from the low and high bytes, giving the same value as the byte
            // swap in the other parsers.
            int version = (((high & 0xFF) << 8) | (low & 0xFF));
            
            if (version < MIN_VERSION)
            {
                JOptionPane.showMessageDialog(null,Strings.get("SignaturePanel.VERSION_NUMBER_INCOMPATIBLE") +
                                                            Strings.get("SignaturePanel.CONTACT_RIM_FOR_UPDATE") + 
                                                            Strings.get("SignaturePanel.EXITING_DOTS_DOTS"));
                Log.debug("Version number incompatible.");
                Log.flush();  
                System.exit(-1);
            }
            
            low = d.readUnsignedByte();
            high = d.readUnsignedByte();
            
            sha1.update((byte)low);
            sha1.update((byte)high);
            
            int codeSize = (((high & 0xFF) << 8) | (low & 0xFFFF));
            
            low = d.readUnsignedByte();
            high = d.readUnsignedByte();
            
            sha1.update((byte)low);
            sha1.update((byte)high);
        
            int dataSize = (((high & 0xFF) << 8) | (low & 0xFFFF));
            
            Log.debug("Version = " + Integer.toString(version));
            Log.debug("CodeSize = " + Integer.toString(codeSize));
            Log.debug("DataSize = " + Integer.toString(dataSize));
            
            byte[] bytes = new byte[2];
            d.read(bytes); // Read reserved bytes
            sha1.update(bytes);
            
            bytes = new byte[codeSize];
            d.read(bytes); // Read code size bytes from code file
            sha1.update(bytes);
            
            byte[] dataTaken = new byte[dataSize];
            d.read(dataTaken); // Read data size bytes from code file
            sha1.update(dataTaken);
        
            // This closes the stream the caller passed in.
            d.close();
            
            //Reads in the hash value in a new byte array called output
            output = sha1.digest();
            output = Base64Codec.encode(output);
            Log.debug("EncodedHash = ");
            Log.dump(output);
        }
        catch (EOFException io)
        {
            return null;
        }
        catch (IOException ioe)
        {
            JOptionPane.showMessageDialog(null,Strings.get("SignaturePanel.IOEXCEPTION_RECEIVED_IN_HASHTABLE") +
                                                        Strings.get("SignaturePanel.EXITING_DOTS_DOTS"));
            Log.debug("IOException received in getHash");
            Log.flush();
            System.exit(-1);
        }
        return output;
    }
    
    /**
     * Set the text in the details window to mirror the table row.
     */
    public void setDetails(String txt, int row)
    {
        // Stores the text for the row. If that row is selected, the detail area is rewritten as
        // the text, a newline and a path line.
        Log.debug("Calling set signature details -- row = " + row);
        details[row] = txt;
        if (jtable.isRowSelected(row) == true)
        {
            detailsArea.setText(details[row]);  // Overwrites previous value.
            detailsArea.append("\n");
            String tempDirectory;
            String tempFile;
            String directory;
            
            // The path shown is the zip path for zip entries and the working path otherwise. When
            // that path equals the entry name, the file was opened by bare name, so the base
            // directory is put in front: "app.cod" shows as the base directory plus "\app.cod".
            String zip = getCell(row,6);
            if (zip == null)
            {
                tempDirectory = getCell(row,5);
            }
            else
            {
                tempDirectory = getCell(row,6);
            }
            
            tempFile =  getCell(row,0);
            if (tempDirectory.equals(tempFile))
            {
                directory = Log.baseDirectory();
                detailsArea.append(Strings.get("SignaturePanel.PATH_COLON"));
                detailsArea.append(directory);
                detailsArea.append("\\" + tempFile);
            }
            else
            {
                detailsArea.append(Strings.get("SignaturePanel.PATH_COLON") + tempDirectory);
            }
                        
            // update paints the area at once, without waiting for a queued repaint.
            detailsArea.update(detailsArea.getGraphics());
        }
    }

    /**
     * Appends the given signature for the signer to the end of the .cod file
     * of the given row.
     */
    public synchronized boolean appendSignature(byte[] signature, String signerID, int row)
    {
        // Column 5 is the temp file for a zip entry, or the file itself for a plain .cod. A file
        // that cannot be opened returns false.
        String filepath = getCell(row,5);
            
        RandomAccessFile raf;
        try
        {
            raf = new RandomAccessFile(new File(filepath), "rw");
        }
        catch (FileNotFoundException e)
        {
            return false;
        }

        try
        {
            // Same header layout and byte swaps as buildSignerIdTable.
            raf.skipBytes(HEADER_SIZE); // Skip to the version field
            int low = raf.readUnsignedShort();            
            int version = (((low & 0xFF) << 8) | (low >>> 8) );
            
            if (version < MIN_VERSION)
            {
                JOptionPane.showMessageDialog(null,Strings.get("SignaturePanel.VERSION_NUMBER_INCOMPATIBLE") +
                                                            Strings.get("SignaturePanel.CONTACT_RIM_FOR_UPDATE_NEWLINE") + 
                                                            Strings.get("SignaturePanel.EXITING_DOTS_DOTS"));
                Log.debug("Version number incompatible.");
                Log.flush();  
                System.exit(-1);            
            }
            
            low = raf.readUnsignedShort();
            int codeSize = ( ((low & 0xFF) << 8) | (low >>> 8) );
            
            low = raf.readUnsignedShort();
            int dataSize = (((low & 0xFF) << 8) | (low >>> 8) );
            
            raf.skipBytes(2);
            raf.skipBytes(codeSize + dataSize);
            
            // The space check runs before the records are walked. An oversized file ends the
            // program rather than returning false.
            if (dataSize + SERVER_RESPONSE_SIZE + SIGNATURE_HEADER_SIZE > MAX_SIGNATURE_SPACE)
            {
                JOptionPane.showMessageDialog(null,Strings.get("SignaturePanel.UNABLE_TO_APPEND_SIGNATURE") + "\n\n\t" + filepath);
                Log.debug(Strings.get("SignaturePanel.UNABLE_TO_APPEND_SIGNATURE") + "\n\n\t" + filepath);
                Log.flush();
                System.exit(-1);
            }
           
            // Existing records are stepped over until reading past the end throws EOFException.
            // That leaves the file pointer at the end, where the new record is written.
            while(true)
            {
                int code1 = raf.readUnsignedByte();
                int code2 = raf.readUnsignedByte();
                int code = (code2 << 8) + code1; //Type
                
                int length1 = raf.readUnsignedByte();
                int length2 = raf.readUnsignedByte();
                int length = (length2 << 8) + length1;
                
                if(code == 1) //It is the signer ID
                {
                    char[] cha = new char[4];
                    int index = 0;
                     
                    cha[0] = (char)raf.readByte(); 
                    if (cha[0] == 0)
                    {
                        cha[0] = (char)0;
                    }
                    else
                    {
                        index++;
                    }
                    cha[1] = (char)raf.readByte();
                    if (cha[1] == 0)
                    {
                        cha[1] = (char)0;
                    }
                    else
                    {
                        index++;
                    }
                    cha[2] = (char)raf.readByte();
                    if (cha[2] == 0)
                    {
                        cha[2] = (char)0;
                    }
                    else
                    {
                        index++;
                    }
                    cha[3] = (char)raf.readByte();
                    if (cha[3] == 0) 
                    {
                        cha[3] = (char)0;
                    }
                    else
                    {
                        index++;
                    }
                    raf.skipBytes(length - 4);
                }
                else
                {
                    raf.skipBytes(length); // Read past the value
                }
            }
        }
        catch (EOFException io) 
        {
            try 
            {
                // Record layout: type 1 little-endian, then the length as signature length plus 4,
                // little-endian. Example: a 46-byte signature gives 50, written as 0x32 and 0x00.
                // Then come 4 ID bytes, zero-padded, so "ABC" is written as 'A', 'B', 'C', 0,
                // followed by the signature. IDs longer than 4 characters are cut to their first
                // 4.
                raf.write(1); // Lower byte of code (signature type)
                raf.write(0); // Upper byte of code
                int number = signature.length+4;
                raf.write(number & 0xFF); // Lower byte of length
                raf.write((number >> 8) & 0xFF); // Upper byte of length
                char[] cha = signerID.toCharArray();
                for(int count = 0; count < 4; count++) // Adds SignerID char array
                {
                     if (cha.length >= count+1)
                     {
                         // RandomAccessFile.write(int) keeps only the low 8 bits of each char.
                         raf.write(cha[count]);
                     }
                     else
                     {
                        raf.write(0);
                     }
                }
                Log.debug("Signature length is : " + signature.length);
                raf.write(signature); // Write signature
                raf.close();
                return true;
            }
            catch (IOException ie) 
            {
                return false;
            }
        }
        catch (IOException ioe)
        {
            return false;
        }
    }

    // This is the top level event handler for all of the buttons.
    // All events are funneled through this handler.
    public void actionPerformed(ActionEvent e)
    {
        if (e.getActionCommand().equals("request"))
        {
            Log.debug("Request signatures.");
            requestSignatures();
        }
        else if (e.getActionCommand().equals("close"))
        {
            // Counts required rows not yet signed. The quit confirmation is shown only when this
            // is above zero.
            int numFiles = numTotalSignaturesNeeded - numSignaturesNeeded;
            if (numFiles > 0) {
                if (JOptionPane.showConfirmDialog(null,
                                               Strings.get("SignaturePanel.SOME_FILES_TO_SIGN_QUIT_QUESTION_MARK"),
                                               Strings.get("SignaturePanel.QUIT_QUESTION_MARK"),
                                               JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            Log.debug("Close the window");
            // Column and window sizes are saved before exiting, so the next start restores them.
            saveColumnSettings();
            Log.flush();
            System.exit(0);
        }
        else if (e.getActionCommand().equals("password"))
        {
            Log.debug("Change the password.");
            // Changing the password, like revoking below, requires a settings file with at least
            // one signer.
            if (!isRegistered())
            {
                JOptionPane.showMessageDialog(frame,Strings.get("SignaturePanel.UNABLE_TO_CHANGE_PASSWORD_UNTIL_REGISTERED"));
                return;
            }
            new ChangePasswordDialog(frame,this);    
        }
        else if ( e.getActionCommand().equals("add") )
        {
            Log.debug("Add more code files.");
            addFiles(); 
        }
        else if( e.getActionCommand().equals("properties") )
        {
            Log.debug("Show properties.");
            showProperties();
        }
        else if (e.getActionCommand().equals("cancel"))
        {
            // Calls cancel on each request of the round and re-enables the controls at once.
            // pendingRequests is not changed here.
            int pendingRequestCount = activeRequests.size();
            
            // Cancel each pending request individually.
            for (int idx=0; idx<pendingRequestCount; idx++)
            {
                SignatureRequest req = (SignatureRequest)activeRequests.elementAt(idx);
                req.cancel();   
            }
            enableControls();                    
        }
        else if (e.getActionCommand().equals("revoke"))
        {
            Log.debug("Revoke the private key.");
            if (!isRegistered())
            {
                JOptionPane.showMessageDialog(frame,Strings.get("SignaturePanel.UNABLE_TO_REVOKE_UNTIL_REGISTERED"));
                return;
            }
            new RevokeKeyDialog(frame, this); 
        }
    }
    
    public void keyPressed(KeyEvent event)
    {
        // Escape exits with 0 at once, without Close's confirmation or the column save.
        if( event.getKeyCode() == KeyEvent.VK_ESCAPE)
        {
            Log.flush();
            System.exit(0);
        }
    }
    public void keyReleased(KeyEvent event) {}
    public void keyTyped(KeyEvent event) {}
         
    
    private boolean isRegistered()
    {
        try
        {
            // Registered means the settings file loads with at least one property. A missing or
            // unreadable file counts as not registered.
            FileInputStream inStream = new FileInputStream(Log.settingsPath());
            Properties prop = new Properties();
            prop.load(inStream);
            inStream.close();
            if (prop.size() > 0)
            {
                return true;
            }
        }
        catch(FileNotFoundException e) {}
        catch(IOException ioe) {}
        
        return false;   
    }

    public void valueChanged(ListSelectionEvent event)
    {
        Log.debug("Received clicked message.");
        // Make sure the table is loaded before performing action!!
        if ( table != null)
        {            
            // Events that are still adjusting are ignored, so each selection change is handled
            // once.
            if (event.getValueIsAdjusting())
            {
                return;
            }
            
            ListSelectionModel lsm = (ListSelectionModel)event.getSource();
            
            String directory;
            String zip;
            String tempFile;
            String tempDirectory;
            
            if (lsm.isSelectionEmpty())
            {
                Log.debug("No rows are selected.");
                detailsArea.setText("");
                detailsArea.update(detailsArea.getGraphics());
            }
            else
            {
                int selectedRow = lsm.getMinSelectionIndex(); 
                Log.debug("Selected row : " + selectedRow);
                Log.debug("_details : " + details);
                // Guards against rows that have no detail entry.
                if (details.length > selectedRow)
                {
                    detailsArea.setText(details[selectedRow]);
                } 
                else
                {
                    detailsArea.setText(Strings.get("SignaturePanel.NO_DETAILS_AVAILABLE"));
                }
                detailsArea.append("\n");
                // Same path rule as setDetails: the zip path or working path, with the base
                // directory put in front when it equals the entry name.
                zip = getCell(selectedRow,6);
                if (zip == null)
                {
                    tempDirectory = getCell(selectedRow,5);
                }
                else
                {
                    tempDirectory = getCell(selectedRow,6);
                }
                    
                tempFile =  getCell(selectedRow,0);
                if (tempDirectory.equals(tempFile))
                {
                    directory = Log.baseDirectory();
                    detailsArea.append(Strings.get("SignaturePanel.PATH_COLON"));
                    detailsArea.append(directory);
                    detailsArea.append("\\" + tempFile);
                }
                else
                {
                    detailsArea.append(Strings.get("SignaturePanel.PATH_COLON") + tempDirectory);
                }
                detailsArea.update(detailsArea.getGraphics());
                Log.debug("Row " + selectedRow + " is now selected.");
            }
        }
        else
        {
            Log.debug("No .cod table data loaded yet... ignoring <enter> key");
        }
    }
    
    public void saveColumnSettings()
    {
        Log.debug("saveColumnSettings-start");
        ColumnSettings settings = ColumnSettings.getInstance();
        TableColumn column = null;
        columnModel = jtable.getColumnModel();
        // Widths are saved under their position in the current column order, and loadFiles reads
        // them back by the same positions.
        int totalCol = columnModel.getColumnCount();
        for (int i=0; i<totalCol; i++)
        {
            column = columnModel.getColumn(i);
            int w = column.getWidth();
            settings.set(Integer.toString(i), Integer.toString(w));
        }
        Dimension dim = jtable.getSize();
        settings.set("tableWidth", Integer.toString(dim.width));
        settings.set("tableHeight", Integer.toString(dim.height));
        dim = frame.getSize();
        settings.set("frameWidth", Integer.toString(dim.width));
        settings.set("frameHeight", Integer.toString(dim.height));
        settings.save();
        Log.debug("saveColumnSettings-end");
    }
    
    /**
     * D I A L O G   M E T H O D S   B E L O W
     *
     * The following methods are here for dialog support.
     * These methods are used to call dialogs that are associated with individual buttons.
     *
     */
    
    /**  
     * Method that contains the functionality associated with the 'Add' JButton.
     * This will add files to the JTable associated with any existing .cod files
     * that have already been loaded into the JTable.
     */
    private void addFiles()
    {    
        //Retrieve the user.dir system property (user current directory) as
        //the directory to start looking for the file(s) to add.
        String userDir = System.getProperties().getProperty("user.dir");
        //Call the default file choosing API, JFileChoose using the 
        //user current directory as the parameter to the JFileChooser constructor. 
        JFileChooser fDir = new JFileChooser(new File(userDir));
        fDir.setMultiSelectionEnabled(true);
        
        // Only show code files
        fDir.setFileFilter(new CodFileFilter());
        
        //Show the open dialog for the user to choose the files.
        int result = fDir.showOpenDialog( frame );
        //If the user selects the OK button or chooses a file to load, add to JTable.
        if( result == JFileChooser.APPROVE_OPTION )
        {    
            //Get the selected files.
            File[] nextFiles = fDir.getSelectedFiles();
            
            for( int i=0; i<nextFiles.length; i++ )
            {
                Log.debug("Files Added " + i + " " + nextFiles[i].getPath());
            }

            // comb holds the old files followed by the new ones that are not already loaded.
            int oldLen = files == null ? 0 : files.length;
            File[] comb = new File[oldLen + nextFiles.length];    
            
            for( int i=0; i< oldLen; i++ )
            {
                comb[ i ] = files[ i ];
            }
        
            int dup = 0;
            
            // Example: 3 old files and 2 chosen, one already loaded, fill comb[0..3] and leave
            // comb[4] null, with dup = 1.
            for( int i=0, z=oldLen; i<nextFiles.length && z<(oldLen+nextFiles.length); i++ )
            {
                //Returns TRUE if the file is already in the list of .COD files to be processed.
                //Returns FALSE if the file is not in the list of .COD files to be processed.
                if( !isFileLoaded( nextFiles[i] ) )
                {    
                    //The .cod that was chosen does not already exist in the JTable
                    //so add the .cod file to the array of .cod files that need to be added
                    //to the JTable.
                    comb[ z ] = nextFiles[i];
                    z++;
                }
                else
                {    
                    dup++;
                }
            }
        
            // The compaction drops the nulls left by duplicates, giving an array of 3 + 2 - 1 = 4
            // in the example.
            if( 0 < dup )
            {
                // remove the unfilled array elements left by duplicates
                File[] tempComb = new File[ oldLen + nextFiles.length - dup ];
                Log.debug( "Final Array size = " + tempComb.length);
                for( int i=0, z=0 ; i<oldLen + nextFiles.length && z<tempComb.length; i++ )
                {
                    if( comb[ i ] != null )
                    {
                        tempComb[ z ] = comb[ i ];
                        z++;
                    } 
                }
                comb = tempComb;
            }
            
            //Reset the counters to prepare for processing the
            //new files to sign.
            numTotalSignaturesNeeded = 0;
            numSignaturesNeeded = 0;
            numTotalOptionalSignaturesNeeded = 0;
            numOptionalSignaturesNeeded = 0;
            numSignaturesNotNeeded = 0;
                                   
            //The  list of combined files.
            files = comb;
            
            //Load the selected or added .cod files.
            loadFiles( files );
            
            //Repaint the panel.
            repaint();
            //Display the frame.
            frame.show();   
        }
        
    }
          
    private void showProperties()
    {
        new PropertiesDialog( frame ).show();
    }
    
    private boolean isFileLoaded( File checkFile )
    {
        int oldLen = files == null ? 0 : files.length;    
        for( int i=0 ; i<oldLen ; i++ )
        {
            Log.debug( "Check File Existence" );
            Log.debug( "1." + checkFile.getPath() );
            Log.debug( "2." + files[i].getPath() );
            // Files match by name only, ignoring case and directory. For example "C:\x\App.cod"
            // and "D:\y\app.COD" count as the same file, and the second is dropped as a duplicate.
            if( checkFile.getName().toLowerCase().equals( files[i].getName().toLowerCase() ) )
                return true;
        }
        return false;
    }
    
    /**
     * Value key pairing a working path with a signer ID. equals treats two nulls in the same field
     * as equal, and hashCode XORs both hash codes.
     */
    private static class DuplicateKey
    {
        private String path;
        private String signerId;    
        
        public DuplicateKey( String path, String signerId )
        {
            this.path = path;
            this.signerId = signerId;
        }
        
        public boolean equals( Object obj )
        {
            if( obj instanceof DuplicateKey )
            {
                DuplicateKey dKey = (DuplicateKey)obj;
                if( dKey.path != null )
                {    
                    if( !dKey.path.equals( path ) )    
                        return false;    
                }
                else if( path != null )
                {
                    return false;
                }
                
                if( dKey.signerId != null )
                {
                    if( !dKey.signerId.equals( signerId ) )
                        return false;
                }
                else if( signerId != null )
                    return false;
                
                return true;
            }
            else 
                return false;
        }
        
        public int hashCode()
        {
            return (path.hashCode() ^ signerId.hashCode());
        }
        
    }
    
    private boolean checkDuplicate(String path, String signerId)
    {
        Log.debug("Checking for Duplicates");
        Log.debug("Match = " + path);
        Log.debug("Match2 = " + signerId);
        DuplicateKey key = new DuplicateKey(path, signerId);
        // The first call for a pair records it and returns false. Any later call with an equal
        // pair returns true until loadFiles replaces keys.
        if( keys.containsKey( key ) )
        {    
            Log.debug("Match found!");
            return true;
        }
        else
        {
            keys.put(key,key);
            Log.debug("No match found.");
            return false;
        }
    }
    
    /**
     * Paints the whole frame at once.
     */
    public synchronized void refreshDisplay()
    {
        frame.update(frame.getGraphics());
    }
    
    /**
     * This method returns the count of required signatures outstanding.
     */
    public int getNeedingSigningCount()
    {
        // Required rows not yet signed: e.g. 4 required with 3 signed gives 1.
        return numTotalSignaturesNeeded - numSignaturesNeeded;    
    }
    
    /**
     * Static and synchronized, so concurrent callers are serialized on the class. It reads the key
     * file, derives the cipher key from the password and salt, decrypts the private key and builds
     * a DSA key from it.
     */
    public static synchronized PrivateKey loadPrivateKey(String plainText)
    {
        Log.debug("***getPrivateKey-start");
        Log.debug("Thread : " + Thread.currentThread());
         
        String privateKey = null;
        byte[] salt = null;
        
        try
        {
            //Reads the encrypted private key and the salt from the key file
            String keyFileName = Log.keyFilePath();
            FileInputStream inStream = new FileInputStream(keyFileName);
            Properties propsFile = new Properties();
            propsFile.load(inStream);
            inStream.close();
            privateKey = propsFile.getProperty("PrivateKey");
            String s = propsFile.getProperty("Salt");           
            // A key file without a Salt property uses DefaultSalt.VALUE, the same fallback
            // verifyPassword uses.
            if( s == null)
            {
                salt = DefaultSalt.VALUE;  
            }
            else
            {
                salt = Base64Codec.decode( s.getBytes() );
            }
            // A missing or blank PrivateKey property ends the program.
            if (privateKey == null || privateKey.trim().equals(""))
            {
                JOptionPane.showMessageDialog(null,Strings.get("SignaturePanel.COULD_NOT_FIND_PRIVATE_KEY"));
                Log.debug(Strings.get("SignaturePanel.COULD_NOT_FIND_PRIVATE_KEY"));
                Log.flush();
                System.exit(-1);
                // The return statements after System.exit only satisfy Java's rule that every path
                // returns a value.
                return null;
            }
        }
        catch (FileNotFoundException fnfe)
        {
            JOptionPane.showMessageDialog(null,Strings.get("SignaturePanel.COULD_NOT_FIND_SIGTOOL_CSK"));
            Log.debug(Strings.get("SignaturePanel.COULD_NOT_FIND_SIGTOOL_CSK"));
            Log.flush();
            System.exit(-1);
            return null;
        }
        catch (IOException ioe) 
        {
            JOptionPane.showMessageDialog(null, Strings.get("SignaturePanel.SERVER_UNAVAILABLE_TIMEOUT"));
            Log.flush();
            System.exit(-1);
            return null;
        }
        try 
        {
            MessageDigest md = MessageDigest.getInstance("SHA");
            KeyDeriver deriver = new KeyDeriver(md);

            // Same iteration count and key size as verifyPassword, so a password that passes there
            // decrypts the same bytes here.
            int iterationCount = 1000;
            int keySize = 256;  
            byte[] arcFourKey = deriver.deriveKey(plainText, salt, iterationCount, keySize);

            ArcFourCipher cipher = new ArcFourCipher(arcFourKey, 0, keySize);
            CipherStream cpos = new CipherStream(cipher);
            
            byte[] keyBytes = Base64Codec.decode(privateKey.getBytes());
            cpos.process(keyBytes, 0, keyBytes.length);
            
            Log.debug("Before the keyspec for private keys.");
            // Unlike verifyPassword, no range check on x is made here. requestSignatures calls
            // verifyPassword before this method.
            BigInteger x = new BigInteger(keyBytes);
            BigInteger p = new BigInteger("fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c7", 16);
            BigInteger q = new BigInteger("9760508f15230bccb292b982a2eb840bf0581cf5", 16);
            BigInteger g = new BigInteger("f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a", 16);
            //Build the DSA key spec from the decrypted key and the DSA parameters
            DSAPrivateKeySpec dsaPrivSpec = new DSAPrivateKeySpec(x,p,q,g);
            KeyFactory keyFactory = KeyFactory.getInstance("DSA");
            PrivateKey pk = keyFactory.generatePrivate(dsaPrivSpec);
            Log.debug("*!*getPrivateKey-end");
            return pk;
        } 
        catch (NoSuchAlgorithmException e) 
        {
            JOptionPane.showMessageDialog(null, Strings.get("SignaturePanel.SHA_UNAVAILABLE_WITH_VM"));
            Log.debug(Strings.get("SignaturePanel.SHA_UNAVAILABLE_WITH_VM"));
            Log.flush();
            System.exit(-1);
        } 
        catch (InvalidKeySpecException e) 
        {
            JOptionPane.showMessageDialog(null,Strings.get("SignaturePanel.PKCS8_NOT_AVAILABLE"));
            Log.debug(Strings.get("SignaturePanel.PKCS8_NOT_AVAILABLE"));
            Log.flush();
            System.exit(-1);
        }
        finally
        {
            Log.debug("*&*getPrivateKey-end");
        }
        // Reached only if one of the System.exit calls above returns.
        return null;
    }
}
