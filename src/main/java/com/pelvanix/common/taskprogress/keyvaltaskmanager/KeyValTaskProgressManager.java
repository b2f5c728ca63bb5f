package com.pelvanix.common.taskprogress.keyvaltaskmanager;

public class KeyValTaskProgressManager {
}
