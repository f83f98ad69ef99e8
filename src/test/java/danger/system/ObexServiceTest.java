package danger.system;

import danger.app.Event;
import danger.app.IPCIncoming;
import danger.app.IPCMessage;
import danger.app.Listener;
import danger.app.Registrar;
import danger.app.SystemAppFixture;
import danger.io.obex.VEntityField;
import danger.io.obex.VEntityParser;
import danger.io.obex.VTokenizer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import junit.framework.TestCase;

/**
 * A vCard put in the IR port's inbox reaches the app registered for its extension, which parses
 * it (a folded line and a missing final line end included); an object sent goes out to the IR
 * outbox. An object whose name has no '.' reaches the app registered for its whole name.
 */
public class ObexServiceTest extends TestCase
{
    public void testVCardFromIrPortReachesHandlerAndSendGoesOut() throws Exception {
        // an app's handler for vCards
        IPCMessage[] received = registerHandler("vcf");

        // In the card, "\;" is an escaped semicolon. The CRLF before "  noon" folds the NOTE line:
        // unfolding drops the CRLF and one space, leaving "call after noon".
        String card = "BEGIN:VCARD\r\nN:Smith;John\\;Jr\r\nTEL;TYPE=CELL:555-1234\r\n"
                + "NOTE:call after\r\n  noon\r\nEND:VCARD\r\n";
        putInInbox("john.vcf", card.getBytes(), received);
        assertNotNull("vCard handed to the handler", received[0]);
        assertEquals("john.vcf", received[0].findString("obex.name"));

        VEntityParser parser = new VEntityParser(new String(received[0].findByteArray("obex.data")));
        // Five fields: BEGIN, N, TEL, NOTE and END. That makes field 4 the END with the value
        // VCARD.
        assertEquals(5, parser.numFields());
        VEntityField name = (VEntityField) parser.getFields("N").elementAt(0);
        VTokenizer tokens = new VTokenizer(name.mValue);
        assertEquals("Smith", tokens.next());
        // The escaped semicolon stays inside the component instead of splitting it.
        assertEquals("John;Jr", tokens.next());
        VEntityField tel = (VEntityField) parser.getFields("TEL").elementAt(0);
        assertEquals("TYPE", tel.propertyName(0));
        assertEquals("CELL", tel.propertyValue(0));
        assertEquals("555-1234", tel.mValue);
        assertEquals("call after noon", ((VEntityField) parser.getFields("NOTE").elementAt(0)).mValue);
        assertEquals("VCARD", parser.getField(4).mValue);
        assertEquals("END:VCARD", VEntityParser.unfoldLines("END:VCARD")); // no final line end

        byte[] data = card.getBytes();
        // Sent objects land in the data folder's ir-outbox under the given name. The file is
        // deleted afterwards so runs do not mix.
        assertTrue(ObexService.send(data, "out.vcf"));
        File out = new File(new File(Simulator.dataFolder(), "ir-outbox"), "out.vcf");
        try {
            assertTrue(Arrays.equals(data, Files.readAllBytes(out.toPath())));
        } finally {
            out.delete();
        }
    }

    public void testObjectWithoutExtensionReachesHandlerOfItsName() throws Exception {
        // with no '.', the whole name is the extension
        IPCMessage[] received = registerHandler("notes");
        putInInbox("notes", "buy milk".getBytes(), received);
        assertNotNull("object without extension handed to the handler", received[0]);
        assertEquals("buy milk", new String(received[0].findByteArray("obex.data")));
    }

    /** Registers an app's handler for the extension; what it receives lands in the array. */
    private static IPCMessage[] registerHandler(final String extension) throws Exception {
        final IPCMessage[] received = new IPCMessage[1];
        SystemAppFixture.onSystemApp(new Runnable() {
            public void run() {
                // Registered on the system app's thread under "obex.handler.ext." followed by the
                // extension.
                Registrar.registerProvider("obex.handler.ext." + extension, new Listener() {
                    public boolean receiveEvent(Event e) {
                        // Pairs with the wait in putInInbox; notifyAll wakes it as soon as the
                        // message lands.
                        synchronized (received) {
                            received[0] = ((IPCIncoming) e.argument).getMessage();
                            received.notifyAll();
                        }
                        return true;
                    }
                }, 1);
            }
        });
        return received;
    }

    /** Puts an object in the IR port's inbox and waits up to 10 s for the handler to get it. */
    private static void putInInbox(String name, byte[] data, IPCMessage[] received)
            throws Exception {
        File inbox = new File(Simulator.dataFolder(), "ir-inbox");
        // The inbox may not exist yet in a fresh data folder.
        inbox.mkdirs();
        File in = new File(inbox, name);
        Files.write(in.toPath(), data);
        // the port takes a file once it has settled
        in.setLastModified(System.currentTimeMillis() - 5000);
        synchronized (received) {
            // At most 20 waits of 500 ms, about 10 s. The loop rechecks the slot, so a message
            // that arrives before the wait is not missed. It returns without failing, and callers
            // assert on the slot.
            for (int i = 0; i < 20 && received[0] == null; i++)
                received.wait(500);
        }
    }
}
