/*
 * Checks the JSON array that SearchFiles.main prints: one object per image, ordered by score,
 * limited to the named models and cut to an optional count. The index is built once, before any
 * test, from CreateIndexTest's sample data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs SearchFiles.main on the index that CreateIndex.main builds from the sample data.
 */
public class SearchFilesTest {
    @BeforeClass
    public static void createIndex() throws Throwable {
        CreateIndexTest.indexSampleData();
    }

    /**
     * Runs SearchFiles.main with the given arguments and parses what it prints.
     */
    private static JSONArray search(String... args) throws Throwable {
        return new JSONArray(CreateIndexTest.captureOut(() -> SearchFiles.main(args)));
    }

    @Test
    public void groupsHitsPerImageSortedByScore() throws Throwable {
        // The dog caption has no match, so only img/1 and img/3 come back, and img/1 has a caption
        // from each model.
        JSONArray images = search("cat OR cats", "blip,llava");
        assertEquals(2, images.length());
        JSONObject first = images.getJSONObject(0);
        JSONObject shared = images.getJSONObject(1);
        assertEquals("img/3.jpg", first.getString("image_path"));
        assertEquals("llava: two cats playing", first.getString("captions"));
        assertEquals("img/1.jpg", shared.getString("image_path"));
        // Captions of one image are joined with <br>, each prefixed by its model name.
        assertEquals("llava: a cat sleeping on a couch<br>blip: a black cat on a red sofa",
                shared.getString("captions"));
        assertTrue(first.getDouble("score") > shared.getDouble("score"));
        double blipScore = search("cat OR cats", "blip").getJSONObject(0).getDouble("score");
        // In llava alone img/3 ranks first, so index 1 holds img/1; the shared score must be the
        // mean of both per-model scores.
        double llavaScore = search("cat OR cats", "llava").getJSONObject(1).getDouble("score");
        assertEquals((blipScore + llavaScore) / 2, shared.getDouble("score"), 1e-6);
    }

    @Test
    public void leavesOutUnnamedModelsAndCapsTheHits() throws Throwable {
        JSONArray blipOnly = search("cat OR cats", "blip");
        assertEquals(1, blipOnly.length());
        assertEquals("blip: a black cat on a red sofa", blipOnly.getJSONObject(0).getString("captions"));

        // The third argument caps the output at one image, the top-scoring img/3.
        JSONArray capped = search("cat OR cats", "blip,llava", "1");
        assertEquals(1, capped.length());
        assertEquals("img/3.jpg", capped.getJSONObject(0).getString("image_path"));
    }
}
