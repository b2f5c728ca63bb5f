package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.SecurityGroupRuntime;
import com.pelvanix.model.core.BaseDataEntity;
import java.util.HashSet;
import java.util.Set;

/**
 * The runtime data of a AWS object, stored beside its canonical data.
 */
public class AWSSecurityGroupRuntime extends SecurityGroupRuntime {

}
