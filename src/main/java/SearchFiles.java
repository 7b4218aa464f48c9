/*
 * Runs a caption search against the index and prints the results. main opens the index reader,
 * parses args[0] with the same analyzer against "caption", reads comma-separated model names from
 * args[1] and an optional hit limit from args[2], then prints the result and closes the reader.
 * captionSearch fetches the top hits and drops those whose model_name is not listed. It merges
 * hits that share an image_path into one object holding joined captions and a mean score.
 * jsonArraySort then orders those objects by descending score.
 */
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFiles {
    public static void main(String[] args) throws Exception {
        String indexPath = "data/index";
        String field = "caption";
        IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)));
        IndexSearcher searcher = new IndexSearcher(reader);
        Analyzer analyzer = new StandardAnalyzer();
        QueryParser parser = new QueryParser(field, analyzer);

        // Both arguments are required; with fewer than two, this throws
        // ArrayIndexOutOfBoundsException.
        String queryString = args[0];
        String model = args[1];

        int result_num = 25;
        if (args.length > 2) {
            // A non-numeric third argument throws NumberFormatException.
            result_num = Integer.valueOf(args[2]);
        }
        Query query = parser.parse(queryString);
        System.out.println(captionSearch(searcher, query, model, result_num));
        reader.close();
    }

    /**
     * Searches captions, keeps hits of the given comma-separated models and groups them by image,
     * averaging the scores of each image.
     */
    private static JSONArray captionSearch(IndexSearcher searcher, Query query, String model, int result_num) throws JSONException, IOException {
        // The limit applies before model filtering, so 25 hits of which 10 come from unlisted
        // models leave at most 15 hits, and fewer images once merged.
        TopDocs results = searcher.search(query, result_num);
        ScoreDoc[] hits = results.scoreDocs;
        // Matching is exact, so a space after a comma stays part of the name: "a, b" never matches
        // model "b".
        List<String> modelList = Arrays.asList(model.split(","));
        HashMap<String, String> imgMap = new HashMap<>();
        // Holds each image's scores as one comma-joined string, keyed like imgMap.
        HashMap<String, String> scoreMap = new HashMap<>();
        for (ScoreDoc hit : hits) {
            Document document = searcher.doc(hit.doc);
            if (modelList.contains(document.get("model_name"))) {
                String imagePath = document.get("image_path");
                String caption = document.get("caption");
                String score = String.valueOf(hit.score);
                String modelName = document.get("model_name");
                if (imgMap.containsKey(imagePath)) {
                    // A second hit for the same image appends, for example, "<br>m2: text" to "m1:
                    // text".
                    String newCaptions = imgMap.get(imagePath) + "<br>" + modelName + ": " + caption;
                    String newScores = scoreMap.get(imagePath) + "," + score;
                    imgMap.put(imagePath, newCaptions);
                    scoreMap.put(imagePath, newScores);
                } else {
                    imgMap.put(imagePath, modelName + ": " + caption);
                    scoreMap.put(imagePath, score);
                }

            }
        }
        JSONArray result = new JSONArray();
        // HashMap order is arbitrary; only the final sort fixes the output order.
        Iterator<Map.Entry<String, String>> iter = imgMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            // For example, the scores "1.5,0.5" sum to 2.0, and dividing by 2 gives a score of
            // 1.0.
            List<String> scores = Arrays.asList(scoreMap.get(entry.getKey()).split(","));
            float score_sum = 0;
            for (String s : scores) {
                score_sum += Float.valueOf(s);
            }
            JSONObject object = new JSONObject();
            object.put("image_path", entry.getKey());
            object.put("captions", entry.getValue());
            object.put("score", score_sum / scores.size());
            result.put(object);
        }
        return jsonArraySort(result);
    }

    /**
     * Sorts the objects by descending "score".
     */
    public static JSONArray jsonArraySort(JSONArray jsonArray) throws JSONException {
        JSONArray sortedJsonArray = new JSONArray();
        List<JSONObject> jsonValues = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            jsonValues.add((JSONObject) jsonArray.get(i));
        }
        Collections.sort( jsonValues, (a, b) -> {
            try {
                double valA = a.getDouble("score");
                double valB = b.getDouble("score");

                // The arguments are swapped so that higher scores come first.
                return Double.compare(valB, valA);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return -1;
        });
        for (int i = 0; i < jsonArray.length(); i++) {
            sortedJsonArray.put(jsonValues.get(i));
        }
        return sortedJsonArray;
    }
}
