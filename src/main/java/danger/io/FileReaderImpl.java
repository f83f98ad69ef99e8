/*
 * Abstract backend that FileReader's static read and write calls forward to.
 */
package danger.io;

import java.io.InputStream;

public abstract class FileReaderImpl {

    abstract InputStream read(String dirName, String fName);

    abstract void write(byte[] bytes, String dirName, String fName);

}
