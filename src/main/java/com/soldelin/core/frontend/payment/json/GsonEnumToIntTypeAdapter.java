package com.soldelin.core.frontend.payment.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A Gson injected type converter for all enums implementing {@link com
 * .soldelin.core.frontend.payment.json.EnumGsonTypeAdapter}
 * to be used as int objects on the json level while still being enums on the model level
 *
 * @param <T> Stands for an arbitrary enum class that implements {@link EnumGsonTypeAdapter}
 */
public class GsonEnumToIntTypeAdapter<T extends Enum<T>> extends TypeAdapter<T> {

    /**
     * Returns null for non-enum types so Gson falls through to other adapters; registering this
     * factory turns every enum into an int on the wire.
     */
    public static final TypeAdapterFactory ENUM_FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings({"rawtypes", "unchecked"})
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> rawType = type.getRawType();
            if (!Enum.class.isAssignableFrom(rawType) || rawType == Enum.class) {
                return null;
            }
            if (!rawType.isEnum()) {
                // Constants with bodies are anonymous subclasses whose class is not itself an
                // enum, so the declaring enum is used to find the constants.
                rawType = rawType.getSuperclass(); // handle anonymous subclasses
            }
            return (TypeAdapter<T>) new GsonEnumToIntTypeAdapter(rawType);
        }
    };

    /**
     * On duplicate codes the later constant overwrites the earlier one.
     */
    private final Map<Integer, T> valueToConstant = new HashMap<Integer, T>();
    private final Map<T, Integer> constantToValue = new HashMap<T, Integer>();


    public GsonEnumToIntTypeAdapter(Class<T> classOfT) {
        for (T constant : classOfT.getEnumConstants()) {
            // Enums not implementing EnumGsonTypeAdapter fall back to their ordinal, so reordering
            // their constants changes the JSON.
            int value = constant.ordinal();
            if (constant instanceof EnumGsonTypeAdapter) {
                value = ((EnumGsonTypeAdapter) constant).getValue();
            }
            valueToConstant.put(value, constant);
            constantToValue.put(constant, value);
        }
    }


    @Override
    public T read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // An unknown code yields null rather than an exception.
        return valueToConstant.get(in.nextInt());
    }


    @Override
    public void write(JsonWriter out, T value) throws IOException {
        // A constant missing from the map would also be written as JSON null.
        out.value(value == null ? null : constantToValue.get(value));
    }
}
