import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the Lucene index in data/index from the JSON files under data/json. Both paths are
 * relative to the working directory.
 */
public class CreateIndex {
    public static void main(String[] args) {
        String indexPath = "data/index";
        String docsPath = "data/json";
        Path docDir = Paths.get(docsPath);
        try {
            Directory dir = FSDirectory.open(Paths.get(indexPath));
            // SearchFiles parses queries with the same StandardAnalyzer, so caption terms are
            // tokenized the same way at index and search time.
            Analyzer analyzer = new StandardAnalyzer();
            IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
            iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);  // replace any existing index
            IndexWriter writer = new IndexWriter(dir, iwc);
            indexJsonFiles(writer, docDir);
            // Closing the writer commits the added documents; until then a search sees none of
            // them.
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Indexes a single JSON file, or every file below the given directory.
     */
    private static void indexJsonFiles(final IndexWriter writer, Path path) throws IOException {
        if (Files.isDirectory(path)) {
            FileVisitor<Path> fileVisitor = new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path filePath, BasicFileAttributes bfa) {
                    // createIndexDoc catches its own errors, so one bad file does not stop the
                    // walk. Only files reach visitFile; directories are just traversed.
                    createIndexDoc(writer, filePath);
                    return FileVisitResult.CONTINUE;
                }
            };
            Files.walkFileTree(path, fileVisitor);
        } else {
            createIndexDoc(writer, path);
        }
    }

    /**
     * Adds one document per entry of the file's JSON array.
     */
    private static void createIndexDoc(IndexWriter writer, Path filePath) {
        try {
            JSONArray jsonArray = getFileContents(filePath);
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each entry must be an object with "image_path" and "caption". Another entry or a
                // missing key throws JSONException, which skips the rest of this file, but entries
                // already added stay in the index.
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Document doc = new Document();
                // the model name is the file name up to its first dot
                Field modelName = new StringField("model_name",
                        filePath.getFileName().toString().split("\\.")[0],
                        Field.Store.YES);
                // For example "modelA.v2.json" gives "modelA". StringFields are indexed as one
                // untokenized term, so model_name and image_path match only as exact whole values.
                doc.add(modelName);
                Field imgPathField = new StringField("image_path",
                        jsonObject.get("image_path").toString(),
                        Field.Store.YES);
                doc.add(imgPathField);
                // A TextField is tokenized, which makes the caption searchable by individual
                // words.
                Field captionField = new TextField("caption",
                        jsonObject.get("caption").toString(),
                        Field.Store.YES);
                doc.add(captionField);
                writer.addDocument(doc);
                // This prints once per array entry, not once per file.
                System.out.println("索引创建成功：" + filePath);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            System.out.println("索引创建失败：" + filePath);
        }
    }

    /**
     * Reads the first line of the file as a JSON array.
     */
    private static JSONArray getFileContents(Path filePath) throws IOException, JSONException {
        InputStream stream = Files.newInputStream(filePath);
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            // Only the first line is parsed, so the whole array must be on it; any later lines are
            // ignored. An empty file reads as empty text, which fails to parse like any other
            // text that is not an array.
            String line = bf.readLine();
            return new JSONArray(line == null ? "" : line);
        }
    }
}
