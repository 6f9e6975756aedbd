/*
 * Keeps one static, process-wide list of AnimationHandlers and answers lookups by export type;
 * handlers are tried in the order they were added, so the earliest registered match wins.
 */
package com.welvovo.animation.handler;

import com.welvovo.animation.Animation;

import java.util.ArrayList;

public class AnimationHandlerRegistry
{
	private static ArrayList handlers = new ArrayList();
	
	public static void addAnimationHandler( AnimationHandler handler )
	{
		handlers.add( handler );
	}
	
	public static void removeAnimationHandler( AnimationHandler handler )
	{
		handlers.remove( handler );
	}
	
	public static AnimationHandler getAnimationHandler( String exportType, Animation animation )
	{
		for( int i=0; i<handlers.size(); i++ )
		{
			AnimationHandler handler = (AnimationHandler) handlers.get( i );
			if( handler.getExportType().equals( exportType ) )
			{
				// A null animation matches on export type alone.
				if( animation == null || handler.supports( animation ) )
				{				
					return handler;
				}
			}
		}
		return null;
	}
}
