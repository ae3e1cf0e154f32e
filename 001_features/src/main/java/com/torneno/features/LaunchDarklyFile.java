/*
 * Reads and writes a JSON document that maps names to maps of names to values. Each write goes to
 * a temporary file, which is then moved over the target, atomically when the file system allows,
 * and the temporary file is deleted afterward whatever happens. The move option is instance state:
 * once an atomic move is rejected, this instance uses a replacing move for every later write.
 */
package com.torneno.features;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Utility class to support reading and writing to the LaunchDarkly JSON file
 */
@SuppressWarnings("TypeMayBeWeakened")
class LaunchDarklyFile {
    // Type reference for deserializing JSON to an object
    private static final Type LAUNCHDARKLY_JSON_OBJECT_TYPE = new TypeToken<Map<String, Map<String, Object>>> () { }.getType();

    private final Path launchDarklyFilePath;
    private final Gson gson;
    /**
     * Not final because the fallback in moveFileAtomicallyIfSupported replaces it.
     */
    private StandardCopyOption fileMoveOption;

    public LaunchDarklyFile(String launchDarklyFilePath) {
        // A null path is stored as is. Nothing about the path is checked until load or write runs.
        this.launchDarklyFilePath = launchDarklyFilePath == null ? null : Paths.get(launchDarklyFilePath);
        gson = new GsonBuilder().setPrettyPrinting().create();
        fileMoveOption = StandardCopyOption.ATOMIC_MOVE;
    }

    public Map<String, Map<String, Object>> load() {
        try (BufferedReader reader = Files.newBufferedReader(launchDarklyFilePath)) {
            // An empty file yields null rather than an empty map, so callers must handle null.
            return gson.fromJson(reader, LAUNCHDARKLY_JSON_OBJECT_TYPE);
        } catch (IOException | JsonSyntaxException e) {
            // IOException: Thrown when there's a problem opening the file
            // JsonSyntaxException: Fail if data is unable to be parsed
            throw new RuntimeException(String.format("Error reading JSON file %s: %s", launchDarklyFilePath, e.getMessage()), e);
        }
    }

    public void write(Map<String, Map<String, Object>> jsonObject) {
        withTempFile(tempFile -> {
            writeJsonToFile(jsonObject, tempFile);
            // The JSON is fully written before the move, so with an atomic move readers of the
            // target see either the old or the new complete content.
            moveFile(tempFile, launchDarklyFilePath);
        });
    }

    private void writeJsonToFile(Map<String, Map<String, Object>> jsonObject, Path filePath) {
        try (BufferedWriter writer = Files.newBufferedWriter(filePath)) {
            gson.toJson(jsonObject, writer);
        } catch (IOException e) {
            throw new RuntimeException(String.format("Error writing JSON file %s", filePath), e);
        }
    }

    @VisibleForTesting
    void moveFile(Path src, Path dst) {
        try {
            moveFileAtomicallyIfSupported(src, dst);
        } catch (IOException e) {
            throw new RuntimeException(String.format("Unable to move %s to %s", src, dst), e);
        }
    }

    private void moveFileAtomicallyIfSupported(Path src, Path dst) throws IOException {
        try {
            Files.move(src, dst, fileMoveOption);
        } catch (AtomicMoveNotSupportedException e) {
            // Fall back to a non-atomic move when the file system does not support atomic moves
            fileMoveOption = StandardCopyOption.REPLACE_EXISTING;
            // REPLACE_EXISTING is needed because the target usually already exists. Without it,
            // the fallback move would fail.
            Files.move(src, dst, fileMoveOption);
        }
    }

    @VisibleForTesting
    static void withTempFile(Consumer<Path> consumer) {
        try {
            // Created in the default temporary directory, which can be on a different file system
            // from the target. That is one case where an atomic move is rejected.
            File tempFile = File.createTempFile("ldJsonUpdate", ".json");
            Path tempFilePath = tempFile.toPath();
            consumeFileAndDelete(consumer, tempFilePath);
        } catch (IOException e) {
            // Also covers an IOException from deleting the temporary file.
            throw new RuntimeException(e);
        }
    }

    private static void consumeFileAndDelete(Consumer<Path> consumer, Path path) throws IOException {
        try {
            consumer.accept(path);
        } finally {
            // After a successful move the temporary path no longer exists, so this does nothing.
            // After a failure, it removes the leftover file.
            Files.deleteIfExists(path);
        }
    }
}
