/*
 * Static helpers that turn lists of allocated ranges into JSON text and back, passing null through
 * as null in both directions. The range conversions share one Gson that handles only fields marked
 * with Expose; the integer list uses a plain Gson instead.
 */
package no.nordicsemi.android.meshprovisioner;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/** Converts the list columns of the mesh network tables to and from JSON. */
public class MeshTypeConverters {
    /**
     * Built once and reused; fields without the Expose annotation are left out of both output and
     * parsing.
     */
    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private static String toJson(final Object value) {
        return value == null ? null : GSON.toJson(value);
    }

    private static <T> T fromJson(final String json, final Type type) {
        return json == null ? null : GSON.fromJson(json, type);
    }

    public static String allocatedUnicastRangeToJson(final List<AllocatedUnicastRange> ranges) {
        return toJson(ranges);
    }

    public static List<AllocatedUnicastRange> fromJsonToAllocatedUnicastRanges(final String json) {
        // The anonymous TypeToken subclass keeps the generic element type that erasure would lose,
        // so Gson builds AllocatedUnicastRange objects rather than maps.
        return fromJson(json, new TypeToken<List<AllocatedUnicastRange>>() { }.getType());
    }

    public static String allocatedGroupRangeToJson(final List<AllocatedGroupRange> ranges) {
        return toJson(ranges);
    }

    public static List<AllocatedGroupRange> fromJsonToAllocatedGroupRanges(final String json) {
        return fromJson(json, new TypeToken<List<AllocatedGroupRange>>() { }.getType());
    }

    public static String allocatedSceneRangeToJson(final List<AllocatedSceneRange> ranges) {
        return toJson(ranges);
    }

    public static List<AllocatedSceneRange> fromJsonToAllocatedSceneRanges(final String json) {
        return fromJson(json, new TypeToken<List<AllocatedSceneRange>>() { }.getType());
    }

    /**
     * Builds a new default Gson on each call, so the Expose filter does not apply; e.g. a list of
     * 1 and 2 becomes [1,2].
     */
    public static String integerToJson(final List<Integer> values) {
        return new Gson().toJson(values);
    }
}
