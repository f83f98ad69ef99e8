package danger.io;

import danger.system.Simulator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The simulator's stand-in for the device's file access: files are kept under the simulator's
 * data folder, one sub-folder per dirName. read gives null for a file that is not there.
 */
public class SimFileReader extends FileReaderImpl {

    InputStream read(String dirName, String fName) {
        try {
            return new ByteArrayInputStream(java.nio.file.Files.readAllBytes(file(dirName, fName).toPath()));
        } catch (IOException e) {
            return null;
        }
    }

    void write(byte[] bytes, String dirName, String fName) {
        File f = file(dirName, fName);
        f.getParentFile().mkdirs();
        try {
            java.nio.file.Files.write(f.toPath(), bytes);
        } catch (IOException e) {
            System.err.println("SimFileReader: cannot write " + f + ": " + e);
        }
    }

    private static File file(String dirName, String fName) {
        return new File(new File(Simulator.dataFolder(), dirName), fName);
    }
}
