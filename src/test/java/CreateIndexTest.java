/*
 * Builds a small JSON data set, runs the indexer on it and checks both the Lucene index left in
 * data/index and the printed messages. indexSampleData writes the inputs and captures stdout
 * through captureOut, and SearchFilesTest reuses both to build its own index and read search
 * output.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * Runs CreateIndex.main in the tests' working directory, which surefire sets under target/.
 */
public class CreateIndexTest {
    /**
     * Writes two model files and two that are not arrays of objects to data/json, then runs
     * CreateIndex.main and returns what it printed.
     */
    static String indexSampleData() throws Throwable {
        // Paths are relative to the working directory, and createDirectories does nothing if
        // data/json already exists, so repeated runs overwrite the same files.
        Path docDir = Files.createDirectories(Paths.get("data/json"));
        Files.writeString(docDir.resolve("blip.json"),
                "[{\"image_path\":\"img/1.jpg\",\"caption\":\"a black cat on a red sofa\"},"
                + "{\"image_path\":\"img/2.jpg\",\"caption\":\"a dog running in the park\"}]\n");
        // the model name is "llava", the file name up to its first dot
        Files.writeString(docDir.resolve("llava.v1.json"),
                "[{\"image_path\":\"img/1.jpg\",\"caption\":\"a cat sleeping on a couch\"},"
                + "{\"image_path\":\"img/3.jpg\",\"caption\":\"two cats playing\"}]\n");
        // This file is a single object rather than an array, and the next is an array of strings,
        // so both should be reported as failures while the good files are still indexed.
        Files.writeString(docDir.resolve("broken.json"), "{\"image_path\":\"img/4.jpg\"}\n");
        Files.writeString(docDir.resolve("paths.json"), "[\"img/5.jpg\"]\n");
        return captureOut(() -> CreateIndex.main(new String[0]));
    }

    /**
     * Returns what the given code prints to stdout.
     */
    static String captureOut(ThrowingRunnable code) throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush sends each println to the buffer at once, and UTF-8 here and when decoding
        // keeps the non-ASCII messages intact.
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            code.run();
        } finally {
            // Restored in finally so a throwing run does not leave later tests printing into the
            // buffer.
            System.setOut(out);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void indexesEveryEntryAndReportsTheBadFile() throws Throwable {
        String out = indexSampleData();
        Set<String> entries = new HashSet<>();
        try (IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get("data/index")))) {
            for (int i = 0; i < reader.maxDoc(); i++) {
                Document doc = reader.storedFields().document(i);
                // Joining the three stored fields turns each document into one comparable string,
                // and the set makes the comparison ignore order and repeats.
                entries.add(doc.get("model_name") + "|" + doc.get("image_path") + "|" + doc.get("caption"));
            }
        }
        assertEquals(Set.of("blip|img/1.jpg|a black cat on a red sofa",
                "blip|img/2.jpg|a dog running in the park",
                "llava|img/1.jpg|a cat sleeping on a couch",
                "llava|img/3.jpg|two cats playing"), entries);
        assertTrue(out, out.contains("索引创建失败：data/json/broken.json"));
        assertTrue(out, out.contains("索引创建失败：data/json/paths.json"));
        // Counts the success messages: n occurrences split into n+1 pieces, and the -1 limit keeps
        // a trailing empty piece. Four matches the four indexed entries.
        assertEquals(4, out.split("索引创建成功：", -1).length - 1);
    }
}
