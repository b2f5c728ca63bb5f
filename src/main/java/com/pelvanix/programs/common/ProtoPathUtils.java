/*
 * Walks dotted field paths through protobuf messages, resolving types from the file descriptor
 * given at construction. processRefPath and the older processPath pick the starting message type
 * from an entity's model key, split the path on dots and descend one field per component,
 * collecting every value reached at the end. processRefPath then reads each reached reference's
 * key and name through descriptors cached by the constructor. findValuesForPaths instead walks
 * stacks built by generatePaths and looks each field up on the runtime message type, gathering
 * leaf values into one set per path.
 */
package com.pelvanix.programs.common;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProtoPathUtils {
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    private Descriptors.FileDescriptor fileDescriptor;
    private Descriptors.FieldDescriptor modelKeyFd;
    private Descriptors.FieldDescriptor nameFd;

    /**
     * The file descriptor must define a message type named like ReferenceDO with modelKey and name
     * fields; findMessageTypeByName returns null for an unknown name, so construction would then
     * throw.
     */
    public ProtoPathUtils(Descriptors.FileDescriptor fileDescriptor) {
        this.fileDescriptor = fileDescriptor;
        Descriptors.Descriptor referenceMessageType = fileDescriptor.findMessageTypeByName(ReferenceDO.class.getSimpleName());
        modelKeyFd = referenceMessageType.findFieldByName("modelKey");
        nameFd = referenceMessageType.findFieldByName("name");
    }

    public List<Pair<ModelKey, String>> processRefPath(ModelKey modelKey, Message message, String path, ObjectType objectType) {
        // The start type is the class ModelObjectMapper maps to the key's object type for the
        // _denorm property, found in the file descriptor by its simple class name.
        Class clazz = ModelObjectMapper.getClassForId(modelKey.getObjectType(), BaseCoreEntity.PropertyName._denorm.name());
        Descriptors.Descriptor messageType = fileDescriptor.findMessageTypeByName(clazz.getSimpleName());
        String[] pathComponents = path.split("\\.");
        List<Message> messages = _processPath(Lists.newArrayList(new Message[]{message}), messageType, pathComponents, 0);
        List<Pair<ModelKey, String>> pairs = Lists.newArrayList();
        for (Message m : messages) {
            // The path has to end on reference messages, since the cached descriptors belong to
            // that type; both fields are read as strings.
            String keyField = (String) m.getField(this.modelKeyFd);
            String nameField = (String) m.getField(this.nameFd);
            ModelKey mk = ModelKey.create(keyField);
            // Reached references of another object type are skipped, so the result can be shorter
            // than the list of reached messages.
            if (mk.getObjectType() != objectType.getNumber()) {
                continue;
            }
            this.logger.debug("Path {} pair {} {}", new Object[]{path, mk.getKey(), nameField});
            pairs.add(Pair.of(mk, nameField));
        }
        this.logger.debug("Resolving path {} pairs {}", path, Integer.valueOf(pairs.size()));
        return pairs;
    }

    /**
     * Resolves pathComponents[index] in messageType, gathers that field's values from every
     * message in the list and recurses with the field's message type; e.g. for a.b, index 0
     * collects the a messages, index 1 their b messages, and index 2 returns them.
     */
    private List<Message> _processPath(List<Message> messages, Descriptors.Descriptor messageType, String[] pathComponents, int index) {
        if (index > pathComponents.length - 1) {
            return messages;
        }
        List<Message> subMessages = new ArrayList<>();
        Descriptors.FieldDescriptor selectedFd = null;
        for (Descriptors.FieldDescriptor fd : messageType.getFields()) {
            if (!fd.getName().equals(pathComponents[index])) {
                continue;
            }
            selectedFd = fd;
            for (Message message : messages) {
                if (fd.isRepeated()) {
                    Object field = message.getField(fd);
                    if (field instanceof Collection) {
                        for (Object v : (Collection) field) {
                            subMessages.add((Message) v);
                        }
                    }
                } else if (message.hasField(fd)) {
                    Object field = message.getField(fd);
                    subMessages.add((Message) field);
                }
            }
            break;
        }
        if (selectedFd == null) {
            throw new IllegalArgumentException("No FD for property " + pathComponents[index] + " message " + messageType.getName());
        }
        // getMessageType is called on the chosen field, so every component, including the last,
        // must name a message field.
        return _processPath(subMessages, selectedFd.getMessageType(), pathComponents, index + 1);
    }


    @Deprecated
    public List<Object> processPath(ModelKey modelKey, Message message, String path) {
        Class clazz = ModelObjectMapper.getClassForId(modelKey.getObjectType(), BaseCoreEntity.PropertyName._denorm.name());
        Descriptors.Descriptor messageType = fileDescriptor.findMessageTypeByName(clazz.getSimpleName());
        String[] pathComponents = path.split("\\.");
        List<Object> objects = __processPath(Lists.newArrayList(new Object[]{message}), messageType, pathComponents, 0);
        return objects;
    }

    /**
     * Same walk as _processPath over arbitrary values: non-message entries are skipped, singular
     * enum values become names, and the walk returns at the first non-message field, e.g. a.code
     * where code is an int returns the code values.
     */
    private List<Object> __processPath(List<Object> objects, Descriptors.Descriptor messageType, String[] pathComponents, int index) {
        if (index > pathComponents.length - 1) {
            return objects;
        }
        List<Object> subObjects = new ArrayList<>();
        Descriptors.FieldDescriptor selectedFd = null;
        for (Descriptors.FieldDescriptor fd : messageType.getFields()) {
            if (!fd.getName().equals(pathComponents[index])) {
                continue;
            }
            selectedFd = fd;
            for (Object object : objects) {
                if (object instanceof Message) {
                    Message message = (Message) object;
                    if (fd.isRepeated()) {
                        Object field = message.getField(fd);
                        if (field instanceof Collection) {
                            for (Object v : (Collection) field) {
                                subObjects.add(v);
                            }
                        }
                    } else if (message.hasField(fd)) {
                        Object field = message.getField(fd);
                        // Only singular enums are converted; elements of a repeated enum field
                        // stay as value descriptors.
                        if (fd.getJavaType() == Descriptors.FieldDescriptor.JavaType.ENUM) {
                            subObjects.add(((Descriptors.EnumValueDescriptor) field).getName());
                        } else {
                            subObjects.add(field);
                        }
                    }
                }
            }
            break;
        }
        if (selectedFd == null) {
            throw new IllegalArgumentException("No FD for property " + pathComponents[index] + " message " + messageType.getName());
        }
        if (selectedFd.getJavaType() != Descriptors.FieldDescriptor.JavaType.MESSAGE) {
            return subObjects;
        }
        return __processPath(subObjects, selectedFd.getMessageType(), pathComponents, index + 1);
    }

    private Object getValue(Object value, Descriptors.FieldDescriptor fd) {
        if (fd.getJavaType() == Descriptors.FieldDescriptor.JavaType.ENUM) {
            return ((Descriptors.EnumValueDescriptor) value).getName();
        } else {
            return value;
        }
    }

    /**
     * Maps each pair's original dotted string to the distinct values found under it; stacks are
     * restored after each walk, so the same pairs can be reused on further messages.
     */
    public Map<String, Set<Object>> findValuesForPaths(Message message, Set<Pair<String, Stack<String>>> paths) {
        Map<String, Set<Object>> ret = new HashMap<>();
        for (Pair<String, Stack<String>> path : paths) {
            Set<Object> values = Sets.newHashSet();
            findValuesForPaths(message, (Stack) path.getRight(), values);
            ret.put(path.getLeft(), values);
        }
        return ret;
    }

    /**
     * Pops the next component, resolves it on the message's own descriptor, then descends into
     * message values or adds leaf values; pushing the component back before returning gives each
     * element of a repeated field the same remaining stack.
     */
    private void findValuesForPaths(Message message, Stack<String> parts, Set<Object> values) {
        String field = parts.pop();
        Descriptors.Descriptor descriptor = message.getDescriptorForType();
        Descriptors.FieldDescriptor fieldDesc = descriptor.findFieldByName(field);
        Object value = message.getField(fieldDesc);
        if (fieldDesc.isRepeated()) {
            if (value instanceof Collection) {
                for (Object v : (Collection) value) {
                    if (v instanceof Message) {
                        findValuesForPaths((Message) v, parts, values);
                    } else {
                        values.add(getValue(v, fieldDesc));
                    }
                }
            }
        } else if (value instanceof Message) {
            findValuesForPaths((Message) value, parts, values);
        } else if (message.hasField(fieldDesc)) {
            values.add(getValue(value, fieldDesc));
        }
        parts.push(field);
    }

    /**
     * Builds stacks with the first component on top: a.b.c splits to [a, b, c], is reversed to [c,
     * b, a] and pushed in that order, so the first pop yields a.
     */
    public Set<Pair<String, Stack<String>>> generatePaths(Set<String> pathStrs) {
        Set<Pair<String, Stack<String>>> paths = Sets.newHashSet();
        for (String path : pathStrs) {
            Stack<String> parts = new Stack<>();
            parts.addAll(Lists.reverse(Arrays.asList(path.split("\\."))));
            paths.add(Pair.of(path, parts));
        }
        return paths;
    }
}
