package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.json.holder.JsonSerializerHolder;
import app.json.schema.ConfigReader;
import app.sensitive.view.VideoSize;

@RunWith(RobolectricTestRunner.class)
public class ConfigReaderTest {

    /**
     * The reader comes from the shared holder, so these tests exercise the same mappers the app
     * uses.
     */
    private final ConfigReader reader = JsonSerializerHolder.getConfigReader();

    @Test
    public void readsBackThroughTheMapperThatTheClassKeeps() {
        VideoSize size = reader.fromJson(reader.toJson(new VideoSize(324, 720)), VideoSize.class);
        assertEquals(new VideoSize(324, 720), size);
        // A list is written as a JSON array, and each size is written with width before height.
        assertEquals("[{\"width\":1,\"height\":2}]", reader.toJson(Arrays.asList(new VideoSize(1, 2))));
    }

    @Test
    public void nullEmptyBadJsonAndClassesWithoutMapperGiveNull() {
        assertNull(reader.fromJson(null, VideoSize.class));
        assertNull(reader.fromJson("", VideoSize.class));
        // Truncated JSON gives null rather than throwing.
        assertNull(reader.fromJson("{width:", VideoSize.class));
        // Well-formed JSON also gives null when read as a class the reader holds no mapper for.
        assertNull(reader.fromJson("{\"width\":1}", String.class));
    }
}
