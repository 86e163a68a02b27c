/*
 * Declares a class with no members, superclass or interfaces.
 */
package com.rentavio.tudlo.ui.activity;

public class ELibraryYoutubeViewerActivity
{
}
