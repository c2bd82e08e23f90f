/*
 * Contract for copying an object to and from a ContentValues row.
 */
package com.evtevan.navigation.objects;

import android.content.ContentValues;

public interface Databasable {

    public void setContent(ContentValues v);

    public ContentValues toContentValues();
}
