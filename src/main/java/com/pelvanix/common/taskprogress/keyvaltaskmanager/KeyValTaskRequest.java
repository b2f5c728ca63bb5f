package com.pelvanix.common.taskprogress.keyvaltaskmanager;

import com.pelvanix.progress.TaskCategory;
import com.pelvanix.progress.TaskType;

import java.util.ArrayList;
import java.util.List;

/** A task to register: what it is, who started it, its limits and its sub tasks with their weights. */
public class KeyValTaskRequest {
    public TaskCategory category = TaskCategory.APPLICATION;
    public KeyValTaskProgressManagerConstants.Tasks name;
    public String startedBy;
    /** How many tasks of the category may run at once. */
    public int taskConcurrency = 1;
    public long taskTimeOutInSec;
    public TaskType taskType = TaskType.SEQUENTIAL;
    /** Share of the parent's work, 0 to 1. */
    public double weight = 1.0;
    public List<KeyValTaskRequest> subTaskList = new ArrayList<>();
}
