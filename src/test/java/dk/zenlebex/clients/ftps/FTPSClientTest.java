/*
 * Runs the FTPS client end to end against real local hosts. A one-time setup fills a served
 * folder, builds key stores with a shell script, and starts two FTP server processes and a SOCKS
 * proxy on free loopback ports. Each test writes a command script into its own fresh folder, runs
 * the client's main class there in a child JVM set up by system properties, and checks the printed
 * output, the files it downloaded and the files changed under the served root. The served root,
 * key stores and host processes are static and shared by every test.
 */
package dk.zenlebex.clients.ftps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the client's main in its own JVM on a script, against the stand-in server
 * (stubs/ftps-server.py) and, for the proxy, microsocks.
 */
class FTPSClientTest {
    /**
     * Usual script preamble: logs in with the account the servers were started with, then gives
     * the lowercase pasv script command so later transfers use passive mode; tests that leave it
     * out drive the PORT path.
     */
    static final String LOGIN = "USER alice\nPASS secret\npasv\n";
    /**
     * Filled once in startHosts from a fixed-seed Random, so the 5000 bytes are the same on every
     * run and can be compared after a transfer.
     */
    static final byte[] BINARY = new byte[5000];
    static Path keys;
    static Path root;
    static int serverPort;
    /**
     * Port of the second server, started with the extra "150" argument.
     */
    static int serverPort150;
    static int socksPort;
    /**
     * Every started host, kept so stopHosts can end them.
     */
    static List<Process> hosts = new ArrayList<>();

    /**
     * Static, so it is created before the BeforeAll method and shared by all tests.
     */
    @TempDir
    static Path tmp;

    /**
     * Per-test folder used as the client's working directory, so each test starts with no
     * downloaded files.
     */
    @TempDir
    Path local;

    @BeforeAll
    static void startHosts() throws Exception {
        keys = tmp.resolve("keys");
        root = tmp.resolve("root");
        Path three = Files.createDirectories(root.resolve("three"));
        for (String name : new String[] {"x1", "x2", "x3"}) Files.writeString(three.resolve(name), name);
        Files.writeString(root.resolve("a.txt"), "alpha\nbeta\n");
        new Random(7).nextBytes(BINARY);
        Files.write(root.resolve("bin.dat"), BINARY);
        // The key stores must exist before the servers start and before run points the client at
        // client.p12 and truststore.jks; a non-zero exit stops the whole class.
        assertEquals(0, new ProcessBuilder("bash", "stubs/make-keys.sh", keys.toString()).inheritIO().start().waitFor());
        serverPort = startHost("/usr/bin/python3", "stubs/ftps-server.py", null, root.toString(), keys.toString(), "alice", "secret");
        serverPort150 = startHost("/usr/bin/python3", "stubs/ftps-server.py", null, root.toString(), keys.toString(), "alice", "secret", "150");
        // The null marks where startHost puts the chosen port.
        socksPort = startHost("microsocks", "-i", "127.0.0.1", "-p", null);
    }

    /** Starts a host on a free loopback port (put in place of the null argument) and waits for it. */
    static int startHost(String... command) throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // host can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Turns each null placeholder into the port as text, e.g. "-p", null becomes "-p", "40123"
        // for port 40123.
        for (int i = 0; i < command.length; i++) if (command[i] == null) command[i] = "" + port;
        // Output is merged and discarded, so the host never stalls on an unread pipe.
        hosts.add(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start());
        // Polls until the host accepts a connection: up to 102 tries with 100 ms between them,
        // about 10 seconds, after which the last connect failure is thrown.
        for (int tries = 0; ; tries++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return port;
            } catch (Exception e) {
                if (tries > 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopHosts() {
        // Sends a normal termination request and does not wait for the processes to exit.
        hosts.forEach(Process::destroy);
    }

    /** Runs the script in the local folder and returns all that the client printed, with LF line ends. */
    String run(String script, String... properties) throws Exception {
        // The client finds this file through -DScript=script.txt, which is resolved against the
        // working directory set below.
        Files.writeString(local.resolve("script.txt"), script);
        // Uses the test JVM's own java binary and class path, so the child runs the same compiled
        // client; CRLF line ends are forced here and undone after the run.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dline.separator=\r\n",
                "-DClientIP=127.0.0.1", "-DServerIP=127.0.0.1", "-DServerPort=" + serverPort,
                "-DCertPass=changeit", "-DTrustPass=changeit", "-DScript=script.txt",
                "-Djavax.net.ssl.keyStore=" + keys.resolve("client.p12"),
                "-Djavax.net.ssl.trustStore=" + keys.resolve("truststore.jks")));
        // Extra properties come after the defaults, so a test can pass for example -DServerPort or
        // -DServerIP to replace a default value.
        command.addAll(List.of(properties));
        // The main class goes after all JVM options.
        command.add(FTPSClient.class.getName());
        File out = local.resolve("out.log").toFile();
        Process client = new ProcessBuilder(command).directory(local.toFile())
                .redirectErrorStream(true).redirectOutput(out).start();
        // A client that hangs past 60 seconds is killed, and whatever it printed is still read, so
        // the test fails on missing text instead of hanging.
        if (!client.waitFor(60, TimeUnit.SECONDS)) client.destroyForcibly();
        // Turns CRLF into LF so expected text can be written with \n alone.
        String printed = Files.readString(out.toPath()).replace("\r\n", "\n");
        System.out.println(printed);
        return printed;
    }

    static void assertPrinted(String printed, String... parts) {
        // Checks only that each part appears, not in which order; parts usually pair an echoed
        // command with its reply code, such as "PASS wrong\n530 ", to tie a reply to its command.
        for (String part : parts) assertTrue(printed.contains(part), "not printed: " + part);
    }

    @Test
    void connectsAndLogsIn() throws Exception {
        String out = run("USER alice\nPASS wrong\nUSER alice\nPASS secret\nACCT alice\nquit\n");
        // AUTH TLS, PBSZ 0 and PROT P are not in the script, so the client sends them itself
        // before the scripted login; ACCT is answered with 500.
        assertPrinted(out, "220 ", "AUTH TLS\n234 ", "PBSZ 0\n200 ", "PROT P\n200 ",
                "PASS wrong\n530 ", "PASS secret\n230 ", "ACCT alice\n500 ", "quit\n221 ");
        // The server certificate names 127.0.0.1 alone.
        out = run("USER alice\nPASS secret\nquit\n", "-DServerIP=localhost");
        // Connecting by host name fails the TLS handshake, and the login never gets 230.
        assertPrinted(out, "SSLHandshakeException");
        assertFalse(out.contains("230 "));
    }

    @Test
    void serverInfoCommands() throws Exception {
        String out = run(LOGIN + "NOOP\nPWD\nSYST\nSITE CHMOD 644 a.txt\nALLO 100\nquit\n");
        assertPrinted(out, "NOOP\n200 ", "PWD\n257 \"/\"", "SYST\n215 ", "SITE CHMOD 644 a.txt\n200 ",
                "ALLO 100\n202 ", "quit\n221 ");
    }

    @Test
    void helpWithArgument() throws Exception {
        // The lowercase help script command is sent as HELP with its argument kept.
        assertPrinted(run(LOGIN + "help USER\nNOOP\n"), "HELP USER\n214 Syntax: USER", "NOOP\n200 ");
    }

    @Test
    void directoriesAndFiles() throws Exception {
        Files.writeString(root.resolve("old.txt"), "old");
        Files.writeString(root.resolve("del.txt"), "del");
        // gone is made, entered, left with CDUP and removed, so PWD inside it shows "/gone" and it
        // no longer exists at the end.
        String out = run(LOGIN + "MKD made\nMKD gone\nCWD gone\nPWD\nCDUP\nRMD gone\n"
                + "RNFR old.txt\nRNTO new.txt\nDELE del.txt\nquit\n");
        assertPrinted(out, "PWD\n257 \"/gone\"", "CDUP\n250 ", "RNTO new.txt\n250 ");
        assertTrue(Files.isDirectory(root.resolve("made")));
        assertFalse(Files.exists(root.resolve("gone")));
        assertEquals("old", Files.readString(root.resolve("new.txt")));
        assertFalse(Files.exists(root.resolve("old.txt")));
        assertFalse(Files.exists(root.resolve("del.txt")));
    }

    // The next three tests run on a server that starts a transfer with 125, then on one that uses 150.
    @Test
    void listPrintsEveryEntry() throws Exception {
        // Same script on both servers, so the client must handle either transfer start reply.
        for (int port : new int[] {serverPort, serverPort150}) {
            assertPrinted(run(LOGIN + "CWD three\nlist\nquit\n", "-DServerPort=" + port),
                    "3 files\n", " x1\n", " x2\n", " x3\n226 ", "quit\n221 ");
        }
    }

    @Test
    void nlstPrintsEveryName() throws Exception {
        // An NLST in a folder removed after CWD is refused with 550, and no other reply follows.
        for (int port : new int[] {serverPort, serverPort150}) {
            // After RMD /left the working folder stays /left, so the second nlst is refused and
            // PWD still shows "/left".
            String out = run(LOGIN + "CWD three\nnlst\nCDUP\nMKD left\nCWD left\nRMD /left\nnlst\nPWD\nquit\n",
                    "-DServerPort=" + port);
            assertPrinted(out, "x1\nx2\nx3\n226 ", "NLST\n550 ", "PWD\n257 \"/left\"", "quit\n221 ");
        }
    }

    @Test
    void retrInAsciiAndBinary() throws Exception {
        // TYPE L 8 is neither A nor I, so the client keeps binary.
        for (int port : new int[] {serverPort, serverPort150}) {
            // a.txt is fetched in the default ASCII type, bin.dat after TYPE I, and both must
            // match the served copies.
            run(LOGIN + "retr a.txt\nTYPE I\nTYPE L 8\nretr bin.dat\nquit\n", "-DServerPort=" + port);
            assertEquals(List.of("alpha", "beta"), Files.readAllLines(local.resolve("a.txt")));
            assertArrayEquals(BINARY, Files.readAllBytes(local.resolve("bin.dat")));
            // Deleting the downloads makes the second pass prove a fresh transfer.
            Files.delete(local.resolve("a.txt"));
            Files.delete(local.resolve("bin.dat"));
        }
    }

    @Test
    void storInAsciiAndBinary() throws Exception {
        Files.writeString(local.resolve("up.txt"), "one\ntwo\n");
        Files.write(local.resolve("up.bin"), BINARY);
        // up.txt goes up in the default ASCII type and must arrive unchanged, then up.bin in
        // binary.
        run(LOGIN + "stor up.txt\nTYPE I\nstor up.bin\nquit\n");
        assertEquals("one\ntwo\n", Files.readString(root.resolve("up.txt")));
        assertArrayEquals(BINARY, Files.readAllBytes(root.resolve("up.bin")));
    }

    @Test
    void appeInAsciiAndBinary() throws Exception {
        Files.writeString(local.resolve("ap.txt"), "one\n");
        Files.write(local.resolve("ap.bin"), BINARY);
        // Each file is appended twice, so the served copy is its content repeated, in ASCII and
        // then in binary.
        run(LOGIN + "appe ap.txt\nappe ap.txt\nTYPE I\nappe ap.bin\nappe ap.bin\nquit\n");
        assertEquals("one\none\n", Files.readString(root.resolve("ap.txt")));
        // Expected binary result: BINARY followed by itself, 10000 bytes.
        byte[] twice = new byte[2 * BINARY.length];
        System.arraycopy(BINARY, 0, twice, 0, BINARY.length);
        System.arraycopy(BINARY, 0, twice, BINARY.length, BINARY.length);
        assertArrayEquals(twice, Files.readAllBytes(root.resolve("ap.bin")));
    }

    @Test
    void aborThenReinAndLogInAgain() throws Exception {
        String out = run(LOGIN + "ABOR\nREIN\nUSER alice\nPASS secret\npasv\nretr a.txt\nquit\n");
        // After REIN the script logs in again, and the following retr must still work.
        assertPrinted(out, "ABOR\n225 ", "REIN\n230 ", "PASS secret\n230 ", "quit\n221 ");
        assertTrue(Files.exists(local.resolve("a.txt")));
    }

    @Test
    void scriptEndsAndSkipsLines() throws Exception {
        // The comment and the blank line are skipped, the unknown command is reported, and quit
        // ends the script so NOOP is never sent.
        String out = run("# a comment\n\nfrobnicate\nquit\nNOOP\n");
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the exact
        // count of the message: one.
        assertEquals(1, out.split("Unknown script command", -1).length - 1);
        assertPrinted(out, "Unknown script command frobnicate", "quit\n221 ");
        assertFalse(out.contains("NOOP"));
        // The logout script command is sent as QUIT.
        assertPrinted(run("logout\nNOOP\n"), "QUIT\n221 ");
        out = run("bye\nNOOP\n");
        assertPrinted(out, "Bye\n");
        // bye ends the script without sending QUIT, so no 221 appears.
        assertFalse(out.contains("221 ") || out.contains("NOOP"));
    }

    @Test
    void listAndRetrThroughSocksProxyWithDebug() throws Exception {
        String out = run(LOGIN + "CWD three\nlist\nCDUP\nretr a.txt\nquit\n",
                "-Dsockshost=127.0.0.1", "-Dsocksport=" + socksPort, "-Dtest=true");
        assertPrinted(out, "Using SOCKSv5 PROXY", "SSLSocket handshake successful", "DataSocket is up",
                " x1\n", " x2\n", " x3\n226 ", "quit\n221 ");
        assertEquals(List.of("alpha", "beta"), Files.readAllLines(local.resolve("a.txt")));
        // Going through the proxy does not skip the host name check in the TLS handshake.
        out = run("USER alice\nPASS secret\nquit\n", "-DServerIP=localhost",
                "-Dsockshost=127.0.0.1", "-Dsocksport=" + socksPort);
        assertPrinted(out, "SSLHandshakeException");
        assertFalse(out.contains("230 "));
    }

    @Test
    void listWithoutPasvFallsBackFromPort() throws Exception {
        // With no pasv in the script, the listing must still arrive.
        String out = run("USER alice\nPASS secret\nCWD three\nlist\nquit\n");
        assertPrinted(out, " x1\n", " x2\n", " x3\n226 ", "quit\n221 ");
    }

    @Test
    void retrWithoutPasvThroughSocksProxy() throws Exception {
        String out = run("USER alice\nPASS secret\nretr a.txt\nquit\n",
                "-Dsockshost=127.0.0.1", "-Dsocksport=" + socksPort, "-Dtest=true");
        // The expected PORT command text, and the file must still arrive through the proxy.
        assertPrinted(out, "PORT 127,0,0,1,3,222", "quit\n221 ");
        assertEquals(List.of("alpha", "beta"), Files.readAllLines(local.resolve("a.txt")));
    }

    @Test
    void multiLineRepliesAreReadToTheirEnd() throws Exception {
        // Multi-line replies must be read through their final line, or the CWD and list replies
        // would be misread.
        String out = run(LOGIN + "stat\nsite help\nCWD three\nlist\nquit\n");
        assertPrinted(out, "stat\n211-FTP server status:\n", " Logged in as: alice\n", "211 End of status.\n",
                "site help\n214-", "214 Help SITE command successful.\n",
                "CWD three\n250 ", " x1\n", " x2\n", " x3\n226 ", "quit\n221 ");
    }

    @Test
    void refusedRetrClosesTheDataConnection() throws Exception {
        // The refused retr must leave no local file and must not upset the next retr.
        String out = run(LOGIN + "retr missing.txt\nretr a.txt\nquit\n");
        assertPrinted(out, "retr missing.txt\n550 ", "quit\n221 ");
        assertFalse(Files.exists(local.resolve("missing.txt")));
        assertEquals(List.of("alpha", "beta"), Files.readAllLines(local.resolve("a.txt")));
    }
}
