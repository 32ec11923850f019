package feature.flags;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * A flag as a caller builds one on {@link AbstractFeatureFlag}.
 */
public class TestFlag<T> extends AbstractFeatureFlag<T> {
    private final String key;
    private final T defaultValue;

    public TestFlag(FeatureFlagClient client, String key, T defaultValue) {
        super(client);
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public T getDefaultValue() {
        return defaultValue;
    }

    /**
     * Replaces a flags file with one that holds only the given string flag, in one move, so that the
     * file watcher never reads a half-written file.
     */
    public static void writeStringFlag(Path file, String key, String value) throws IOException {
        var temp = Files.writeString(file.resolveSibling("next.tmp"), "{\"flagValues\": {\"" + key + "\": \"" + value + "\"}}");
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
