package com.common.pos.api.util;

import android.os.Build;

import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/** The terminal the tests run as: its model, and the calls the native stand-in recorded. */
public class Device {

    /** Names the model both ways; PosUtil read it once when first loaded, so it is set there too. */
    public static void model(String model) {
        ShadowSystemProperties.override("ro.internal.model", model);
        ShadowBuild.setModel(model);
        ReflectionHelpers.setStaticField(PosUtil.class, "internalModel", Utils.getInternalModel());
    }

    public static List<String> calls() throws Exception {
        Path path = Paths.get(System.getProperty("posutil.record"));
        return Files.exists(path) ? Files.readAllLines(path) : new java.util.ArrayList<>();
    }

    /** The calls recorded after the first {@code from}. */
    public static List<String> callsSince(int from) throws Exception {
        List<String> all = calls();
        return all.subList(from, all.size());
    }
}
