/*
 * Reads the Java file named by the first argument into a document, hands it to the generator with
 * the example directory as source dir, prints the document's text and shuts the generator's
 * executor down.
 */
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.brilatia.ocl.ThreadPoolOCLCodeGenerator;
import org.eclipse.jface.text.Document;

/**
 * Instruments the Java file given as argument and prints the result.
 */
public class Instrument {

    public static void main(String[] args) throws Exception {
        // With no argument, args[0] throws ArrayIndexOutOfBoundsException.
        Document document = new Document(Files.readString(Path.of(args[0])));
        new ThreadPoolOCLCodeGenerator(new File("example")).parseSource(document);
        System.out.println(document.get());
        ThreadPoolOCLCodeGenerator.getExecutorService().shutdown();
    }
}
