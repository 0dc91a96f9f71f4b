/*
 * Starts the agent from agent.xml once for the whole class, with an unused server-id file path and
 * a free JMX port, and then drives its MBeans over a remote JMX connection. One listener on the
 * console and script MBeans appends every notification message to _output. Each test clears
 * _output first and then polls it with awaitOutput until an expected fragment shows up or ten
 * seconds pass. All tests share one agent and its console interpreter.
 */
package stc.skymobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import stc.skymobi.jmdns.ConnectorServerPublisher;
import stc.skymobi.management.DefaultServerFacade;
import stc.skymobi.util.Triple;

/**
 * The agent as AgentMain loads it, used over its JMX connector as a JMX client does.
 */
public class AgentTest {

    private static final ObjectName CONSOLE = name("stc.skymobi:name=BshConsole");
    private static final ObjectName SCRIPTS = name("stc.skymobi:name=ScriptExecutor");
    private static final ObjectName FACADE = name("stc.skymobi:name=ServerFacade");
    /**
     * The JMX signature of execute(String[], String[], boolean), with the arrays written in JVM
     * descriptor form.
     */
    private static final String[] EXECUTE_SIGNATURE = {"[Ljava.lang.String;", "[Ljava.lang.String;", "boolean"};

    private static File _idFile;
    private static ClassPathXmlApplicationContext _context;
    private static JMXConnector _connector;
    private static MBeanServerConnection _mbsc;
    /**
     * A StringBuffer is used because notifications may be appended from a thread other than the
     * one that reads the buffer.
     */
    private static final StringBuffer _output = new StringBuffer();

    @BeforeClass
    public static void startAgent() throws Exception {
        // Creates the temp file and then deletes it, only to get an unused path, so the agent
        // starts with no stored id.
        _idFile = File.createTempFile("server", ".id");
        _idFile.delete();
        System.setProperty("agent.serverid.file", _idFile.getPath());
        // Port 0 lets the OS choose a free port; the socket is closed before the agent binds that
        // port, and another process could take it in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("agent.jmx.port", Integer.toString(socket.getLocalPort()));
        }
        _context = new ClassPathXmlApplicationContext("agent.xml");
        // Connects to the address the connector server itself reports, so the test follows the
        // configured port.
        _connector = JMXConnectorFactory.connect(_context.getBean(JMXConnectorServer.class).getAddress());
        _mbsc = _connector.getMBeanServerConnection();
        final NotificationListener listener = new NotificationListener() {
            @Override
            public void handleNotification(final Notification notification, final Object handback) {
                _output.append(notification.getMessage());
            }};
        _mbsc.addNotificationListener(CONSOLE, listener, null, null);
        _mbsc.addNotificationListener(SCRIPTS, listener, null, null);
    }

    @AfterClass
    public static void stopAgent() throws Exception {
        _connector.close();
        _context.close();
        _idFile.delete();
    }

    @Before
    public void clearOutput() {
        // Cleared before each test so that matches come from this test's output, though late
        // notifications from an earlier test can still arrive.
        _output.setLength(0);
    }

    @Test
    public void consoleRunsInputAndGoesOnAfterASyntaxError() throws Exception {
        // The unclosed parenthesis gives a parser error, and the input that follows must still
        // run.
        input("print(;\n");
        awaitOutput("Parser Error");
        // a blank line ends the statement
        input("print(6*7)\n\n");
        awaitOutput("42\n");
    }

    @Test
    public void consoleResetForgetsVariablesAndReadsNextInputWhole() throws Exception {
        input("x = 5;\n");
        // Resets between setting x and reading it back; x == void printing true shows that the
        // variable is gone.
        _mbsc.invoke(CONSOLE, "resetBsh", null, null);
        // Waits for the banner before sending more input.
        awaitOutput("BeanShell");
        input("print(x == void);\n");
        awaitOutput("true");
    }

    @Test
    public void callmbeanPrintsReturnValueOrNotFound() throws Exception {
        // Parameters are passed as source text; here the text is an empty string literal, so
        // getLoggerLevel("") reports the root logger's level.
        input("callmbean(\"java.util.logging:type=Logging\", \"getLoggerLevel\", new String[]{\"\\\"\\\"\"});\n");
        awaitOutput("invoke java.util.logging:type=Logging.getLoggerLevel return value(INFO)");
        // An unknown operation prints a not-found line instead of failing the console.
        input("callmbean(\"java.util.logging:type=Logging\", \"noSuchOp\", new String[]{\"\\\"\\\"\"});\n");
        awaitOutput("java.util.logging:type=Logging.noSuchOp not found!");
        // a primitive parameter: execute's boolean
        input("callmbean(\"stc.skymobi:name=BshConsole\", \"execute\", new String[]{\"null\", \"[\\\"6*7\\\"]\", \"true\"});\n");
        awaitOutput("invoke stc.skymobi:name=BshConsole.execute return value(42)");
    }

    @Test
    public void executeReturnsLastValueAndSeparateInterpreterSeesNoConsoleVariable() throws Exception {
        // The first array holds name/value pairs: a is bound to "3", and b has no value, so b ==
        // void. y = "3" + "!" gives "3!", and y + true gives "3!true". In the second call, with
        // the flag set to true, y from the first call is undefined.
        assertEquals("3!true", _mbsc.invoke(CONSOLE, "execute", new Object[] {
                new String[] {"a", "3", "b"}, new String[] {"y = a + \"!\";", "y + (b == void)"}, false },
                EXECUTE_SIGNATURE));
        assertEquals("true", _mbsc.invoke(CONSOLE, "execute", new Object[] {
                null, new String[] {"y == void"}, true }, EXECUTE_SIGNATURE));
    }

    @Test
    public void executeScriptPublishesWhatScriptsPrintAndGoesOnAfterAFailure() throws Exception {
        final List<Triple<String, byte[], byte[]>> blocks = new ArrayList<Triple<String, byte[], byte[]>>();
        // A var block turns each zip entry into a variable named after the entry, with the entry's
        // text as its value.
        blocks.add(new Triple<String, byte[], byte[]>("var", zip("greeting", "hello", "who", "world"), null));
        // A listvar block binds files to pairs of entry name and bytes, so "22" gives two.txt=2.
        blocks.add(new Triple<String, byte[], byte[]>("listvar:files", zip("one.txt", "1", "two.txt", "22"), null));
        // Script entries run in order; bad.bsh fails and c.bsh still runs. Output is prefixed with
        // the entry name in brackets.
        blocks.add(new Triple<String, byte[], byte[]>("script", zip(
                "a.bsh", "print(greeting + \" \" + who);",
                "bad.bsh", "undefinedThing.foo();",
                "c.bsh", "for (p : files) print(p.getFirst() + \"=\" + p.getSecond().length());"), null));
        _mbsc.invoke(SCRIPTS, "executeScript", new Object[] {blocks}, new String[] {"java.util.List"});
        awaitOutput("[a.bsh]:hello world");
        awaitOutput("error in inter.eval");
        awaitOutput("two.txt=2");
    }

    @Test
    public void serverIdStaysTheSame() throws Exception {
        final String id = (String) _mbsc.getAttribute(FACADE, "ServerId");
        assertNotNull(id);
        assertEquals(id, _mbsc.getAttribute(FACADE, "ServerId"));
        // A fresh facade reading the same file gets the same id, which shows that the id was
        // stored there.
        assertEquals(id, new DefaultServerFacade(_idFile.getPath()).getServerId());
    }

    @Test
    public void connectorAddressIsAnnouncedOnMdnsUntilStop() throws Exception {
        final String type = "_jmxsrv._tcp.local.";
        final JmDNS listener = JmDNS.create(InetAddress.getByName("localhost"));
        try {
            // Waits up to five seconds and expects exactly one jmxsrv service, whose jmxurl must
            // equal the connector address.
            final ServiceInfo[] found = listener.list(type, 5000);
            assertEquals(1, found.length);
            assertEquals(_context.getBean(JMXConnectorServer.class).getAddress().toString(),
                    found[0].getPropertyString("jmxurl"));
            _context.getBean(ConnectorServerPublisher.class).stop();
            final long deadline = System.currentTimeMillis() + 10000;
            // Each list call waits up to a second, and the loop fails once ten seconds pass with
            // the service still listed.
            while (listener.list(type, 1000).length > 0) {
                assertTrue("service still listed after stop()", System.currentTimeMillis() < deadline);
            }
        } finally {
            listener.close();
        }
        // a publisher without JmDNS is disabled, and stops as well
        new ConnectorServerPublisher(null, null).stop();
    }

    private static void input(final String text) throws Exception {
        // Console output arrives later as notifications, so callers follow this with awaitOutput.
        _mbsc.invoke(CONSOLE, "inputIntoBsh", new Object[] {text}, new String[] {"java.lang.String"});
    }

    /**
     * Polls every 50 ms; after ten seconds it fails and shows the output collected so far.
     */
    private static void awaitOutput(final String expected) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 10000;
        while (_output.indexOf(expected) < 0) {
            assertTrue("no output " + expected + " in " + _output, System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    /**
     * Arguments alternate between entry name and UTF-8 content, so an odd count throws. Closing
     * the zip stream writes the archive's end before toByteArray is called.
     */
    private static byte[] zip(final String... namesAndContents) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int idx = 0; idx < namesAndContents.length; idx += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[idx]));
                zip.write(namesAndContents[idx + 1].getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Wraps the checked exception so that the static final fields can be initialised where they
     * are declared.
     */
    private static ObjectName name(final String name) {
        try {
            return new ObjectName(name);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
