package net.melterex.tongtongtongv5;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/** Host gap: Robolectric has no media provider, which Android asks to scan the camera's output file when an app of target SDK 22 starts the camera; this one scans nothing. */
public class MediaScannerProvider extends ContentProvider {
	@Override public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
	@Override public boolean onCreate() { return true; }
	@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
	@Override public String getType(Uri uri) { return null; }
	@Override public Uri insert(Uri uri, ContentValues values) { return null; }
	@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
	@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
