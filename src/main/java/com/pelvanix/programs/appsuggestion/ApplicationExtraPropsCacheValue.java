/*
 * Compact cache entry that packs four boolean properties into the low four bits of one byte, plus
 * a millisecond timestamp. It converts to and from ApplicationFlowService.ExtraProps, and only the
 * four flags and the timestamp are copied either way.
 */
package com.pelvanix.programs.appsuggestion;

import com.pelvanix.common.Clock;

public class ApplicationExtraPropsCacheValue {
    /**
     * Stays 0 until set, so an entry that was never set fails any staleness check once the clock
     * is past maxStaleTimeMillis.
     */
    private long updatedTs = 0;
    /**
     * Bit values: 1 unprotected, 2 dropped, 4 shared, 8 talking to the internet; for example 5
     * means unprotected and shared.
     */
    private byte extraProps = 0;

    // unprotected flag
    public boolean isUnprotected() {
        return (extraProps & 0x0001) != 0;
    }

    // dropped flag
    public boolean isDropped() {
        return (extraProps & 0x0002) != 0;
    }

    // shared service flag
    public boolean isShared() {
        return (extraProps & 0x0004) != 0;
    }

    // talkingToInternet flag
    public boolean isTalkingToInternet() {
        return (extraProps & 0x0008) != 0;
    }

    public void updateUnprotected(boolean status) {
        if (status) {
            this.extraProps |= 0x0001;
        } else {
            // The mask is an int, and the compound assignment narrows it back to byte, leaving the
            // other bits unchanged.
            this.extraProps &= ~(0x0001);
        }
    }

    public void updateDropped(boolean status) {
        if (status) {
            this.extraProps |= 0x0002;
        } else {
            this.extraProps &= ~(0x0002);
        }
    }

    public void updateShared(boolean status) {
        if (status) {
            this.extraProps |= 0x0004;
        } else {
            this.extraProps &= ~(0x0004);
        }
    }

    public void updateTalkingToInternet(boolean status) {
        if (status) {
            this.extraProps |= 0x0008;
        } else {
            this.extraProps &= ~(0x0008);
        }
    }

    public long getUpdatedTs() {
        return updatedTs;
    }

    public void setUpdatedTs() {
        updatedTs = Clock.instance().getCurrentTimeMillis();
    }

    public ApplicationFlowService.ExtraProps convertTo() {
        ApplicationFlowService.ExtraProps result = new ApplicationFlowService.ExtraProps();
        result.updateUnprotected(isUnprotected());
        result.updateDropped(isDropped());
        result.updateShared(isShared());
        result.updateTalkingToInternet(isTalkingToInternet());
        result.setUpdatedTs(updatedTs);
        return result;
    }

    public void convertFrom(ApplicationFlowService.ExtraProps from) {
        this.updateUnprotected(from.isUnprotected());
        this.updateDropped(from.isDropped());
        this.updateShared(from.isShared());
        this.updateTalkingToInternet(from.isTalkingToInternet());
        // The timestamp is taken from the source rather than the clock, so staleness is measured
        // from when the props were computed.
        this.updatedTs = from.getUpdatedTs();
    }

    @Override
    public String toString() {
        // Only significant bits are printed, so a value of 5 shows as "101".
        return "ApplicationExtraPropsCacheValue{" + "updatedTs=" + updatedTs + ", extraProps=" + Integer.toBinaryString(extraProps)
                + '}';
    }
}
