/*
 * Runs a scripted FTP session over explicit TLS. main reads connection settings from system
 * properties; connect opens a plain control socket (directly or through a SOCKS proxy), sends AUTH
 * TLS, wraps the same socket in TLS with a client certificate and a host-name check, and then
 * sends PBSZ 0 and PROT P. parseScript then feeds each script line to parseCmd, which either sends
 * a control command through ftpCmd or, for a transfer, opens a TLS data connection and copies
 * between it and a local file or standard output. The control reader and writer, the data socket
 * and its streams, and the transfer flags are shared fields that every command method reads and
 * updates, so connect must run before any script command. Each reply line is echoed to standard
 * output as it is read.
 */
package dk.zenlebex.clients.ftps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.Security;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class FTPSClient {
    protected final int majorVersion = 1;
    protected final int minorVersion = 2;

    /**
     * Key and trust managers built by connect from the key store and trust store files; both feed
     * the TLS context sc that the control and data sockets use.
     */
    protected KeyManager[] myKeyManagers = null;
    protected TrustManager[] myTrustManagers = null;

    /**
     * Server host name or address; connect uses it for the control socket, and the constructor
     * resolves it into remoteDataAddress.
     */
    protected String serverEndpoint;
    /**
     * Dotted host part rebuilt from the last PASV reply; within this class it is only printed in
     * debug output.
     */
    protected String serverDataEndpoint;
    /**
     * Local IPv4 address in dotted form. It is parsed into localDataAddress, sent in PORT with its
     * dots turned into commas, and used as the bind address of the active-mode listener.
     */
    protected String clientEndpoint;
    protected String certPass;
    protected String trustPass;
    /**
     * 990 and 989 are the registered ports for FTP over TLS control and data; init puts dataPort
     * and dataPortServer back to these defaults.
     */
    protected int controlPort = 990;
    /**
     * Local data port. PORT announces it split into high and low bytes, and the listener binds to
     * it; cmdPasv sets it to the control socket's local port plus one.
     */
    protected int dataPort = 990;
    /**
     * Server data port that initDataClient connects to; each PASV reply replaces it with the port
     * decoded from that reply.
     */
    protected int dataPortServer = 989;
    /**
     * Plain TCP control socket. ctlcon is the TLS layer wrapped around it after AUTH TLS, created
     * with autoClose true, so closing ctlcon also closes this socket.
     */
    protected Socket con;
    protected SSLSocket ctlcon;
    protected ServerSocket dataServer;
    /**
     * Client-side TLS data socket. A null value means there is no data connection, and that is
     * what makes initDataClient build a new one.
     */
    protected SSLSocket datacon;
    protected InetAddress localDataAddress;
    protected InetAddress remoteDataAddress;
    /**
     * Local address at the control port plus one; the proxied data socket is bound to it when it
     * is not already bound.
     */
    protected InetSocketAddress localSocketDataAddress;
    protected InetSocketAddress remoteSocketDataAddress;
    /**
     * Control channel streams. connect first sets them on the plain socket for the greeting and
     * AUTH TLS, then replaces them with the TLS streams that every later command uses.
     */
    protected Reader reader;
    protected Reader datareader;
    protected PrintWriter writer;
    protected PrintWriter datawriter;
    protected Thread listenerThread = null;
    protected SSLContext sc;
    protected String scriptFile;
    /**
     * Transfer type last accepted from a TYPE line, "A" or "I"; it chooses character or byte
     * copying for RETR, STOR and APPE. mode and structure are only reset by init.
     */
    protected String type = "A";
    protected String mode = "S";
    protected String structure = "F";
    /**
     * Chooses PORT (true) or PASV (false) before each transfer. The pasv script command, cmdPasv
     * and cmdPort all set it to false; init sets it back to true.
     */
    protected boolean activeTransfer = true;
    protected InetSocketAddress proxysocketaddress = null;
    /**
     * Non-null only when a SOCKS host was given; in that case the control socket and the data
     * sockets are opened through it.
     */
    protected Proxy socksproxy = null;
    protected String sockshost = "";
    protected String socksport = "";
    /**
     * Plain socket through the SOCKS proxy that carries a proxied TLS data connection.
     */
    protected Socket dataproxycon = null;
    /**
     * Turned on by the system property test=true; it gates the extra diagnostic printing.
     */
    protected boolean debug = false;

    /**
     * Stores the settings and resolves the data addresses. Any parse or lookup failure prints the
     * error and ends the JVM with status 0 instead of throwing.
     */
    public FTPSClient(String clientEndpoint, String serverEndpoint, String certPass, String trustPass,
                      int controlPort, String scriptFile,
                      String sockshost, String socksport) {
        this.clientEndpoint = clientEndpoint;
        this.serverEndpoint = serverEndpoint;
        this.controlPort = controlPort;
        this.certPass = certPass;
        this.trustPass = trustPass;
        this.scriptFile = scriptFile;
        this.sockshost = sockshost;
        this.socksport = socksport;

        if (System.getProperty("test", "").equals("true"))
            this.debug = true;

        // Sets the JVM-wide line separator to CR LF, the line end FTP uses, before any PrintWriter
        // here is created; all commands are written with println.
        System.setProperty("line.separator", "\r\n");

        try {
            StringTokenizer toks = new StringTokenizer(clientEndpoint, ".");
            byte[] ipaddress = new byte[4];
            int count = 0;
            while (toks.hasMoreTokens()) {
                ipaddress[count++] = (byte) Integer.parseInt(toks.nextToken());
            }
            localDataAddress = InetAddress.getByAddress(ipaddress);
            remoteDataAddress = InetAddress.getByName(serverEndpoint);

            // An empty SOCKS host means a direct connection; otherwise socksport must parse as an
            // integer.
            if (!sockshost.equals("")) {
                InetSocketAddress proxysockaddr = new InetSocketAddress(sockshost, Integer.parseInt(socksport));
                socksproxy = new Proxy(Proxy.Type.SOCKS, proxysockaddr);
            }

        } catch (UnknownHostException uhe) {
            System.err.println("" + uhe);
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(0);
        }
    }

    /**
     * Returns the session to its start state. It closes any data connection, printing errors only,
     * and restores active mode, type A, stream mode, file structure and the default ports. connect
     * calls it first, and REIN calls it again.
     */
    public void init() {
        try {
            destroyDataClient();
        } catch (Exception e) {
            System.err.println("" + e);
        }
        activeTransfer = true;
        type = "A";
        mode = "S";
        structure = "F";
        dataPort = 990;
        dataPortServer = 989;
    }

    public void connect() throws Exception {
        init();

        // Registers the Bouncy Castle provider, which the "BC" PKCS12 key store below requires.
        Security.addProvider(new BouncyCastleProvider());

        //init  mykeyManagers, mytrustManagers
        TrustManagerFactory myTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore myTrustStore = KeyStore.getInstance("JKS");
        char[] trustPassword = trustPass.toCharArray();
        // The trust store (JKS, opened with TrustPass) and the client key store (PKCS12, opened
        // with CertPass) are named by the standard javax.net.ssl.trustStore and
        // javax.net.ssl.keyStore system properties; if either is unset or unreadable, connect
        // throws.
        FileInputStream myTrustStoreFile = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
        myTrustStore.load(myTrustStoreFile, trustPassword);
        myTrustStoreFile.close();
        myTrustManagerFactory.init(myTrustStore);
        myTrustManagers = myTrustManagerFactory.getTrustManagers();

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

        KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");

        char[] certificatePassword = certPass.toCharArray();
        FileInputStream certificate = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"));
        keyStore.load(certificate, certificatePassword);
        certificate.close();

        // The key store password also serves as the password of the private key.
        kmf.init(keyStore, certificatePassword);
        myKeyManagers = kmf.getKeyManagers();

        // One TLS context serves the control socket, every client data socket and the listener's
        // server socket.
        sc = SSLContext.getInstance("TLS");
        sc.init(myKeyManagers, myTrustManagers, new java.security.SecureRandom());

        InetAddress remoteControlAddress = InetAddress.getByName(serverEndpoint);
        // With a proxy, the control socket is opened through SOCKS so the proxy reaches
        // serverEndpoint; otherwise it connects straight to the resolved address.
        if (socksproxy != null) {
            con = new Socket(socksproxy);

            if (debug) System.out.println("Using SOCKSv5 PROXY");
            con.connect(new InetSocketAddress(serverEndpoint, controlPort));
        } else {
            con = new Socket(remoteControlAddress, controlPort);
        }

        // The local data address takes the control socket's local port plus one, e.g. a control
        // connection from port 50000 gives 50001.
        localSocketDataAddress =
                new InetSocketAddress(localDataAddress, con.getLocalPort() + 1);
        // The greeting is read over plain TCP, then AUTH TLS is sent and its reply read; both
        // happen before any TLS exists on the socket.
        reader = new java.io.InputStreamReader(con.getInputStream());
        read(reader);

        writer = new java.io.PrintWriter(con.getOutputStream());
        cmdAuth(reader, writer);

        ctlcon = null;
        try {
            if (debug) System.out.println("Creating SSLSocket");
            if (socksproxy != null) {
                // Wraps the already connected control socket in TLS instead of opening a new
                // connection; autoClose true makes closing ctlcon close con as well.
                ctlcon = (SSLSocket) ((sc.getSocketFactory()).createSocket(con, serverEndpoint, Integer.parseInt(socksport), true));
            } else {
                ctlcon = (SSLSocket) ((sc.getSocketFactory()).createSocket(con,
                        serverEndpoint, controlPort, true));
            }
            // Client mode is set before the handshake, and checkServerHost makes the handshake
            // fail if the server certificate does not match the host.
            ctlcon.setNeedClientAuth(true);
            ctlcon.setUseClientMode(true);
            ctlcon.setWantClientAuth(true);
            checkServerHost(ctlcon);
            ctlcon.startHandshake();
            if (debug) System.out.println("SSLSocket handshake successful");
            ctlcon.addHandshakeCompletedListener(new HandshakeCompletedListener() {
                public void handshakeCompleted(HandshakeCompletedEvent event) {
                    if (debug) {
                        System.out.println("Handshake finished!");
                        System.out.println("\t CipherSuite:" + event.getCipherSuite());
                        System.out.println("\t SessionId " + event.getSession());
                        System.out.println("\t PeerHost " + event.getSession().getPeerHost());
                    }
                }
            });

        } catch (Exception ex) {
            System.err.println("" + ex);
        }
        // From here on, the control reader and writer use the TLS streams. PBSZ 0 and PROT P are
        // sent on them so the data channel is protected too.
        reader = new java.io.InputStreamReader(ctlcon.getInputStream());
        writer = new java.io.PrintWriter(ctlcon.getOutputStream());
        cmdTLSNego(reader, writer);

    }

    /**
     * Makes the handshake on this socket fail when the server certificate does not name
     * serverEndpoint (ServerIP), the host that the TLS layer was created for.
     */
    protected void checkServerHost(SSLSocket socket) {
        SSLParameters params = socket.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        socket.setSSLParameters(params);
    }

    /**
     * Active-mode receiver. It opens a TLS server socket on dataPort, bound to the client address
     * with a backlog of 10. A background thread accepts one connection and hands its streams to
     * parseDataCmd. The thread is not joined, so the caller goes on to send the transfer command
     * at once.
     */
    protected void initDataListener() throws Exception {
        InetAddress local = InetAddress.getByName(clientEndpoint);
        dataServer = ((sc.getServerSocketFactory()).createServerSocket(dataPort, 10,
                local));
        final ServerSocket tmpdataServer = dataServer;
        listenerThread = new Thread() {
            public void run() {
                try {
                    Socket datasock = tmpdataServer.accept();
                    if (debug) System.out.println("Data connection established!");
                    InputStreamReader reader = new java.io.InputStreamReader(datasock.getInputStream());
                    PrintWriter writer = new java.io.PrintWriter(datasock.getOutputStream());
                    parseDataCmd(reader, writer);
                } catch (Exception e) {
                    System.err.println("" + e);
                }
            }
        };
        listenerThread.start();
    }

    /**
     * Closes the data writer, the reader and both sockets, ignoring SocketException from the
     * closes. Only datacon and dataproxycon are set to null, which is what lets initDataClient
     * build a fresh connection next time.
     */
    protected void destroyDataClient() throws Exception {
        if (datawriter != null) datawriter.close();
        if (datareader != null) try {
            datareader.close();
        } catch (SocketException soce) {

        }
        try {
            if (datacon != null) datacon.close();
        } catch (SocketException soce) {

        }
        try {
            if (dataproxycon != null) dataproxycon.close();
        } catch (SocketException soce) {

        }
        datacon = null;
        dataproxycon = null;
    }

    /**
     * Opens the client-side TLS data connection to remoteDataAddress on dataPortServer, or returns
     * at once if one is already open. On success it wraps the socket in datareader and datawriter
     * for the RETR, STOR, APPE and LIST code in parseCmd.
     */
    protected void initDataClient() throws Exception {
        if (datacon != null) return;
        boolean retry = true;
        int retryCount = 2;
        // At most two tries: a failure on the first sends PASV, stores the new server port in
        // dataPortServer and tries once more on it; a failure on the second is thrown.
        while (retry && retryCount > 0) {
            retry = false;
            retryCount--;
            try {

                if (debug) System.out.println("Free mem=" + Runtime.getRuntime().freeMemory());
                // The address is rebuilt on each try because a retry changes dataPortServer.
                remoteSocketDataAddress =
                        new InetSocketAddress(remoteDataAddress, dataPortServer);
                if (socksproxy != null) {
                    // Through a proxy, a plain socket is connected via SOCKS and TLS is layered
                    // over it; this path asks for no client authentication.
                    if (dataproxycon == null) dataproxycon = new Socket(socksproxy);
                    dataproxycon.connect(remoteSocketDataAddress);
                    datacon = (SSLSocket) ((sc.getSocketFactory()).createSocket(dataproxycon, serverEndpoint, Integer.parseInt(socksport), true));
                    // Linger 0 makes close drop the connection at once, and the 60000 ms timeout
                    // makes a blocked read fail after a minute instead of hanging; the direct path
                    // sets both options too.
                    datacon.setSoLinger(true, 0);
                    datacon.setSoTimeout(60000);
                    datacon.setTcpNoDelay(true);
                    if (!datacon.getReuseAddress()) datacon.setReuseAddress(true);
                    if (!datacon.isBound()) datacon.bind(localSocketDataAddress);
                    datacon.setNeedClientAuth(false);
                    datacon.setUseClientMode(true);
                    datacon.setWantClientAuth(false);
                    checkServerHost(datacon);
                    datacon.startHandshake();
                } else {
                    // Directly, an unconnected TLS socket is created so that address reuse, linger
                    // and timeout are set before connect; the handshake then runs over the new
                    // connection.
                    datacon = (SSLSocket) (sc.getSocketFactory()).createSocket();
                    if (!datacon.getReuseAddress()) datacon.setReuseAddress(true);
                    datacon.setSoLinger(true, 0);
                    datacon.setSoTimeout(60000);
                    datacon.setTcpNoDelay(true);
                    datacon.connect(remoteSocketDataAddress);
                    datacon.setNeedClientAuth(true);
                    datacon.setUseClientMode(true);
                    datacon.setWantClientAuth(true);
                    checkServerHost(datacon);
                    datacon.startHandshake();
                }
            } catch (Exception e) {
                if (retryCount == 0) throw e;
                e.printStackTrace();
                dataPortServer = cmdPasv(reader, writer);
                dataproxycon = null;
                retry = true;
            }
        }
        datareader = new java.io.InputStreamReader(datacon.getInputStream());
        datawriter = new java.io.PrintWriter(datacon.getOutputStream());

        if (datacon.isConnected()) {
            if (debug) System.out.println("DataSocket is up");
        } else if (debug) System.out.println("DataSocket is down");


    }

    protected String read(Reader reader) throws Exception {
        int c;
        int lineEnds = 0;
        String res = "";
        try {
            while (lineEnds != 2) {
                c = reader.read();
                if (c == -1) lineEnds = 2;
                if (c == 13)
                    lineEnds++;
                if (c == 10)
                    lineEnds++;
                System.out.print((char) c);
                res += (char) c;
            }
        } catch (Exception e) {
            System.err.println("" + e);
        }
        return res;
    }

    protected void cmdPort(Reader reader, PrintWriter writer, String ipAddress, int p1, int p2) throws Exception {
        activeTransfer = false;
        String cmd = "PORT " + ipAddress + "," + p1 + "," + p2;
        if (debug) System.out.println(cmd);
        writer.println(cmd);
        writer.flush();
        read(reader);
    }

    /**
     * Asks, over the still plain control connection, to switch to TLS. The one-line reply is read
     * but not checked, so connect starts the handshake whatever the reply says.
     */
    protected void cmdAuth(Reader reader, PrintWriter writer) throws Exception {
        String cmd = "AUTH TLS";
        System.out.println(cmd);
        writer.println(cmd);
        writer.flush();
        read(reader);
    }

    /**
     * Sends PBSZ 0 and then PROT P, reading one reply line after each; PROT P is accepted only
     * after PBSZ, so the order matters. Neither reply is checked.
     */
    protected void cmdTLSNego(Reader reader, PrintWriter writer) throws Exception {
        String cmd = "PBSZ 0";
        System.out.println(cmd);
        writer.println(cmd);
        writer.flush();
        read(reader);
        cmd = "PROT P";
        System.out.println(cmd);
        writer.println(cmd);
        writer.flush();
        read(reader);
    }

    /**
     * Prepares the data connection, then sends LIST and returns only its first reply line (125 or
     * 150 when a listing follows). parseCmd reads the listing itself from datareader.
     */
    protected String cmdList(Reader reader, PrintWriter writer) throws Exception {
        // PASV returns the server's data port; PORT instead announces dataPort and leaves
        // dataPortServer at its previous value. Both set activeTransfer to false, so the check
        // below opens the data connection with initDataClient.
        if (!activeTransfer) {
            dataPortServer = cmdPasv(reader, writer);
        } else {
            cmdPort(reader, writer, clientEndpoint.replace(".", ","), dataPort / 256, dataPort % 256);
        }

        if (!activeTransfer) initDataClient();
            else initDataListener();
        String cmd = "LIST";
        System.out.println(cmd);
        writer.println(cmd);
        writer.flush();
        return read(reader);
    }

    /**
     * Same sequence as cmdList, but with NLST: choose PASV or PORT, open the data connection, send
     * the command and return the first reply line.
     */
    protected String cmdNlst(Reader reader, PrintWriter writer) throws Exception {
        if (!activeTransfer) {
            dataPortServer = cmdPasv(reader, writer);
        } else {
            cmdPort(reader, writer, clientEndpoint.replace(".", ","), dataPort / 256, dataPort % 256);
        }

        if (!activeTransfer) initDataClient();
                else initDataListener();

        String cmd = "NLST";
        System.out.println(cmd);
        writer.println(cmd);
        writer.flush();
        return read(reader);
    }

    /**
     * Sends HELP with the given argument; an empty argument gives "HELP " with a trailing space.
     */
    protected void cmdHelp(String helpcmd, Reader reader, PrintWriter writer) throws Exception {
        String cmd = "HELP " + helpcmd;
        System.out.println(cmd);
        writer.println(cmd);
        writer.flush();
        // consume the continuation lines of a multi-line 214 reply
        while (read(reader).startsWith("214-")) ;

    }

    protected int cmdPasv(Reader reader, PrintWriter writer) throws Exception {
        activeTransfer = false;
        String cmd = "PASV";
        writer.println(cmd);
        writer.flush();
        String feedback = read(reader);
        int p1 = 0, p2 = 0;
        Pattern pat = Pattern.compile("([\\d]{0,3}){6}");
        Matcher matcher = pat.matcher(feedback);
        int count = 1;
        while (matcher.find()) {
            MatchResult match = matcher.toMatchResult();
            if (match.group().trim().equals("")) continue;
            if (count == 2)
                serverDataEndpoint = match.group() + ".";
            if (count == 3)
                serverDataEndpoint = serverDataEndpoint + match.group() + ".";
            if (count == 4)
                serverDataEndpoint = serverDataEndpoint + match.group() + ".";
            if (count == 5)
                serverDataEndpoint = serverDataEndpoint + match.group() + "";
            if (count == 6)
                p1 = 256 * Integer.parseInt(match.group());
            if (count == 7)
                p2 = Integer.parseInt(match.group());
            count++;
        }
        // The local data port becomes the control socket's local port plus one. The host in
        // serverDataEndpoint is only printed; initDataClient connects to remoteDataAddress.
        dataPort = con.getLocalPort() + 1;
        if (debug)
            System.out.println("Connect to " + serverDataEndpoint + " port " + (p1 + p2) + " from client port " + dataPort);
        return (p1 + p2);
    }

    /**
     * Prepares the data connection as cmdList does, then sends the script line itself unchanged,
     * e.g. "stor report.txt", and returns the first reply line; parseCmd sends the file content.
     */
    protected String cmdStor(String stor, Reader reader, PrintWriter writer) throws Exception {
        if (!activeTransfer) {
            dataPortServer = cmdPasv(reader, writer);
        } else {
            cmdPort(reader, writer, clientEndpoint.replace(".", ","), dataPort / 256, dataPort % 256);
        }


        if (!activeTransfer) initDataClient();
                else initDataListener();

        System.out.println(stor);
        writer.println(stor);
        writer.flush();
        return read(reader);
    }

    /**
     * Same as cmdStor, for an APPE line, which asks the server to append to the named file.
     */
    protected String cmdAppe(String appe, Reader reader, PrintWriter writer) throws Exception {
        if (!activeTransfer) {
            dataPortServer = cmdPasv(reader, writer);
        } else {
            cmdPort(reader, writer, clientEndpoint.replace(".", ","), dataPort / 256, dataPort % 256);
        }

        if (!activeTransfer) initDataClient();
                else initDataListener();

        System.out.println(appe);
        writer.println(appe);
        writer.flush();
        return read(reader);
    }

    /**
     * Same as cmdStor, for a RETR line; parseCmd reads the file content from the data connection
     * when the reply allows it.
     */
    protected String cmdRetr(String retr, Reader reader, PrintWriter writer) throws Exception {
        if (!activeTransfer) {
            dataPortServer = cmdPasv(reader, writer);
        } else {
            cmdPort(reader, writer, clientEndpoint.replace(".", ","), dataPort / 256, dataPort % 256);
        }

        if (!activeTransfer) initDataClient();
                else initDataListener();

        System.out.println(retr);
        writer.println(retr);
        writer.flush();
        return read(reader);
    }

    /**
     * Sends a command on the control channel and returns only the first reply line; the rest of a
     * multi-line reply is read and echoed, then dropped.
     */
    protected String ftpCmd(String cmd) throws Exception {
        System.out.println(cmd);
        writer.println(cmd);
        writer.flush();
        String info = read(reader);
        // A multi-line reply ("211-...") ends with the line that starts with its code and a space;
        // end of stream ends it too.
        if (info.length() > 3 && info.charAt(3) == '-') {
            String line;
            do line = read(reader);
            while (!line.startsWith(info.substring(0, 3) + " ") && line.indexOf((char) -1) < 0);
        }
        return info;
    }


    /**
     * Runs each line of the script file through parseCmd in file order; the first exception stops
     * the script and propagates to the caller.
     */
    public void parseScript() throws Exception {
        BufferedReader in = new BufferedReader(new FileReader(new File(scriptFile)));
        String line = null;
        while ((line = in.readLine()) != null) {
            parseCmd(line);
        }
        in.close();
    }

    /**
     * Dispatches one script line by case-insensitive keyword. Most lines are sent as typed through
     * ftpCmd; transfer commands also move data; anything else goes to parseSynonymCmd. Keywords
     * are matched as prefixes in this order, except noop and pwd, which must be the whole line, so
     * "noop " with a trailing space is unknown. Every line, comments included, ends with the
     * elapsed milliseconds printed.
     */
    public void parseCmd(String cmd) throws Exception {
        long start = (new Date()).getTime();

        if (cmd.toLowerCase().startsWith("#") || cmd.trim().equals("")) {
            //skip comment
        } else if (cmd.toLowerCase().startsWith("help")) {
            // The argument is the text after "help " (five characters).
            cmdHelp(cmd.substring(5), reader, writer);
        } else if (cmd.toLowerCase().startsWith("user")) {
            ftpCmd(cmd);
        } else if (cmd.toLowerCase().startsWith("pass")) {
            ftpCmd(cmd);
        } else if (cmd.toLowerCase().equals("noop")) {
            ftpCmd(cmd);
        } else if (cmd.toLowerCase().equals("pwd")) {
            ftpCmd(cmd);
        } else if (cmd.toLowerCase().startsWith("type")) {
            ftpCmd(cmd);
            // The last character of the line becomes the local type only if it is a or i, e.g.
            // "TYPE I" sets "I" while "TYPE L 8" keeps the old type. The server's reply is not
            // checked.
            String holdtype = type;
            type = cmd.substring(cmd.length() - 1);
            if (!type.toLowerCase().equals("a") && !type.toLowerCase().equals("i")) {
                type = holdtype;
            }
        } else if (cmd.toLowerCase().startsWith("mkd")) {
            ftpCmd(cmd);
        } else if (cmd.toLowerCase().startsWith("rmd")) {
            ftpCmd(cmd);
        } else if (cmd.toLowerCase().startsWith("cdup")) {
            ftpCmd(cmd);
        } else if (cmd.toLowerCase().startsWith("cwd")) {
            ftpCmd(cmd);
        } else if (cmd.toLowerCase().startsWith("dele")) {
            ftpCmd(cmd);
        } else if (cmd.toLowerCase().startsWith("syst")) {
            ftpCmd(cmd);
        } else if (cmd.toLowerCase().startsWith("site")) {
            ftpCmd(cmd);
        } else if (cmd.toLowerCase().startsWith("allo")) {
            ftpCmd(cmd);
        } else if (cmd.toLowerCase().startsWith("stat")) {
            ftpCmd(cmd);
        } else if (cmd.toLowerCase().startsWith("rnto")) {
            ftpCmd(cmd);
        } else if (cmd.toLowerCase().startsWith("rnfr")) {
            ftpCmd(cmd);
        } else if (cmd.toLowerCase().startsWith("acct")) {
            ftpCmd(cmd);
        } else if (cmd.toLowerCase().startsWith("abor")) {
            ftpCmd(cmd);
            // After ABOR the data connection is closed so the next transfer opens a fresh one.
            destroyDataClient();
        } else if (cmd.toLowerCase().startsWith("rein")) {
            ftpCmd(cmd);
            // REIN also resets the local transfer state; the control connection stays open.
            init();
        } else if (cmd.toLowerCase().startsWith("retr")) {
            String retr = cmdRetr(cmd, reader, writer);
            // The file is only transferred on a 125 or 150 reply; other replies skip the transfer
            // and close the data connection. The text after "retr " serves as the local file path.
            if (retr.startsWith("125") || retr.startsWith("150")) {
                File file = new File(cmd.substring("retr ".length()));
                // Type A copies the characters decoded from the data stream into the file, which
                // is written in the platform's default charset.
                if (type.toLowerCase().equals("a")) {
                    PrintWriter fileout = new PrintWriter(file);
                    int ch;
                    while ((ch = datareader.read()) != -1) {
                        fileout.print((char) ch);
                    }
                    fileout.flush();
                    fileout.close();
                } else if (type.toLowerCase().equals("i")) {
                    PrintStream fileout = new PrintStream(file);
                    InputStream instream = datacon.getInputStream();
                    int i = 0;
                    byte[] dataChunk = new byte[4096];
                    int count = 0;
                    while ((count = instream.read(dataChunk, 0, 4096)) != -1) {
                        for (i = 0; i < count; i++) {
                            fileout.write(dataChunk[i]);
                        }
                    }
                    fileout.flush();
                    fileout.close();
                }
                // The data connection is closed before the completion reply (such as 226) is read
                // from the control channel.
                destroyDataClient();
                read(reader);
            } else {
                destroyDataClient();
            }
        } else if (cmd.toLowerCase().startsWith("stor")) {
            String stor = cmdStor(cmd, reader, writer);
            if (stor.startsWith("150") || stor.startsWith("125")) {
                File file = new File(cmd.substring("stor ".length()));
                if (type.toLowerCase().equals("a")) {
                    // Type A sends the file line by line with println, so each line is ended with
                    // the writer's line separator.
                    BufferedReader in = new BufferedReader(new FileReader(file));
                    String line = null;
                    while (in.ready() && (line = in.readLine()) != null) {
                        datawriter.println(line);
                    }
                    in.close();
                } else if (type.toLowerCase().equals("i")) {
                    FileInputStream fis = new FileInputStream(file);
                    PrintStream fileout = new PrintStream(datacon.getOutputStream());
                    int blockSize = 1024;
                    byte[] dataChunk = new byte[blockSize];
                    long remaining = fis.getChannel().size();
                    while (remaining > 0) {
                        int available = fis.available();
                        if (remaining >= blockSize && available >= blockSize) {
                            fis.read(dataChunk, 0, blockSize);
                            fileout.write(dataChunk, 0, blockSize);
                            if (debug) System.out.print("#");
                            remaining -= blockSize;

                        } else if (remaining < blockSize && available >= remaining) {
                            fis.read(dataChunk, 0, available);
                            fileout.write(dataChunk, 0, available);
                            remaining -= available;
                        }
                    }
                    fis.close();
                }
                // Closing the data connection marks the end of the upload; then the completion
                // reply is read.
                destroyDataClient();
                read(reader);
            } else {
                destroyDataClient();
            }
        } else if (cmd.toLowerCase().startsWith("appe")) {
            String appe = cmdAppe(cmd, reader, writer);
            if (appe.startsWith("150") || appe.startsWith("125")) {
                // "stor ".length() is 5, the same length as "appe ", so the text after the keyword
                // is taken as the path.
                File file = new File(cmd.substring("stor ".length()));
                // The content is sent exactly as for STOR, chosen by type.
                if (type.toLowerCase().equals("a")) {
                    BufferedReader in = new BufferedReader(new FileReader(file));
                    String line = null;
                    while (in.ready() && (line = in.readLine()) != null) {
                        datawriter.println(line);
                    }
                    in.close();
                } else if (type.toLowerCase().equals("i")) {
                    FileInputStream fis = new FileInputStream(file);
                    PrintStream fileout = new PrintStream(datacon.getOutputStream());
                    int blockSize = 1024;
                    byte[] dataChunk = new byte[blockSize];
                    long remaining = fis.getChannel().size();
                    while (remaining > 0) {
                        int available = fis.available();
                        if (remaining >= blockSize && available >= blockSize) {
                            fis.read(dataChunk, 0, blockSize);
                            fileout.write(dataChunk, 0, blockSize);
                            if (debug) System.out.print("#");
                            remaining -= blockSize;

                        } else if (remaining < blockSize && available >= remaining) {
                            fis.read(dataChunk, 0, available);
                            fileout.write(dataChunk, 0, available);
                            remaining -= available;
                        }
                    }
                    fis.close();
                }
                destroyDataClient();
                read(reader);
            } else {
                destroyDataClient();
            }
        } else if (cmd.toLowerCase().startsWith("pasv")) {
            // Only switches the flag; the PASV command itself is sent by the next transfer
            // command.
            activeTransfer = false;
            System.out.println("Passive mode enabled");
        } else if (cmd.toLowerCase().startsWith("quit")) {
            try {
                // Sends QUIT, closes the data connection and then the TLS control socket, which
                // also closes con through autoClose; con is set to null so it is not closed a
                // second time. The finally block ends the JVM in every case.
                ftpCmd(cmd);
                destroyDataClient();
                if (ctlcon != null) {
                    ctlcon.close();
                    con = null;
                }
                if (con != null) con.close();
            } catch (SocketException soce) {
                System.err.println("" + soce);
                soce.printStackTrace();
            } finally {
                System.exit(0);
            }

        } else if (cmd.toLowerCase().startsWith("list")) {
            String list = cmdList(reader, writer);
            if (list.startsWith("125") || list.startsWith("150")) {
                // The first digit run in the first listing line is taken as the number of further
                // lines to read, e.g. "total 3" reads three more; a line with no digits reads
                // none. read echoes each line to standard output.
                String stats = read(datareader);
                Pattern pat = Pattern.compile("([0-9]+)");
                Matcher matcher = pat.matcher(stats);
                int cnt = 0;
                if (matcher.find() && cnt == 0) {
                    MatchResult match = matcher.toMatchResult();
                    cnt = Integer.parseInt(match.group());
                }
                while (cnt > 0) {
                    read(datareader);
                    cnt--;
                }
                // The completion reply is read from the control channel; the data connection is
                // closed after either outcome.
                read(reader);
            } else {
                System.err.println(cmd + " returned " + list);
            }
            destroyDataClient();

        } else if (cmd.toLowerCase().startsWith("nlst")) {
            String nlst = cmdNlst(reader, writer);
            if (nlst.startsWith("125") || nlst.startsWith("150")) {

                // The listing is copied byte by byte from the TLS stream to standard output until
                // the server closes the data connection.
                InputStream inp = datacon.getInputStream();
                int ch = 0;
                while ((ch = inp.read()) != -1) System.out.print((char) ch);
                read(reader);
            } else {
                System.err.println(cmd + " returned " + nlst);
            }
            destroyDataClient();
        } else {
            parseSynonymCmd(cmd);
        }
        long end = (new Date()).getTime();
        System.out.println("Elapsed time (ms) " + (end - start));
    }

    /**
     * Handles aliases: logout runs the QUIT branch, bye ends the JVM without sending QUIT, and any
     * other line is reported as unknown without stopping the script.
     */
    protected void parseSynonymCmd(String line) throws Exception {
        if (line.toLowerCase().startsWith("logout")) parseCmd("QUIT");
        else if (line.toLowerCase().startsWith("bye")) {
            System.out.println("Bye");
            System.exit(0);
        } else System.err.println("Unknown script command " + line);
    }

    /**
     * Receives the streams of the connection that the active-mode listener thread accepted. It
     * does nothing in this class, so any handling comes from an override.
     */
    protected void parseDataCmd(Reader reader, PrintWriter writer) throws Exception {
    }

    /**
     * Reads ClientIP, ServerIP, ServerPort, CertPass, TrustPass and Script from system properties,
     * where ServerPort must parse as an integer. It then builds the client, connects and runs the
     * script; exceptions from either step are printed.
     */
    public static void main(String args[]) throws Exception {
        String ClientIP = System.getProperty("ClientIP");
        String ServerIP = System.getProperty("ServerIP");
        int ServerPort = Integer.parseInt(System.getProperty("ServerPort"));
        String CertPass = System.getProperty("CertPass");
        String TrustPass = System.getProperty("TrustPass");
        String Script = System.getProperty("Script");
        String sockshost = System.getProperty("sockshost", "");
        String socksport = System.getProperty("socksport", "");
        // With a SOCKS host set, these JDK name-service properties point DNS lookups at that host.
        if (!sockshost.equals("")) {
            System.setProperty("sun.net.spi.nameservice.nameservers", sockshost);
            System.setProperty("sun.net.spi.nameservice.provider.1", "dns,sun");
        }

        FTPSClient client = new FTPSClient(ClientIP, ServerIP, CertPass, TrustPass, ServerPort, Script, sockshost, socksport);
        try {
            client.connect();
            client.parseScript();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
