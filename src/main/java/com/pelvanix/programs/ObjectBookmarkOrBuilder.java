/*
 * Read accessors for a protobuf message holding an optional object id and a repeated list of
 * Bookmark entries, each reachable as message or builder.
 */
package com.pelvanix.programs;

import com.google.protobuf.MessageOrBuilder;

public interface ObjectBookmarkOrBuilder extends MessageOrBuilder {

	boolean hasObjectId();
	long getObjectId();

	java.util.List<Bookmark> getBookmarksList();
	Bookmark getBookmarks(int index);
	int getBookmarksCount();
	java.util.List<? extends BookmarkOrBuilder> getBookmarksOrBuilderList();
	BookmarkOrBuilder getBookmarksOrBuilder(int index);
}
