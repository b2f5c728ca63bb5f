package com.pelvanix.model.graph;

public class Node<T> {
}
