/*
 * Persists one object as a pretty-printed JSON file in the app's private files directory and reads
 * it back with Gson. save overwrites the whole file, exists checks for the file by path, and load
 * deserializes it into the requested type. Failures are never thrown: save only logs, and load
 * logs or reports them and returns null, so callers must handle a null result.
 */
package com.soldelin.core.frontend.payment.storage;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.soldelin.core.frontend.payment.ErrorReporting;
import com.soldelin.core.frontend.payment.LocalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Type;

/**
 *
 * Helper class to store and load a json file on android
 *
 */
public class AndroidFileStorage implements FileStorage {

    private final Context context;
    private final String fileName;

    private final static LocalLogger logger = new LocalLogger("AndroidFileStorage");
    /**
     * Shared by all instances; Gson instances are thread-safe, so a single static copy is reused.
     */
    private final static Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public AndroidFileStorage(Context context, String filesystemName) {

        this.context = context;
        this.fileName = filesystemName;
    }

    /**
     * MODE_PRIVATE replaces any existing content, so the old data is already truncated once the
     * file is opened. Try-with-resources closes both streams, which also flushes the writer. Any
     * exception, including a serialization error, is only logged, so the caller gets no signal
     * that the save failed.
     */
    @Override
    public void save(Object data) {

        // Save the filesystem file
        try (FileOutputStream outputStream = this.context.openFileOutput(this.fileName, Context.MODE_PRIVATE);
             Writer outputStreamWriter = new OutputStreamWriter(outputStream)) {

            // Write the JSON serialized data to the filesystem
            gson.toJson(data, outputStreamWriter);
        }
        catch (Exception error) {
            logger.error("Failed to save storage file: " + error);
        }
    }

    @Override
    public boolean exists() {
        // Builds the same path that openFileOutput and openFileInput use: the app's files
        // directory plus the file name.
        String path = this.context.getFilesDir().getAbsolutePath() + "/" + this.fileName;
        File file = new File(path);

        return file.exists();
    }

    /**
     * Returns null when the file is missing, cannot be parsed or cannot be read. The result is
     * cast to T, which relies on the caller passing a type that matches what was saved.
     */
    @Override
    public <T> T load(Type type) {

        // Open the file
        FileInputStream inputStream;
        try {
            // The stream is opened outside the try-with-resources below and is closed when the
            // wrapping reader is closed.
            inputStream = this.context.openFileInput(this.fileName);
        } catch (FileNotFoundException fileError) {
            logger.error("Failed to load storage file: " + fileError);
            return null;
        }

        // Read the file stream and convert it into the passed in data object
        try (InputStreamReader streamReader = new InputStreamReader(inputStream)) {
            return gson.fromJson(streamReader, type);
        } catch (JsonParseException parseError) {
            // Parse and read failures go to ErrorReporting, while a missing file goes only to the
            // local logger.
            ErrorReporting.getCurrent().log("Failed to deserialize storage file: " + parseError);
        } catch (IOException error) {
            ErrorReporting.getCurrent().log("Failed to read storage file stream: " + error);
        }

        // Reached only after one of the caught read errors.
        return null;
    }
}
