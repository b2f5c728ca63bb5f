package com.pelvanix.programs.common;

import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.storage.session.IReadSession;

/**
 * Provides utility methods for error codes.
 */
public class ErrorCodeUtils {
    /**
     * Gets a formatted error message based on an error code in {@link ErrorCodes}.
     *
     * @param errorCode Error code
     * @param msgParams String, ModelKey, or Reference to a MO
     *
     * @return Formatted error message
     **/
    public static String getErrorMessage(int errorCode, Object... msgParams) {
        // A null session means model keys and references are formatted as given, without name
        // lookups.
        return getErrorMessage(null, errorCode, msgParams);
    }

    /**
     * Gets a formatted error message based on an error code in {@link ErrorCodes}. {@code session} is used in order
     * to convert {@link ModelKey}s to the names of their entities before passing them to {@code String.format}.
     *
     * @param session Session from which the names of provided model keys may be retrieved. If {@code null}, the MK
     *                will simply be used as-is.
     * @param errorCode Error code
     * @param msgParams String, ModelKey, or Reference to a MO
     *
     * @return Formatted error message
     **/
    public static String getErrorMessage(IReadSession session, int errorCode, Object... msgParams) {
        // The msgParams array is rewritten in place, so an array passed directly by the caller is
        // changed.
        if (session != null && NullOrEmpty.isFalse(msgParams)) {
            for (int i = 0; i < msgParams.length; ++i) {
                // Strings are replaced only when they parse as a model key; other strings pass
                // through unchanged.
                if (msgParams[i] instanceof String && ModelKey.isModelKey((String) msgParams[i]))
                    msgParams[i] = getName(session, (String) msgParams[i]);
                else if (msgParams[i] instanceof ModelKey)
                    msgParams[i] = getName(session, ((ModelKey) msgParams[i]).getKey());
                else if (msgParams[i] instanceof Reference) {
                    Reference ref = (Reference) msgParams[i];
                    // Only references without a name are looked up; the name is set on the
                    // caller's Reference object itself.
                    if (NullOrEmpty.isTrue(ref.getName())) {
                        ref.setName(getName(session, ref.getModelKey().getKey()));
                        msgParams[i] = ref;
                    }
                }
            }
        }
        // Extra parameters are ignored by String.format; too few for the format throws
        // MissingFormatArgumentException.
        return String.format(ErrorCodes.getErrorMsgFormat(errorCode), msgParams);
    }

    private static String getName(IReadSession session, String mk) {
        // Any failure to read the name falls back to the raw model key string, so formatting never
        // fails on a lookup.
        try {
            return (String) session.retrieve(new ModelKey(mk), BaseCoreEntity.PropertyName._name.name()).get();
        } catch (Exception e) {
            return mk;
        }
    }
}
