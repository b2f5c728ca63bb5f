package com.pelvanix.model.denorm;

public class DenormEntity {
}
