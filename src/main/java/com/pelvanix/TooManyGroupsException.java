/*
 * Unchecked exception that carries a count of groups and the allowed maximum, both readable
 * through getters. The no-argument form leaves the message unset and sets both counts to zero.
 */
package com.pelvanix;

public class TooManyGroupsException extends RuntimeException
{
    private final long groupCount;
    private final long maxGroupCount;

    public TooManyGroupsException(String message, long groupCount, long maxGroupCount)
    {
        super(message);
        this.groupCount = groupCount;
        this.maxGroupCount = maxGroupCount;
    }

    public TooManyGroupsException()
    {
        this.groupCount = 0L;
        this.maxGroupCount = 0L;
    }

    public long getGroupCount()
    {
        return groupCount;
    }

    public long getMaxGroupCount()
    {
        return maxGroupCount;
    }
}
