package com.lanvebex.i3dx.completion.procedure;

import java.util.List;

import matrix.db.Context;

/**
 * Stand-in for the platform's completion extension point: given the ids in scope and the deleted
 * ids, it answers the ids that belong with them.
 */
public interface CompletionJava
{
	List<String> main(Context context, List<String> scopeIds, List<String> deletedIds) throws Exception;
}
