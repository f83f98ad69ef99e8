package danger.system;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The simulator's stand-in for the device's IR (OBEX) port. Objects sent are written as files to
 * the "ir-outbox" folder of the simulator's data folder; a file put in its "ir-inbox" folder
 * arrives as a received object (and is taken out of the inbox).
 */
class SimObexPort extends ObexPortImpl
{
    static final String INBOX = "ir-inbox";
    static final String OUTBOX = "ir-outbox";

    /** how often the inbox is looked at, in milliseconds */
    private static final int POLL_MS = 500;

    /** a file counts as arrived once it has not changed for this long, in milliseconds */
    private static final int SETTLE_MS = 1000;

    public boolean isObexSupported()
    {
        return true;
    }

    public ObexObject getNextObject()
    {
        while (true) {
            File file = nextInboxFile();
            if (file != null) {
                try {
                    ObexObject obex = new ObexObject();
                    obex.data = Files.readAllBytes(file.toPath());
                    obex.name = file.getName();
                    obex.type = java.net.URLConnection.guessContentTypeFromName(obex.name);
                    obex.path = null;
                    Files.delete(file.toPath());
                    System.err.println("SimObexPort: received " + obex.name + " (" + obex.data.length + " bytes)");
                    return obex;
                } catch (IOException e) {
                    System.err.println("SimObexPort: cannot take " + file + ": " + e);
                }
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
            }
        }
    }

    public boolean sendObject(ObexObject obj)
    {
        File dir = folder(OUTBOX);
        String name = (obj.name != null) ? new File(obj.name).getName() : "";
        if (name.length() == 0)
            name = "object";
        File file = new File(dir, name);
        // an earlier object of the same name is kept: the new one gets a numbered name
        for (int i = 1; file.exists(); i++)
            file = new File(dir, i + "-" + name);
        try {
            Files.write(file.toPath(), (obj.data != null) ? obj.data : new byte[0]);
            System.err.println("SimObexPort: sent " + file);
            return true;
        } catch (IOException e) {
            System.err.println("SimObexPort: cannot send " + file + ": " + e);
            return false;
        }
    }

    /** the oldest settled file in the inbox, or null */
    private static File nextInboxFile()
    {
        File[] files = folder(INBOX).listFiles();
        File next = null;
        if (files != null) {
            long settled = System.currentTimeMillis() - SETTLE_MS;
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                if (!f.isFile() || f.getName().startsWith(".") || f.lastModified() > settled)
                    continue;
                if (next == null || f.lastModified() < next.lastModified())
                    next = f;
            }
        }
        return next;
    }

    private static File folder(String name)
    {
        File dir = new File(Simulator.dataFolder(), name);
        dir.mkdirs();
        return dir;
    }
}
