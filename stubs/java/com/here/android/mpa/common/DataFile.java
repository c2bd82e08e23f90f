// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): reads the stand-in's small data files
// (stubs/resources) of '|'-separated fields, one record a line, '#' starting a comment line.
package com.here.android.mpa.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class DataFile {
    private DataFile() {
    }

    /** The records of a resource next to the given class; empty when it is missing. */
    public static List<String[]> read(Class<?> owner, String name) {
        List<String[]> records = new ArrayList<>();
        InputStream in = owner.getResourceAsStream(name);
        if (in == null) {
            return records;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    String[] fields = line.split("\\|", -1);
                    for (int i = 0; i < fields.length; i++) {
                        fields[i] = fields[i].trim();
                    }
                    records.add(fields);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + name, e);
        }
        return records;
    }
}
