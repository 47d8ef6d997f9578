/*
 * Adapts the completion entry point to the helper: each call builds a new
 * AlternateCompletionForEKLHelper and returns the physical ids it collects for the scope ids.
 */
package com.lanvebex.alternatemanagement.dataexchange.impl;

import com.lanvebex.i3dx.completion.procedure.CompletionJava;

import java.util.List;

import matrix.db.Context;

/**
 * Completion for EKL.
 * 
 *
 */
public final class AlternateCompletionForEKL implements CompletionJava
{
	@Override
	public final List<String> main(final Context ctx, final List<String> lScopePIDs, final List<String> lDeletedPIDs) throws Exception
	{
		return new AlternateCompletionForEKLHelper().getAlternatesInfo(ctx, lScopePIDs, lDeletedPIDs);
	}
}
