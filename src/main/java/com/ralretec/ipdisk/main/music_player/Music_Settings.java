/*
 * Holds music download-cache settings: a size limit starting at 0 and two flags starting true.
 */
package com.ralretec.ipdisk.main.music_player;

public class Music_Settings
{
	public long	mLimitDownloadedSize		= 0;
	public boolean mbUseDownloadCache		= true;
	public boolean mbUseAutoConfig		= true;
}
