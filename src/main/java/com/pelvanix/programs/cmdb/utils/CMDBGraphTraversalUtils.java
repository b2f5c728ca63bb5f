package com.pelvanix.programs.cmdb.utils;

import java.util.Stack;

/**
 * Util for support methods needed while traversing the CMDB graph
 */
public class CMDBGraphTraversalUtils {

    /**
     * Stack that drops pushes beyond maxSize instead of growing; callers can tell a dropped push
     * by the null that push returns.
     */
    public static class FixedLengthStack<T> extends Stack<T> {

        private int maxSize;

        /**
         * Create a stack with fixed max length. Items pushed once it is full are not added.
         */
        public FixedLengthStack(int size) {
            super();
            this.maxSize = size;

        }

        /**
         * Push an entry in the stack.
         * @return the pushed entry, or null if the stack is full
         */
        @Override
        public T push(T object) {
            // A maxSize of zero or less rejects every push.
            if (this.size() >= maxSize) {
                return null;
            } else {
                return super.push(object);
            }
        }
    }
}
