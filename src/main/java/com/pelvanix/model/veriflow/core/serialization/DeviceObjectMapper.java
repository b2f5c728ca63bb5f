package com.pelvanix.model.veriflow.core.serialization;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.veriflow.core.Device;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

/**
 * Writes devices of the path-verification model to JSON files and reads them back: the fields
 * of the model as they are (model keys as their string form), for the files the pipeline stages
 * hand on to each other (topology-inference output, device-modeler output, hosts).
 */
public class DeviceObjectMapper {

    private final ObjectMapper mapper;

    /**
     * @param indent whether the JSON is written indented (for files people read)
     */
    public DeviceObjectMapper(boolean indent) {
        SimpleModule module = new SimpleModule();
        module.addSerializer(ModelKey.class, ToStringSerializer.instance);
        module.addDeserializer(ModelKey.class, new JsonDeserializer<ModelKey>() {
            @Override
            public ModelKey deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                return new ModelKey(p.getValueAsString());
            }
        });
        mapper = new ObjectMapper()
                .registerModule(module)
                .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
                .configure(SerializationFeature.INDENT_OUTPUT, indent);
    }

    public Device readDeviceFromFile(InputStream inputStream) throws IOException {
        return mapper.readValue(inputStream, Device.class);
    }

    /** Writes the device as topology inference leaves it. The stream is left open. */
    public void writeToFileWithDeviceView(OutputStream outputStream, Device device) throws IOException {
        mapper.writer().without(com.fasterxml.jackson.core.JsonGenerator.Feature.AUTO_CLOSE_TARGET)
                .writeValue(outputStream, device);
    }

    /** Writes the device as topology inference leaves it to the file of the path. */
    public void writeToFileWithDeviceView(String path, Device device) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            java.nio.file.Files.createDirectories(file.getParentFile().toPath());
        }
        mapper.writeValue(file, device);
    }

    /** Writes the device as the device modeler leaves it. The stream is left open. */
    public void writeToFileWithDeviceModelerView(OutputStream outputStream, Device device) throws IOException {
        writeToFileWithDeviceView(outputStream, device);
    }

    /** Writes the end hosts topology inference found, as one JSON list. The stream is left open. */
    public void writeNonHostsToFile(OutputStream outputStream, Collection<?> hosts) throws IOException {
        mapper.writer().without(com.fasterxml.jackson.core.JsonGenerator.Feature.AUTO_CLOSE_TARGET)
                .writeValue(outputStream, hosts);
    }
}
