/*
 * Compares an old and a new list of map packages so DiffUtil can work out list changes: rows count
 * as the same item when their ids match, and as unchanged when equals holds. Both compare methods
 * turn an out-of-range position into null first.
 */
package com.evtevan.navigation.ian.offline;

import java.util.List;

public class SimpleMapPackageDiffCallback extends androidx.recyclerview.widget.DiffUtil.Callback
    {
    List<SimpleMapPackage> oldList;
    List<SimpleMapPackage> newList;

    public SimpleMapPackageDiffCallback( List<SimpleMapPackage> oldList, List<SimpleMapPackage> newList )
        {
        this.oldList = oldList;
        this.newList = newList;
        }

    @Override
    public int getOldListSize( )
        {
        return oldList.size( );
        }

    @Override
    public int getNewListSize( )
        {
        return newList.size( );
        }

    @Override
    public boolean areContentsTheSame( int oldItemPosition, int newItemPosition )
        {
        // A position at or past the end gives null instead of throwing; with an old list of 2,
        // position 2 yields null.
        SimpleMapPackage oldMapPackage = oldItemPosition < oldList.size( ) ? oldList.get( oldItemPosition ) : null;
        SimpleMapPackage newMapPackage = newItemPosition < newList.size( ) ? newList.get( newItemPosition ) : null;

        // Two missing entries count as equal, and exactly one missing counts as different.
        if ( oldMapPackage == null && newMapPackage == null )
            return ( true );

        if ( oldMapPackage == null || newMapPackage == null )
            return ( false );
        else
            return ( oldMapPackage.equals( newMapPackage ) );
        }

    @Override
    public boolean areItemsTheSame( int oldItemPosition, int newItemPosition )
        {
        SimpleMapPackage oldMapPackage = oldItemPosition < oldList.size( ) ? oldList.get( oldItemPosition ) : null;
        SimpleMapPackage newMapPackage = newItemPosition < newList.size( ) ? newList.get( newItemPosition ) : null;

        if ( oldMapPackage == null && newMapPackage == null )
            return ( true );

        if ( oldMapPackage == null || newMapPackage == null )
            return ( false );
        else
            return ( oldMapPackage.getId( ) == newMapPackage.getId( ) );
        }
    }
