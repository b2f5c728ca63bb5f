package com.pelvanix.common.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.Deserializers;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.protobuf.Message;

import java.io.IOException;

/**
 * Lets Jackson write and read the protobuf messages that entities hold as fields (e.g. the IP
 * ranges of a numeric range entity): a message is written as its binary form in base64 and read
 * back into the field's message class.
 */
public class ProtobufMessagesModule extends SimpleModule {

    public ProtobufMessagesModule() {
        super("ProtobufMessages");
        addSerializer(Message.class, new JsonSerializer<Message>() {
            @Override
            public void serialize(Message message, JsonGenerator gen, SerializerProvider provider) throws IOException {
                gen.writeBinary(message.toByteArray());
            }
        });
    }

    @Override
    public void setupModule(SetupContext context) {
        super.setupModule(context);
        context.addDeserializers(new Deserializers.Base() {
            @Override
            public JsonDeserializer<?> findBeanDeserializer(JavaType type, DeserializationConfig config,
                    BeanDescription beanDesc) {
                return Message.class.isAssignableFrom(type.getRawClass()) ? new MessageDeserializer(type.getRawClass())
                        : null;
            }
        });
    }

    private static final class MessageDeserializer extends JsonDeserializer<Message> {
        private final Class<?> messageClass;

        MessageDeserializer(Class<?> messageClass) {
            this.messageClass = messageClass;
        }

        @Override
        public Message deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            byte[] bytes = p.getBinaryValue();
            try {
                Message defaultInstance = (Message) messageClass.getMethod("getDefaultInstance").invoke(null);
                return defaultInstance.getParserForType().parseFrom(bytes);
            } catch (ReflectiveOperationException e) {
                throw new IOException("Cannot read " + messageClass.getName(), e);
            }
        }
    }
}
