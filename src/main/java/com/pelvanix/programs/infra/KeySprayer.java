/*
 * Contract for a named, per-spec producer of key messages, whose preSpray, spray and postSpray are
 * run in turn with one run time.
 */
package com.pelvanix.programs.infra;

import com.pelvanix.model.protobufs.SelfDescribingMessageDO;

import java.util.List;

public interface KeySprayer {
	KeyConsumerSpec getKeyConsumerSpec();
	String getName();
	boolean shouldSpray(long runTime);
	void preSpray(long runTime);
	List<SelfDescribingMessageDO> spray(long runTime) throws Exception;
	void postSpray(long runTime);
}
